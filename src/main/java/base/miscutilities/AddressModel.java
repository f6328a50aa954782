package base.miscutilities;

import android.location.Address;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * A chosen place: the geocoder address (text lines and coordinates) with the booking details
 * that go with it (door number, flight number, where the passenger is coming from) and its type
 * ("Address", "Airports", ...).
 */
public class AddressModel implements Parcelable {

    public Address address;
    public String door;
    public String flight;
    public String type;
    public String comingfrom;

    public AddressModel(Address address, String type) {
        this(address, "", "", type);
    }

    public AddressModel(Address address, String door, String flight, String type) {
        this.address = address;
        this.door = door;
        this.flight = flight;
        this.type = type;
    }

    protected AddressModel(Parcel in) {
        address = in.readParcelable(Address.class.getClassLoader());
        door = in.readString();
        flight = in.readString();
        type = in.readString();
        comingfrom = in.readString();
    }

    /** The address text, with the door number in front when withDoor is set and one is known. */
    public String toString(boolean withDoor) {
        StringBuilder text = new StringBuilder();
        if (address != null) {
            for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
                if (address.getAddressLine(i) == null)
                    continue;
                if (text.length() > 0)
                    text.append(", ");
                text.append(address.getAddressLine(i));
            }
        }
        if (withDoor && door != null && !door.isEmpty())
            return door + " " + text;
        return text.toString();
    }

    @Override
    public String toString() {
        return toString(true);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(address, flags);
        dest.writeString(door);
        dest.writeString(flight);
        dest.writeString(type);
        dest.writeString(comingfrom);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<AddressModel> CREATOR = new Creator<AddressModel>() {
        @Override
        public AddressModel createFromParcel(Parcel in) {
            return new AddressModel(in);
        }

        @Override
        public AddressModel[] newArray(int size) {
            return new AddressModel[size];
        }
    };
}
