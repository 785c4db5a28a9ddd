/*
 * Keeps one SQLite table of location rows, each tied to a video by its path. Rows are added one at
 * a time. They are read back in id order for one path, or for one path and one time, and removed
 * together by path.
 */
package tellalio.dvrdriving;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Location rows parsed from each video's sidecar. ViewVideo reads the columns by index, so they
 * keep this order: id, tvideo, lat, longi, spd, tview, loc, path.
 */
public class DatabaseHelperSQLite extends SQLiteOpenHelper {
    public static final String DATABASE_NAME = "dvrdriving.db";
    public static final String TABLE_NAME = "dvrdata";

    public DatabaseHelperSQLite(Context context) {
        // Version 1 with the default cursor factory. Since onUpgrade does nothing, raising this
        // number would leave the old table as it is.
        super(context, DATABASE_NAME, null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // lat and longi are stored as numbers while spd and tview are text, so a speed comes back
        // as the string it was given.
        db.execSQL("create table " + TABLE_NAME + " (id INTEGER PRIMARY KEY AUTOINCREMENT, tvideo TEXT, lat REAL, longi REAL, spd TEXT, tview TEXT, loc TEXT, path TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    // A null id lets SQLite number the row.
    public void insertData(Integer id, String tvideo, double lat, double longi, String spd, String tview, String loc, String path) {
        ContentValues values = new ContentValues();
        values.put("id", id);
        values.put("tvideo", tvideo);
        values.put("lat", lat);
        values.put("longi", longi);
        values.put("spd", spd);
        values.put("tview", tview);
        values.put("loc", loc);
        values.put("path", path);
        getWritableDatabase().insert(TABLE_NAME, null, values);
    }

    // The rows of one video, in the order they were stored.
    public Cursor getpathvideo(String path) {
        // Ordering by id gives insertion order, since AUTOINCREMENT ids only grow. A null column
        // list returns every column in the table's order.
        return getReadableDatabase().query(TABLE_NAME, null, "path = ?", new String[]{path}, null, null, "id");
    }

    // The rows of one video whose tvideo is the given "mm:ss".
    public Cursor getAllDataVideoTime(String time, String path) {
        return getReadableDatabase().query(TABLE_NAME, null, "tvideo = ? and path = ?", new String[]{time, path}, null, null, "id");
    }

    public void deletedatadvr(String path) {
        // Removes every row of one video; a path with no rows deletes nothing.
        getWritableDatabase().delete(TABLE_NAME, "path = ?", new String[]{path});
    }
}
