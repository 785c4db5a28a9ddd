/*
 * Runs the app under Robolectric on a folder of real recordings. Each file is copied into the
 * app's first storage folder. Every .mp4 has its duration read from its own header and registered
 * with the metadata shadow. Then MainActivity starts, background work is drained and each list row
 * is printed. settle and rows are also used by VideosFragmentTest.
 */
package tellalio.dvrdriving;

import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app with Robolectric as its host on a folder of recordings and prints the list as
 * the screen shows it: mvn test -Dtest=Launcher -Dvideos=FOLDER
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

    @Test
    public void start() throws IOException {
        PausedExecutorService executor = new PausedExecutorService();
        // AsyncTasks go to a paused executor, so they run only inside settle.
        ShadowPausedAsyncTask.overrideExecutor(executor);
        File storage = RuntimeEnvironment.getApplication().getExternalFilesDirs(null)[0];
        // Sidecar files such as .xml and .png are copied too; Files.copy fails if a name is
        // already present in storage.
        for (File file : new File(System.getProperty("videos")).listFiles()) {
            File copy = new File(storage, file.getName());
            Files.copy(file.toPath(), copy.toPath());
            if (copy.getName().endsWith(".mp4")) {
                // The shadow retriever knows nothing of a file's contents, so the duration must be
                // registered by path before the app reads it.
                ShadowMediaMetadataRetriever.addMetadata(copy.getPath(),
                        MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(durationMs(copy)));
            }
        }
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle(executor);
        for (String row : rows(activity)) {
            System.out.println(row + "\n");
        }
    }

    /** Lets the scans and tasks that are under way finish, and the screen lay itself out. */
    static void settle(PausedExecutorService executor) {
        shadowOf(Looper.getMainLooper()).idle();
        // runAll returns how many tasks ran. A task's result is posted to the main looper, which
        // may start more tasks, so the loop repeats until a pass runs none.
        while (executor.runAll() > 0) {
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Each row of the list as the screen shows it: date, time and size, duration, quality. */
    static List<String> rows(MainActivity activity) {
        RecyclerView list = activity.findViewById(R.id.rv_recycler_view);
        RecyclerView.Adapter adapter = list.getAdapter();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            // A fresh holder per row binds every position, not just those the RecyclerView has
            // laid out.
            RecyclerView.ViewHolder holder = adapter.createViewHolder(list, 0);
            adapter.bindViewHolder(holder, i);
            rows.add(text(holder.itemView, R.id.tvdatetime) + "\n" + text(holder.itemView, R.id.tvduration)
                    + "\n" + text(holder.itemView, R.id.tvquality));
        }
        return rows;
    }

    private static CharSequence text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText();
    }

    /** The length in ms that the movie header (mvhd box, inside moov) gives, as a device reads it. */
    static long durationMs(File mp4) throws IOException {
        try (RandomAccessFile in = new RandomAccessFile(mp4, "r")) {
            long pos = 0;
            long end = in.length();
            // Walks boxes, each starting with a 32-bit big-endian size and a 4-byte type. A size
            // of 1 means a 64-bit size follows; 0 means the box runs to the end of its container.
            while (pos + 8 <= end) {
                in.seek(pos);
                long size = in.readInt() & 0xFFFFFFFFL;
                byte[] type = new byte[4];
                in.readFully(type);
                int header = 8;
                if (size == 1) {
                    size = in.readLong();
                    header = 16;
                } else if (size == 0) {
                    size = end - pos;
                }
                String name = new String(type, "US-ASCII");
                if (name.equals("moov")) {
                    // Entering moov narrows the walk to its children: end becomes moov's end and
                    // pos steps over its header only.
                    end = pos + size;
                    pos += header;
                } else if (name.equals("mvhd")) {
                    int version = in.read();
                    // After the version byte come 3 flag bytes, then creation and modification
                    // times of 4 bytes each in version 0 (11 skipped) or 8 each in version 1 (19
                    // skipped).
                    in.skipBytes(version == 1 ? 19 : 11);
                    long timescale = in.readInt() & 0xFFFFFFFFL;
                    long duration = version == 1 ? in.readLong() : in.readInt() & 0xFFFFFFFFL;
                    // For example, timescale 1000 with duration 125000 gives 125000 ms, and
                    // timescale 600 with duration 75000 gives 125000 ms too.
                    return duration * 1000 / timescale;
                } else {
                    pos += size;
                }
            }
        }
        throw new IOException("no movie header in " + mp4);
    }
}
