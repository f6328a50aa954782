/*
 * Shows the customer's bookings in two tabs, current (showWhat 0) and history (showWhat 1), read
 * from the local database and redrawn every 5 seconds by posting the fragment itself as a
 * Runnable. The refresh button sends each active booking's reference to the GetJobStatusWithPrice
 * SOAP method on a worker thread, writes the returned status and fare back to the database, and
 * then redraws on the main thread. When any status differs from the stored one, the pass plays a
 * tone and, if the app is not in the foreground, posts a notification naming the last booking that
 * changed. On creation, a rating dialog can appear for the first completed booking whose feedback
 * key is not yet set, and SubmitFeedback sends that review. Worker threads and the main thread
 * share the status, refNo and fare fields, so status passes are queued one at a time.
 */
package base.mainactivities;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import base.CommonVariables;
import base.adapters.MainBookingsAdapter;
import base.databaseoperations.DatabaseHelper;
import base.databaseoperations.DatabaseOperations;
import base.miscactivities.JobTracking;
import base.miscactivities.feedbackinformation;
import base.miscutilities.BookingDetailsModel;
import base.miscutilities.NotifyStatus_Service;
import base.miscutilities.SettingsModel;
import base.miscutilities.SharedPrefrenceHelper;
import base.newui.HomeFragment;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.eurosofttech.kingscars.R;
import com.google.gson.Gson;
import com.support.parser.SoapHelper;
import com.willy.ratingbar.BaseRatingBar;
import com.willy.ratingbar.ScaleRatingBar;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Semaphore;

import org.json.JSONObject;
import org.ksoap2.serialization.PropertyInfo;

/**
 * The polling loop is this class's own run(), and onClick handles the menu, refresh and two tab
 * views.
 */
public class BookingsActivity extends Fragment implements View.OnClickListener, Runnable {
	/**
	 * 0 selects active bookings and 1 selects history bookings, both in the database queries and
	 * in the adapter mode.
	 */
	public int showWhat = 0;
	String Appname;String refNo;
	/**
	 * Static and assigned only in onCreateView, so a status pass needs the view to have been
	 * created first.
	 */
	private static String METHOD_NAME;
	/**
	 * Set by the worker thread of a status pass and read by that same thread once its loop ends.
	 */
	boolean IsStatusChanged=false;
	private DatabaseOperations mDatabaseOperations;
	private MainBookingsAdapter mAdapter;
	
	String status;
	private ListView expandableList;
	LinearLayout rootView;
	TextView currTab;
	TextView hisTab;
	View CurLine, hisLine;

	TextView notfound;

	MediaPlayer mplay;
	SharedPrefrenceHelper mHelper;

	Handler handle = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

		}
	};
	/**
	 * run() reschedules itself only while this is true; onCreateView sets it and onDestroy clears
	 * it.
	 */
	private boolean isRunning;
	/**
	 * refNo_current tracks the booking in the loop and refNo_updated tracks the booking whose fare
	 * was last rewritten.
	 */
	private String refNo_current,refNo_updated;
	private String fares_old,fares_updated;
	/**
	 * Limits each pass to recording one fare change, and is cleared once the pass has finished.
	 */
	private boolean fares_changed;
	private int journyType;
	private String fares_compare;
	private String fares_current;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Binds the views, starts the status service unless a preference says it is already
		// running, checks for pending feedback, and starts the polling loop.
		View view = inflater.inflate(R.layout.bookings_activity, container, false);
		rootView = (LinearLayout) view.findViewById(R.id.rootLyt);
		expandableList = (ListView) view.findViewById(R.id.expandableListView1);
		currTab = (TextView) view.findViewById(R.id.currTab);
		settingsModel = new SharedPrefrenceHelper(getActivity()).getSettingModel();
		mContext = getActivity().getApplicationContext();
		// Created only when null, so building the view again does not create a second player.
		if (mplay == null) mplay = MediaPlayer.create(getActivity(), R.raw.messagetune);
		hisTab = (TextView) view.findViewById(R.id.HistoryTab);
		CurLine = view.findViewById(R.id.currLine);
		hisLine = view.findViewById(R.id.HistoryLine);
		notfound = (TextView) view.findViewById(R.id.notfound);

		if (mHelper == null) {
			mHelper = new SharedPrefrenceHelper(getActivity());
		}
		// The preference key comes from HomeFragment; the service is started only while that flag
		// is false.
		if(!mHelper.getBoolVal(HomeFragment.isServiceRunningInBackground)){
		getActivity().startService(new Intent(getActivity(), NotifyStatus_Service.class));}
		METHOD_NAME = "GetJobStatusWithPrice";
		try {
			Appname = getString(R.string.app_name);
			
			view.findViewById(R.id.menu_btn).setOnClickListener(this);
			view.findViewById(R.id.btnRefresh).setOnClickListener(this);
			view.findViewById(R.id.currTab).setOnClickListener(this);
			view.findViewById(R.id.HistoryTab).setOnClickListener(this);

			mDatabaseOperations = new DatabaseOperations(new DatabaseHelper(getActivity()));
			// Only the first completed booking (index 0) is checked; skipping the dialog or a
			// successful submit stores "1" under isfeedback_<ref>, and after that the dialog is no
			// longer shown for that booking.
			ArrayList<BookingDetailsModel> lstcompbooks=	mDatabaseOperations.getCompletedBookings();
			if(lstcompbooks.size()>0){
				if(!mHelper.getVal("isfeedback_"+lstcompbooks.get(0).getRefrenceNo()).equals("1")){
			showRatingsDialogue(lstcompbooks.get(0));}
			}
			// isRunning must be true before the first post, or run() would not schedule the next
			// one. Posting delays the first refresh until after this method returns, when
			// getView() is no longer null.
			isRunning=true;
			new Handler().post( this);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return view;
	}

	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	/**
	 * Loads the selected tab and always binds a new adapter, unlike refresh, so switching to
	 * History shows the list at once even when the row count has not changed.
	 */
	private void refreshHistory(View view) {
		try {
			ArrayList<ArrayList<BookingDetailsModel>> bookingLists = new ArrayList<ArrayList<BookingDetailsModel>>();

		// The adapter expects a list of groups, so the single query result is wrapped as group 0.
		bookingLists.add(showWhat==0?mDatabaseOperations.getActiveBookings():mDatabaseOperations.getHistoryBookings());
			if (bookingLists.get(0).size() > 0) {

				if (expandableList.getVisibility() == View.GONE) {
					expandableList.setVisibility(View.VISIBLE);
				}
				if (notfound.getVisibility() == View.VISIBLE) {
					notfound.setVisibility(View.GONE);
				}
				// The delegate lets the adapter ask for a reload after it changes a booking; it
				// calls refresh, not this method.
				mAdapter = new MainBookingsAdapter(bookingLists,
							getActivity(),
							new MainBookingsAdapter.RefreshDelegate() {

								@Override
								public void update() {

									refresh(getView());

								}
							},showWhat);
					expandableList.setAdapter(mAdapter);

				
			}

			else {
				// An empty result hides the list and shows the not-found text. The old adapter
				// stays attached and is dealt with when the list becomes visible again.
				if (expandableList.getVisibility() == View.VISIBLE) {
					expandableList.setVisibility(View.GONE);
				}
				if (notfound.getVisibility() == View.GONE) {
					notfound.setVisibility(View.VISIBLE);
				}

			}
		} catch (Exception e) {

			e.printStackTrace();
		}

	}
	/**
	 * Serves the 5-second poll, the Current tab, the adapter delegate and the end of every status
	 * pass, so it must run on the main thread.
	 */
	private void refresh(View view) {

		try {

			ArrayList<ArrayList<BookingDetailsModel>> bookingLists = new ArrayList<ArrayList<BookingDetailsModel>>();

			bookingLists.add(showWhat==0?mDatabaseOperations.getActiveBookings():mDatabaseOperations.getHistoryBookings());

			if (bookingLists.get(0).size() > 0) {
				if (expandableList.getVisibility() == View.GONE) {
					expandableList.setVisibility(View.VISIBLE);
					// A hidden list may still hold the other tab's adapter.
					expandableList.setAdapter(null);
				}
				if (notfound.getVisibility() == View.VISIBLE) {
					notfound.setVisibility(View.GONE);
				}
				
				// Built on every call, but for History it is bound only when the test below
				// passes.
				mAdapter = new MainBookingsAdapter(bookingLists, getActivity(),
						new MainBookingsAdapter.RefreshDelegate() {

							@Override
							public void update() {

								refresh(getView());

							}
						}, showWhat);

				 // The current tab always gets a new adapter. History is rebound only when the
				 // list shows no adapter or one whose count differs from the row count, which
				 // keeps its scroll position during the 5-second polling.
				 if ((showWhat == 0||expandableList.getAdapter()==null||expandableList.getAdapter().getCount()!=bookingLists.get(0).size())) {
						// For example, when History shows 4 rows and the database still returns 4,
						// the new adapter is dropped; a fifth booking causes a rebind.
						expandableList.setAdapter(mAdapter);
		
				 }
			
			}
			else {
				// With no rows the list is hidden and the not-found text is shown, whichever tab
				// is selected.
				if (expandableList.getVisibility() == View.VISIBLE) {
					expandableList.setVisibility(View.GONE);
				}
				if (notfound.getVisibility() == View.GONE) {
					notfound.setVisibility(View.VISIBLE);
				}

			}
		} catch (Exception e) {

			e.printStackTrace();
		}

	}

	SettingsModel settingsModel;
	Context mContext;
	/**
	 * Returns 1 when the parsed booking time is later than now plus one calendar day and 0
	 * otherwise, including on a parse error. For example, a time 25 hours ahead gives 1 and a time
	 * 23 hours ahead gives 0.
	 */
	private int moreThanADayAhead(String fromdatetime){
		try{
			     SimpleDateFormat  dateFormat = new SimpleDateFormat(CommonVariables.getDateFormat(2),Locale.US);
			    
			    // The calendar belongs to the formatter, and setTime loads the parsed booking time
			    // into it.
			    Calendar bookingTime = dateFormat.getCalendar();
			    bookingTime.setTime(dateFormat.parse(fromdatetime));
			    Calendar tomorrow = Calendar.getInstance();
			    tomorrow.add(Calendar.DATE, 1);
			    if(bookingTime.after(tomorrow)){
			    	return 1;
			    }
		    
		}catch(Exception ex){
			ex.printStackTrace();
		}
		return 0;
	}
	/**
	 * Status-only pass: for each booking it posts the reference, and a reply of either
	 * "status,..." or a bare status is compared case-insensitively with the stored status. The
	 * database is updated for every non-empty reply, whether the status changed or not.
	 */
	private synchronized void updateStatus(final ArrayList<BookingDetailsModel> bookings) {
		
		
		try {
			// Created on the calling thread (the main thread, from the UI), so the final refresh
			// posted to it runs where the views can be touched.
			final Handler mHandler = new Handler();
			final ProgressDialog mDialog = new ProgressDialog(getActivity());
			mDialog.setMessage("Please Wait..");
			mDialog.setTitle("Updating Status");
			mDialog.show();
			new Thread(new Runnable() {

				@SuppressWarnings("deprecation")
				@Override
				@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
				public void run() {

					try {
						
						IsStatusChanged = false;

						for (BookingDetailsModel booking : bookings) {

							SoapHelper.Builder helper = new SoapHelper.Builder(
									2).setMethodName(
									METHOD_NAME, true).addProperty(
									"defaultClientId", CommonVariables.localid,
									PropertyInfo.INTEGER_CLASS).addProperty(
									"refNo", booking.getRefrenceNo(),
									PropertyInfo.STRING_CLASS).addProperty(
									"hashKey", "", PropertyInfo.STRING_CLASS);
							String result = helper.getResponse();

							// A null or empty reply leaves that booking unchanged in the database
							// and moves on to the next one.
							if (result != null && !result.isEmpty()) {
								if (result.contains(",")) {
									String[] mResult = result.split(",");

									if (!booking.getStatus().toLowerCase()
											.equals(mResult[0].toLowerCase())) {
										// status and refNo are overwritten by each changed
										// booking, so when two bookings change, the notification
										// names the second one.
										IsStatusChanged = true;
										status = mResult[0].toLowerCase();
										refNo = booking.getRefrenceNo();
									}
								
									mDatabaseOperations
											.UpdateBookingStatus(
													mResult[0],
													booking.getRefrenceNo());
								} else {

									if (!booking.getStatus().toLowerCase()
											.equals(result
													.toLowerCase())) {
										
										IsStatusChanged = true;
										status = result.toLowerCase();
										refNo = booking.getRefrenceNo();
									} 
									mDatabaseOperations.UpdateBookingStatus(
											result,
											booking.getRefrenceNo());

								}
							}
						}
						if(IsStatusChanged){
							if(mplay!=null) mplay.start();
							// get() blocks this worker until the foreground check has returned its
							// result.
							new ForegroundCheckTask().execute(mContext).get();
					}
						
						if (mHandler != null) {
							 mHandler.post(new Runnable() {

								@Override
								public void run() {
									try {
										refresh(getView());
										mDialog.dismiss();
									} catch (Exception e) {
										e.printStackTrace();
									}

								}
							});
						}
					} catch (Exception e) {
						e.printStackTrace();
					} finally {

						// Runs even when the loop throws, so the progress dialog does not stay on
						// screen after a failed pass.
						if (mDialog != null) {
							mDialog.dismiss();
						}
					}
				}
			}).start();
		} catch (Exception e) {
			e.printStackTrace();
		}
		

	}
	/**
	 * Posts the notification for the last changed booking, then cancels notification id 1; 01 is
	 * an octal literal with the value 1.
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	 @RequiresApi(api = Build.VERSION_CODES.HONEYCOMB)
	public void showStatusNotification() {

		notifyStatus(mContext, Appname, refNo, status);
        
        // Clear the notification with id 1
int audioNotificationId = 01; 
	NotificationManager mNotifyMgr = (NotificationManager)  mContext.getSystemService(Context.NOTIFICATION_SERVICE);        mNotifyMgr.cancel(audioNotificationId);
	}

	/**
	 * Posts the booking status notification, "Your booking <ref> is <status>" under the app's name;
	 * NotifyStatus_Service posts it too, from its own context.
	 */
	public static void notifyStatus(Context context, String appName, String refNo, String status) {

		// FLAG_ACTIVITY_NEW_TASK lets a non-activity context start MainActivityNew, and the extra
		// asks it to open the bookings screen.
		Intent intent = new Intent(context,MainActivityNew.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).putExtra("bookingfrag", true);
									

		PendingIntent pIntent = PendingIntent.getActivity(context, 0,
				intent, 0);
		 // build notification
        Notification n  = new Notification.Builder(context)
                .setContentTitle(appName).setContentText( "Your booking " + refNo + " is " + status )
                .setSmallIcon(R.drawable.appicon)
                .setContentIntent(pIntent)
                .setAutoCancel(true)
                .build();
         
  
        NotificationManager notificationManager =
          (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        
        // Always uses id 0, so each new status notification replaces the one before it.
        notificationManager.notify(0, n); 
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}
	
	
	/**
	 * Resets the tab that is not selected to the heading colour, but only while the fragment is
	 * attached to an activity.
	 */
	@Override
	public void onPause() {
		super.onPause();
		if(getActivity()!=null && getResources()!=null){
		if(showWhat==0){
			hisTab.setTextColor(getResources().getColor(R.color.text_heading));
		}else{
			currTab.setTextColor(getResources().getColor(R.color.text_heading));
		}
		}
	}
	List<String> replyFields;
	/**
	 * Holds a single permit, which each pass releases exactly once: from the posted UI refresh on
	 * success, or from the catch block on failure.
	 */
	private final Semaphore passes = new Semaphore(1);
	
	/**
	 * Status-and-fare pass. Only replies that start with "{" are read as JSON holding
	 * BookingStatus, Fares, DriverStatus and Listener; any other reply is skipped for that
	 * booking.
	 */
	private synchronized void updateStatusWithPrice(
			final ArrayList<BookingDetailsModel> bookings) {
		try {
			final Handler mHandler = new Handler();
			final ProgressDialog mDialog = new ProgressDialog(getActivity());
			mDialog.setMessage("Please Wait..");
			mDialog.setTitle("Updating Status");
			mDialog.show();
			new Thread(new Runnable() {

				@SuppressWarnings("deprecation")
				@Override
				@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
				public void run() {

					// Passes run one at a time: this one waits until the previous pass's UI refresh
					// has run (or the pass failed), as they share the status and fare fields.
					passes.acquireUninterruptibly();
					try {
						
						IsStatusChanged = false;
						for (BookingDetailsModel booking : bookings) {
							// journyType and refNo_current are fields, written for each booking
							// and read further down the same iteration.
							journyType = booking.getJournyType();
							refNo_current = booking.getRefrenceNo();
							SoapHelper.Builder helper = new SoapHelper.Builder(
									2).setMethodName(
									METHOD_NAME, true).addProperty(
									"defaultClientId", CommonVariables.localid,
									PropertyInfo.INTEGER_CLASS).addProperty(
									"refNo", booking.getRefrenceNo(),
									PropertyInfo.STRING_CLASS).addProperty(
									"hashKey", "", PropertyInfo.STRING_CLASS);
						
							
							String result = helper.getResponse();

							if (result != null && !result.isEmpty()) {
							if(result.startsWith("{")){
								JSONObject reply = new JSONObject(result);
	
								String bookingStatus = reply.getString("BookingStatus");
								// The order is fixed: index 0 status, 1 fares, 2 driver status, 3
								// listener.
								replyFields = new ArrayList<>();
								
								replyFields.add(reply.getString("BookingStatus"));
								replyFields.add(reply.getString("Fares"));
								replyFields.add(reply.getString("DriverStatus"));
								replyFields.add(reply.getString("Listener"));
								
								// A non-empty driver status takes precedence over BookingStatus.
								// Its first comma field is normalised, so "Declined,x" is stored
								// as "Cancelled" and reported as "cancelled".
								if(!replyFields.get(2).equals("")){
									String[] driverStatus =  replyFields.get(2).split(",");
								      if (driverStatus[0].toLowerCase().equals("declined")){
								    	  driverStatus[0] ="Cancelled";  
								      }else if (driverStatus[0].toLowerCase().equals("onroute")){
									    	  driverStatus[0] ="ONROUTE";  
									      }else if (driverStatus[0].toLowerCase().equals("arrived")){
										    	  driverStatus[0] ="ARRIVED";  
										      }else if (driverStatus[0].toLowerCase().equals("completed")){
											    	  driverStatus[0] ="COMPLETED";
								      }
								      // Unmapped driver states are compared and stored exactly as
								      // received.
								      if (!booking.getStatus().toLowerCase().equals(driverStatus[0].toLowerCase())) {
										
										IsStatusChanged = true;
										status = driverStatus[0].toLowerCase();
										refNo = booking.getRefrenceNo();
									
									}
									mDatabaseOperations.UpdateBookingStatus(driverStatus[0], refNo_current);
								}else{
									// With no driver status, BookingStatus is compared and the raw
									// reply field is stored.
									if (!booking.getStatus().toLowerCase().equals(bookingStatus.toLowerCase())) {
										
										IsStatusChanged = true;
										status = bookingStatus.toLowerCase();
										refNo = booking.getRefrenceNo();
									} 
									mDatabaseOperations.UpdateBookingStatus(replyFields.get(0), refNo_current);
								}
									
									fares_current = booking.getOneWayFare();
									// Drop a trailing zero after the decimal point from the server fare
									// before comparing; a whole fare such as "20" is kept as it is.
									int len = replyFields.get(1).length();
									// For example, "12.50" ends in 0 and has a point, so it
									// becomes "12.5"; if the fare ends in anything other than a
									// digit, parseInt throws and the whole pass ends in the outer
									// catch.
									int last = Integer.parseInt(replyFields.get(1).substring(len - 1));
									if(last==0 && replyFields.get(1).contains(".")){
										fares_compare = replyFields.get(1).substring(0, len - 1);
									}else{
										fares_compare = replyFields.get(1);
									}
									
									// The fares are compared as floats, so "12.5" and "12.50" are
									// equal. Once fares_changed is set, later bookings in the same
									// pass are not checked.
									if((Float.parseFloat(fares_current)!=Float.parseFloat(fares_compare))&& !fares_changed){
										fares_old = fares_current;
										fares_updated = fares_compare;
										refNo_updated = refNo_current;
									
										try{
										// journyType 1 writes the one-way fare; any other type
										// writes the return fare.
										if(journyType==1){
											
											mDatabaseOperations.UpdateBookingFares(fares_updated, refNo_updated);
										}else{
											
											mDatabaseOperations.UpdateBookingReturnFares(fares_updated, refNo_updated);
										}
								// Set only when the database update did not throw; a failed update
								// is swallowed, which leaves the flag clear for the next booking.
								fares_changed = true;
								}catch(Exception ex){
									
								}
									}
						
							}}
						}
						if(IsStatusChanged){
							if(mplay!=null) mplay.start();
							new ForegroundCheckTask().execute(mContext).get();
					}
						
						if (mHandler != null) {
							 mHandler.post(new Runnable() {

								@Override
								public void run() {
									try {
										refresh(getView());
										mDialog.dismiss();
										
										// Clears the fare record so the next pass can record a
										// change; the finally block below clears it too, whichever
										// runs first.
										if(fares_updated!=null){
											fares_old=null;
											fares_updated=null;
											refNo_updated=null;
											fares_changed=false;
												}
										
									} catch (Exception e) {
										e.printStackTrace();
									}
									passes.release();

								}
							});
						}
					} catch (Exception e) {
						e.printStackTrace();
						passes.release();
					} finally {

						if (mDialog != null) {
							mDialog.dismiss();
						}
						if(fares_updated!=null){
							
							fares_old=null;
							fares_updated=null;
							refNo_updated=null;
							fares_changed=false;
						}
						
					}
				}
			}).start();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	@Override
	public void onClick(View v) {
		
		
		// Each tab sets its own colours and underline, stores showWhat, and reloads the list.
		try {
			
			switch (v.getId()) {
			case R.id.menu_btn:
				((MainActivityNew)getActivity()).toggleDrawer();
				break;
			case R.id.currTab:
				hisTab.setTextColor(getResources().getColor(R.color.disable_text));
				currTab.setTextColor(getResources().getColor(R.color.footerBack));
				CurLine.setVisibility(View.VISIBLE);
				hisLine.setVisibility(View.INVISIBLE);
				showWhat = 0;
				refresh(getView());
				break;

			case R.id.HistoryTab:
				currTab.setTextColor(getResources().getColor(R.color.disable_text));
				hisTab.setTextColor(getResources().getColor(R.color.footerBack));
				hisLine.setVisibility(View.VISIBLE);
				CurLine.setVisibility(View.INVISIBLE);
				showWhat = 1;
				// History goes through refreshHistory, so the list is rebound even when the row
				// count is unchanged.
				refreshHistory(getView());
				break;
				
			case R.id.btnRefresh:
				ArrayList<BookingDetailsModel> bookings;
							if( "alphataxi".equals("betataxi")
									|| "alphataxi".equals("gammataxi")){
								bookings=mDatabaseOperations.getActiveBookings(settingsModel.getName());
							}
					
					else{
					bookings=mDatabaseOperations.getActiveBookings();}
							// Falls through to default, which only breaks.
							updateStatusWithPrice(bookings);
			default:
				break;
			}
		} catch (Exception e) {
			
			e.printStackTrace();
		}
		
	}
	@Override
	public void onDestroy() {
		// Clearing isRunning stops the next reschedule; a run that is already posted still
		// executes once more.
		super.onDestroy();
		isRunning = false;
		// The tone goes with the fragment; a pass still running then skips it.
		if(mplay!=null){
			mplay.release();
			mplay=null;
		}
	}
	
	// Refreshes the booking list every 5 seconds while the fragment is alive
	@Override
	public void run() {
		// getView() may be null after the view is destroyed; refresh catches the resulting
		// exception itself.
		try{			
			refresh(getView());
			if( "alphataxi".equals("betataxi")
					|| "alphataxi".equals("gammataxi")){
				mDatabaseOperations.getActiveBookings(settingsModel.getName());
			}
	
else{
			mDatabaseOperations.getActiveBookings();}
			Log.e("ACTIVITY","Calling");
			// The next run is posted only at the end, so an exception thrown earlier in this try
			// stops the polling.
			if(isRunning){
			new Handler().postDelayed(this, 5000);}
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}

 /**
  * Shared between the rating dialog and SubmitFeedback, which reads both in the background when it
  * runs; the default rating is 2.
  */
 int ratings=2; String feedbacktxt="";
	/**
	 * Builds a dialog that cannot be cancelled, filled from preferences keyed by the booking
	 * reference: driver rating, name, image URL and vehicle details. Each item is hidden when its
	 * value is empty.
	 */
	public void showRatingsDialogue(final BookingDetailsModel mBookingDetails) {


		final Dialog dialog = new Dialog(getActivity()); 
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setCancelable(false);
		dialog.setContentView(R.layout.rating_dialogue);


		final ScaleRatingBar mRatingBar=(ScaleRatingBar)dialog.findViewById(R.id.simpleRatingBar);
		TextView mSubmitFeedback=(TextView)dialog.findViewById(R.id.donefeedback);
		TextView bookingRef=(TextView)dialog.findViewById(R.id.txtReference);	
		TextView fare=(TextView)dialog.findViewById(R.id.fare_text);
		TextView driverRating=(TextView)dialog.findViewById(R.id.JT_drating);
		TextView veh=(TextView)dialog.findViewById(R.id.JT_vehname);
		TextView vehPlate=(TextView)dialog.findViewById(R.id.JT_vehplate);
		TextView driverName=(TextView)dialog.findViewById(R.id.rat_drvName);
		ImageView driverImage=(ImageView)dialog.findViewById(R.id.rat_drvImg);
		
		String drating=mHelper.getVal("drvRating_"+mBookingDetails.getRefrenceNo());
		if(drating!=null && !drating.equals("")){
			driverRating.setVisibility(View.VISIBLE);
			driverRating.setText(drating);
		}else{
			driverRating.setVisibility(View.GONE);
	}
		
		
		final EditText feedbackedit=(EditText)dialog.findViewById(R.id.feedbackinp);	
		String bookingRefrence=mBookingDetails.getRefrenceNo();
		bookingRef.setText("Booking Ref: "+bookingRefrence);
		// The fare is always shown as the one-way fare, prefixed with a pound sign.
		fare.setText("£ "+mBookingDetails.getOneWayFare());

		if(mHelper == null){
			mHelper=new SharedPrefrenceHelper(getActivity());
		}
		dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

		String drivImage=mHelper.getVal("driverImage_"+mBookingDetails.getRefrenceNo());
		String drivName=mHelper.getVal("driverName_"+mBookingDetails.getRefrenceNo());
		String vehDet=mHelper.getVal("vehDetails_"+mBookingDetails.getRefrenceNo());
		if(!vehDet.equals("")){
			// With three or more parts, such as "A|P-M-N|C", the text becomes "C M N" and the
			// plate "(P)". With two parts, such as "A|P-1", it becomes "A" plus "Plate No: P1".
			// With fewer parts the lookup throws and is ignored, leaving the text from the layout.
			String[] vehDetail=vehDet.split("\\|");
			try{
				if(vehDetail.length>2){
					String[] vehicleDetails=vehDetail[1].split("-");


					veh.setText(vehDetail[0].toUpperCase());
					if(vehicleDetails.length==2)
					veh.setText(vehDetail[2].toUpperCase()+" "+vehicleDetails[1].toUpperCase());	
					else if(vehicleDetails.length >= 3)
						veh.setText(vehDetail[2].toUpperCase()+" "+vehicleDetails[1].toUpperCase()+" "+vehicleDetails[2].toUpperCase());	
					else
						veh.setText(vehDetail[2].toUpperCase());	
					vehPlate.setText("("+vehicleDetails[0].toUpperCase()+")");	
				}
				else{
					veh.setText(vehDetail[0]+"\nPlate No: "+vehDetail[1].replace("-", ""));				
				}
			}catch(Exception ex){

			}
		}else{
			dialog.findViewById(R.id.vehDetails).setVisibility(View.GONE);
		}

		if(drivName.equals("")){
			driverName.setVisibility(View.GONE);}
		else{
			driverName.setText(drivName);
		}
		if(drivImage.equals("")){
			driverImage.setVisibility(View.GONE);}
		else{
			// The image is fetched in the background and placed into the dialog's image view once
			// it arrives.
			new DownloadImage(true,driverImage).execute(drivImage);
		}


		// Stores the rating and text locally, then submits them. The "done" key is written only by
		// SubmitFeedback, on a non-empty reply or a call failure.
		mSubmitFeedback.setOnClickListener(new android.view.View.OnClickListener() {


			@Override
			public void onClick(View v) {
				feedbacktxt=feedbackedit.getText().toString();


				mHelper.putIntVal("rating_"+mBookingDetails.getRefrenceNo(), ratings);
				mHelper.putVal("feedback_"+mBookingDetails.getRefrenceNo(), feedbacktxt);

				new SubmitFeedback(mBookingDetails).execute();
				dialog.dismiss();

			}
		});

		TextView mSkipFeedback=(TextView)dialog.findViewById(R.id.skipfeedback);

		mSkipFeedback.setOnClickListener(new android.view.View.OnClickListener() {


			@Override
			public void onClick(View v) {
				dialog.dismiss(); 
				if(mHelper == null){
					mHelper=new SharedPrefrenceHelper(getActivity());
				}
				// Skipping marks the booking as handled, so the dialog does not return for it.
				mHelper.putVal("isfeedback_"+mBookingDetails.getRefrenceNo(), "1");

			}
		});

		mRatingBar.setOnRatingChangeListener(new BaseRatingBar.OnRatingChangeListener() {

			@Override
			public void onRatingChange(BaseRatingBar ratingBar,float rating) {
				// The cast truncates, so a rating of 3.5 is sent as 3.
				ratings=(int) rating;

			}
		});

		dialog.show(); 
	}

	/**
	 * Loads a driver photo from a URL into the given ImageView, scaled to 100x100 and rounded
	 * through JobTracking.
	 */
	private class DownloadImage extends AsyncTask<String, Void, Bitmap> {
		boolean isDialogue=false;
		ImageView drvImage;
		DownloadImage(){

		}

		DownloadImage(boolean isDialogue,ImageView drvImage){
			this.isDialogue=isDialogue;
			this.drvImage=drvImage;

		}
		@Override
		protected Bitmap doInBackground(String... URL) {

			// Only the first URL is used.
			String imageURL = URL[0];

			Bitmap bitmap = null;
			// Download Image from URL; the stream is closed once decoded
			try (InputStream input = new java.net.URL(imageURL).openStream()) {
				// Decode Bitmap
				bitmap = BitmapFactory.decodeStream(input);
				// A stream that does not decode gives the default driver drawable; a network error
				// returns null, which onPostExecute also turns into that drawable.
				if(bitmap==null){
					bitmap=BitmapFactory.decodeResource(getResources(),R.drawable.bc_driver_img);
				}else{
					bitmap= Bitmap.createScaledBitmap(bitmap,100,100, true);
					bitmap=JobTracking.getRoundedRectBitmap(bitmap);
				}
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return bitmap;
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			try{
				// Draws only when the fragment is still added, so a late download does not touch a
				// detached view.
				if(isDialogue && drvImage!=null && isAdded()){
					if(result == null ){
						if(getActivity()!=null && getResources() != null )
							drvImage.setImageDrawable(getResources().getDrawable(R.drawable.bc_driver_img));
					}
					else if(getActivity() !=null && result.equals("null") ){
						if(getResources() != null )
							drvImage.setImageDrawable(getResources().getDrawable(R.drawable.bc_driver_img));
					}
					else{
						if(getActivity()!=null && getResources() != null )
							drvImage.setImageBitmap(result);
					}
				}
			}catch(Exception ex){
				ex.printStackTrace();
			}
		}
	}

	/**
	 * Sends one booking's rating and text to SaveCustomerReviews as Gson JSON, together with the
	 * client id and a hash key. A non-empty reply marks that booking's feedback as done.
	 */
	private class SubmitFeedback extends AsyncTask<String, Void, String> {

		private SweetAlertDialog mDialog;
		private String METHOD_NAME = "SaveCustomerReviews";
		private String METHOD_NAME_ALL = "SaveCustomerReviews";
		private final static String KEY_DEFAULT_CLIENT_ID = "defaultclientId";
		private final static String KEY_HASHKEY = "hashKey";
		/**
		 * The hash key sent is the client id followed by this constant.
		 */
		private final static String HASHKEY_VALUE="HASHKEY_PLACEHOLDER";
		private final static String Booking_information = "jsonString";
		private BookingDetailsModel mBookingDetails;

		public SubmitFeedback(BookingDetailsModel mBookingDetails){
			this.mBookingDetails=mBookingDetails;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			try{
				// A progress dialog that cannot be cancelled, shown until onPostExecute dismisses
				// it.
				mDialog = new SweetAlertDialog(getActivity(),SweetAlertDialog.PROGRESS_TYPE);
				mDialog.setTitleText("Saving Feedback");
				mDialog.setContentText("Please wait..");
				mDialog.setCancelable(false);
				mDialog.show();
			}catch(Exception ex){
				ex.printStackTrace();
			}
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			try{

				// Only a non-empty reply marks the booking as done; an empty or null reply leaves
				// it unmarked, so the dialog can appear again.
				if(result!=null && !result.isEmpty()){
					if(mHelper == null){
						mHelper=new SharedPrefrenceHelper(getActivity());
					}
					mHelper.putVal("isfeedback_"+mBookingDetails.getRefrenceNo(), "1");
				}

			}catch(Exception ex){
				ex.printStackTrace();
			}
			if(mDialog!=null){
				mDialog.dismiss();
			}

		}

		@Override
		protected String doInBackground(String... params) {
			// This runs on a background thread and replaces the fragment's mHelper with a new
			// instance.
			try{
				
				mHelper=new SharedPrefrenceHelper(getActivity());
				SettingsModel settingModel = mHelper.getSettingModel();
				
					feedbackinformation feedback=new feedbackinformation();
					
					feedback.BookingReference=mBookingDetails.getRefrenceNo();
					feedback.ClientName=settingModel.getName();
					feedback.Email=settingModel.getEmail();
					feedback.Location=mBookingDetails.gettoAddress();
					// feedbacktxt and ratings are read when this runs, not when the task was
					// created.
					feedback.Message=feedbacktxt;
					feedback.Rating=ratings;
					feedback.Title=settingModel.getName()+"_Review From Customer App";
					Gson gson = new Gson();
					String  jsonString = gson.toJson(feedback);

					SoapHelper.Builder builder = new SoapHelper.Builder(2)
						.setMethodName(METHOD_NAME, true)
						.addProperty(KEY_DEFAULT_CLIENT_ID, CommonVariables.clientid, PropertyInfo.LONG_CLASS)
						.addProperty(KEY_HASHKEY, CommonVariables.clientid+HASHKEY_VALUE, PropertyInfo.STRING_CLASS)
						.addProperty(Booking_information, jsonString, PropertyInfo.STRING_CLASS);

					try {

						String responsetxt = builder.getResponse();

						if (responsetxt != null && !responsetxt.isEmpty()) {
							return responsetxt;
						} else {
							return null;
						}
					} catch (Exception e) {
						e.printStackTrace();

						// A failed call still marks the booking as done, so the user is not asked
						// again.
						if(mHelper == null){
							mHelper=new SharedPrefrenceHelper(getActivity());
						}
						mHelper.putVal("isfeedback_"+mBookingDetails.getRefrenceNo(), "1");
						return null;
					}

			}catch(Exception ex){

			}

			// Reached after an exception outside the call, which leaves the booking unmarked.
			return null;

		}

	}
	
	 /**
	  * Checks whether the app is in the foreground and, if it is not, shows the status
	  * notification.
	  */
	 class ForegroundCheckTask extends AsyncTask<Context, Void, Boolean> {
         @Override
         protected Boolean doInBackground(Context... params) {
                 // Switches to the application context before the check.
                 final Context context = params[0].getApplicationContext();
                 return isAppOnForeground(context);
         }

         @Override
         @RequiresApi(api = Build.VERSION_CODES.HONEYCOMB)
         protected void onPostExecute(Boolean isOnForeground) {
                 // onPostExecute runs on the main thread, so the notification is built there.
                 super.onPostExecute(isOnForeground);
                 if(!isOnForeground) {
                         showStatusNotification();         
                 }
         }

         /**
          * Returns true only when some running process has foreground importance and a name equal
          * to the package name.
          */
         private boolean isAppOnForeground(Context context) {
                 ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
                 List<RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
                 // A null process list counts as not in the foreground, so the notification is
                 // still shown.
                 if (appProcesses == null) {
                         return false;
                 }
                 final String packageName = context.getPackageName();
                 for (RunningAppProcessInfo appProcess : appProcesses) {
                         if (appProcess.importance == RunningAppProcessInfo.IMPORTANCE_FOREGROUND && appProcess.processName.equals(packageName)) {
                                 return true;
                         }
                 }
                 return false;
         }
 }

}
