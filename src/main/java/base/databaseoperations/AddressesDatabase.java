/*
 * Holds a single airport table in its own SQLite file. createDataBase fills it from the asset text
 * file in one transaction, but only while the table is empty; once rows exist, each later call
 * stops after the count. getAirports and SearchAirports read rows sorted by name into LocAndField
 * objects, whose display text joins name, address and postcode and whose coordinates stay as text.
 * The reads return nothing until createDataBase has run successfully at least once.
 */
package base.databaseoperations;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;

import base.miscutilities.LocAndField;

/**
 * The fixed address lists shipped with the app: the UK airports of assets/airports.txt (one
 * airport a line: name|address|postcode|latitude|longitude), loaded into SQLite once.
 */
public class AddressesDatabase extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "addresses.db";
    private static final int DATABASE_VERSION = 1;
    /**
     * The asset file read by createDataBase, decoded as UTF-8.
     */
    private static final String AIRPORTS_ASSET = "airports.txt";
    private static final String TABLE_AIRPORTS = "airports";

    /**
     * Kept for opening the asset; the SQLiteOpenHelper constructor does not expose it afterwards.
     */
    private final Context context;

    public AddressesDatabase(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.context = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Coordinates are TEXT and are passed to LocAndField exactly as written in the asset, with
        // no parsing.
        db.execSQL("CREATE TABLE " + TABLE_AIRPORTS + " (id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + " name TEXT, address TEXT, postcode TEXT, lat TEXT, lng TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /** Loads the airports from the assets when the table is still empty. */
    public void createDataBase() throws IOException {
        SQLiteDatabase db = getWritableDatabase();
        Cursor c = db.rawQuery("SELECT COUNT(*) FROM " + TABLE_AIRPORTS, null);
        try {
            // A non-empty table is taken as already loaded; only the count is checked, so a
            // changed asset is not reloaded once rows exist.
            if (c.moveToFirst() && c.getInt(0) > 0)
                return;
        } finally {
            c.close();
        }
        BufferedReader reader = new BufferedReader(new InputStreamReader(context.getAssets().open(AIRPORTS_ASSET), "UTF-8"));
        // All inserts commit together: a bad line throws before setTransactionSuccessful,
        // endTransaction then rolls everything back, and the table stays empty, so the next call
        // tries the whole file again.
        db.beginTransaction();
        try {
            String line;
            while ((line = reader.readLine()) != null) {
                // Blank lines and lines starting with # are skipped; the # test uses the untrimmed
                // line, so "  # note" is not treated as a comment and must still have five fields.
                if (line.trim().isEmpty() || line.startsWith("#"))
                    continue;
                // The pipe is escaped because split takes a regular expression. Trailing empty
                // fields are dropped, so "A|B|C|1|" gives four parts and is rejected, while fields
                // past the fifth are ignored.
                String[] parts = line.split("\\|");
                if (parts.length < 5)
                    throw new IOException("Bad line in " + AIRPORTS_ASSET + ": " + line);
                ContentValues values = new ContentValues();
                values.put("name", parts[0].trim());
                values.put("address", parts[1].trim());
                values.put("postcode", parts[2].trim());
                values.put("lat", parts[3].trim());
                values.put("lng", parts[4].trim());
                db.insert(TABLE_AIRPORTS, null, values);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            // The reader is closed here whether the load commits or fails.
            reader.close();
        }
    }

    public ArrayList<LocAndField> getAirports() {
        return readAirports(null, null);
    }

    /** Airports whose name, address or postcode contains the text. */
    public ArrayList<LocAndField> SearchAirports(String text) {
        // Wrapping in % gives a contains match, e.g. "ham" finds "Birmingham". SQLite LIKE ignores
        // ASCII case, and any % or _ typed into the text also acts as a wildcard.
        String like = "%" + text + "%";
        return readAirports("name LIKE ? OR address LIKE ? OR postcode LIKE ?", new String[]{like, like, like});
    }

    private ArrayList<LocAndField> readAirports(String where, String[] args) {
        ArrayList<LocAndField> list = new ArrayList<LocAndField>();
        // Sorted by name, so both getAirports and SearchAirports list alphabetically.
        Cursor c = getReadableDatabase().query(TABLE_AIRPORTS, new String[]{"name", "address", "postcode", "lat", "lng"},
                where, args, null, null, "name");
        try {
            while (c.moveToNext()) {
                LocAndField item = new LocAndField();
                // The display text is "name, address postcode"; for name A, address B and postcode
                // C it reads "A, B C".
                item.setField(c.getString(0) + ", " + c.getString(1) + " " + c.getString(2));
                item.setLat(c.getString(3));
                item.setLon(c.getString(4));
                list.add(item);
            }
        } finally {
            c.close();
        }
        return list;
    }
}
