package base.miscutilities;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Address;

import com.google.gson.Gson;

import java.util.Locale;

/**
 * The app's own preference file: the user's SettingsModel, the saved card, the home and work
 * addresses (models are kept as JSON), and plain values by key.
 */
public class SharedPrefrenceHelper {

    /**
     * Changing the file name or any key below leaves values already stored out of reach, and the
     * app starts as if nothing were saved.
     */
    private static final String PREFS_NAME = "kingscars_data";
    private static final String KEY_SETTINGS = "settings_model";
    private static final String KEY_CARD_JUDO = "card_judo_model";
    private static final String KEY_CARD = "card_model";

    private final SharedPreferences prefs;
    private final Gson gson = new Gson();

    public SharedPrefrenceHelper(Context context) {
        prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /** The stored settings, or a new empty model when none are stored yet. */
    public SettingsModel getSettingModel() {
        // With nothing stored, getString gives null and Gson returns null for null input, hence
        // the fallback.
        SettingsModel model = gson.fromJson(prefs.getString(KEY_SETTINGS, null), SettingsModel.class);
        return model != null ? model : new SettingsModel();
    }

    public void putSettingModel(SettingsModel model) {
        // commit() writes on the calling thread, so the value is on disk when this returns.
        prefs.edit().putString(KEY_SETTINGS, gson.toJson(model)).commit();
    }

    /** The saved Judopay card, or null when no card is saved. */
    public CardJudoModel getCardJudoModel() {
        // Unlike getSettingModel and getCardModel there is no fallback here; callers must check
        // for null.
        return gson.fromJson(prefs.getString(KEY_CARD_JUDO, null), CardJudoModel.class);
    }

    public void saveCardJudoModel(CardJudoModel model) {
        prefs.edit().putString(KEY_CARD_JUDO, gson.toJson(model)).commit();
    }

    /** Forgets the saved Judopay card. */
    public void removeLastReciept() {
        prefs.edit().remove(KEY_CARD_JUDO).commit();
    }

    /** The older stored card, or an empty model when none is stored. */
    public CardDetailsModel getCardModel() {
        CardDetailsModel model = gson.fromJson(prefs.getString(KEY_CARD, null), CardDetailsModel.class);
        return model != null ? model : new CardDetailsModel();
    }

    /** The address saved under key, or null when none is saved. */
    public AddressModel getAddressModel(String key) {
        StoredAddress stored = gson.fromJson(prefs.getString(key, null), StoredAddress.class);
        if (stored == null)
            return null;
        // Only the address lines and coordinates come back; other Address fields are not stored,
        // and the locale is always UK.
        Address address = new Address(Locale.UK);
        for (int i = 0; i < stored.lines.length; i++)
            address.setAddressLine(i, stored.lines[i]);
        address.setLatitude(stored.lat);
        address.setLongitude(stored.lng);
        AddressModel model = new AddressModel(address, stored.door, stored.flight, stored.type);
        model.comingfrom = stored.comingfrom;
        return model;
    }

    public void putAddressModel(String key, AddressModel model) {
        StoredAddress stored = new StoredAddress();
        // getMaxAddressLineIndex is -1 for an address without lines, giving an empty array; a
        // single line at index 0 gives 1.
        int lines = model.address.getMaxAddressLineIndex() + 1;
        stored.lines = new String[lines];
        for (int i = 0; i < lines; i++)
            stored.lines[i] = model.address.getAddressLine(i);
        stored.lat = model.address.getLatitude();
        stored.lng = model.address.getLongitude();
        stored.door = model.door;
        stored.flight = model.flight;
        stored.type = model.type;
        stored.comingfrom = model.comingfrom;
        prefs.edit().putString(key, gson.toJson(stored)).commit();
    }

    public void removeAddressModel(String key) {
        prefs.edit().remove(key).commit();
    }

    /** The text stored under key, or "" when there is none. */
    public String getVal(String key) {
        return prefs.getString(key, "");
    }

    public void putVal(String key, String value) {
        prefs.edit().putString(key, value).commit();
    }

    public void putIntVal(String key, int value) {
        prefs.edit().putInt(key, value).commit();
    }

    /** The flag stored under key, false when there is none. */
    public boolean getBoolVal(String key) {
        return prefs.getBoolean(key, false);
    }

    /** The JSON form of a saved AddressModel: its address lines and coordinates, and details. */
    private static class StoredAddress {
        /**
         * Starts empty so JSON without lines reads back as no lines instead of a null array.
         */
        String[] lines = new String[0];
        double lat;
        double lng;
        String door;
        String flight;
        String type;
        String comingfrom;
    }
}
