/*
 * Reads and writes DatabaseHelper's tables, asking the helper for the writable database on every
 * call, inserting ContentValues, and querying with bound ? arguments. Each cursor is closed in a
 * finally block and its rows are mapped to UserModel, VehicleModel, BookingDetailsModel or
 * LocAndField; in bookings, NULL columns come back as "". Bookings are addressed by ref_no for
 * updates and deletes, and their favourite mark is a flag on the booking row itself. Favourite
 * addresses, stations and stores come back as LocAndField rows in insertion order.
 */
package base.databaseoperations;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;

import base.miscutilities.BookingDetailsModel;
import base.miscutilities.LocAndField;
import base.miscutilities.VehicleModel;
import base.signup.UserModel;

import static base.databaseoperations.DatabaseHelper.TABLE_BOOKINGS;
import static base.databaseoperations.DatabaseHelper.TABLE_FAVOURITES;
import static base.databaseoperations.DatabaseHelper.TABLE_INFO;
import static base.databaseoperations.DatabaseHelper.TABLE_PROMOTION;
import static base.databaseoperations.DatabaseHelper.TABLE_STATIONS;
import static base.databaseoperations.DatabaseHelper.TABLE_STORES;
import static base.databaseoperations.DatabaseHelper.TABLE_USERS;
import static base.databaseoperations.DatabaseHelper.TABLE_VEHICLES;

/**
 * Reads and writes the tables of DatabaseHelper. Bookings are listed newest first; a booking
 * whose status is cancelled or completed (any case) belongs to the history, any other is active.
 */
public class DatabaseOperations {

    /**
     * LOWER makes "Completed" and "COMPLETED" match too. For a NULL status the IN test is NULL and
     * so is its NOT, so such a booking shows in neither the active nor the history list.
     */
    private static final String HISTORY_STATUS = "(LOWER(status) IN ('cancelled', 'completed'))";

    /**
     * Every method goes through this one helper, so they all share its database file.
     */
    private final DatabaseHelper helper;

    public DatabaseOperations(DatabaseHelper helper) {
        this.helper = helper;
    }

    /**
     * SQLiteOpenHelper keeps the database open after the first call, so calling this on each
     * operation reuses one connection; the first call is also what runs DatabaseHelper.onCreate.
     */
    private SQLiteDatabase db() {
        return helper.getWritableDatabase();
    }

    // ---------------------------------------------------------------- users

    public void INSERTAccount(String fullName, String flag, String validationCode, String ip,
                              String email, String mobile, String password) {
        // No uniqueness check: the same name or email can be inserted more than once, and readers
        // that want one user take the lowest id.
        ContentValues values = new ContentValues();
        values.put("name", fullName);
        values.put("flag", flag);
        values.put("validation_code", validationCode);
        values.put("ip", ip);
        values.put("email", email);
        values.put("mobile", mobile);
        values.put("password", password);
        db().insert(TABLE_USERS, null, values);
    }

    public ArrayList<UserModel> getUsers() {
        // Column order here must match the UserModel constructor arguments used in readUsers.
        return readUsers(db().rawQuery("SELECT name, email, mobile, ip FROM " + TABLE_USERS + " ORDER BY id", null));
    }

    /** The local users whose name or email (any case) and password match. */
    public ArrayList<UserModel> LoginUser(String name, String password) {
        ArrayList<UserModel> users = readUsers(db().rawQuery("SELECT name, email, mobile, ip FROM " + TABLE_USERS
                + " WHERE (name = ? OR LOWER(email) = LOWER(?)) AND password = ? ORDER BY id",
                new String[]{name, name, password}));
        // Side effect: the first match's name becomes UserModel's static user name; a failed login
        // leaves it unchanged.
        if (users.size() > 0)
            UserModel.setUserName(users.get(0).getname());
        return users;
    }

    /** Name, email and mobile of the user with this name or email; empty when there is none. */
    public ArrayList<String> getUser(String name) {
        ArrayList<String> user = new ArrayList<String>();
        // LIMIT 1 with ORDER BY id picks the earliest matching user when duplicates exist.
        Cursor c = db().rawQuery("SELECT name, email, mobile FROM " + TABLE_USERS
                + " WHERE name = ? OR LOWER(email) = LOWER(?) ORDER BY id LIMIT 1", new String[]{name, name});
        try {
            if (c.moveToFirst()) {
                // The list holds name, email and mobile, in that order, or is empty when no user
                // matches.
                user.add(c.getString(0));
                user.add(c.getString(1));
                user.add(c.getString(2));
            }
        } finally {
            c.close();
        }
        return user;
    }

    /** The mobile number of the matching user, "" when there is none. */
    public String getPhoneNoByUser(String name, String password) {
        Cursor c = db().rawQuery("SELECT mobile FROM " + TABLE_USERS
                + " WHERE (name = ? OR LOWER(email) = LOWER(?)) AND password = ? ORDER BY id LIMIT 1",
                new String[]{name, name, password});
        try {
            // "" rather than null when nothing matches, so callers can use the result without a
            // null check.
            return c.moveToFirst() ? c.getString(0) : "";
        } finally {
            c.close();
        }
    }

    private ArrayList<UserModel> readUsers(Cursor c) {
        ArrayList<UserModel> users = new ArrayList<UserModel>();
        try {
            // Each row becomes a UserModel from name, email, mobile and ip, in that column order.
            while (c.moveToNext())
                users.add(new UserModel(c.getString(0), c.getString(1), c.getString(2), c.getString(3)));
        } finally {
            c.close();
        }
        return users;
    }

    // ---------------------------------------------------------------- vehicles

    public void deleteVehicle() {
        // Empties the table; a refill is this call followed by one insertVehicle per vehicle.
        db().delete(TABLE_VEHICLES, null, null);
    }

    public void insertVehicle(String name, String maxPassenger, String maxLuggage, String maxHandLuggage,
                              String sortOrder) {
        ContentValues values = new ContentValues();
        values.put("name", name);
        values.put("passengers", maxPassenger);
        values.put("luggages", maxLuggage);
        values.put("hand_luggages", maxHandLuggage);
        // A numeric string is stored as an integer here, which gives getAllVehiclesNames its
        // numeric order.
        values.put("sort_order", sortOrder);
        db().insert(TABLE_VEHICLES, null, values);
    }

    public int getvehiclesCount() {
        Cursor c = db().rawQuery("SELECT COUNT(*) FROM " + TABLE_VEHICLES, null);
        try {
            return c.moveToFirst() ? c.getInt(0) : 0;
        } finally {
            c.close();
        }
    }

    /** The vehicle names in the service's sort order. */
    public String[] getAllVehiclesNames() {
        // id breaks ties, so vehicles with equal sort_order keep the order they were inserted in.
        Cursor c = db().rawQuery("SELECT name FROM " + TABLE_VEHICLES + " ORDER BY sort_order, id", null);
        try {
            // The array is sized from the row count first, then filled in cursor order; an empty
            // table gives a zero-length array, not null.
            String[] names = new String[c.getCount()];
            for (int i = 0; c.moveToNext(); i++)
                names[i] = c.getString(0);
            return names;
        } finally {
            c.close();
        }
    }

    /** The vehicle with this name, or null. */
    public VehicleModel getVehicleByName(String name) {
        // Exact, case-sensitive name match; with duplicate names whichever row SQLite returns
        // first is used.
        Cursor c = db().rawQuery("SELECT passengers, luggages, hand_luggages FROM " + TABLE_VEHICLES
                + " WHERE name = ? LIMIT 1", new String[]{name});
        try {
            return c.moveToFirst() ? new VehicleModel(c.getString(0), c.getString(1), c.getString(2)) : null;
        } finally {
            c.close();
        }
    }

    // ---------------------------------------------------------------- promotion

    public void deletePromo() {
        // Removes every stored promotion; insertPromoCode only adds rows.
        db().delete(TABLE_PROMOTION, null, null);
    }

    public void insertPromoCode(String code, String title, String message, String startDateTime,
                                String endDateTime, String typeId, String charges) {
        ContentValues values = new ContentValues();
        values.put("code", code);
        values.put("title", title);
        values.put("message", message);
        values.put("start_date_time", startDateTime);
        values.put("end_date_time", endDateTime);
        values.put("type_id", typeId);
        values.put("charges", charges);
        db().insert(TABLE_PROMOTION, null, values);
    }

    // ---------------------------------------------------------------- bookings

    public void insertBooking(String refNo, String pickUpDate, String pickUpTime, String returnDate,
                              String returnTime, String journeyType, String fromDoorNo, String toDoorNo,
                              String fromFlightNo, String fromComingFrom, String fromAddress, String toAddress,
                              String customerName, String customerMobile, String customerPhone, String car,
                              String paymentType, String status, String oneWayFare, String returnFare,
                              String fromAddressType, String toAddressType, String dropLat, String dropLon,
                              String pickupLat, String pickupLon, ArrayList<String> viaPoints,
                              String transactionId, String passengers, String luggages, String handLuggages) {
        // The columns shared by both overloads come from bookingValues; this overload adds the
        // counts and files the booking under customerName.
        ContentValues values = bookingValues(refNo, pickUpDate, pickUpTime, returnDate, returnTime, journeyType,
                fromDoorNo, toDoorNo, fromFlightNo, fromComingFrom, fromAddress, toAddress, customerName,
                customerMobile, customerPhone, car, paymentType, status, oneWayFare, returnFare, fromAddressType,
                toAddressType, dropLat, dropLon, pickupLat, pickupLon, viaPoints, transactionId);
        values.put("passengers", passengers);
        values.put("luggages", luggages);
        values.put("hand_luggages", handLuggages);
        // user_name is the customer name here, so getActiveBookings(userName) finds these bookings
        // by that name.
        values.put("user_name", customerName);
        db().insert(TABLE_BOOKINGS, null, values);
    }

    /** As the other overload, without the passenger and luggage counts, for the given user. */
    public void insertBooking(String refNo, String pickUpDate, String pickUpTime, String returnDate,
                              String returnTime, String journeyType, String fromDoorNo, String toDoorNo,
                              String fromFlightNo, String fromComingFrom, String fromAddress, String toAddress,
                              String customerName, String customerMobile, String customerPhone, String car,
                              String paymentType, String status, String oneWayFare, String returnFare,
                              String fromAddressType, String toAddressType, String dropLat, String dropLon,
                              String pickupLat, String pickupLon, ArrayList<String> viaPoints,
                              String transactionId, String userName) {
        ContentValues values = bookingValues(refNo, pickUpDate, pickUpTime, returnDate, returnTime, journeyType,
                fromDoorNo, toDoorNo, fromFlightNo, fromComingFrom, fromAddress, toAddress, customerName,
                customerMobile, customerPhone, car, paymentType, status, oneWayFare, returnFare, fromAddressType,
                toAddressType, dropLat, dropLon, pickupLat, pickupLon, viaPoints, transactionId);
        // This overload leaves passengers and both luggage columns NULL, which readBookings
        // returns as "".
        values.put("user_name", userName);
        db().insert(TABLE_BOOKINGS, null, values);
    }

    private ContentValues bookingValues(String refNo, String pickUpDate, String pickUpTime, String returnDate,
                                        String returnTime, String journeyType, String fromDoorNo, String toDoorNo,
                                        String fromFlightNo, String fromComingFrom, String fromAddress,
                                        String toAddress, String customerName, String customerMobile,
                                        String customerPhone, String car, String paymentType, String status,
                                        String oneWayFare, String returnFare, String fromAddressType,
                                        String toAddressType, String dropLat, String dropLon, String pickupLat,
                                        String pickupLon, ArrayList<String> viaPoints, String transactionId) {
        ContentValues values = new ContentValues();
        values.put("ref_no", refNo);
        values.put("pickup_date", pickUpDate);
        values.put("pickup_time", pickUpTime);
        values.put("return_date", returnDate);
        values.put("return_time", returnTime);
        values.put("journey_type", journeyType);
        values.put("from_door", fromDoorNo);
        values.put("to_door", toDoorNo);
        values.put("from_flight", fromFlightNo);
        values.put("from_coming_from", fromComingFrom);
        values.put("from_address", fromAddress);
        values.put("to_address", toAddress);
        values.put("customer_name", customerName);
        values.put("customer_mobile", customerMobile);
        values.put("customer_phone", customerPhone);
        values.put("car", car);
        values.put("payment_type", paymentType);
        values.put("status", status);
        values.put("one_way_fare", oneWayFare);
        values.put("return_fare", returnFare);
        values.put("from_type", fromAddressType);
        values.put("to_type", toAddressType);
        values.put("drop_lat", dropLat);
        values.put("drop_lon", dropLon);
        values.put("pickup_lat", pickupLat);
        values.put("pickup_lon", pickupLon);
        // Via points are joined with VIA_SEPARATOR into one column and readBookings splits them
        // back, so a via text that itself contains the separator comes back as two points; a null
        // list is stored as "" and reads back as an empty list.
        values.put("via_points", viaPoints == null ? "" : TextUtils.join(BookingDetailsModel.VIA_SEPARATOR, viaPoints));
        values.put("transaction_id", transactionId);
        return values;
    }

    public ArrayList<BookingDetailsModel> getActiveBookings() {
        // Active means any booking whose status is not cancelled or completed in any case.
        return readBookings("NOT " + HISTORY_STATUS, null);
    }

    public ArrayList<BookingDetailsModel> getActiveBookings(String userName) {
        // Same as above, limited to bookings filed under this user name.
        return readBookings("NOT " + HISTORY_STATUS + " AND user_name = ?", new String[]{userName});
    }

    public ArrayList<BookingDetailsModel> getHistoryBookings() {
        return readBookings(HISTORY_STATUS, null);
    }

    /** Every stored booking, active or not: the source of the recent addresses. */
    public ArrayList<BookingDetailsModel> getHistoryBookingsDetails() {
        // No WHERE clause, so every row is returned, newest first.
        return readBookings(null, null);
    }

    public ArrayList<BookingDetailsModel> getCompletedBookings() {
        // Only completed bookings, in any case; cancelled ones are left out, unlike
        // getHistoryBookings.
        return readBookings("LOWER(status) = 'completed'", null);
    }

    public ArrayList<BookingDetailsModel> getFavouriteBookings() {
        // Only rows marked by AddFavouriteBooking and not since cleared.
        return readBookings("is_favourite = 1", null);
    }

    /** Keeps the booking as a favourite: FavouritiesActivity lists it under Bookings. */
    public void AddFavouriteBooking(String refNo) {
        // Updates every row with this ref_no; an unknown ref_no changes nothing and raises no
        // error.
        updateBooking("is_favourite", "1", refNo);
    }

    /** Takes the booking off the favourites; the booking itself stays. */
    public void DeleteFavouriteBooking(String refNo) {
        updateBooking("is_favourite", "0", refNo);
    }

    public void DeleteBooking(String refNo) {
        // Deletes the row, and with it any favourite mark it had.
        db().delete(TABLE_BOOKINGS, "ref_no = ?", new String[]{refNo});
    }

    public void UpdateBookingStatus(String status, String refNo) {
        updateBooking("status", status, refNo);
    }

    public void UpdateBookingFares(String fare, String refNo) {
        updateBooking("one_way_fare", fare, refNo);
    }

    public void UpdateBookingReturnFares(String fare, String refNo) {
        updateBooking("return_fare", fare, refNo);
    }

    /**
     * One column per call, with every row sharing the ref_no updated alike.
     */
    private void updateBooking(String column, String value, String refNo) {
        ContentValues values = new ContentValues();
        values.put(column, value);
        db().update(TABLE_BOOKINGS, values, "ref_no = ?", new String[]{refNo});
    }

    private ArrayList<BookingDetailsModel> readBookings(String where, String[] args) {
        ArrayList<BookingDetailsModel> bookings = new ArrayList<BookingDetailsModel>();
        // A null column list returns every column, which text() relies on; "id DESC" puts the most
        // recently inserted booking first.
        Cursor c = db().query(TABLE_BOOKINGS, null, where, args, null, null, "id DESC");
        try {
            while (c.moveToNext()) {
                BookingDetailsModel b = new BookingDetailsModel();
                b.setRefrenceNo(text(c, "ref_no"));
                b.setPickUpDate(text(c, "pickup_date"));
                b.setPickUpTime(text(c, "pickup_time"));
                b.setReturnDate(text(c, "return_date"));
                b.setReturnTime(text(c, "return_time"));
                try {
                    // journey_type is text: NULL or non-numeric text (NULL reaches here as "")
                    // throws NumberFormatException and falls back to 1.
                    b.setJournyType(Integer.parseInt(text(c, "journey_type")));
                } catch (NumberFormatException e) {
                    b.setJournyType(1);
                }
                b.setFromAddressDoorNO(text(c, "from_door"));
                b.settoAddressDoorNO(text(c, "to_door"));
                b.setFromAddressFlightNo(text(c, "from_flight"));
                b.setFromAddressCommingFrom(text(c, "from_coming_from"));
                b.setFromAddress(text(c, "from_address"));
                b.settoAddress(text(c, "to_address"));
                b.setCusomerName(text(c, "customer_name"));
                b.setCusomerMobile(text(c, "customer_mobile"));
                b.setCusomerPhone(text(c, "customer_phone"));
                b.setCar(text(c, "car"));
                b.setPaymentType(text(c, "payment_type"));
                b.setStatus(text(c, "status"));
                b.setOneWayFare(text(c, "one_way_fare"));
                b.setReturnFare(text(c, "return_fare"));
                b.setFromAddressType(text(c, "from_type"));
                b.settoAddressType(text(c, "to_type"));
                b.setDropLat(text(c, "drop_lat"));
                b.setDropLon(text(c, "drop_lon"));
                b.setPickupLat(text(c, "pickup_lat"));
                b.setPickupLon(text(c, "pickup_lon"));
                String vias = text(c, "via_points");
                // An empty string gives an empty list rather than one empty entry; note that
                // String.split treats VIA_SEPARATOR as a regular expression.
                b.setViaPoints(vias.isEmpty() ? new ArrayList<String>()
                        : new ArrayList<String>(Arrays.asList(vias.split(BookingDetailsModel.VIA_SEPARATOR))));
                b.setTransactionId(text(c, "transaction_id"));
                b.setPassengers(text(c, "passengers"));
                b.setluggages(text(c, "luggages"));
                b.setHandluggages(text(c, "hand_luggages"));
                bookings.add(b);
            }
        } finally {
            c.close();
        }
        return bookings;
    }

    /** The column's text, "" for NULL. */
    private static String text(Cursor c, String column) {
        // getColumnIndexOrThrow throws when the column is absent; readBookings queries all
        // columns, so each name it asks for is present.
        String value = c.getString(c.getColumnIndexOrThrow(column));
        return value == null ? "" : value;
    }

    // ---------------------------------------------------------------- favourite addresses

    public void insertFavAdress(String field, String doorNo, String lat, String lon) {
        // Favourites saved this way get user_name "", matching no real user.
        insertUserFavAdress(field, doorNo, lat, lon, "");
    }

    public void insertUserFavAdress(String field, String doorNo, String lat, String lon, String userName) {
        ContentValues values = new ContentValues();
        values.put("field", field);
        values.put("door_no", doorNo);
        values.put("lat", lat);
        values.put("lon", lon);
        values.put("user_name", userName);
        db().insert(TABLE_FAVOURITES, null, values);
    }

    public ArrayList<LocAndField> getFavAdress() {
        return readFavourites(null, null);
    }

    public ArrayList<LocAndField> searchFav(String text) {
        // Contains match on the address text, ignoring ASCII case as SQLite LIKE does.
        return readFavourites("field LIKE ?", new String[]{"%" + text + "%"});
    }

    public ArrayList<String> getFavAdressNames() {
        ArrayList<String> names = new ArrayList<String>();
        // Same order as getFavAdress, which is insertion order.
        for (LocAndField favourite : getFavAdress())
            names.add(favourite.getField());
        return names;
    }

    /** Removes every favourite with this address text. */
    public void DeleteFavouriteADD(String field) {
        // Matches the whole address text exactly, so duplicates of one address all go together.
        db().delete(TABLE_FAVOURITES, "field = ?", new String[]{field});
    }

    private ArrayList<LocAndField> readFavourites(String where, String[] args) {
        ArrayList<LocAndField> list = new ArrayList<LocAndField>();
        // Ordered by id, the order the favourites were saved; user_name is not filtered, so every
        // user's favourites are returned.
        Cursor c = db().query(TABLE_FAVOURITES, new String[]{"field", "door_no", "lat", "lon"}, where, args,
                null, null, "id");
        try {
            while (c.moveToNext()) {
                LocAndField item = new LocAndField();
                item.setField(c.getString(0));
                item.setDoorNo(c.getString(1));
                item.setLat(c.getString(2));
                item.setLon(c.getString(3));
                list.add(item);
            }
        } finally {
            c.close();
        }
        return list;
    }

    // ---------------------------------------------------------------- stations and stores

    public void insertStations(String name, String postcode, float lat, float lon) {
        // Stations and stores go through the same insertPlace and readPlaces helpers, differing
        // only in table name.
        insertPlace(TABLE_STATIONS, name, postcode, lat, lon);
    }

    public void insertStores(String name, String postcode, float lat, float lon) {
        insertPlace(TABLE_STORES, name, postcode, lat, lon);
    }

    public void removeStations() {
        db().delete(TABLE_STATIONS, null, null);
    }

    public void removeStores() {
        db().delete(TABLE_STORES, null, null);
    }

    public ArrayList<LocAndField> getStations() {
        return readPlaces(TABLE_STATIONS, null, null);
    }

    public ArrayList<LocAndField> getStores() {
        return readPlaces(TABLE_STORES, null, null);
    }

    /** Stations whose name or postcode contains the text. */
    public ArrayList<LocAndField> SearchStations(String text) {
        return readPlaces(TABLE_STATIONS, "name LIKE ? OR postcode LIKE ?", new String[]{"%" + text + "%", "%" + text + "%"});
    }

    /** Stores whose name or postcode contains the text. */
    public ArrayList<LocAndField> SearchStores(String text) {
        return readPlaces(TABLE_STORES, "name LIKE ? OR postcode LIKE ?", new String[]{"%" + text + "%", "%" + text + "%"});
    }

    private void insertPlace(String table, String name, String postcode, float lat, float lon) {
        ContentValues values = new ContentValues();
        values.put("name", name);
        values.put("postcode", postcode);
        // Stored as REAL; since the inputs are floats, reading back with getFloat loses nothing
        // they had.
        values.put("lat", lat);
        values.put("lon", lon);
        db().insert(table, null, values);
    }

    private ArrayList<LocAndField> readPlaces(String table, String where, String[] args) {
        ArrayList<LocAndField> list = new ArrayList<LocAndField>();
        // postcode is not read, so it never appears in the result even though the searches match
        // on it.
        Cursor c = db().query(table, new String[]{"name", "lat", "lon"}, where, args, null, null, "id");
        try {
            while (c.moveToNext()) {
                LocAndField item = new LocAndField();
                item.setField(c.getString(0));
                // The float is turned into text for LocAndField, e.g. 51.5f becomes "51.5".
                item.setLat(String.valueOf(c.getFloat(1)));
                item.setLon(String.valueOf(c.getFloat(2)));
                list.add(item);
            }
        } finally {
            c.close();
        }
        return list;
    }

    // ---------------------------------------------------------------- company info

    /** Keeps one set of info: phone, email, website and powered-by text. */
    public void inserInfo(String phone, String email, String website, String poweredBy) {
        SQLiteDatabase db = db();
        // Deleting first keeps at most one row, so getInfoValues always sees the latest set.
        db.delete(TABLE_INFO, null, null);
        ContentValues values = new ContentValues();
        values.put("phone", phone);
        values.put("email", email);
        values.put("website", website);
        values.put("powered_by", poweredBy);
        db.insert(TABLE_INFO, null, values);
    }

    /** Phone, email, website and powered-by text, or null when none is stored. */
    public String[] getInfoValues() {
        // Takes the highest id; with inserInfo keeping one row this is simply that row.
        Cursor c = db().rawQuery("SELECT phone, email, website, powered_by FROM " + TABLE_INFO
                + " ORDER BY id DESC LIMIT 1", null);
        try {
            // null, not an empty array, when nothing is stored; callers must check before
            // indexing.
            if (!c.moveToFirst())
                return null;
            return new String[]{c.getString(0), c.getString(1), c.getString(2), c.getString(3)};
        } finally {
            c.close();
        }
    }
}
