/*
 * Tests the video list screen end to end under Robolectric. record writes recordings with a
 * thumbnail and an optional location log into a storage folder. start launches MainActivity and
 * drains background work with Launcher.settle. Each test then checks the rows, the storage choice,
 * refresh, deletion or opening a video. All tests share one paused executor set in setUp, so
 * AsyncTasks run only when settle is called.
 */
package tellalio.dvrdriving;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.preference.PreferenceManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class VideosFragmentTest {
    private final PausedExecutorService executor = new PausedExecutorService();
    private File storage;

    @Before
    public void setUp() {
        // Set before any activity starts, so every AsyncTask the fragment launches lands in this
        // executor.
        ShadowPausedAsyncTask.overrideExecutor(executor);
        storage = RuntimeEnvironment.getApplication().getExternalFilesDirs(null)[0];
    }

    /** Writes a video of the given size with its thumbnail and, unless null, its location log. */
    static String record(File dir, String name, int bytes, String records) throws IOException {
        File video = new File(dir, name);
        // The video is that many zero bytes; only its name and size matter, since the duration
        // comes from the metadata shadow.
        Files.write(video.toPath(), new byte[bytes]);
        // The thumbnail is a blank 4x3 PNG named after the video with .png added.
        ImageIO.write(new BufferedImage(4, 3, BufferedImage.TYPE_INT_RGB), "png", new File(dir, name + ".png"));
        if (records != null) {
            // An empty records string still writes a log, <dvr></dvr>, with no rec entries; null
            // writes none.
            Files.write(new File(dir, name + ".xml").toPath(), ("<dvr>" + records + "</dvr>").getBytes());
        }
        // Every recording reports 125000 ms, which the rows show as 02:05.
        ShadowMediaMetadataRetriever.addMetadata(video.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "125000");
        return video.getPath();
    }

    static String rec(String tvideo, String lat, String tview) {
        // Longitude, speed and place are fixed at 106.8, 40 and Jakarta; only the video time,
        // latitude and recorded time vary.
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
        record(storage, "notime_480p.mp4", 2048, "");

        // A missing log and a log with no rec give the same row, as the date and time come from
        // the log. 2048 bytes show as 2 Kb.
        String nolog = "Date : xml file not found\nTime : xml file not found\nSize : 2 Kb\n02:05\n480p";
        // The 05-03 recording leads, and the 720p row shows its first rec's 01-03 rather than the
        // later 09-03. A time of 7:4:9 is padded to 07:04:09.
        assertEquals(Arrays.asList(
                "Date : 05-03-2019\nTime : 17:30:05\nSize : 5.1 Mb\n02:05\n1080p",
                "Date : 01-03-2019\nTime : 07:04:09\nSize : 900 Kb\n02:05\n720p", nolog, nolog),
                Launcher.rows(start()));

        // A video with no readable duration ends the scan there.
        Files.write(new File(storage, "broken_720p.mp4.xml").toPath(), ("<dvr>" + rec("00:01", "-6.2", "03-03-2019 7:4:9") + "</dvr>").getBytes());
        // Unlike files made by record, this one gets no thumbnail and no registered duration.
        Files.write(new File(storage, "broken_720p.mp4").toPath(), new byte[1024]);
        assertEquals(1, Launcher.rows(start()).size());
    }

    @Test
    public void choosesStorage() throws IOException {
        record(storage, "inside_720p.mp4", 1024, rec("00:01", "-6.2", "01-03-2019 7:4:9"));
        // Saved before start, so the fragment finds the preference when it first builds the
        // storage choice. With one volume the spinner still offers a single entry.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("preflocationsave", "External Storage").commit();
        start();
        assertEquals(1, VideosFragment.spin.getCount());

        ShadowEnvironment.addExternalDir("sdcard");
        // Index 1 is the added volume, since HostShadows.StorageVolumes appends it after the
        // primary folder.
        record(RuntimeEnvironment.getApplication().getExternalFilesDirs(null)[1], "outside_1080p.mp4", 1024, null);
        MainActivity activity = start();
        assertEquals("External Storage", VideosFragment.spin.getSelectedItem());
        assertEquals(2, VideosFragment.spin.getCount());
        assertTrue(Launcher.rows(activity).get(0).endsWith("1080p"));

        // Choosing entry 0 reloads the list from the primary folder; settle runs the new scan
        // before the rows are read.
        VideosFragment.spin.setSelection(0);
        Launcher.settle(executor);
        assertTrue(Launcher.rows(activity).get(0).endsWith("720p"));
        assertEquals(1, Launcher.rows(activity).size());
    }

    @Test
    public void pullToRefreshReloads() throws Exception {
        record(storage, "first_720p.mp4", 1024, null);
        MainActivity activity = start();
        // Written after the first scan, so it appears only if the refresh scans again.
        record(storage, "second_720p.mp4", 1024, null);
        // SwipeRefreshLayout keeps its listener in the private mListener field; calling it
        // directly avoids driving a drag gesture.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(activity.findViewById(R.id.swiperefresh))).onRefresh();
        Launcher.settle(executor);
        assertEquals(2, Launcher.rows(activity).size());
    }

    @Test
    public void deletesVideoOnlyWhenConfirmed() throws IOException {
        String path = record(storage, "trip_720p.mp4", 1024, rec("00:01", "-6.2", "05-03-2019 7:4:9"));
        record(storage, "other_720p.mp4", 1024, rec("00:01", "-6.2", "01-03-2019 7:4:9"));
        DatabaseHelperSQLite db = new DatabaseHelperSQLite(RuntimeEnvironment.getApplication());
        // A stored row for trip shows whether deleting the video also clears its database rows.
        db.insertData(null, "00:01", -6.2, 106.8, "40", "05-03-2019 7:4:9", "Jakarta", path);
        MainActivity activity = start();
        RecyclerView list = activity.findViewById(R.id.rv_recycler_view);

        // Position 0 is trip, dated 05-03 and so newer than other's 01-03.
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.btndelete).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Are you sure delete this file ?",
                ((TextView) dialog.findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Launcher.settle(executor);
        assertTrue(new File(path + ".xml").exists());
        assertEquals(1, db.getpathvideo(path).getCount());
        assertEquals(2, Launcher.rows(activity).size());

        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.btndelete).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Launcher.settle(executor);
        // Confirming removes the video with its .xml and .png files, its database rows and its
        // list row.
        assertFalse(new File(path).exists() || new File(path + ".xml").exists() || new File(path + ".png").exists());
        assertEquals(0, db.getpathvideo(path).getCount());
        assertEquals("Video Deleted", ShadowToast.getTextOfLatestToast());
        assertEquals(1, Launcher.rows(activity).size());
    }

    private Intent open(MainActivity activity, int position) {
        RecyclerView list = activity.findViewById(R.id.rv_recycler_view);
        list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.iv_image).performClick();
        Launcher.settle(executor);
        // getNextStartedActivity gives null when opening started no activity.
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void opensVideoWithItsLocationRows() throws IOException {
        String path = record(storage, "trip_720p.mp4", 1024,
                rec("00:01", "-6.2", "05-03-2019 7:4:9") + rec("00:02", "-6.25", "05-03-2019 7:4:10"));
        MainActivity activity = start();
        DatabaseHelperSQLite db = new DatabaseHelperSQLite(activity);

        Intent started = open(activity, 0);
        assertEquals(ViewVideo.class.getName(), started.getComponent().getClassName());
        assertEquals(path, started.getStringExtra("uri"));
        Cursor rows = db.getpathvideo(path);
        assertEquals(2, rows.getCount());
        // moveToLast reaches the second rec, as getpathvideo orders by id; columns 1 to 7 follow
        // the table's order after id.
        rows.moveToLast();
        assertEquals(Arrays.asList("00:02", "-6.25", "106.8", "40", "05-03-2019 7:4:10", "Jakarta", path),
                Arrays.asList(rows.getString(1), rows.getString(2), rows.getString(3), rows.getString(4),
                        rows.getString(5), rows.getString(6), rows.getString(7)));

        // Opening again still leaves two rows, so the log's rows are not stored twice.
        open(activity, 0);
        assertEquals(2, db.getpathvideo(path).getCount());
    }

    @Test
    public void openFailsOnBadRecordAndOpensWithoutLog() throws IOException {
        // A non-numeric latitude makes opening fail with a Failed toast and no activity.
        record(storage, "bad_720p.mp4", 1024, rec("00:01", "north", "05-03-2019 7:4:9"));
        String nolog = record(storage, "nolog_720p.mp4", 1024, null);
        MainActivity activity = start();

        assertNull(open(activity, 0));
        assertEquals("Failed", ShadowToast.getTextOfLatestToast());

        // Position 1 is the recording without a log; it still opens, with a toast saying its XML
        // was not found.
        assertEquals(nolog, open(activity, 1).getStringExtra("uri"));
        assertEquals("XML not Found", ShadowToast.getTextOfLatestToast());
    }
}
