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
		// Starts when bookings are active and the service is not already running; stops it when
		// no booking is active.
		boolean active = new DatabaseOperations(new DatabaseHelper(homeFragment.getActivity())).getActiveBookings().size() > 0;
		if (active && !SplashActivity.isServiceRunning(NotifyStatus_Service.class.getName(), homeFragment.mContext))
			homeFragment.mContext.startService(new Intent(homeFragment.mContext, NotifyStatus_Service.class));
		else if (!active)
			homeFragment.mContext.stopService(new Intent(homeFragment.mContext, NotifyStatus_Service.class));
	}
}
