/*
 * Static helpers that prepare Robolectric's environment before an activity starts: a MediaStore
 * provider, granted permissions and rows for pictures. picture draws a small JPEG with the JVM's
 * ImageIO and passes it to scan, which inserts the row a media scanner would add. size also uses
 * ImageIO, so it does not depend on Android's decoder. media must run before scan, because scan's
 * insert goes to the provider media registers.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.provider.MediaStore.Images;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

/** What the host supplies in tests and runs: MediaStore, permissions, scanned pictures. */
public final class Host {
    private Host() {
    }

    /** Registers the MediaStore stand-in, as the device's media provider would be there. */
    public static MediaProvider media() {
        return Robolectric.setupContentProvider(MediaProvider.class, "media");
    }

    /** Grants every permission the manifest asks for. */
    public static void grant() {
        Application app = RuntimeEnvironment.getApplication();
        try {
            String[] asked = app.getPackageManager().getPackageInfo(app.getPackageName(),
                    android.content.pm.PackageManager.GET_PERMISSIONS).requestedPermissions;
            // Grants exactly the permissions the manifest asks for, so runtime permission checks
            // in the app pass.
            shadowOf(app).grantPermissions(asked);
        } catch (android.content.pm.PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Writes a 64x48 JPEG of one colour (with a light band) into dir and scans it. */
    public static File picture(File dir, String name, int color) throws IOException {
        BufferedImage img = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 48; y++) {
            for (int x = 0; x < 64; x++) {
                // The first 12 of the 48 rows, the top quarter, form the light band.
                img.setRGB(x, y, y < 12 ? 0xF0F0F0 : color);
            }
        }
        dir.mkdirs();
        File file = new File(dir, name);
        ImageIO.write(img, "jpg", file);
        scan(file, 64, 48);
        return file;
    }

    /** Enters a picture file in MediaStore as the media scanner would. */
    public static void scan(File file, int width, int height) {
        ContentValues v = new ContentValues();
        v.put(Images.Media.DATA, file.getAbsolutePath());
        // The title is the name without its last extension: "a.b.jpg" becomes "a.b".
        v.put(Images.Media.TITLE, file.getName().replaceFirst("\\.[^.]*$", ""));
        v.put(Images.Media.DISPLAY_NAME, file.getName());
        // Only .png counts as PNG; every other name is entered as JPEG.
        v.put(Images.Media.MIME_TYPE, file.getName().toLowerCase().endsWith(".png")
                ? "image/png" : "image/jpeg");
        // The file's modification time in milliseconds stands in as the date taken.
        v.put(Images.Media.DATE_TAKEN, file.lastModified());
        v.put(Images.Media.WIDTH, width);
        v.put(Images.Media.HEIGHT, height);
        RuntimeEnvironment.getApplication().getContentResolver()
                .insert(Images.Media.EXTERNAL_CONTENT_URI, v);
    }

    /** Reads a picture's size with the JVM's decoder: {width, height}, or null if unreadable. */
    public static int[] size(File file) {
        try {
            BufferedImage img = ImageIO.read(file);
            // ImageIO.read returns null for formats it cannot read, and that null is passed on.
            return img == null ? null : new int[] {img.getWidth(), img.getHeight()};
        } catch (IOException e) {
            return null;
        }
    }

}
