/*
 * Tests the video player screen under Robolectric. store puts location rows into the app's
 * database and start opens ViewVideo on a path. play fires the VideoView's prepared listener, and
 * kept reads private fields of the activity and the map classes by reflection. The tests cover
 * playback across rotation, trip markers and route, live speed, time and place while playing, and
 * the map toggle.
 */
package tellalio.dvrdriving;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ViewVideoTest {
    private static final String PATH = "/storage/trip_720p.mp4";
    private final DatabaseHelperSQLite db = new DatabaseHelperSQLite(RuntimeEnvironment.getApplication());

    private void store(String path, String tvideo, double lat, double longi, String spd) {
        // Each row's tview ends with its seconds, so 00:02 gives 05-03-2019 7:4:02 and Place
        // 00:02, which shows which row the screen picked.
        db.insertData(null, tvideo, lat, longi, spd, "05-03-2019 7:4:" + tvideo.substring(3), "Place " + tvideo, path);
    }

    private ActivityController<ViewVideo> start(String path) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ViewVideo.class).putExtra("uri", path);
        return Robolectric.buildActivity(ViewVideo.class, intent).setup();
    }

    private VideoView play(ViewVideo activity) {
        VideoView video = activity.findViewById(R.id.viewvideooffline);
        // Robolectric's VideoView never prepares by itself, so the listener the activity
        // registered is called directly with a null player.
        shadowOf(video).getOnPreparedListener().onPrepared(null);
        return video;
    }

    @SuppressWarnings("unchecked")
    private static <T> T kept(Object from, String name) throws Exception {
        Field field = from.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return (T) field.get(from);
    }

    /** Title and position of each marker on the map stand-in. */
    private static List<String> markers(ViewVideo activity) throws Exception {
        List<String> markers = new ArrayList<>();
        // GoogleMap keeps its markers in a private list, and each Marker keeps its MarkerOptions,
        // where the position and title are read.
        for (Object marker : ViewVideoTest.<List<?>>kept(activity.mMap, "markers")) {
            Object options = kept(marker, "options");
            LatLng at = kept(options, "position");
            markers.add(kept(options, "title") + " " + at.latitude + "," + at.longitude);
        }
        return markers;
    }

    @Test
    public void playsAndKeepsPositionAcrossRotation() throws Exception {
        ActivityController<ViewVideo> controller = start(PATH);
        ViewVideo activity = controller.get();
        // The wait dialog is the latest one shown and stays up, with the map button disabled,
        // until the video is prepared.
        ProgressDialog wait = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertEquals("Please Wait...", shadowOf(wait).getMessage().toString());
        assertTrue(wait.isShowing());
        assertFalse(activity.findViewById(R.id.btnmap).isEnabled());
        VideoView video = play(activity);
        assertEquals(PATH, shadowOf(video).getVideoURIString());
        assertTrue(video.isPlaying() && activity.findViewById(R.id.btnmap).isEnabled() && activity.findViewById(R.id.tvstatusmap).isEnabled());
        assertFalse(wait.isShowing());

        // The 65000 ms position must survive recreate, both in the same orientation and after
        // switching to landscape.
        video.seekTo(65000);
        controller.recreate();
        // The old activity must leave no UpdateVideoTime callback pending on its handler.
        assertFalse(activity.myHandler.hasCallbacks(kept(activity, "UpdateVideoTime")));
        assertEquals(65000, ((VideoView) controller.get().findViewById(R.id.viewvideooffline)).getCurrentPosition());
        RuntimeEnvironment.setQualifiers("+land");
        controller.recreate();
        ViewVideo landscape = controller.get();
        assertEquals(65000, ((VideoView) landscape.findViewById(R.id.viewvideooffline)).getCurrentPosition());
        // The landscape layout's root is a horizontal LinearLayout, so +land picks a different
        // layout.
        assertEquals(LinearLayout.HORIZONTAL, ((LinearLayout) ((ViewGroup) landscape.findViewById(android.R.id.content)).getChildAt(0)).getOrientation());

        landscape.findViewById(R.id.btnback).performClick();
        assertTrue(landscape.isFinishing());
        ViewVideo other = start(PATH).get();
        // The back key must finish the screen just as the back button does.
        other.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(other.isFinishing());
    }

    @Test
    public void mapsTripStartAndStop() throws Exception {
        // The 0,0 row gets no marker and no route point: Start of Trip is the first row with a
        // real position and Stop of Trip the last.
        store(PATH, "00:00", 0, 0, "0");
        store(PATH, "00:01", -6.2, 106.8, "40");
        store(PATH, "00:02", -6.3, 106.9, "50");
        ViewVideo activity = start(PATH).get();
        assertEquals(Arrays.asList("Start of Trip -6.2,106.8", "Stop of Trip -6.3,106.9"), markers(activity));
        LatLng camera = activity.mMap.getCameraPosition().target;
        assertEquals("-6.2,106.8 16.0", camera.latitude + "," + camera.longitude + " " + activity.mMap.getCameraPosition().zoom);
        assertEquals(2, ViewVideoTest.<List<?>>kept(activity.poption, "points").size());
        assertEquals(Color.RED, (int) kept(activity.poption, "color"));

        // Rows sharing one position at speed 0 give a single Current Location marker instead.
        store("/storage/parked_720p.mp4", "00:01", -6.2, 106.8, "0");
        store("/storage/parked_720p.mp4", "00:02", -6.2, 106.8, "0");
        assertEquals(Arrays.asList("Current Location -6.2,106.8"), markers(start("/storage/parked_720p.mp4").get()));
    }

    @Test
    public void showsLiveDataWhilePlaying() throws Exception {
        store(PATH, "00:01", -6.2, 106.8, "40");
        store(PATH, "00:02", -6.3, 106.9, "50");
        store(PATH, "00:03", -6.4, 107.0, "60");
        ViewVideo activity = start(PATH).get();
        VideoView video = play(activity);
        video.seekTo(2000);
        // idleFor runs the periodic update, which shows the 00:02 row's speed, time and place.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("Speed\n50 km/h", ((TextView) activity.findViewById(R.id.tvspeed)).getText().toString());
        assertEquals("05-03-2019 7:4:02", ((TextView) activity.findViewById(R.id.tvtimerecord)).getText().toString());
        assertEquals("Place 00:02", ((TextView) activity.findViewById(R.id.tvlocatiovideo)).getText().toString());
        video.seekTo(3000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // At 00:03 a My Location marker joins the two trip markers and the camera follows it.
        assertEquals(Arrays.asList("Start of Trip -6.2,106.8", "Stop of Trip -6.4,107.0", "My Location -6.4,107.0"), markers(activity));
        assertSame(activity.poption, kept(activity.mMap, "route"));
        LatLng camera = activity.mMap.getCameraPosition().target;
        assertEquals("-6.4,107.0 16.0", camera.latitude + "," + camera.longitude + " " + activity.mMap.getCameraPosition().zoom);

        // The map may call back after the video starts playing.
        ViewVideo early = start(PATH).get();
        GoogleMap map = early.mMap;
        // mMap is cleared so updates begin before the map arrives; once onMapReady runs, the live
        // text must still update.
        early.mMap = null;
        play(early).seekTo(2000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        early.onMapReady(map);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("Speed\n50 km/h", ((TextView) early.findViewById(R.id.tvspeed)).getText().toString());

        PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("prefunit", "mph").commit();
        ViewVideo mph = start(PATH).get();
        play(mph).seekTo(2000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // With prefunit set to mph, 50 km/h shows as 31 mph (50 × 0.621 ≈ 31.07).
        assertEquals("Speed\n31 mph", ((TextView) mph.findViewById(R.id.tvspeed)).getText().toString());
    }

    @Test
    public void togglesMap() {
        ViewVideo activity = start(PATH).get();
        View panel = activity.findViewById(R.id.linearlayoutmapvideo);
        TextView status = activity.findViewById(R.id.tvstatusmap);
        // The map starts shown; the status text and btnmap both switch the panel between VISIBLE
        // and INVISIBLE, and the text follows.
        assertEquals("Hide Map", status.getText().toString());
        status.performClick();
        assertEquals(View.INVISIBLE, panel.getVisibility());
        assertEquals("Show Map", status.getText().toString());
        activity.findViewById(R.id.btnmap).performClick();
        assertEquals(View.VISIBLE, panel.getVisibility());
        assertEquals("Hide Map", status.getText().toString());
    }
}
