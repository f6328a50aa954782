package base.newui;

import android.content.Intent;

import base.databaseoperations.DatabaseHelper;
import base.databaseoperations.DatabaseOperations;
import base.mainactivities.SplashActivity;
import base.miscutilities.NotifyStatus_Service;

/**
 * Runs the database lookup and service check off the main thread, then starts or stops the booking
 * status service.
 */
class NotifyServiceThread extends Thread {

	final HomeFragment homeFragment;

	NotifyServiceThread(final HomeFragment homeFragment) {
		this.homeFragment = homeFragment;
	}

	@Override
	public void run() {
		// Starts only when bookings are active and the service is not already running; in every
		// other case a stop is sent, including when it is running with bookings.
		if (new DatabaseOperations(new DatabaseHelper(homeFragment.getActivity())).getActiveBookings().size() > 0 && !SplashActivity.isServiceRunning(NotifyStatus_Service.class.getName(), homeFragment.mContext))
			homeFragment.mContext.startService(new Intent(homeFragment.mContext, NotifyStatus_Service.class));
		else
			homeFragment.mContext.stopService(new Intent(homeFragment.mContext, NotifyStatus_Service.class));
	}
}
