/*
 * Shows the user's saved addresses and saved bookings as two swipeable pages under two tab labels,
 * each list read from the local database whenever its page's view is created. The pager adapter
 * builds both page fragments up front and keeps the address page in mAddressFragment. The add
 * button depends on that field: an address chosen in the NewBookingDetails screen is written to
 * the database and appended to that page's adapter. Tab clicks and swipes keep the tab labels in
 * step with the page. Tapping a row opens a dialog that removes the entry from database and list,
 * or for bookings opens ReviewBooking to view or rebook it.
 */
package base.mainactivities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import base.CommonVariables;
import base.OnSetResult;
import base.databaseoperations.DatabaseHelper;
import base.databaseoperations.DatabaseOperations;
import base.miscactivities.NewBookingDetails;
import base.miscutilities.BookingDetailsModel;
import base.miscutilities.LocAndField;
import base.miscutilities.SettingsModel;
import base.miscutilities.SharedPrefrenceHelper;
import base.newui.ReviewBooking;
import base.signup.UserModel;

import com.eurosofttech.kingscars.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The host activity must be a MainActivityNew, since the menu button casts getActivity() to it.
 */
public class FavouritiesActivity extends Fragment implements View.OnClickListener
{

    /**
     * Two pages: index 0 is the address list and index 1 the booking list; the tab clicks and the
     * page listener both use these indices.
     */
    private ViewPager mPager;



    /**
     * Set by the adapter constructor and replaced in instantiateItem by the fragment the pager
     * really shows; onClick appends new addresses through its adapter, so it must point at the
     * live page.
     */
    private FavouriteAddressFragment mAddressFragment;

    private FavouriteBookingFragment mBookingFragment;

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        final View root = inflater.inflate(R.layout.favourities_activity,container, false);
        mPager = (ViewPager) root.findViewById(R.id.pager);
        // The pages are nested fragments, so they belong to this fragment's child manager rather
        // than the activity's.
        mPager.setAdapter(new ViewPagerAdapter(getChildFragmentManager()));

        root.findViewById(R.id.btnAdd).setOnClickListener(this);
        root.findViewById(R.id.menu_btn).setOnClickListener(this);
        root.findViewById(R.id.txtTabFavouriteAddress).setOnClickListener(this);
        root.findViewById(R.id.txtTabFavouriteBookings).setOnClickListener(this);

        // The page listener is added only after this, so the starting tab state for page 0 is set
        // by hand here.
        root.findViewById(R.id.txtTabFavouriteAddress).setSelected(true);
        root.findViewById(R.id.txtTabFavouriteBookings).setSelected(false);
        mPager.setCurrentItem(0,true);
        // A swipe, or a restored page, moves the selected tab with the page.
        mPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                root.findViewById(R.id.txtTabFavouriteAddress).setSelected(position == 0);
                root.findViewById(R.id.txtTabFavouriteBookings).setSelected(position == 1);
            }
        });

        sp= PreferenceManager.getDefaultSharedPreferences(getContext());

        settingsModel=new SharedPrefrenceHelper(getContext()).getSettingModel();

        return root;
    }

    SharedPreferences sp;
    SharedPreferences.Editor editor;
    /**
     * Static, so each onCreateView overwrites the one value shared by every instance.
     */
    static SettingsModel settingsModel;

    @Override
    public void onClick(View view)
    {
        // Opens the address picker over the whole screen with ShowFor=Pickup and
        // ActivityString=Address as its arguments; the back stack entry lets Back close it.
        if (view.getId() == R.id.btnAdd)
        {
            NewBookingDetails detailsActivity = new NewBookingDetails();
            Bundle bundle = new Bundle();
            bundle.putString("ShowFor", "Pickup");
            bundle.putString("ActivityString", "Address");
            detailsActivity.setArguments(bundle);
            getFragmentManager()
                    .beginTransaction()
                    .setCustomAnimations(R.anim.fall, R.anim.fall_below, R.anim.fall, R.anim.fall_below)
                    .add(android.R.id.content, detailsActivity, null)
                    .addToBackStack(null)
                    .commit();
            // Set after commit: commit only schedules the transaction, and the result comes later
            // from the user's choice, so the listener is in place in time.
            detailsActivity.setOnSetListener(new OnSetResult() {
                @Override
                public void setResult(Intent result) {

                    // The result Intent carries address text, door number and coordinates as
                    // string extras; the same four values go to both the database row and the list
                    // model.
                    String field=result.getStringExtra("result");
                    String keyDoorNumber = result.getStringExtra("keyDoorNumber");
                    String lat = result.getStringExtra("lat");
                    String lon = result.getStringExtra("lon");

                    LocAndField model = new LocAndField();
                    model.setDoorNo(keyDoorNumber);
                    model.setLat(lat);
                    model.setLon(lon);
                    model.setField(field);

                    // Some clients store favourite addresses per user
                    if("sampleclient".equals("firstclient")||"sampleclient".equals("secondclient")) {
                        DatabaseOperations operations=new DatabaseOperations(new DatabaseHelper(getActivity()));
                        operations.insertUserFavAdress(field,keyDoorNumber, lat, lon,UserModel.getUserName());
                    }
                    else{
                        DatabaseOperations operations=new DatabaseOperations(new DatabaseHelper(getActivity()));
                        operations.insertFavAdress(field,keyDoorNumber, lat, lon);
                    }


                    // ArrayAdapter.add appends and refreshes the list; the new row shows getField,
                    // the address text.
                    mAddressFragment.getAdapter().add(model);
                }
            });
        }
        else if (view.getId() == R.id.menu_btn)
        {
            ((MainActivityNew) getActivity()).toggleDrawer();
        }
        else if (view.getId() == R.id.txtTabFavouriteAddress)
        {
            // Selecting by hand updates the labels at once; when the page really changes,
            // onPageSelected sets the same states again.
            view.setSelected(true);
            getView().findViewById(R.id.txtTabFavouriteBookings).setSelected(false);
            mPager.setCurrentItem(0,true);
        }
        else if (view.getId() == R.id.txtTabFavouriteBookings)
        {
            view.setSelected(true);
            getView().findViewById(R.id.txtTabFavouriteAddress).setSelected(false);
            mPager.setCurrentItem(1,true);
        }
    }


    /**
     * getItem hands back the two fragments built in the constructor instead of creating new ones,
     * so repeated calls for one position return the same object.
     */
    private class ViewPagerAdapter extends FragmentStatePagerAdapter
    {
        public ViewPagerAdapter(FragmentManager fm)
        {
            super(fm);
            // The adapter builds both page fragments once and stores them in the outer fields.
            // onClick reaches the address list through mAddressFragment (see instantiateItem).
            mAddressFragment = new FavouriteAddressFragment();
            mBookingFragment = new FavouriteBookingFragment();
        }

        @Override
        public Fragment getItem(int position)
        {
            Fragment fragment;
            switch (position)
            {
                case 0:
                    fragment = mAddressFragment;
                    break;
                case 1:
                    fragment = mBookingFragment;
                    break;
                // Any index other than 0 or 1 falls back to the address page; getCount keeps the
                // pager to these two.
                default:
                    fragment = mAddressFragment;
                    break;
            }
            return fragment;
        }

        /**
         * A pager restored from saved state hands back its restored pages instead of calling
         * getItem, so the address page that is really shown is kept for onClick.
         */
        @Override
        public Object instantiateItem(ViewGroup container, int position)
        {
            // super returns the fragment restored for this position if there is one, otherwise the
            // one from getItem.
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            // Only the address page is tracked, because onClick is the only code outside the
            // adapter that reaches a page, and it uses only this one.
            if (position == 0)
                mAddressFragment = (FavouriteAddressFragment) fragment;
            return fragment;
        }

        @Override
        public int getCount()
        {
            return 2;
        }

        /**
         * Titles follow the same index mapping as getItem, with unknown indices named Addresses.
         */
        @Override
        public CharSequence getPageTitle(int position)
        {
            switch (position){
                case 0:
                    return "Addresses";
                case 1:
                    return "Bookings";
                default:
                    return "Addresses";
            }
        }
    }

    /**
     * Static, so the framework can recreate this page without an instance of the outer fragment.
     */
    public static class FavouriteAddressFragment extends Fragment
    {
        private AddressListAdapter mAddresses;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
        {
            // The list is rebuilt from the database on each view creation, so a fresh adapter
            // replaces mAddresses each time, and getAdapter returns null until the first view
            // exists.
            ListView list = new ListView(getActivity());
            DatabaseOperations operations = new DatabaseOperations(new DatabaseHelper(getActivity()));
            ArrayList<LocAndField> addresses = operations.getFavAdress();
            mAddresses = new AddressListAdapter(getActivity(), R.layout.favourite_address_view, addresses);
            list.setAdapter(mAddresses);
            return list;
        }

        public AddressListAdapter getAdapter()
        {
            return mAddresses;
        }

        /**
         * Rows show each entry's field text rather than toString; tapping a row asks whether to
         * delete that address.
         */
        public class AddressListAdapter extends ArrayAdapter<LocAndField>
        {
            public AddressListAdapter(Context context, int resource, List<LocAndField> objects)
            {
                super(context, resource, objects);
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent)
            {
                // A new row is styled and gets its click listener once; a recycled row keeps both,
                // and only its tag and text are refreshed.
                if (convertView == null){
                    // With no text view id given, ArrayAdapter inflates the row layout and expects
                    // its root to be a TextView, which this cast also relies on.
                    TextView row = (TextView)super.getView(position, convertView, parent);
                    CommonVariables.setFont(getActivity(), row, CommonVariables.FontType.Bold);
                    // The tag holds the row's current position and is overwritten on reuse, so the
                    // listener acts on the item shown now: a row recycled to position 5 deletes
                    // item 5.
                    row.setTag(position);
                    row.setText(getItem(position).getField());
                    row.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(final View v){
                            new AlertDialog.Builder(getActivity())
                                    .setTitle("Confirm")
                                    .setMessage("Remove Item?")
                                    .setPositiveButton("OK",new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // The tag is read at confirm time; DeleteFavouriteADD
                                            // gets the entry's field text, then the same entry is
                                            // removed from the adapter, which refreshes the list.
                                            DatabaseOperations operations=new DatabaseOperations(new DatabaseHelper(getActivity()));
                                            operations.DeleteFavouriteADD(getItem(((int)v.getTag())).getField());
                                            mAddresses.remove(getItem( ((int)v.getTag()) ));
                                        }
                                    })
                                    .setNegativeButton("Cancel",null)
                                    .show();
                            }
                    });
                    return row;
                }
                convertView.setTag(position);
                ((TextView)convertView).setText(getItem(position).getField());
                return convertView;
            }
        }
    }

    /**
     * Lists saved bookings and offers view, rebook and remove on each row.
     */
    public static class FavouriteBookingFragment extends Fragment {

        /**
         * The adapter itself is the click listener for every row, and the row's tag gives the
         * position to act on.
         */
        private class BookingsListAdapter extends ArrayAdapter<BookingDetailsModel> implements View.OnClickListener
        {
            public BookingsListAdapter(Context context, List<BookingDetailsModel> objects)
            {
                super(context, android.R.layout.simple_list_item_1, objects);
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent)
            {
                // Rows are inflated once and reused, so every field and the tag are set again on
                // each call, as a reused row may show another booking.
                if (convertView == null){
                    LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    convertView = inflater.inflate(R.layout.favourites_booking_view, parent, false);
                    convertView.setOnClickListener(this);
                }
                ((TextView)convertView.findViewById(R.id.txtCarName)).setText(getItem(position).getCar());
                // Journey type 2 shows the return fare and every other type the one-way fare, each
                // prefixed with a pound sign.
                if (getItem(position).getJournyType() == 2){
                    ((TextView)convertView.findViewById(R.id.txtFares)).setText("£" + getItem(position).getReturnFare());
                }else{
                    ((TextView)convertView.findViewById(R.id.txtFares)).setText("£" + getItem(position).getOneWayFare());
                }
                ((TextView)convertView.findViewById(R.id.txtPickupAddress)).setText(getItem(position).getFromAddress());
                ((TextView)convertView.findViewById(R.id.txtDropoff)).setText(getItem(position).gettoAddress());
                convertView.setTag(position);

                return convertView;
            }

            @Override
            public void onClick(View v)
            {
                // Position comes from the tag getView set last on this row, so the model is the
                // booking shown when the row was tapped.
                final int position = (int)v.getTag();
                final BookingDetailsModel model = getItem(position);
                // The dialog's which index follows this array: 0 views, 1 books again, 2 removes.
                String[] options = new String[]{"View Booking","Book Again", "Remove"};
                new AlertDialog.Builder(getActivity())
                        .setTitle("Confirm")
                        .setItems(options, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                switch (which) {
                                    case 0:

                                        // ReviewBooking gets the booking as a Serializable with
                                        // keyReviewOnly set to true.
                                        ReviewBooking reviewBooking = new ReviewBooking();
                                        Bundle data = new Bundle();
                                        data.putSerializable("keyReviewBundle", model);
                                        data.putBoolean("keyReviewOnly", true);
                                        reviewBooking.setArguments(data);
                                        // This page lives in Favourites' child manager; screens over
                                        // the whole activity go through the activity's manager.
                                        getActivity().getSupportFragmentManager()
                                                .beginTransaction()
                                                .setCustomAnimations(R.anim.fall, R.anim.fall_below, R.anim.fall, R.anim.fall_below)
                                                .add(android.R.id.content, reviewBooking, null)
                                                .addToBackStack(null)
                                                .commit();
                                        break;
                                    case 1:

                                        Log.e("Tag",new BookingDetailsModel(getItem(position)).getCar());

                                        // Built before the choice and final, so the nested dialog
                                        // listener below can fill the arguments and show the
                                        // screen.
                                        final ReviewBooking bookagain = new ReviewBooking();
                                        final  Bundle argsBook = new Bundle();

                                        if("sampleclient".equals("thirdclient")|| "sampleclient".equals("fourthclient")|| "sampleclient".equals("secondclient")|| "sampleclient".equals("fifthclient")|| "sampleclient".equals("sixthclient"))
                                        {

                                            final String views[]=new String[]{"Same Booking","Reverse Booking"};
                                            new AlertDialog.Builder(getActivity())
                                                    .setTitle("Booking View")
                                                    .setItems(views, new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialog, int which) {

                                                            // Same Booking passes the model with keyReviewOnly
                                                            // true, while Reverse Booking adds ReverseBooking
                                                            // and sets keyReviewOnly false; both set
                                                            // AgainBooking.
                                                            switch (which)
                                                            {
                                                                case 0:

                                                                    argsBook.putSerializable("keyReviewBundle", model);
                                                                    argsBook.putBoolean("keyReviewOnly", true);
                                                                    argsBook.putBoolean("AgainBooking", true);
                                                                    bookagain.setArguments(argsBook);
                                                                    getActivity().getSupportFragmentManager()
                                                                            .beginTransaction()
                                                                            .setCustomAnimations(R.anim.fall, R.anim.fall_below, R.anim.fall, R.anim.fall_below)
                                                                            .add(android.R.id.content, bookagain, null)
                                                                            .addToBackStack(null)
                                                                            .commit();

                                                                    break;

                                                                case 1:

                                                                    argsBook.putBoolean("ReverseBooking", true);
                                                                    argsBook.putBoolean("AgainBooking", true);
                                                                    argsBook.putSerializable("keyReviewBundle", model);
                                                                    argsBook.putBoolean("keyReviewOnly", false);
                                                                    bookagain.setArguments(argsBook);
                                                                    getActivity().getSupportFragmentManager()
                                                                            .beginTransaction()
                                                                            .setCustomAnimations(R.anim.fall, R.anim.fall_below, R.anim.fall, R.anim.fall_below)
                                                                            .add(android.R.id.content, bookagain, null)
                                                                            .addToBackStack(null)
                                                                            .commit();
                                                                    break;

                                                            }
                                                        }
                                                    }).show();
                                        }
                                        else
                                        {
                                            // Book Again here reuses ReviewBooking with the
                                            // booking but keyReviewOnly false, unlike View
                                            // Booking.
                                            argsBook.putSerializable("keyReviewBundle", model);
                                            argsBook.putBoolean("keyReviewOnly", false);
                                            bookagain.setArguments(argsBook);
                                            getActivity().getSupportFragmentManager()
                                                    .beginTransaction()
                                                    .setCustomAnimations(R.anim.fall, R.anim.fall_below, R.anim.fall, R.anim.fall_below)
                                                    .add(android.R.id.content, bookagain, null)
                                                    .addToBackStack(null).commit();

                                        }
                                        break;
                                    case 2:
                                        // The database row is removed by the booking's reference
                                        // number, then the same model object is dropped from the
                                        // adapter.
                                        String reference = model.getRefrenceNo();
                                        DatabaseOperations operations = new DatabaseOperations(new DatabaseHelper(getActivity()));
                                        operations.DeleteFavouriteBooking(reference);
                                        mAdapter.remove(model);
                                        break;
                                }
                            }
                        })
                        .setNegativeButton("Cancel",null)
                        .show();
            }
        }


        /**
         * Set on each view creation; Remove in the row dialog updates the list through it.
         */
        private BookingsListAdapter mAdapter;

        @Nullable
        @Override
        public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
            // Bookings are read from the database each time this page's view is created.
            ListView list = new ListView(getActivity());
            DatabaseOperations operations = new DatabaseOperations(new DatabaseHelper(getActivity()));
            ArrayList<BookingDetailsModel> bookings = operations.getFavouriteBookings();
            mAdapter = new BookingsListAdapter(getActivity(), bookings);
            list.setAdapter(mAdapter);
            return list;
        }
    }

}
