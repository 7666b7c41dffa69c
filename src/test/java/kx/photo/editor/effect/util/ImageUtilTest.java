package kx.photo.editor.effect.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.graphics.Bitmap;

import host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageUtilTest {

    @Test
    public void shrinksByThePowerOfTheBaseThatFitsOrGivesNull() throws Exception {
        Host.media();
        File dir = RuntimeEnvironment.getApplication().getCacheDir();
        String path = Host.picture(dir, "p.jpg", 0x808080).getPath();
        Bitmap fits = ImageUtil.revitionImageSize(path, 64, 48, 2.0);
        assertEquals(64, fits.getWidth());
        Bitmap quarter = ImageUtil.revitionImageSize(path, 20, 20, 2.0);
        assertEquals(16, quarter.getWidth());
        assertEquals(12, quarter.getHeight());
        assertNull(ImageUtil.revitionImageSize(new File(dir, "none.jpg").getPath(), 20, 20, 2.0));
    }
}
