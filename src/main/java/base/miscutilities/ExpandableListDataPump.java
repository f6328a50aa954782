package base.miscutilities;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

import base.databaseoperations.AddressesDatabase;
import base.databaseoperations.DatabaseHelper;
import base.databaseoperations.DatabaseOperations;

/**
 * The groups of the address picker's expandable list. A TreeMap keeps them in name order, so the
 * group positions are 0 airports, 1 favourites, 2 nearby (filled later from Google) and 3
 * stations.
 */
public class ExpandableListDataPump {

    private final Context context;

    public ExpandableListDataPump(Context context) {
        this.context = context;
    }

    public TreeMap<String, List<LocAndField>> getData() {
        DatabaseOperations operations = new DatabaseOperations(new DatabaseHelper(context));
        TreeMap<String, List<LocAndField>> data = new TreeMap<String, List<LocAndField>>();
        data.put("Airports", new AddressesDatabase(context).getAirports());
        data.put("Favourite Locations", operations.getFavAdress());
        data.put("Nearby Locations", new ArrayList<LocAndField>());
        data.put("Stations", operations.getStations());
        return data;
    }
}
