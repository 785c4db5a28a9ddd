/*
 * Plays a recorded driving video whose URI arrives in the launching intent, and shows beside it a
 * map of the recorded route with the speed, place name and recorded time for the current moment.
 * onCreate picks a layout by screen orientation, wires the video view, buttons and map fragment,
 * and schedules a repeating task on the main-thread handler. onMapReady reads every point stored
 * for the video path, builds the route polyline and places start and stop markers. While the video
 * plays and the map exists, the task turns the playback position into mm:ss, queries the database
 * helper with it, updates the texts, moves a position marker and recenters the camera.
 */
package tellalio.dvrdriving;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.VideoView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.concurrent.TimeUnit;

public class ViewVideo extends FragmentActivity implements OnMapReadyCallback, SurfaceHolder.Callback {

    GoogleMap mMap ;

    LinearLayout linearlayoutmapvideo;

    /**
     * Playback positions in milliseconds read from the video view; startTime is refreshed on every
     * tick of the repeating task.
     */
    double startTime = 0;
    double finalTime = 0;
    /**
     * Created with the activity on the main thread, so the posted task runs on the UI thread and
     * may touch views and the map directly.
     */
    Handler myHandler = new Handler();

    /**
     * Route built once in onMapReady; the task adds a polyline from it on each tick while the
     * video plays.
     */
    PolylineOptions poption;

    DatabaseHelperSQLite myDB;

    TextView textspeed,texttimerecord, tvlocationvideo, tvstatusmap;
    Intent intent;

    ImageView imageviewvideooffline;

    Button btnback,btnmap;

    VideoView mediaplayer;
    MediaController mediaController;

    /**
     * The task performs database lookups only while this equals 1.
     */
    int cekselesai = 1;
//Cek Button
    int cekbtnmap = 1;

    /**
     * Cursor for the current tick, closed in the task's finally block.
     */
    Cursor datamap;
    /**
     * In onMapReady these end up holding the last route row read; in the task they hold the row
     * for the current playback time.
     */
    Double longitude=0.0D,lattitude=0.0D;
    String timetambah,pathvideourl,filename,cekunit;

    int cekclick=0;
    /**
     * First route point with both coordinates nonzero; the camera is centered here.
     */
    double latawal =0.0D, longiawal = 0.0D;
    /**
     * Last route row, recorded only after a start point was found.
     */
    double latakhir =0.0D, longiakhir = 0.0D;
    /**
     * Current-position marker, removed and replaced on each tick.
     */
    Marker marker;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Both layouts must contain every view id looked up below.
        switch (getResources().getConfiguration().orientation)
        {
            case Configuration.ORIENTATION_PORTRAIT:
                setContentView(R.layout.activity_viewvideo_portrait);
                break;
            case Configuration.ORIENTATION_LANDSCAPE:
                setContentView(R.layout.activity_viewvideo);
                break;
        }

        AdView mAdView = findViewById(R.id.ad_view);
        AdRequest adRequest = new AdRequest.Builder()
                .addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
                .build();
        mAdView.loadAd(adRequest);

        myDB = new DatabaseHelperSQLite(ViewVideo.this);
        textspeed = findViewById(R.id.tvspeed);
        texttimerecord = findViewById(R.id.tvtimerecord);

        mediaplayer = findViewById(R.id.viewvideooffline);
        btnmap = findViewById(R.id.btnmap);
        // The map button and status text stay disabled until the video is prepared, so the panel
        // cannot be toggled before playback starts.
        btnmap.setEnabled(false);

        SharedPreferences prefsetting = PreferenceManager.getDefaultSharedPreferences(this);
        // Any stored value other than "km/h" makes the task show mph.
        cekunit = prefsetting.getString("prefunit", "km/h");

        btnback = findViewById(R.id.btnback);
        tvstatusmap = findViewById(R.id.tvstatusmap);
        tvstatusmap.setEnabled(false);

        imageviewvideooffline = findViewById(R.id.imageviewvideooffline);

        intent = getIntent();
        pathvideourl = intent.getStringExtra("uri");
        // Keeps the text after the last slash, e.g. ".../clip.mp4" gives "clip.mp4"; with no slash
        // lastIndexOf returns -1 and the whole string is kept.
        filename = pathvideourl.substring(pathvideourl.lastIndexOf("/") + 1);

        mediaController = new MediaController(this);
        mediaController.setAnchorView(mediaplayer);

        mediaplayer.setMediaController(mediaController);
        tvlocationvideo = findViewById(R.id.tvlocatiovideo);

        mediaplayer.setVideoURI(Uri.parse(pathvideourl));

        linearlayoutmapvideo = findViewById(R.id.linearlayoutmapvideo);
        linearlayoutmapvideo.setVisibility(View.VISIBLE);

        // Dismissed by the prepared or error listener; cancelable so the user can also close it.
        final ProgressDialog progressDialog = ProgressDialog.show(this, "", "Please Wait...",
                true);
        progressDialog.setCancelable(true);

        mediaplayer.setVisibility(View.VISIBLE);

        //Restore the state if a bundle was provided (i.e. phone was rotated
        //from portrait to landscape)  ONLY FOR ROTATE SCREEN
        if (savedInstanceState != null) {
            // Resumes at the position stored by onSaveInstanceState after a rotation.
            int currentPos = savedInstanceState.getInt("current position");
            mediaplayer.seekTo(currentPos);
        }

        mediaplayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // Close the progress bar and play the video
                progressDialog.dismiss();
                imageviewvideooffline.setBackgroundColor(Color.BLACK);
                imageviewvideooffline.setVisibility(View.INVISIBLE);
                btnmap.setEnabled(true);
                tvstatusmap.setEnabled(true);
                mediaplayer.start();

            }
        });

        // Returning false leaves VideoView to carry on with its own error handling after the
        // dialog is closed and the view hidden.
        mediaplayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                progressDialog.dismiss();
                mediaplayer.setVisibility(View.INVISIBLE);
                return false;
            }
        });


        finalTime = mediaplayer.getDuration();
        startTime = mediaplayer.getCurrentPosition();

        // Minutes, then leftover seconds: 75300 ms gives 1 minute and 75 - 60 = 15 seconds, so
        // "01:15". Minutes are not capped at 59.
        timetambah = String.format("%02d:%02d", TimeUnit.MILLISECONDS.toMinutes((long) startTime),
                TimeUnit.MILLISECONDS.toSeconds((long) startTime) -
                        TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS
                                .toMinutes((long) startTime)));




        // First tick after 100 ms; the task then reposts itself every 1000 ms.
        myHandler.postDelayed(UpdateVideoTime, 100);

//Proses Button Back
        btnback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // The status text and the map button run the same toggle on cekbtnmap, so either one flips
        // the panel and its label. INVISIBLE keeps the panel's layout space.
        tvstatusmap.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (cekbtnmap == 0) {
                    linearlayoutmapvideo.setVisibility(View.VISIBLE);
                    tvstatusmap.setText("Hide Map");
                    cekbtnmap = 1;
                } else if (cekbtnmap == 1) {

                    linearlayoutmapvideo.setVisibility(View.INVISIBLE);
                    tvstatusmap.setText("Show Map");
                    cekbtnmap = 0;
                }
            }
        });

        btnmap.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (cekbtnmap == 0) {
                    linearlayoutmapvideo.setVisibility(View.VISIBLE);
                    tvstatusmap.setText("Hide Map");
                    cekbtnmap = 1;
                } else if (cekbtnmap == 1) {

                    linearlayoutmapvideo.setVisibility(View.INVISIBLE);
                    tvstatusmap.setText("Show Map");
                    cekbtnmap = 0;
                }
            }
        });
    // onMapReady is called later on the main thread; until then mMap is null and the task skips
    // its lookups.
    SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map2);
    mapFragment.getMapAsync(this);

    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {

    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {

    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;
        // The portrait case has no break and falls into the landscape case, so both enable
        // scrolling and portrait also shows zoom controls.
        switch (getResources().getConfiguration().orientation)
        {
            case Configuration.ORIENTATION_PORTRAIT:
                mMap.getUiSettings().setScrollGesturesEnabled(true);
                mMap.getUiSettings().setZoomControlsEnabled(true);
            case Configuration.ORIENTATION_LANDSCAPE:
                mMap.getUiSettings().setScrollGesturesEnabled(true);

                break;
        }


        poption = new PolylineOptions();

        int countmap = 0;
        // Columns 2 and 3 of each row are read as latitude and longitude.
        Cursor datapath = myDB.getpathvideo(pathvideourl);
        while (datapath.moveToNext()){
        lattitude = datapath.getDouble(2);
        longitude = datapath.getDouble(3);
            // Rows before the first point with both coordinates nonzero are skipped; after it
            // every row is added, zeros included. Rows (0,0),(1,2),(0,0),(3,4) give start (1,2),
            // three polyline points and end (3,4).
            if (countmap == 0 && lattitude != 0.0 && longitude != 0.0) {
                latawal = lattitude;
                longiawal = longitude;
                countmap = 1;
            }
            if (countmap == 1){
                poption.add(new LatLng(lattitude, longitude));

                if (datapath.isLast()) {
                    latakhir = lattitude;
                    longiakhir = longitude;
                }
            }
        }
        datapath.close();
        //Route Path
        if (latakhir != latawal || longiakhir != longiawal) {
            mMap.addMarker(new MarkerOptions().position(new LatLng(latawal, longiawal)).title("Start of Trip")
                    .icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_YELLOW)));
            // After the loop these hold the last row read, which equals the recorded end once a
            // start was found.
            mMap.addMarker(new MarkerOptions().position(new LatLng(lattitude, longitude)).title("Stop of Trip")
                    .icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_ORANGE)));
        } else {
            mMap.addMarker(new MarkerOptions().position(new LatLng(latawal, longiawal)).title("Current Location"));
        }

        // Styling only; the polyline is put on the map by the task, not here.
        poption.width(5).color(Color.RED).geodesic(true);

        LatLng mylocation = new LatLng(latawal, longiawal);
        // Zoom 16 centered on the route's start point.
        mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(mylocation, 16));
    }

    //SAVE STATE IF ROTATE THE SCREEN
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // The key must match the one read in onCreate and onRestoreInstanceState.
        savedInstanceState.putInt("current position", mediaplayer.getCurrentPosition());
        super.onSaveInstanceState(savedInstanceState);
    }

//    TO RESTORE THE STATE WHEN THE SCREEN HAS BEEN ROTATED
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Seeks again after the framework restores view state, using the same saved position.
        if (savedInstanceState != null) {
            int currentPos = savedInstanceState.getInt("current position");
            mediaplayer.seekTo(currentPos);
        }
        super.onRestoreInstanceState(savedInstanceState);
    }


    @Override
    protected void onDestroy() {
        // Removing the callbacks stops the self-reposting task so it no longer touches the views
        // or database after the activity is destroyed.
        myHandler.removeCallbacks(UpdateVideoTime);
        super.onDestroy();
    }

    //FOR BACK KEY
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)  {
        // Finishes on the key press itself rather than waiting for the release.
        if (event.getKeyCode()==KeyEvent.KEYCODE_BACK) {
            switch (event.getAction()) {
                case KeyEvent.ACTION_DOWN:
                    finish();
                    return true;
            }
        }
        // Other keys are reported as unhandled without passing them to the superclass.
        return false;
    }

    //HANDLER TO AUTO REFRESH VIEWER BY PATHVIDEOURL
    private Runnable UpdateVideoTime = new Runnable() {
        @Override
        public void run() {



            startTime = mediaplayer.getCurrentPosition();
            timetambah = String.format("%02d:%02d", TimeUnit.MILLISECONDS.toMinutes((long) startTime),
                    TimeUnit.MILLISECONDS.toSeconds((long) startTime) -
                            TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS
                                    .toMinutes((long) startTime)));

            if (cekselesai == 1) {
                if (mediaplayer.isPlaying() && mMap != null){
            try {
                // The helper is queried with the mm:ss text and the video path; only the first
                // returned row is used.
                datamap = myDB.getAllDataVideoTime(timetambah, pathvideourl);
                if (datamap != null) {
                    if(datamap.moveToFirst()) {
                        lattitude = datamap.getDouble(2);
                        longitude = datamap.getDouble(3);
                        // Columns 4, 5 and 6 hold the speed text, the recorded time and the place
                        // name.
                        String speed = datamap.getString(4);
                        String timeview = datamap.getString(5);
                        String locationname = datamap.getString(6);

                        if (cekunit.equals("km/h")) {
                            textspeed.setText("Speed\n" + speed + " km/h");
                        } else {
                            // E.g. "100" km/h gives 62.1371, floored to 62.0; its text "62.0"
                            // loses its last two characters to give "62".
                            double getspeedmph = Math.floor(Double.parseDouble(speed)*0.621371);
                            String textmph = String.valueOf(getspeedmph);
                            String textmphwhole = textmph.substring(0, textmph.length()-2);
                            textspeed.setText("Speed\n" + textmphwhole + " mph");
                        }

                        tvlocationvideo.setText(locationname);
                        texttimerecord.setText(timeview);

                        // Removing the old marker first keeps a single position marker on the map.
                        if (marker != null)
                            marker.remove();

                        // No position marker is added when the current point equals the start,
                        // where the start marker already stands.
                        if (lattitude != latawal || longitude !=longiawal) {
                            MarkerOptions markerOptions = new MarkerOptions()
                                    .position(new LatLng(lattitude, longitude))
                                    .title("My Location");
                            marker = mMap.addMarker(markerOptions);
                        }

                        LatLng mylocation = new LatLng(lattitude, longitude);
                        // A new polyline is added from the same route options on each tick.
                        mMap.addPolyline(poption);
                        // Keeps whatever zoom the user has set and only recenters.
                        mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(mylocation,mMap.getCameraPosition().zoom));
                    }
                }
            } finally {
                datamap.close();
            }
                }
            }
            // The task reschedules itself every second whether or not the video is playing, until
            // onDestroy removes it. Lookups happen only while it plays and the map is ready.
            myHandler.postDelayed(this, 1000);
        }
    };


}
