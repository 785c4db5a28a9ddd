/*
 * Supplies two Robolectric shadows so the app's code runs on the host. One routes file-descriptor
 * image decoding to the shadow's stream decoder. The other makes getExternalFilesDirs list every
 * volume a test adds.
 */
package tellalio.dvrdriving;

import android.graphics.ImageDecoder;
import android.os.Environment;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowImageDecoder;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Host fixes for Robolectric 4.18.1 on SDK 35, named in robolectric.properties. */
public class HostShadows {

    /**
     * ImageView.setImageURI decodes a file through nCreate(fd, length, ...), which the legacy
     * graphics leave unshadowed (null); this hands it to the shadow's stream decoder.
     */
    @Implements(ImageDecoder.class)
    public static class ThumbnailDecoder extends ShadowImageDecoder {

        @Implementation
        protected static ImageDecoder nCreate(FileDescriptor fd, long length, boolean preferAnimation, ImageDecoder.Source src) throws IOException {
            // The given length is not passed on; the descriptor is wrapped as a stream and decoded
            // through a 4096-byte buffer.
            return nCreate(new FileInputStream(fd), new byte[4096], preferAnimation, src);
        }
    }

    /**
     * getExternalFilesDirs answers only the primary volume; this adds the app's folder on each
     * volume added with ShadowEnvironment.addExternalDir, as a device lists a second volume.
     */
    @Implements(className = "android.app.ContextImpl")
    public static class StorageVolumes extends ShadowContextImpl {

        @Implementation
        protected File[] getExternalFilesDirs(String type) {
            // The primary folder always comes first, so index 0 stays the app's main folder and
            // added volumes follow from index 1, an order the tests rely on.
            List<File> dirs = new ArrayList<>(Arrays.asList(getExternalFilesDir(type)));
            for (File dir : Environment.buildExternalStorageAppFilesDirs(RuntimeEnvironment.getApplication().getPackageName())) {
                // Each folder is created so tests can write recordings into it straight away.
                dir.mkdirs();
                dirs.add(dir);
            }
            return dirs.toArray(new File[0]);
        }
    }
}
