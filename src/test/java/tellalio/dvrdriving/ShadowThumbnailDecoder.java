package tellalio.dvrdriving;

import android.graphics.ImageDecoder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowImageDecoder;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Host fix: on SDK 35 ImageView.setImageURI decodes a file through nCreate(fd, length, ...),
 * which Robolectric 4.18.1's legacy graphics leaves unshadowed (it answers null); this hands it
 * to the shadow's stream decoder, as a device's decoder reads the thumbnail.
 */
@Implements(ImageDecoder.class)
public class ShadowThumbnailDecoder extends ShadowImageDecoder {

    @Implementation
    protected static ImageDecoder nCreate(FileDescriptor fd, long length, boolean preferAnimation, ImageDecoder.Source src) throws IOException {
        return nCreate(new FileInputStream(fd), new byte[4096], preferAnimation, src);
    }
}
