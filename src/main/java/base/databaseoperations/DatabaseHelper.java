/*
 * Opens the app's local SQLite file and creates all eight tables the first time the file is
 * created; the table names are package-visible constants that DatabaseOperations builds its SQL
 * from. Almost every column is TEXT, including dates, fares, counts and most coordinates; only
 * vehicles.sort_order and bookings.is_favourite are INTEGER and station and store coordinates are
 * REAL. onUpgrade does nothing.
 */
package base.databaseoperations;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The app's local database: users, vehicles, promotion, bookings (active and history, with the
 * favourite flag), favourite addresses, stations, stores and the company info.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "kingscars.db";
    /**
     * onCreate runs only when the file is first created, so the schema in onCreate is what every
     * install at this version has.
     */
    private static final int DATABASE_VERSION = 1;

    /**
     * Package-private so DatabaseOperations, in the same package, can import them statically.
     */
    static final String TABLE_USERS = "users";
    static final String TABLE_VEHICLES = "vehicles";
    static final String TABLE_PROMOTION = "promotion";
    static final String TABLE_BOOKINGS = "bookings";
    static final String TABLE_FAVOURITES = "favourites";
    static final String TABLE_STATIONS = "stations";
    static final String TABLE_STORES = "stores";
    static final String TABLE_INFO = "info";

    public DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // LoginUser and getPhoneNoByUser compare the password column with the given text exactly.
        db.execSQL("CREATE TABLE " + TABLE_USERS + " (id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + " name TEXT, flag TEXT, validation_code TEXT, ip TEXT, email TEXT, mobile TEXT, password TEXT)");
        // INTEGER affinity makes SQLite store numeric text such as "10" as a number, so sorting by
        // sort_order is numeric ("2" before "10") even though DatabaseOperations writes strings.
        db.execSQL("CREATE TABLE " + TABLE_VEHICLES + " (id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + " name TEXT, passengers TEXT, luggages TEXT, hand_luggages TEXT, sort_order INTEGER)");
        db.execSQL("CREATE TABLE " + TABLE_PROMOTION + " (id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + " code TEXT, title TEXT, message TEXT, start_date_time TEXT, end_date_time TEXT,"
                + " type_id TEXT, charges TEXT)");
        // is_favourite defaults to 0, so a newly inserted booking is not a favourite; via_points
        // keeps all via addresses joined in one text column, and journey_type is text that
        // readBookings parses back to an int.
        db.execSQL("CREATE TABLE " + TABLE_BOOKINGS + " (id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + " ref_no TEXT, pickup_date TEXT, pickup_time TEXT, return_date TEXT, return_time TEXT,"
                + " journey_type TEXT, from_door TEXT, to_door TEXT, from_flight TEXT, from_coming_from TEXT,"
                + " from_address TEXT, to_address TEXT, customer_name TEXT, customer_mobile TEXT,"
                + " customer_phone TEXT, car TEXT, payment_type TEXT, status TEXT, one_way_fare TEXT,"
                + " return_fare TEXT, from_type TEXT, to_type TEXT, drop_lat TEXT, drop_lon TEXT,"
                + " pickup_lat TEXT, pickup_lon TEXT, via_points TEXT, transaction_id TEXT, passengers TEXT,"
                + " luggages TEXT, hand_luggages TEXT, user_name TEXT, is_favourite INTEGER DEFAULT 0)");
        // One row per saved address; user_name is "" for favourites saved without a user.
        db.execSQL("CREATE TABLE " + TABLE_FAVOURITES + " (id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + " field TEXT, door_no TEXT, lat TEXT, lon TEXT, user_name TEXT)");
        // Stations and stores share the same shape, so one insert and one read helper in
        // DatabaseOperations serve both tables.
        db.execSQL("CREATE TABLE " + TABLE_STATIONS + " (id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + " name TEXT, postcode TEXT, lat REAL, lon REAL)");
        db.execSQL("CREATE TABLE " + TABLE_STORES + " (id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + " name TEXT, postcode TEXT, lat REAL, lon REAL)");
        // Holds at most one row, because inserInfo deletes all rows before each insert.
        db.execSQL("CREATE TABLE " + TABLE_INFO + " (id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + " phone TEXT, email TEXT, website TEXT, powered_by TEXT)");
    }

    /**
     * Left empty; at DATABASE_VERSION 1 there is no older schema for it to convert.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
