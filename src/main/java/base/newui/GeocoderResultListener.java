/*
 * Applies a reverse-geocoding result for the pickup pin to the HomeFragment it holds, writing the
 * address, coordinates and view states straight into that fragment's fields. onGetResult is the
 * callback the geocoder helper invokes. It uses only the first address and has three outcomes: an
 * error state for a null or empty list, a retry message for an unusable address text, or a full
 * pickup update.
 */
package base.newui;

import android.location.Address;
import android.view.View;

import base.adapters.ViaListViewAdapter;
import base.miscutilities.AddressModel;

import com.eurosofttech.kingscars.R;
import com.support.google.GeocoderHelperClass;

import java.util.List;

class GeocoderResultListener implements GeocoderHelperClass.SetResult {

	final HomeFragment homeFragment;

	GeocoderResultListener(final HomeFragment homeFragment) {
		this.homeFragment = homeFragment;
	}

	@Override
	public void onGetResult(List<Address> addresses) {
		if (addresses != null && addresses.size() > 0) {
			// Only the first address is used; pickup is set here even if the checks below then
			// leave the views untouched.
			homeFragment.pickup = ViaListViewAdapter.getAddressAsString(addresses.get(0));
			final String addressLine = homeFragment.pickup;
			// A null or empty address text falls through with no view changes at all.
			if (addressLine != null && !addressLine.isEmpty()) {
				// The else branch of this check is reached only when the text is the literal
				// string "null".
				if (addressLine != null && !addressLine.equals("null") && !addressLine.equals("")) {
					// These copy the old pin coordinates, because latpick and longpick are
					// overwritten from the new address further down.
					homeFragment.driverlat = String.valueOf(homeFragment.latpick);
					homeFragment.driverlog = String.valueOf(homeFragment.longpick);
					homeFragment.latdriver = String.valueOf(homeFragment.latpick);
					homeFragment.longdriver = String.valueOf(homeFragment.longpick);
					// Cancels any earlier driver lookup so that at most one stored task is running
					// when a new one starts below.
					if (homeFragment.driveLoc != null)
						homeFragment.driveLoc.cancel(true);
					if (homeFragment.mFromText.getVisibility() == View.GONE) {
						homeFragment.mFromText.setVisibility(View.VISIBLE);
					}
					// First part of the address goes to the main line, the rest to the sub line
					if (addressLine.contains(",")) {
						// The limit of 2 keeps every later comma in the sub line: "12 High St,
						// Leeds, LS1" gives "12 High St" and " Leeds, LS1".
						final String array[] = addressLine.split(",", 2);
						homeFragment.mFromText.setText(array[0]);
						// A trailing comma, as in "Station,", leaves an empty second part, so the
						// sub line is hidden.
						if (array.length > 1 && array[1] != null && !array[1].equals("")) {
							homeFragment.mFromSubText.setText(array[1]);
							if (homeFragment.mFromSubText.getVisibility() == View.GONE)
								homeFragment.mFromSubText.setVisibility(View.VISIBLE);
						} else {
							homeFragment.mFromSubText.setVisibility(View.GONE);
						}
					} else {
						homeFragment.mFromText.setText(addressLine);
						homeFragment.mFromSubText.setVisibility(View.GONE);
					}
					homeFragment.mCurrentLocation = new AddressModel(addresses.get(0), "Address");
					homeFragment.latpick = homeFragment.mCurrentLocation.address.getLatitude();
					homeFragment.longpick = homeFragment.mCurrentLocation.address.getLongitude();
					// Outside the UK the no-area pin is shown and no driver lookup is started.
					if (!homeFragment.isLocInUk(addressLine)) {
						homeFragment.imgGetQuote.setVisibility(View.GONE);
						homeFragment.pickdone.setVisibility(View.VISIBLE);
						homeFragment.nopin.setVisibility(View.GONE);
						homeFragment.noareapin.setVisibility(View.VISIBLE);
						homeFragment.marker_center_pin.setVisibility(View.GONE);
						homeFragment.mCurrentAddressType = HomeFragment.AddressLocationType.Pickup;
					} else {
						homeFragment.imgGetQuote.setVisibility(View.GONE);
						homeFragment.pickdone.setVisibility(View.VISIBLE);
						homeFragment.mCurrentAddressType = HomeFragment.AddressLocationType.Pickup;
						// The task is kept in driveLoc so the next result can cancel it.
						homeFragment.driveLoc = homeFragment.new drivelocation().execute(new String[][]{});
						if (homeFragment.mContext != null) {
							if (homeFragment.mContext.getResources() != null) {
								// Show a filled star if the address is already a favourite
								if (homeFragment.favlist.size() > 0) {
									// The match is on the full address text, and alreadInFav is
									// static, so it is shared by every HomeFragment.
									if (homeFragment.favlist.contains(addressLine)) {
										homeFragment.fav_icon.setImageDrawable(homeFragment.getResources().getDrawable(R.drawable.bc_favstar));
										HomeFragment.alreadInFav = true;
									} else {
										HomeFragment.alreadInFav = false;
										homeFragment.fav_icon.setImageDrawable(homeFragment.getResources().getDrawable(R.drawable.bc_star));
									}
								} else {
									HomeFragment.alreadInFav = false;
									homeFragment.fav_icon.setImageDrawable(homeFragment.getResources().getDrawable(R.drawable.bc_star));
								}
							}
						}
					}
				} else {
					homeFragment.mFromText.setVisibility(View.GONE);
					homeFragment.mFromSubText.setText("Unable to find address. Please try again");
					if (homeFragment.mFromSubText.getVisibility() == View.GONE)
						homeFragment.mFromSubText.setVisibility(View.VISIBLE);
				}
			}
		} else {
			homeFragment.mFromText.setVisibility(View.GONE);
			homeFragment.mFromSubText.setText("Cannot find address. Please check internet connection.");
			homeFragment.mFromSubText.setVisibility(View.VISIBLE);
			homeFragment.imgGetQuote.setVisibility(View.GONE);
			homeFragment.pickdone.setVisibility(View.VISIBLE);
			homeFragment.nopin.setVisibility(View.VISIBLE);
			homeFragment.noareapin.setVisibility(View.GONE);
			homeFragment.marker_center_pin.setVisibility(View.GONE);
			homeFragment.mCurrentAddressType = HomeFragment.AddressLocationType.Pickup;
			// Clearing the location means no pickup is held after a failed lookup.
			homeFragment.mCurrentLocation = null;
		}
	}
}
