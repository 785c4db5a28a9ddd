/*
 * Lists recorded .mp4 clips from one of the app's external files directories in a RecyclerView,
 * newest first, with date, time, size, duration, quality and thumbnail per row. A spinner chooses
 * internal or external storage, and its selection or a swipe-to-refresh calls loaddata. loaddata
 * runs LoadDataVideo in the background: it reads each clip's .xml sidecar for a date, orders the
 * clips with IndexSorter, and fills parallel lists that onItemsLoadComplete copies into a new
 * adapter. Tapping a thumbnail runs ParseXMLTask, which copies the sidecar's location records into
 * the database and then opens ViewVideo; delete removes the clip, its sidecar, its thumbnail and
 * its database rows. The lists, uri, xmlFile, fileInputStream and myparser are fragment fields
 * shared between UI callbacks and both tasks.
 */
package tellalio.dvrdriving;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOError;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class VideosFragment extends Fragment {
    ParseXMLTask parsexmltask;
    MyAdapter adapter;
    XmlPullParser myparser;
    FileInputStream fileInputStream;
    File xmlFile;
    /**
     * Static so the background tasks and listeners reach the same spinner; LoadDataVideo disables
     * it while a scan runs and enables it again afterwards.
     */
    public static Spinner spin;
    static SharedPreferences mysharep;
    /**
     * Display rotation captured in onCreateView and read later by ParseXMLTask.onPreExecute to
     * decide which orientation to lock while the dialog is up.
     */
    static int rotation = 0;
    DatabaseHelperSQLite myDB;
    String uri;
    String[] arraySpinnermenu;

    ArrayAdapter<String> adapterstorage;
    /**
     * Label of the selected spinner item; loaddata and LoadDataVideo compare it with the exact
     * strings "Internal Storage" and "External Storage", so the spinner labels and these checks
     * must match.
     */
    String cekstorage = "Internal Storage";
    /**
     * Parallel lists: position i in each of the five describes the same clip, and LoadDataVideo
     * fills them together in sorted order.
     */
    ArrayList<String> getfilevideo = new ArrayList<String>();
    ArrayList<String> getvideodate = new ArrayList<String>();
    ArrayList<String> getvideotime = new ArrayList<String>();
    ArrayList<String> getduration = new ArrayList<String>();
    ArrayList<String> getsize = new ArrayList<String>();
    String outputdate = "dd-MM-yyyy";
    String outputyear = "yyyy";
    String outputtime = "HH:mm:ss";
    SimpleDateFormat outputdateformat = new SimpleDateFormat(outputdate);
    SimpleDateFormat outputdateyear = new SimpleDateFormat(outputyear);
    SimpleDateFormat outputtimeformat = new SimpleDateFormat(outputtime);
    /**
     * Set to false by LoadDataVideo.onCancelled; once false, later scans skip the directory
     * listing and the lists stay empty.
     */
    Boolean cekloaddatavideo = true;
    String root;
    String rootexternal;
    RecyclerView rv;
    LinearLayoutManager llm;
    String[] datasetfilevideo;
    String[] datasetdate;
    String[] datasettime;
    String[] datasetduration;
    String[] datasetsize;
    SwipeRefreshLayout swipeRefreshLayout;
    LoadDataVideo loaddatatask = null;

    /**
     * Parses the tview text from sidecars as day-month-year then hour:minute:second; single-digit
     * hours, minutes and seconds are accepted.
     */
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy H:m:s");
    private static final SimpleDateFormat dateFormat2 = new SimpleDateFormat("yyyy-MM-dd H:m:s");
    /**
     * Epoch date used as the "no date" marker; its year is below 2000, which LoadDataVideo uses to
     * show "xml file not found" instead of a date.
     */
    private static final Date invalidDate = new Date(0);

    /**
     * Any text that does not match dateFormat, such as the "data not found" placeholder, comes
     * back as invalidDate rather than throwing, so each caller always gets a Date.
     */
    private static final Date datefromString(String string) {
        try {
            return dateFormat.parse(string);
        } catch (ParseException e) {
            return invalidDate;
        }
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Created here, before any view exists, because both the delete handler and ParseXMLTask
        // use it.
        myDB = new DatabaseHelperSQLite(getActivity());
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Resets the lists and starts a new scan only when internal storage is selected, or when
     * external is selected and a second storage directory exists; otherwise no task starts and the
     * lists stay empty.
     */
    public void loaddata() {
        getfilevideo = new ArrayList<String>();
        getvideodate = new ArrayList<String>();
        getvideotime = new ArrayList<String>();
        getduration = new ArrayList<String>();
        getsize = new ArrayList<String>();
        if (cekstorage.equals("Internal Storage")) {
            loaddatatask = new LoadDataVideo();
            loaddatatask.execute();
        } else {
            if (checkexternalstorage(getContext())) {
                if (cekstorage.equals("External Storage")) {
                    loaddatatask = new LoadDataVideo();
                    loaddatatask.execute();
                }
            }
        }
    }

    static FragmentActivity activity;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_videos, container, false);

        WindowManager windmanager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        Display display = windmanager.getDefaultDisplay();
        // Kept in the static rotation field for ParseXMLTask, which locks the screen to this
        // orientation during parsing.
        rotation = display.getRotation();

        activity = (FragmentActivity) rootView.getContext();
        rv = rootView.findViewById(R.id.rv_recycler_view);
        swipeRefreshLayout = rootView.findViewById(R.id.swiperefresh);
        swipeRefreshLayout.setColorSchemeResources(R.color.colorAccent);
        spin = rootView.findViewById(R.id.spinner1);
        mysharep = getActivity().getSharedPreferences("DataSP", Context.MODE_PRIVATE);

        AdView mAdView = rootView.findViewById(R.id.ad_view);
        // The emulator is registered as a test device for this ad request.
        AdRequest adRequest = new AdRequest.Builder().addTestDevice(AdRequest.DEVICE_ID_EMULATOR).build();
        mAdView.loadAd(adRequest);

        // External storage is offered only when checkexternalstorage finds a second external files
        // directory, so spinner position 1 exists only in that case.
        if (checkexternalstorage(getContext())) {
            arraySpinnermenu = new String[]{
                    "Internal Storage", "External Storage"
            };
        } else {
            arraySpinnermenu = new String[]{
                    "Internal Storage"
            };
        }

        adapterstorage = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, arraySpinnermenu);
        spin.setAdapter(adapterstorage);
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // Any saved location other than "Internal Storage" selects position 1, but only when that
        // position exists; otherwise position 0 is used.
        String dvrlocationsave = sharedPref.getString("preflocationsave", "Internal Storage");
        if (!dvrlocationsave.equals("Internal Storage")) {
            if (checkexternalstorage(getContext())) {
                spin.setSelection(1);
            } else {
                spin.setSelection(0);
            }
        } else {
            spin.setSelection(0);
        }

        // The listener is attached after setSelection; when the spinner reports its selection it
        // sets cekstorage and calls refreshItems, which starts the first scan.
        spin.setOnItemSelectedListener(new MyOnItemSelectedListener());
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshItems();
            }
        });
        return rootView;
    }

    /**
     * loaddata returns as soon as the task starts, so this call to onItemsLoadComplete shows the
     * freshly reset, empty lists; the loaded rows appear when LoadDataVideo.onPostExecute calls
     * onItemsLoadComplete again.
     */
    public void refreshItems(){
        loaddata();
        onItemsLoadComplete();
    }

    void onItemsLoadComplete() {
        // Rebuild the adapter from the loaded lists
        datasetfilevideo = getfilevideo.toArray(new String[getfilevideo.size()]);
        datasetdate = getvideodate.toArray(new String[getvideodate.size()]);
        datasettime = getvideotime.toArray(new String[getvideotime.size()]);
        datasetduration = getduration.toArray(new String[getduration.size()]);
        datasetsize = getsize.toArray(new String[getsize.size()]);

        adapter = new MyAdapter(datasetfilevideo, datasetdate, datasettime, datasetduration, datasetsize);
        rv.setAdapter(adapter);
        llm = new LinearLayoutManager(getActivity());
        rv.setLayoutManager(llm);
    }

    public class MyAdapter extends RecyclerView.Adapter<MyAdapter.MyViewHolder> {

        String[] mDatasetfilevideo;
        String[] mDatasetDate;
        String[] mDatasetTime;
        String[] mDatasetDuration;
        String[] mDatasetSize;

        public MyAdapter(String[] myDatasetfilevideo, String[] myDatasetdate, String[] myDatasettime, String[] myDatasetduration, String[] myDatasetsize) {

            mDatasetfilevideo = myDatasetfilevideo;
            mDatasetDate = myDatasetdate;
            mDatasetTime = myDatasettime;
            mDatasetDuration = myDatasetduration;
            mDatasetSize = myDatasetsize;
        }

        @Override
        public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.card_item, parent, false);
            return new MyViewHolder(v);
        }

        @Override
        public void onBindViewHolder(final MyViewHolder holder, final int position) {
            // All five arrays are read at the same position, relying on LoadDataVideo having
            // filled the lists in step.
            holder.textdatetime.setText("Date : " + mDatasetDate[position] + "\nTime : " + mDatasetTime[position] + "\nSize : " + mDatasetSize[position]);
            holder.textduration.setText(mDatasetDuration[position]);

            // The thumbnail is expected next to the clip as "<clip path>.png"; the path is also
            // kept on the holder.
            File imgFile = new File(mDatasetfilevideo[position] + ".png");
            holder.urithumbnail = imgFile.toString();
            holder.imageviewthumnail.setImageURI(Uri.fromFile(imgFile));
            // The file name is split on underscores, and the second piece minus ".mp4" is shown
            // as quality; e.g. "clip_720p.mp4" shows "720p". A name with no underscore throws
            // here.
            String splitfilename[] = new File(mDatasetfilevideo[position]).getName().split("\\_");
            splitfilename[1] = splitfilename[1].replace(".mp4", "");
            holder.textquality.setText(splitfilename[1]);

            holder.imageviewthumnail.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // position is captured when the row is bound. uri, xmlFile and fileInputStream
                    // are fragment fields that ParseXMLTask reads after it starts.
                    uri = mDatasetfilevideo[position];
                    // The sidecar sits next to the clip as "<clip path>.xml"; the parser is
                    // prepared here on the UI thread and then handed to ParseXMLTask.
                    xmlFile = new File(uri + ".xml");
                    try {
                        fileInputStream = new FileInputStream(xmlFile);
                        XmlPullParserFactory xmlFactoryObject = XmlPullParserFactory.newInstance();
                        myparser = xmlFactoryObject.newPullParser();
                        myparser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
                        myparser.setInput(fileInputStream, null);

                        parsexmltask = new ParseXMLTask();
                        parsexmltask.execute();

                    } catch (FileNotFoundException e) {
                        // Without a sidecar, the clip still opens in ViewVideo with the same uri
                        // extra, but no location data is loaded into the database first.
                        Toast.makeText(getActivity(), "XML not Found", Toast.LENGTH_SHORT).show();
                        Intent i = new Intent(getContext(), ViewVideo.class);
                        i.putExtra("uri", uri);
                        getContext().startActivity(i);
                        e.printStackTrace();
                    } catch (XmlPullParserException e) {
                        // A parser setup failure is only logged; no task starts and nothing opens.
                        e.printStackTrace();
                    }
                }
            });

            holder.btndelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    new AlertDialog.Builder(v.getContext())
                            .setTitle("Are you sure delete this file ?")
                            .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // Deletes the clip, then its .xml and .png files, then its
                                    // database rows by path; only the clip's own deletion decides
                                    // whether the toast shows and the list reloads.
                                    uri = mDatasetfilevideo[position];
                                    File myFile = new File(mDatasetfilevideo[position]);
                                    boolean deleted = myFile.delete();

                                    myFile = new File(mDatasetfilevideo[position] + ".xml");
                                    myFile.delete();
                                    myFile = new File(mDatasetfilevideo[position] + ".png");
                                    myFile.delete();
                                    myDB.deletedatadvr(uri);

                                    if (deleted) {
                                        Toast.makeText(v.getContext(), "Video Deleted", Toast.LENGTH_SHORT).show();
                                        refreshItems();
                                    }
                                }
                            })
                            .setNegativeButton("No", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                } // Do nothing.
                            }).show();
                }
            });
        }

        @Override
        public int getItemCount() {
            // The count comes from the clip paths; the other four arrays have the same length
            // because the scan adds to all five once per clip.
            return mDatasetfilevideo.length;
        }

        public class MyViewHolder extends RecyclerView.ViewHolder {
            public Context c;
            public TextView textdatetime;
            public TextView textduration;
            public TextView textquality;
            public ImageView imageviewthumnail;
            public Button btndelete;
            public Button btnupload;
            public Button btndownload;
            public String urithumbnail = null;

            public MyViewHolder(View v) {
                super(v);
                textdatetime = v.findViewById(R.id.tvdatetime);
                textduration = v.findViewById(R.id.tvduration);
                textquality = v.findViewById(R.id.tvquality);
                imageviewthumnail = v.findViewById(R.id.iv_image);
                btndelete = v.findViewById(R.id.btndelete);
            }
        }
    }

    public class MyOnItemSelectedListener implements AdapterView.OnItemSelectedListener {

        public void onItemSelected(AdapterView<?> parent, View view, int pos,
                                   long id) {
            // The item's text becomes the storage choice, and the list reloads for it at once.
            cekstorage = parent.getItemAtPosition(pos).toString();
            refreshItems();

        }

        public void onNothingSelected(AdapterView parent) {
        }
    }

    @SuppressLint("NewApi")
    public String getExternalDirectoryKitKat(Context context, int index) {
        //get all external storage locations, both emulated
        // and actual SD cards
        File[] dirs = context.getExternalFilesDirs(null);
        //return the folder of the storage at the given index
        File storageDir = dirs[index];
        return storageDir.getAbsolutePath();
    }

    @SuppressLint("NewApi")
    private Boolean checkexternalstorage(Context context) {
        // Returns true only when a second directory is present: a missing dirs[1] throws
        // ArrayIndexOutOfBoundsException and a null entry for an unavailable volume throws
        // NullPointerException on canExecute, and both are caught as false.
        File[] dirs = context.getExternalFilesDirs(null);
        Boolean checkstorage;
        try {
            File storageDir = dirs[1];
            storageDir.canExecute();
            checkstorage = true;
        } catch (Exception e) {
            checkstorage = false;
        }

        return checkstorage;
    }

    private class LoadDataVideo extends AsyncTask<String, Void, String> {
        /**
         * Gets one date per .mp4 in directory-listing order, so index i here matches index i in
         * getfilevideotemp.
         */
        ArrayList<Date> tempdatevideofromxml = new ArrayList<Date>();
        ArrayList<String> getfilevideotemp = new ArrayList<>();


        @Override
        protected String doInBackground(String... params) {
            try {
                // The shared lists are reset again on the background thread, so this task fills
                // fresh lists and does not add to rows from an earlier scan.
                getfilevideotemp = new ArrayList<String>();
                getfilevideo = new ArrayList<String>();
                getvideodate = new ArrayList<String>();
                getvideotime = new ArrayList<String>();
                getduration = new ArrayList<String>();
                getsize = new ArrayList<String>();
                if (cekloaddatavideo) {

                    if (cekstorage.equals("Internal Storage")) {
                        // The trailing slash is added to the directory path; if external is chosen
                        // but no longer available, root keeps the value from the previous scan.
                        root = getExternalDirectoryKitKat(getContext(), 0) + "/";
                    } else {
                        if (checkexternalstorage(getContext())) {
                            if (cekstorage.equals("External Storage")) {
                                root = getExternalDirectoryKitKat(getContext(), 1) + "/";
                            }
                        }
                    }

                    File f = new File(root);
                    // listFiles returns null when root is not a readable directory; files.length
                    // then throws, the outer catch logs it and the lists stay empty.
                    File[] files = f.listFiles();

                    for (int i = 0; i < files.length; i++) {
                        File file = files[i];
                        // Per-clip counter that lets only the first tview of a sidecar record a
                        // date.
                        int cfile = 0;
                        if (!file.isDirectory() && file.toString().endsWith(".mp4")) {
                            String text = null;
                            int event;

                            File xmlFile = new File(file.getPath() + ".xml");
                            fileInputStream = null;
                            try {
                                fileInputStream = new FileInputStream(xmlFile);
                                XmlPullParserFactory xmlFactoryObject = XmlPullParserFactory.newInstance();
                                myparser = xmlFactoryObject.newPullParser();
                                myparser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
                                myparser.setInput(fileInputStream, null);
                                event = myparser.getEventType();
                                // text always holds the most recent TEXT event, so at a tview end
                                // tag it holds that element's content.
                                while (event != XmlPullParser.END_DOCUMENT) {
                                    String name = myparser.getName();
                                    switch (event) {
                                        case XmlPullParser.START_TAG:
                                            break;
                                        case XmlPullParser.TEXT:
                                            text = myparser.getText();
                                            break;
                                        case XmlPullParser.END_TAG:
                                            switch (name) {
                                                case "tview":
                                                    if (cfile == 0) {
                                                        tempdatevideofromxml.add(datefromString(text));
                                                        cfile++;
                                                    }
                                                    break;
                                            }
                                            break;
                                    }
                                    event = myparser.next();
                                }
                            } catch (FileNotFoundException e) {
                                e.printStackTrace();
                            } catch (XmlPullParserException e) {
                                e.printStackTrace();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                            // No tview was read, because the sidecar was missing, malformed or had
                            // none, so the epoch placeholder keeps the dates aligned with the clip
                            // paths.
                            if (cfile == 0) {
                                tempdatevideofromxml.add(datefromString("data not found"));
                            }
                            if (fileInputStream != null) {
                                fileInputStream.close();
                            }
                            getfilevideotemp.add(file.getPath());
                        }
                    }
                    // Dates here are matched to getfilevideotemp by position, so each .mp4 is
                    // expected to add exactly one date: the first tview of its sidecar, or the
                    // epoch date when the sidecar is missing or gives no tview.
                    Date[] dateunsort = new Date[tempdatevideofromxml.size()];
                    tempdatevideofromxml.toArray(dateunsort);

                    // is.getIndexes gives clip positions ordered by date, newest first; for dates
                    // [earlier, later, epoch] it returns [1, 0, 2], and the loop below reads every
                    // list through it.
                    List<Integer> index = new ArrayList<Integer>();
                    IndexSorter<Date> is = new IndexSorter<Date>(dateunsort);
                    is.sort();
                    Integer[] indexarray = is.getIndexes();

                    for (Integer orderindex : indexarray) {
                        index.add(orderindex);
                    }
                    for (int i = 0; i < (index.size()); i++) {
                        MediaMetadataRetriever metaRetriever = new MediaMetadataRetriever();
                        // The plain file path is parsed as a Uri; an unreadable clip or missing
                        // duration throws here, which ends the scan for the remaining clips.
                        metaRetriever.setDataSource(getActivity(), Uri.parse(getfilevideotemp.get(index.get(i))));
                        long duration = Long.parseLong(metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
                        metaRetriever.release();
                        getfilevideo.add(getfilevideotemp.get(index.get(i)));
                        // Minutes are not reduced modulo 60: 125000 ms gives 2 minutes and 125
                        // minus 120 = 5 seconds, "02:05", while 3725000 ms gives "62:05".
                        String durasi = String.format("%02d:%02d",
                                TimeUnit.MILLISECONDS.toMinutes(duration),
                                TimeUnit.MILLISECONDS.toSeconds(duration) -
                                        TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(duration))
                        );
                        getduration.add(durasi);
                        File file = new File(getfilevideotemp.get(index.get(i)));
                        // Bytes are divided by 1024 into Kb but later steps divide by 1000:
                        // 5242880 bytes is 5120 Kb, shown as 5120/1000 = 5.12, formatted "5.1 Mb".
                        long file_size = file.length() / 1024;
                        if (file_size < 1000) {
                            getsize.add(file_size + " Kb");
                        } else if (file_size >= 1000 && file_size < 1000000) {
                            getsize.add(new DecimalFormat("####.#").format((double) file_size / 1000) + " Mb");
                        } else {
                            getsize.add(new DecimalFormat("####.#").format((double) file_size / 1000000) + " Gb");
                        }

                        // A year below 2000 marks the invalidDate placeholder, so both the date
                        // and time columns show the missing-sidecar text.
                        if (Integer.parseInt(outputdateyear.format(tempdatevideofromxml.get(index.get(i)))) < 2000) {
                            getvideodate.add("xml file not found");
                            getvideotime.add("xml file not found");
                        } else {
                            getvideodate.add(outputdateformat.format(tempdatevideofromxml.get(index.get(i))));
                            getvideotime.add(outputtimeformat.format(tempdatevideofromxml.get(index.get(i))));
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Locks the storage choice and shows the refresh spinner until onPostExecute.
            spin.setEnabled(false);
            swipeRefreshLayout.setRefreshing(true);
        }

        @Override
        protected void onPostExecute(String result) {

            spin.setEnabled(true);
            swipeRefreshLayout.setRefreshing(false);
            // Builds the adapter on the UI thread from the lists this task filled.
            onItemsLoadComplete();
        }

        @Override
        protected void onCancelled() {
            // Stops later scans, because doInBackground checks this flag before listing files.
            cekloaddatavideo = false;
            super.onCancelled();
        }
    }

    private class ParseXMLTask extends AsyncTask<String, Void, String> {

        /**
         * Parsing state for one sidecar; the *parse fields hold the latest value of each tag until
         * a loc end tag writes them as one database row.
         */
        int event;
        String text = null;
        ProgressDialog pd;
        String timevideoparse = null;
        String lattitudeparse = null;
        String longitudeparse = null;
        String speedparse = null;
        String timeviewparse = null;
        String locationnameparse = null;
        int cekisi = 0;
        int count = 0;
        int totalxml = 0;

        @Override
        protected String doInBackground(String... params) {
            try {
                // myparser was set up in the thumbnail click handler with the stream for xmlFile.
                // This task reads that fragment field and the uri captured there.
                event = myparser.getEventType();

                // First pass only counts tvideo end tags, taken as the number of records in the
                // sidecar.
                while (event != XmlPullParser.END_DOCUMENT) {
                    String name = myparser.getName();
                    switch (event) {
                        case XmlPullParser.START_TAG:
                            break;
                        case XmlPullParser.TEXT:
                            text = myparser.getText();
                            break;
                        case XmlPullParser.END_TAG:
                            switch (name) {
                                case "tvideo":
                                    totalxml++;
                                    break;
                            }
                            break;
                    }
                    event = myparser.next();
                }
                // Reparses only when the sidecar's record count differs from the rows stored for
                // this uri; with 30 tvideo tags and 30 rows it returns "Success" at once, while
                // with 28 rows the old rows are deleted and all 30 inserted again.
                if (totalxml != myDB.getpathvideo(uri).getCount()) {
                    if (myDB.getpathvideo(uri).getCount() != 0) {
                        myDB.deletedatadvr(uri);
                    }
                    // The first pass consumed the stream, so the second pass needs a fresh stream
                    // and parser on the same xmlFile.
                    fileInputStream.close();
                    fileInputStream = new FileInputStream(xmlFile);
                    XmlPullParserFactory xmlFactoryObject = XmlPullParserFactory.newInstance();
                    myparser = xmlFactoryObject.newPullParser();
                    myparser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
                    myparser.setInput(fileInputStream, null);
                    event = myparser.getEventType();

                    while (event != XmlPullParser.END_DOCUMENT) {
                        String name = myparser.getName();
                        switch (event) {
                            case XmlPullParser.START_TAG:
                                break;
                            case XmlPullParser.TEXT:
                                text = myparser.getText();
                                break;
                            case XmlPullParser.END_TAG:
                                switch (name) {
                                    case "tvideo":
                                        timevideoparse = text;
                                        break;
                                    case "lat":
                                        lattitudeparse = text;
                                        break;
                                    case "longi":
                                        longitudeparse = text;
                                        break;
                                    case "spd":
                                        speedparse = text;
                                        break;
                                    case "tview":
                                        timeviewparse = text;
                                        break;
                                    case "loc":
                                        locationnameparse = text;
                                        // Each loc end tag writes one row from the latest tvideo,
                                        // lat, longi, spd and tview values, so loc must close each
                                        // record; a missing or non-numeric lat or longi throws and
                                        // the result becomes "Failed".
                                        myDB.insertData(null, timevideoparse, Double.parseDouble(lattitudeparse), Double.parseDouble(longitudeparse), speedparse, timeviewparse, locationnameparse, uri);
                                        break;
                                }
                                break;
                        }
                        event = myparser.next();
                    }
                    // The loop ends only at END_DOCUMENT, so a completed second pass returns
                    // "Success".
                    if (event == XmlPullParser.END_DOCUMENT) {
                        return "Success";
                    }
                }else{
                    return "Success";
                }
            } catch (Exception e) {
                e.printStackTrace();
                pd.dismiss();
            } catch (IOError ioerror) {
                ioerror.printStackTrace();
                pd.dismiss();
            } catch (Error error) {
                error.printStackTrace();
                pd.dismiss();
            } finally {
                // Closes whichever stream is current, the first one or the reopened one, on every
                // path.
                try {
                    fileInputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            //lock screen rotation
            if (rotation == Surface.ROTATION_0) {
                getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            } else {
                getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            }
            // The indeterminate dialog is then made non-cancelable, so it stays until
            // onPostExecute or a failure dismisses it.
            pd = ProgressDialog.show(getActivity(), "Load Location Data...", null, true, true);
            pd.setCancelable(false);
            pd.setCanceledOnTouchOutside(false);
            pd.show();
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // Either way the dialog is dismissed and the orientation lock is released back to the
            // user's setting; only "Success" opens ViewVideo with the clip path.
            if ("Success".equals(result)) {
                Intent i = new Intent(getContext(), ViewVideo.class);
                i.putExtra("uri", uri);
                getContext().startActivity(i);
                pd.dismiss();
                getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
            } else {
                Toast.makeText(getActivity(), "Failed", Toast.LENGTH_SHORT).show();
                pd.dismiss();
                getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
            }
        }
    }

    /**
     * Sorts an array of positions instead of the values themselves, so several parallel lists can
     * be read in the same order.
     */
    public class IndexSorter<T extends Comparable<T>> implements Comparator<Integer> {
        private final T[] values;
        private final Integer[] indexes;

        public IndexSorter(T[] d) {
            values = d;
            // Starts as the identity order 0..n-1; values is kept as given and never reordered.
            indexes = new Integer[values.length];
            for (int i = 0; i < indexes.length; i++) {
                indexes[i] = i;
            }
        }

        public IndexSorter(List<T> d) {
            values = (T[]) d.toArray();
            indexes = new Integer[values.length];
            for (int i = 0; i < indexes.length; i++) {
                indexes[i] = i;
            }
        }

        public void sort() {
            // Arrays.sort on objects is stable, so equal dates, such as several epoch
            // placeholders, keep their directory-listing order.
            Arrays.sort(indexes, this);
        }

        public Integer[] getIndexes() {
            // Returns the internal array itself, valid in sorted order only after sort has run.
            return indexes;
        }

        @Override
        public int compare(Integer index1, Integer index2) {
            T d1 = values[index1];
            T d2 = values[index2];
            //sort desc
            return d2.compareTo(d1);
        }
    }
}
