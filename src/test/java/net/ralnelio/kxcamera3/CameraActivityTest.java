/*
 * Drives CameraActivity under Robolectric the way a user would, and checks the results in camera
 * parameters, default SharedPreferences, MediaStore rows and drawn pixels. setUp prepares the fake
 * host, cameras, a solid-colour scene, an accelerometer and a bound MediaSaveService, then builds
 * the activity and reports its preview surface. Tests act through helpers that synthesise clicks,
 * swipes, pinches and sensor events. Between steps they advance the main looper with idle, or with
 * settle, which also sleeps real time so background work posting back to the looper can finish.
 * tearDown closes the lifecycle after every test.
 */
package net.ralnelio.kxcamera3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.media.ExifInterface;
import android.media.MediaActionSound;
import android.media.SoundPool;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.provider.MediaStore.Images;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import host.Device;
import host.Host;
import host.Screen;

import net.ralnelio.gallery.CCGallery;
import net.ralnelio.kxcamera3.control.CountDownController;
import net.ralnelio.kxcamera3.ui.CategoryAdapter;
import net.ralnelio.kxcamera3.ui.ParamsPanel;
import net.ralnelio.kxcamera3.ui.SeekBarRadioGroup;
import net.ralnelio.kxopencvlib.camera.FilterCameraAndView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowMediaActionSound;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.HashSet;
import java.util.Set;
import java.util.function.BooleanSupplier;

import professionellcamera.camera.hd.filter.effect.R;

/** The camera screen as a user meets it: preview, filters, shutter, controls, settings, back. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {Screen.class, Device.class})
public class CameraActivityTest {
    // Colour the whole fake scene is filled with, so any pixel of a captured picture starts as
    // this value before filtering.
    static final int STILL = 0xff3060c0;
    private final Application app = RuntimeEnvironment.getApplication();
    // The same default preferences the activity writes to, so tests read choices back here instead
    // of through views.
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    private ActivityController<CameraActivity> controller;
    private CameraActivity a;
    private FilterCameraAndView view;
    // Registered with the sensor manager in setUp and reused by turn, so events sent there carry a
    // sensor the activity's listener was registered for.
    private Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);

    @Before
    public void setUp() {
        // These run before buildActivity because setup() runs the whole start-up lifecycle, which
        // would otherwise see no media, permissions or cameras.
        Host.media();
        Host.grant();
        Device.cameras();
        // A 4 by 3 scene of one colour, so the centre of any saved picture can be checked against
        // STILL alone.
        Device.scene = Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888);
        Device.scene.eraseColor(STILL);
        shadowOf(app.getSystemService(SensorManager.class)).addSensor(accelerometer);
        // Binding MediaSaveService by this component name hands back the real service's binder, so
        // saves go through the service rather than failing to bind.
        MediaSaveService service = Robolectric.setupService(MediaSaveService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, MediaSaveService.class), service.onBind(null));
        // setup() runs create, start, resume and makes the activity visible; views have their
        // laid-out sizes afterwards.
        controller = Robolectric.buildActivity(CameraActivity.class).setup();
        a = controller.get();
        view = (FilterCameraAndView) a.findViewById(R.id.preview_view);
        // Screen.shown gets the preview view's own size; preview() clears it and reads it back as
        // the frame drawn on screen.
        Screen.shown = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        // Reports the surface at the view's size so preview can start; settle(null) then gives the
        // resulting work its ten fixed rounds.
        view.surfaceChanged(view.getHolder(), 0, view.getWidth(), view.getHeight());
        settle(null);
    }

    @After
    public void tearDown() {
        // Pause, stop and destroy in that order, so each test ends with the activity's lifecycle
        // closed before the next setUp.
        controller.pause().stop().destroy();
    }

    @Test
    public void previewShowsFramesThroughEachFilterOfTheStrip() {
        click(R.id.btn_preview_filter);
        RecyclerView strip = (RecyclerView) a.findViewById(R.id.filter_category);
        CategoryAdapter filters = (CategoryAdapter) strip.getAdapter();
        Set<Integer> looks = new HashSet<>();
        for (int i = 0; i < filters.getItemCount(); i++) {
            // Item 0 is what the strip starts on; each left swipe of 200 px is expected to move
            // the selection one item on.
            if (i > 0) {
                fling(-200);
            }
            String effect = (String) filters.getItem(i).get("effect_key");
            // Filters marked level_other go to the camera as its colour effect; for all others the
            // camera effect stays none and the look comes from drawing, and the effect name
            // doubles as the assertion message.
            boolean camerasOwn = "level_other".equals(filters.getItem(i).get("LEVEL_KEY"));
            assertEquals(effect, camerasOwn ? effect : "none", params().getColorEffect());
            // Each filter adds the hash of its screen, so equal looks collapse into one entry of
            // the set.
            looks.add(preview());
        }
        // sepia and aqua are the camera's own effects; the other eight are drawn differently.
        assertEquals(10, filters.getItemCount());
        assertEquals(8, looks.size());
        // A right swipe steps back one from the last filter, to index 8.
        fling(200);
        assertEquals("effect_pixelize", prefs.getString("pref_filter_type", null));
        // findViewHolderForAdapterPosition returns null for positions not laid out, so the strip
        // scrolls and settles before the holder is fetched.
        strip.scrollToPosition(2);
        settle(null);
        strip.findViewHolderForAdapterPosition(2).itemView.performClick();
        settle(null);
        assertEquals("sepia", prefs.getString("pref_filter_type", null));
        assertTrue(strip.findViewHolderForAdapterPosition(2).itemView.isSelected());

        controller.recreate(); // the system restores the open strip in the new activity
        a = controller.get();
        view = (FilterCameraAndView) a.findViewById(R.id.preview_view);
        // The new activity has a new preview view, so its surface must be reported again just as
        // in setUp.
        view.surfaceChanged(view.getHolder(), 0, view.getWidth(), view.getHeight());
        settle(null);
        strip = (RecyclerView) a.findViewById(R.id.filter_category);
        strip.findViewHolderForAdapterPosition(5).itemView.performClick();
        settle(null);
        assertEquals("effect_negative", prefs.getString("pref_filter_type", null));
        assertTrue(strip.findViewHolderForAdapterPosition(5).itemView.isSelected());
    }

    @Test
    public void shutterButtonAndTimerSaveTheFilteredPicture() throws Exception {
        turn(0, 9.8f); // held upright: the back camera's picture turns 90 degrees
        // Position 7 of the strip is the negative filter, whose inverted colour the saved picture
        // is checked for below.
        chooseFilter(7, "effect_negative");
        ImageView thumb = (ImageView) a.findViewById(R.id.image_thumb);
        assertNull(thumb.getDrawable());
        click(R.id.btn_shutter);
        // Exactly one shutter click sound for one press with the default sound setting.
        assertEquals(1, ShadowMediaActionSound.getPlayCount(MediaActionSound.SHUTTER_CLICK));
        File saved = saved(1);
        assertEquals(new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DCIM), "Camera"), saved.getParentFile());
        // The upright hold from turn shows up as EXIF orientation rather than turned pixels.
        assertEquals(ExifInterface.ORIENTATION_ROTATE_90, new ExifInterface(saved.getPath())
                .getAttributeInt(ExifInterface.TAG_ORIENTATION, 0));
        byte[] jpeg = Files.readAllBytes(saved.toPath());
        Bitmap b = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        int px = b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
        // Expected is the inverse of STILL: ~0xff3060c0 masked to 24 bits gives 0xcf9f3f; the
        // alpha byte of the pixel is masked off and the packed value may differ by up to 0x080808
        // as one number.
        assertEquals(0xffffff & ~STILL, px & 0xffffff, 0x080808);
        // The thumbnail is filled in asynchronously after the save, so it is waited for rather
        // than checked at once.
        settle(() -> thumb.getDrawable() != null);

        // Frames no longer move the clock on by themselves: the countdown takes its seconds.
        ShadowChoreographer.setPaused(true);
        click(R.id.btn_timer);
        // The first timer press from off selects three seconds.
        assertEquals(3, prefs.getInt("pref_camera_timer_key", 0));
        click(R.id.btn_shutter);
        // 2.5 s into a three second countdown the message shows 1 and only the first picture
        // exists.
        idle(2500);
        assertEquals("1", ((TextView) a.findViewById(R.id.msg)).getText().toString());
        assertEquals(1, count());
        // At 3.1 s the countdown has ended and the second picture has reached MediaStore.
        idle(600);
        saved(2);
    }

    @Test
    public void countdownEndingWhileAwayTakesNoPictureAndFreesTheShutter() {
        ShadowChoreographer.setPaused(true);
        click(R.id.btn_timer);
        click(R.id.btn_shutter);
        // Pausing mid-countdown; the remaining seconds pass while the activity is not resumed.
        controller.pause();
        idle(3500); // the countdown ends while away: no picture, and the shutter works again
        controller.resume();
        settle(null);
        // Still zero pictures: the countdown that ended during the pause took none.
        assertEquals(0, count());
        click(R.id.btn_shutter);
        idle(3500);
        saved(1);

        // A controller built directly on the activity, checked apart from any button.
        CountDownController countDown = new CountDownController(a);
        countDown.startCountDown(3, false);
        idle(500);
        countDown.startCountDown(3, false); // again while running: three seconds from here
        idle(2500);
        // First start at 0 s, restart at 0.5 s: at 3.0 s it is still running, since the restart
        // ends at 3.5 s; by 4.0 s it has stopped.
        assertTrue(countDown.isCountingDown());
        idle(1000);
        assertFalse(countDown.isCountingDown());
    }

    @Test
    public void panelChoicesReachCameraParameters() {
        // Each bar is set to its rightmost slot, which the assertions below expect to be infinity,
        // 400, daylight, sports and the top exposure step.
        ParamsPanel panel = openPanel();
        for (int bar : new int[] {R.id.focus_mode, R.id.iso, R.id.white_balance, R.id.scene_mode,
                R.id.exposure_compensation}) {
            chooseLast(panel, bar);
        }
        Camera.Parameters p = params();
        assertEquals("infinity", p.getFocusMode());
        assertEquals("400", p.get("iso"));
        assertEquals("daylight", p.getWhiteBalance());
        assertEquals("sports", p.getSceneMode());
        // Index times step gives exposure in EV, so any step size passes as long as the product is
        // 3 within 0.01.
        assertEquals(3, p.getExposureCompensation() * p.getExposureCompensationStep(), 0.01);
        assertEquals("Exposure +3", ((TextView) a.findViewById(R.id.msg)).getText().toString());
    }

    @Test
    public void panelFollowsSwitchToCameraWithoutISO() {
        // Kept so the back camera's parameters can be changed while the front camera is in use.
        Camera back = Device.previewing;
        assertTrue(openPanel().findViewById(R.id.iso).isShown());
        // Back closes the panel; the 400 ms idle lets the close finish before the camera switch.
        a.onBackPressed();
        idle(400);
        click(R.id.btn_camera); // the front camera has no ISO values
        ParamsPanel panel = openPanel();
        assertFalse(panel.findViewById(R.id.iso).isShown());
        chooseLast(panel, R.id.white_balance);
        assertEquals("daylight", params().getWhiteBalance());
        a.onBackPressed();
        idle(400);
        // A range of 0 to 0 leaves the back camera without exposure steps, so its bar is expected
        // hidden after the switch.
        back.getParameters().set("max-exposure-compensation", 0); // now without exposure steps
        back.getParameters().set("min-exposure-compensation", 0);
        click(R.id.btn_camera); // back again: its ISO values return
        panel = openPanel();
        assertTrue(panel.findViewById(R.id.iso).isShown());
        assertFalse(panel.findViewById(R.id.exposure_compensation).isShown());
        chooseLast(panel, R.id.iso);
        assertEquals("400", params().get("iso"));
    }

    @Test
    public void radioGroupSnapsToTheSlotsOfItsFirstMeasure() {
        // The attribute set supplies the thumb drawable, whose width goes into the slot positions.
        SeekBarRadioGroup group = new SeekBarRadioGroup(a, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.sbrg_thumb, "@drawable/cam_seekbar_thumb").build());
        // Right padding of 60 narrows the space the three slots are spread over.
        group.setPadding(0, 0, 60, 0);
        Drawable icon = a.getDrawable(R.drawable.cam_wb_auto);
        group.setIndicators(java.util.Arrays.asList(icon, icon, icon));
        group.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(64, View.MeasureSpec.EXACTLY));
        group.layout(0, 0, 320, 64); // a thumb of 20 and icons of 32: centers 16, 136 and 256
        // x = 150 lies nearest the centre at 136, so slot 1.
        group.onTouchEvent(event(MotionEvent.ACTION_UP, 150, 10));
        assertEquals(1, group.getCheckedPos());
        // x = 280 is past the last centre at 256, so the last slot, slot 2.
        group.onTouchEvent(event(MotionEvent.ACTION_UP, 280, 10)); // the thumb still fits
        assertEquals(2, group.getCheckedPos());

        // Built without a thumb and never measured; move and up touches must still pass without
        // throwing.
        SeekBarRadioGroup bare = new SeekBarRadioGroup(a, null); // no thumb
        bare.onTouchEvent(event(MotionEvent.ACTION_MOVE, 5, 10));
        bare.onTouchEvent(event(MotionEvent.ACTION_UP, 5, 10));
    }

    @Test
    public void flashTimerGuideLinesSwitchAndZoom() {
        // From its starting state, each flash press steps through auto, on and off in this order.
        for (String mode : new String[] {"auto", "on", "off"}) {
            click(R.id.btn_flash);
            assertEquals(mode, params().getFlashMode());
        }
        // Timer presses cycle three, six and nine seconds and back to off.
        for (int sec : new int[] {3, 6, 9, 0}) {
            click(R.id.btn_timer);
            assertEquals(sec, prefs.getInt("pref_camera_timer_key", -1));
        }

        View overlay = a.findViewById(R.id.focus_overlay);
        // Before guide lines are on, the pixel a third across and 5 px down is fully transparent;
        // afterwards a guide line is drawn there.
        assertEquals(0, drawn(overlay).getPixel(overlay.getWidth() / 3, 5));
        click(R.id.llt_guide_line);
        assertTrue(prefs.getBoolean("pref_camera_guide_line", false));
        assertTrue(drawn(overlay).getPixel(overlay.getWidth() / 3, 5) != 0);

        // Pinch out past the end, then back in; the seek bar drag zooms too.
        pinch(overlay, 180, 500);
        // Pinching out beyond the end leaves zoom at 3, and pinching back in from a span of 360 to
        // 200 lands on 1.
        assertEquals(3, params().getZoom());
        pinch(overlay, 360, 200);
        assertEquals(1, params().getZoom());
        View bar = a.findViewById(R.id.sb_camera_zoom);
        // A press near the start of the zoom bar is expected to set zoom 3.
        bar.onTouchEvent(event(MotionEvent.ACTION_DOWN, 5, 0));
        assertEquals(3, params().getZoom());

        click(R.id.btn_camera);
        // The switch opens camera 1, stores the value checked next in preferences and disables the
        // flash button.
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        assertEquals(98, prefs.getInt("pref_camera_id_key", 0));
        assertFalse(a.findViewById(R.id.btn_flash).isEnabled());
        click(R.id.btn_camera);
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
    }

    @Test
    public void tapFocusesThere() {
        View overlay = a.findViewById(R.id.focus_overlay);
        // A quarter across and down the overlay, inside its top left quarter.
        int x = overlay.getWidth() / 4, y = overlay.getHeight() / 4;
        overlay.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, x, y));
        overlay.dispatchTouchEvent(event(MotionEvent.ACTION_UP, x, y));
        assertTrue(shadowOf(Device.previewing).hasRequestedAutoFocus());
        assertEquals("auto", params().getFocusMode());
        // The top left quarter of the preview, in the driver's -1000..1000 turned a quarter.
        android.graphics.Rect area = params().getFocusAreas().get(0).rect;
        // The area's own string is the failure message; centre x below 0 and centre y above 0 show
        // the quarter turn in driver coordinates.
        assertTrue(area.toString(), area.centerX() < 0 && area.centerY() > 0);
        // Reports focus success, after which a ring is drawn around the tap point; 36 px above it
        // is expected to be green.
        shadowOf(Device.previewing).invokeAutoFocusCallback(true, Device.previewing);
        int ring = drawn(overlay).getPixel(x, y - 36);
        // OR-ing in full alpha compares only the colour channels of the ring pixel.
        assertEquals(0xff00ff00, ring | 0xff000000);
    }

    @Test
    public void settingsChangeWhatTheyName() throws Exception {
        click(R.id.llt_setting);
        PreferenceFragment settings = (PreferenceFragment) a.getFragmentManager()
                .findFragmentById(R.id.settings);
        ((CheckBoxPreference) settings.findPreference("pref_camera_shutter_sound_key")).setChecked(false);
        ((CheckBoxPreference) settings.findPreference("pref_camera_hard_key_shutter_key")).setChecked(true);
        ((CheckBoxPreference) settings.findPreference("pref_camera_focus_sound_key")).setChecked(true);
        File dir = new File(app.getFilesDir(), "Mine");
        ((EditTextPreference) settings.findPreference("pref_camera_storage_key")).setText(dir.getPath());
        // Back closes the settings fragment without finishing the activity.
        a.onBackPressed();
        idle(400);
        assertNull(a.getFragmentManager().findFragmentById(R.id.settings));
        assertFalse(a.isFinishing());

        // With the hard key setting on, volume down is consumed as a shutter press.
        assertTrue(a.onKeyUp(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_UP,
                KeyEvent.KEYCODE_VOLUME_DOWN)));
        assertEquals(dir, saved(1).getParentFile());
        // The shutter sound setting off turns the camera's shutter sound off and plays no click.
        assertFalse(shadowOf(Device.previewing).isShutterSoundEnabled());
        assertEquals(0, ShadowMediaActionSound.getPlayCount(MediaActionSound.SHUTTER_CLICK));

        View overlay = a.findViewById(R.id.focus_overlay);
        overlay.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, 50, 50));
        overlay.dispatchTouchEvent(event(MotionEvent.ACTION_UP, 50, 50));
        shadowOf(Device.previewing).invokeAutoFocusCallback(true, Device.previewing);
        // The focus sound pool is reached by reflection through the mFocusManager and mSoundPool
        // fields, since nothing else exposes it.
        SoundPool sounds = ReflectionHelpers.getField(ReflectionHelpers.getField(a, "mFocusManager"), "mSoundPool");
        assertTrue(shadowOf(sounds).wasResourcePlayed(R.raw.focus_complete));
    }

    @Test
    public void thumbnailOpensGalleryOnceThereArePhotos() {
        click(R.id.btn_image_thumb);
        // With no pictures yet the thumbnail shows a toast and starts nothing.
        assertEquals("No photos yet", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(a).getNextStartedActivity());
        click(R.id.btn_shutter);
        saved(1);
        // The gallery opens only once the thumbnail has a drawable, so the test waits for it.
        settle(() -> ((ImageView) a.findViewById(R.id.image_thumb)).getDrawable() != null);
        click(R.id.btn_image_thumb);
        Intent gallery = shadowOf(a).getNextStartedActivity();
        assertEquals(CCGallery.class.getName(), gallery.getComponent().getClassName());
    }

    @Test
    public void backClosesPanelsFirstThenExits() {
        click(R.id.btn_more);
        View more = a.findViewById(R.id.setting_choose);
        assertTrue(more.isShown());
        // Back closes the more menu first, then the params panel, then the filter strip, and only
        // the last back finishes the activity.
        a.onBackPressed();
        assertFalse(more.isShown());
        click(R.id.llt_params);
        idle(400);
        a.onBackPressed();
        idle(400);
        assertFalse(a.findViewById(R.id.param_panel).isShown());
        click(R.id.btn_preview_filter);
        a.onBackPressed();
        idle(400);
        assertNull(a.findViewById(R.id.filter_category));
        assertFalse(a.isFinishing());
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }

    // Every click is followed by 50 ms of looper time so posted work from the click runs before
    // the next check.
    private void click(int id) {
        a.findViewById(id).performClick();
        idle(50);
    }

    // The params panel is reached through the more menu; the 400 ms idle lets it finish opening
    // before isShown is checked.
    private ParamsPanel openPanel() {
        click(R.id.btn_more);
        click(R.id.llt_params);
        idle(400);
        ParamsPanel panel = (ParamsPanel) a.findViewById(R.id.param_panel);
        assertTrue(panel.isShown());
        return panel;
    }

    private static void chooseLast(ParamsPanel panel, int bar) {
        SeekBarRadioGroup group = (SeekBarRadioGroup) panel.findViewById(bar);
        // One pixel short of the right edge, at the group's top, selects its last slot.
        group.onTouchEvent(event(MotionEvent.ACTION_UP, group.getWidth() - 1, 10));
    }

    private Camera.Parameters params() {
        return Device.previewing.getParameters();
    }

    /** Feeds one preview frame (a horizontal ramp, tinted) and returns a hash of the screen. */
    private int preview() {
        Camera.Size s = params().getPreviewSize();
        byte[] nv21 = new byte[s.width * s.height * 3 / 2];
        for (int i = 0; i < nv21.length; i++) {
            // Luma bytes ramp across each row as column times 255 divided by width, for example 0,
            // 63, 127, 191 at width 4; the chroma half alternates 170 and 100.
            nv21[i] = (byte) (i < s.width * s.height ? (i % s.width) * 255 / s.width : i % 2 == 0 ? 170 : 100);
        }
        // Clearing to 0 first makes the centre check prove the frame was drawn, not left over.
        Screen.shown.eraseColor(0);
        shadowOf(Device.previewing).invokePreviewCallback(nv21);
        int[] px = new int[Screen.shown.getWidth() * Screen.shown.getHeight()];
        Screen.shown.getPixels(px, 0, Screen.shown.getWidth(), 0, 0, Screen.shown.getWidth(), Screen.shown.getHeight());
        assertTrue(px[px.length / 2] != 0);
        return java.util.Arrays.hashCode(px);
    }

    private void chooseFilter(int pos, String effect) {
        click(R.id.btn_preview_filter);
        RecyclerView strip = (RecyclerView) a.findViewById(R.id.filter_category);
        strip.scrollToPosition(pos);
        settle(null);
        strip.findViewHolderForAdapterPosition(pos).itemView.performClick();
        assertEquals(effect, prefs.getString("pref_filter_type", null));
    }

    // Down at (160, 150), then two moves and an up 10 ms apart; for dx = -200 x goes to 94, 27 and
    // -40 by integer division.
    private void fling(int dx) {
        long t = SystemClock.uptimeMillis();
        int x = 160, y = 150;
        a.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 3; i++) {
            a.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, i < 3 ? MotionEvent.ACTION_MOVE
                    : MotionEvent.ACTION_UP, x + dx * i / 3, y, 0));
        }
        idle(50);
    }

    /** Two fingers on v, their span going from from to to. */
    private void pinch(View v, int from, int to) {
        // Pointer 0 takes the default id 0 and pointer 1 gets id 1, so the two fingers stay apart
        // across events.
        long t = SystemClock.uptimeMillis();
        MotionEvent.PointerProperties[] pp = {new MotionEvent.PointerProperties(),
                new MotionEvent.PointerProperties()};
        pp[1].id = 1;
        for (int i = 0; i < 12; i++) {
            // The span holds at from for events 0 and 1, moves in eight equal steps over events 2
            // to 9 and stays at to for 10 and 11; from 180 to 500 it grows 40 each step.
            int span = from + (to - from) * Math.max(0, Math.min(8, i - 1)) / 8;
            MotionEvent.PointerCoords[] pc = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
            pc[0].x = v.getWidth() / 2 - span / 2;
            pc[1].x = v.getWidth() / 2 + span / 2;
            pc[0].y = pc[1].y = v.getHeight() / 2;
            // Bits from 8 up carry the pointer index, so pointer down and up name the second
            // finger; the first and last events carry one pointer, the rest two.
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == 1 ? MotionEvent.ACTION_POINTER_DOWN | 1 << 8
                    : i == 10 ? MotionEvent.ACTION_POINTER_UP | 1 << 8 : i == 11 ? MotionEvent.ACTION_UP
                    : MotionEvent.ACTION_MOVE;
            int n = i == 0 || i == 11 ? 1 : 2;
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, action, n, pp, pc, 0, 0, 1, 1, 0, 0, 0, 0));
        }
        idle(50);
    }

    private static MotionEvent event(int action, float x, float y) {
        // Down time and event time are both now, enough for single tap and up events.
        long t = SystemClock.uptimeMillis();
        return MotionEvent.obtain(t, t, action, x, y, 0);
    }

    /** Holds the device so that gravity reads (x, y). */
    private void turn(float x, float y) {
        // SensorEvent is built by reflection with room for three values; only x and y are set and
        // z stays 0.
        SensorEvent e = ReflectionHelpers.callConstructor(SensorEvent.class,
                ReflectionHelpers.ClassParameter.from(int.class, 3));
        e.sensor = accelerometer;
        e.values[0] = x;
        e.values[1] = y;
        shadowOf(app.getSystemService(SensorManager.class)).sendSensorEventToListeners(e);
    }

    // Draws the view into a fresh ARGB bitmap of its own size so individual pixels can be checked.
    private static Bitmap drawn(View v) {
        Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        return b;
    }

    private int count() {
        // Counts every image row in external MediaStore, the count saved and the countdown tests
        // rely on.
        try (Cursor c = app.getContentResolver().query(Images.Media.EXTERNAL_CONTENT_URI,
                null, null, null, null)) {
            return c.getCount();
        }
    }

    /** Waits for the n-th picture in MediaStore and returns its file. */
    private File saved(int n) {
        // Newest row first by descending _ID, and the count must be exactly n, so an extra picture
        // also fails.
        settle(() -> count() >= n);
        try (Cursor c = app.getContentResolver().query(Images.Media.EXTERNAL_CONTENT_URI,
                new String[] {Images.Media.DATA}, null, null, Images.Media._ID + " DESC")) {
            assertEquals(n, c.getCount());
            c.moveToFirst();
            File f = new File(c.getString(0));
            assertTrue(f.exists());
            return f;
        }
    }

    // Advances the main looper clock by ms, running every task due in that time; no real time
    // passes.
    private static void idle(int ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Runs the main looper, and the background tasks posting to it, until done holds. */
    private static void settle(BooleanSupplier done) {
        // Up to 200 rounds of 20 ms looper time plus 20 ms real sleep, about 4 s at most; with
        // null it runs exactly 10 rounds.
        for (int i = 0; i < 200 && (done == null ? i < 10 : !done.getAsBoolean()); i++) {
            idle(20);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // With a condition, the wait ends by failing if the condition still does not hold.
        if (done != null) {
            assertTrue(done.getAsBoolean());
        }
    }
}
