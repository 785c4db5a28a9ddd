package tellalio.dvrdriving;

import android.media.MediaMetadataRetriever;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class VideosFragmentTest {
    private final PausedExecutorService executor = new PausedExecutorService();
    private File storage;

    @Before
    public void setUp() {
        ShadowPausedAsyncTask.overrideExecutor(executor);
        storage = RuntimeEnvironment.getApplication().getExternalFilesDirs(null)[0];
    }

    /** Writes a video of the given size with its thumbnail and, unless null, its location log. */
    static String record(File dir, String name, int bytes, String records) throws IOException {
        File video = new File(dir, name);
        Files.write(video.toPath(), new byte[bytes]);
        ImageIO.write(new BufferedImage(4, 3, BufferedImage.TYPE_INT_RGB), "png", new File(dir, name + ".png"));
        if (records != null) {
            Files.write(new File(dir, name + ".xml").toPath(), ("<dvr>" + records + "</dvr>").getBytes());
        }
        ShadowMediaMetadataRetriever.addMetadata(video.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "125000");
        return video.getPath();
    }

    static String rec(String tvideo, String lat, String tview) {
        return "<rec><tvideo>" + tvideo + "</tvideo><lat>" + lat + "</lat><longi>106.8</longi><spd>40</spd>"
                + "<tview>" + tview + "</tview><loc>Jakarta</loc></rec>";
    }

    private MainActivity start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Launcher.settle(executor);
        return activity;
    }

    @Test
    public void listsVideosNewestFirst() throws IOException {
        record(storage, "20190301_720p.mp4", 900 * 1024, rec("00:01", "-6.2", "01-03-2019 7:4:9") + rec("00:02", "-6.3", "09-03-2019 8:0:0"));
        record(storage, "20190305_1080p.mp4", 5 * 1024 * 1024, rec("00:01", "-6.2", "05-03-2019 17:30:5"));
        record(storage, "nolog_480p.mp4", 2048, null);

        assertEquals(Arrays.asList(
                "Date : 05-03-2019\nTime : 17:30:05\nSize : 5.1 Mb\n02:05\n1080p",
                "Date : 01-03-2019\nTime : 07:04:09\nSize : 900 Kb\n02:05\n720p",
                "Date : xml file not found\nTime : xml file not found\nSize : 2 Kb\n02:05\n480p"),
                Launcher.rows(start()));
    }
}
