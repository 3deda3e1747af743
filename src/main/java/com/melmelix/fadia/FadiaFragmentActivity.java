/*
 * Hosts the friend screen: it adds FriendListFragment when none is restored, shows a banner ad,
 * and turns menu choices and friend dialog callbacks into intent services that receive the friend
 * name as INTENT_EXTRA_NAME. A local ACTION_SERVICE_RUNNING broadcast carrying EXTRA_RUNNING moves
 * serviceCounter up or down, and onPrepareOptionsMenu reads that counter to show or remove a
 * progress view on the refresh item. Screen-off and user-present broadcasts set the static
 * unlocked flag, which works with the static resumed flag to decide when
 * CancelNotificationIntentService starts. A loader over the friend table opens the add-friend
 * dialog when the table has no rows.
 */
package com.melmelix.fadia;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;

public class FadiaFragmentActivity extends ActionBarActivity
implements FriendListFragment.OnFriendSelectedListener,
AddFriendDialogFragment.OnFriendAddedListener,
FriendOptionsDialogFragment.OnFriendOptionSelectedListener,
LoaderManager.LoaderCallbacks<Cursor> {
	
	/**
	 * RESUMED_KEY and resumed are static, so they are shared by every instance in the process and
	 * can be read through isActivityResumed() without a reference to the activity. They are also written
	 * to the saved state, so the values come back after the process is recreated.
	 */
	private static final String RESUMED_KEY = "RESUMED_KEY";
	private static boolean resumed = false;
	/**
	 * Starts true; screenOffReceiver clears it and userPresentReceiver sets it again, so it is
	 * false from screen off until the user unlocks.
	 */
	private static final String UNLOCKED_KEY = "UNLOCKED_KEY";
	private static boolean unlocked = true;
	
	public final static int PICTURE_HEIGHT = 18;
	public final static int PICTURE_WIDTH = 13;
	/**
	 * Action of the local broadcast that serviceRunningReceiver listens for; it is public so that
	 * senders elsewhere can use the same string.
	 */
	public final static String ACTION_SERVICE_RUNNING = "ACTION_SERVICE_RUNNING";
	private static final String SERVICE_COUNTER_KEY = "SERVICE_COUNTER_KEY";
	/**
	 * Running reports minus stopped reports, kept at zero or above by serviceRunningReceiver, and
	 * saved in instance state so the progress view survives recreation.
	 */
	private int serviceCounter;
	/**
	 * The refresh item that currently shows the progress action view, or null when none is shown.
	 */
	private MenuItem menuItem;
	
	/**
	 * Request code for the preferences activity; onActivityResult matches on it.
	 */
	private static final int SHOW_PREFERENCES = 1;
	SharedPreferences prefs;
	/**
	 * Last known update interval and picture scale; updateFromPreferences compares new values
	 * against these to decide which services to start.
	 */
	private int interval;
	private int pictureScale;
	
	public static boolean isActivityResumed() {
		return resumed;
	}

	public static boolean isUnlocked() {
		return unlocked;
	}

	public void onCreate(Bundle savedInstanceState) {
		Log.v("FadiaFragmentActivity","onCreate");
		
		super.onCreate(savedInstanceState);

		/* 
		 * Get and save some preferences
		 */
		prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		interval = Integer.parseInt(prefs.getString("PREF_UPDATE_INTERVAL", "10"));
		// "99" is only a marker meaning no size has been stored yet, and it triggers the
		// screen-size branch below.
		pictureScale = Integer.parseInt(prefs.getString("PREF_PICTURE_SIZE", "99"));
		// set the default picture size depending on the devices screen size if this is the first run
		if (pictureScale == 99) {
			SharedPreferences.Editor e = prefs.edit();
			// Masking screenLayout leaves only the size bits; for example a large screen gives 8,
			// stored as "8", so the next start skips this branch, and small or undefined sizes
			// fall to 4.
			switch (getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) {
			case Configuration.SCREENLAYOUT_SIZE_NORMAL:
				pictureScale = 4;
				break;
			case Configuration.SCREENLAYOUT_SIZE_LARGE:
				pictureScale = 8;
				break;
			case Configuration.SCREENLAYOUT_SIZE_XLARGE:
				pictureScale = 12;
				break;
			default:
				pictureScale = 4;
				break;
			}			
			e.putString("PREF_PICTURE_SIZE", String.valueOf(pictureScale));
			// commit writes synchronously, so FriendCursorAdapter, which reads PREF_PICTURE_SIZE
			// from the same default preferences, sees the new size right away.
			e.commit();
		}
		
		/* 
		 * Get saved instance
		 */
		if (savedInstanceState != null) {
			// Each key is checked separately, so a missing key leaves serviceCounter at 0 or the
			// static flag at its current value.
			if (savedInstanceState.containsKey(SERVICE_COUNTER_KEY)) {
				serviceCounter = savedInstanceState.getInt(SERVICE_COUNTER_KEY);
			}
			if (savedInstanceState.containsKey(RESUMED_KEY)) {
				resumed = savedInstanceState.getBoolean(RESUMED_KEY);
			}
			if (savedInstanceState.containsKey(UNLOCKED_KEY)) {
				unlocked = savedInstanceState.getBoolean(UNLOCKED_KEY);
			}
		}

		setContentView(R.layout.fragment_activity_layout);

		/* Initialize the Mobile Ads SDK.
		 */
		MobileAds.initialize(getApplicationContext(), "YOUR_ADMOB_APP_ID");

		/* 
		 * Load an ad into the AdMob banner view.
		 */
		AdView ad = (AdView) findViewById(R.id.adView);
		// Marks the emulator as a test device, so ad requests from an emulator get test ads.
		AdRequest request = new AdRequest.Builder()
			.addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
			.build();
		ad.loadAd(request);
		
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		
		/*
		 * Check if necessary to add fragments
		 */
		FriendListFragment friend_list_fragment = (FriendListFragment)fm.findFragmentById(R.id.friend_list_fragment_layout);
		// After recreation the fragment manager restores the fragment, so this branch runs only on
		// first creation; there the first refresh and the empty-table check also happen.
		if ( friend_list_fragment == null ) {
			// Add friend list fragment
			FriendListFragment flf = new FriendListFragment();
			ft.add(R.id.friend_list_fragment_layout, flf);
			ft.commit();
			// Start IntentService
			startService(new Intent(this,FadiaIntentService.class));
			// Initialize loader to check if database is empty, start dialog if it is
			this.getSupportLoaderManager().initLoader(CHECK_EMPTY_DATABASE,null,this);
		}
		
		/*
		 * Register receivers
		 */
		LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(this);
		// Registered in onCreate and removed in onDestroy so the receivers stay active while the
		// activity is paused; the service receiver uses the local manager and the screen receivers
		// use system broadcasts.
		lbm.registerReceiver(serviceRunningReceiver,new IntentFilter(ACTION_SERVICE_RUNNING));
		registerReceiver(screenOffReceiver,new IntentFilter(Intent.ACTION_SCREEN_OFF));
		registerReceiver(userPresentReceiver,new IntentFilter(Intent.ACTION_USER_PRESENT));
	}

	/*
	 * Called when action bar items are created
	 * 
	 * (non-Javadoc)
	 * @see android.app.Activity#onCreateOptionsMenu(android.view.Menu)
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		Log.v("FadiaFragmentActivity","onCreateOptionsMenu");
		super.onCreateOptionsMenu(menu);
		return true;
	}

	/*
	 * Called when the action bar is invalidated
	 * 
	 * (non-Javadoc)
	 * @see android.app.Activity#onPrepareOptionsMenu(android.view.Menu)
	 */
	public boolean onPrepareOptionsMenu(Menu menu) {
		Log.v("FadiaFragmentActivity","onPrepareOptionsMenu");
		
		/*
		 * Stop if there is a menu item that is spinning
		 */
		if (menuItem != null) {
			// Clearing the animation and the action view returns the refresh item to its normal
			// look; menuItem is reset so the progress view is removed only once.
			if (MenuItemCompat.getActionView(menuItem) != null) {
				MenuItemCompat.getActionView(menuItem).clearAnimation();
				MenuItemCompat.setActionView(menuItem,null);
				menuItem = null;
				Log.d("FadiaFragmentActivity","onPrepareOptionsMenu stop");
			} else {
				Log.d("FadiaFragmentActivity","onPrepareOptionsMenu don't stop");
			}
		}
		/*
		 * Start if the servicecounter is greater than zero
		 */
		if (serviceCounter > 0) {
			// While any service is still reported running, the progress layout is put back on the
			// refresh item and remembered so that a later invalidation can remove it.
			MenuItem menuItem = menu.findItem(R.id.refresh_menu_item);
			MenuItemCompat.setActionView(menuItem,R.layout.progress_actionbar_layout);
			this.menuItem = menuItem;
			Log.d("FadiaFragmentActivity","onPrepareOptionsMenu start menuItem == " + this.menuItem);
		}
		super.onPrepareOptionsMenu(menu);
		return true;
	}	
	
	@Override
	protected void onResume() {
		Log.v("FadiaFragmentActivity","onResume");
		super.onResume();
		// Set after super and cleared in onPause; userPresentReceiver reads it to know whether the
		// activity is in front.
		resumed  = true;
		// Notifications are cancelled here only when the screen is unlocked; if it is locked,
		// userPresentReceiver cancels them once the user unlocks while the activity is resumed.
		if (isUnlocked()) {
			startService(new Intent(this,CancelNotificationIntentService.class));
		}
	}

	@Override 
	protected void onSaveInstanceState(Bundle savedInstanceState) {
		Log.v("FadiaFragmentActivity","onSaveInstanceState");
		savedInstanceState.putInt(SERVICE_COUNTER_KEY, serviceCounter);
		savedInstanceState.putBoolean(RESUMED_KEY, resumed);
		savedInstanceState.putBoolean(UNLOCKED_KEY, unlocked);
		super.onSaveInstanceState(savedInstanceState);
	}
	

	@Override
	protected void onPause() {
		Log.v("FadiaFragmentActivity","onPause");
		super.onPause();
		resumed = false;
	}

	@Override
	protected void onDestroy() {
		Log.v("FadiaFragmentActivity","onDestroy");
		/*
		 * Unregister receivers 
		 */
		LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(this);
		lbm.unregisterReceiver(serviceRunningReceiver);
		unregisterReceiver(screenOffReceiver);
		unregisterReceiver(userPresentReceiver);
		super.onDestroy();
	}

	/*
	 * Called when an action bar item (Refresh, Add friend, Settings, Clear log) is clicked
	 * 
	 * (non-Javadoc)
	 * @see android.app.Activity#onOptionsItemSelected(android.view.MenuItem)
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The result of super is replaced in every branch; any id not listed returns false.
		boolean result = super.onOptionsItemSelected(item);
		
		switch(item.getItemId()) {
			case R.id.refresh_menu_item:
			    startService(new Intent(this,FadiaIntentService.class));
				result = true;
				break;
			case R.id.preferences_menu_item:
				// Start preferences activity and listen for results
				Intent preferences_intent = new Intent(this,FadiaPreferenceActivity.class);
				startActivityForResult(preferences_intent,SHOW_PREFERENCES);	
				result = true;
				break;
			case R.id.add_friend_menu_item:
				AddFriendDialogFragment add_friend_dialog_fragment = AddFriendDialogFragment.newInstance();
				add_friend_dialog_fragment.show(getSupportFragmentManager(),"add_friend_dialog_fragment");
				result = true;
				break;
			case R.id.clear_log_menu_item:
				// Get log list fragment and its argument 
				LogListFragment log_list_fragment = (LogListFragment) getSupportFragmentManager().findFragmentById(R.id.log_list_fragment_layout);
				// The log fragment's "name" argument tells ClearLogIntentService whose log to
				// clear.
				Bundle arguments = log_list_fragment.getArguments();
				// Start intent service to clear log
				Intent intent = new Intent(this,ClearLogIntentService.class);
				intent.putExtra("INTENT_EXTRA_NAME", arguments.getString("name"));
				startService(intent);
				result = true;
				break;
			default:
				result = false;
				break;
		}
		
		return result;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);

		switch(requestCode) {
			case SHOW_PREFERENCES:
				// Runs for any result code, including cancel, because updateFromPreferences only
				// acts on values that changed.
				updateFromPreferences();
				break;
		} 
	}	
	
	@Override
	public boolean onSupportNavigateUp() {
	    super.onSupportNavigateUp();
	    FragmentManager fm = getSupportFragmentManager();
	    // onFriendOpenLog puts the swap to the log list on the back stack, so popping it brings
	    // the friend list back; true is returned either way.
	    if (fm.getBackStackEntryCount() > 0) {
	    	fm.popBackStack();
	    }
	    return true;
	}
	
	private void updateFromPreferences() {
		int update_interval = Integer.parseInt(prefs.getString("PREF_UPDATE_INTERVAL","10"));
		// A new interval, for example 10 changed to 30, starts FadiaIntentService again; an
		// unchanged value starts nothing.
		if (update_interval != interval) {
			interval = update_interval;
			startService(new Intent(this,FadiaIntentService.class));
		}
		int picture_scale = Integer.parseInt(prefs.getString("PREF_PICTURE_SIZE", "1"));
		if (picture_scale != pictureScale) {
			pictureScale = picture_scale;
			// A scale of 0 is recorded but starts no thumbnail service; only a positive new scale
			// starts UpdateThumbnailScaleIntentService.
			if (pictureScale > 0) {
				startService(new Intent(this,UpdateThumbnailScaleIntentService.class));
			}
		}
	}

	@Override
	public void onFriendAdded(String name) {
		/* 
		 * Add friend if it was not empty
		 */
		String name_clean = name.trim();
		// Names are trimmed first, so " bob " is sent as "bob" and a name of only spaces starts no
		// service.
		if (name_clean.length() > 0) {
			Intent intent = new Intent(this,AddFriendIntentService.class);
			intent.putExtra("INTENT_EXTRA_NAME", name_clean);
			startService(intent);
		}
		
	}
	
	@Override
	public void onFriendSelected(String name) {
		Log.v("FadiaFragmentActivity","onFriendSelected " + name);
		// The dialog gets the name and reports the chosen option through the onFriend callbacks
		// below.
		FriendOptionsDialogFragment friend_options_dialog_fragment = FriendOptionsDialogFragment.newInstance(name);
		friend_options_dialog_fragment.show(getSupportFragmentManager(),"friend_options_dialog_fragment");		
	}


	@Override
	public void onFriendOpenBrowser(String name) {
		Log.v("FadiaFragmentActivity","onFriendOpenBrowser");
		// FadiaApplication turns the name into a member URI, which is opened with ACTION_VIEW.
		startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse(FadiaApplication.getInstance().getMemberUri(name))));
	}

	@Override
	public void onFriendOpenLog(String name) {
		Log.v("FadiaFragmentActivity","onFriendOpenLog");
		// Replace friend list fragment with log list fragment
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		FriendListFragment friend_list_fragment = (FriendListFragment)fm.findFragmentById(R.id.friend_list_fragment_layout);
		LogListFragment log_list_fragment = LogListFragment.newInstance(name);
		// The friend list is removed and the log list is added in its own container; the back
		// stack entry lets back or up reverse both steps.
		ft.remove(friend_list_fragment);
		ft.add(R.id.log_list_fragment_layout,log_list_fragment);
		ft.addToBackStack(null);
		ft.commit();
	}


	@Override
	public void onFriendUpdatePicture(String name) {
		Log.v("FadiaFragmentActivity","onFriendUpdatePicture");
		Intent intent = new Intent(this,UpdatePictureIntentService.class);
		intent.putExtra("INTENT_EXTRA_NAME", name);
		startService(intent);
	}

	@Override
	public void onFriendDelete(String name) {
		Log.v("FadiaFragmentActivity","onFriendDelete");
		Intent intent = new Intent(this,DeleteFriendIntentService.class);
		intent.putExtra("INTENT_EXTRA_NAME", name);
		startService(intent);
	}

	private final BroadcastReceiver serviceRunningReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.v("FadiaFragmentActivity","serviceRunningReceiver onReceive");
			// A missing extra counts as a stop report.
			boolean running = intent.getBooleanExtra("EXTRA_RUNNING", false);
			if (running) {
				// Since the counter is zero, we have to update the action bar in order to start animation
				if (serviceCounter == 0) {
					supportInvalidateOptionsMenu();
				}
				serviceCounter += 1;
			} else {
				// A stop report at zero is ignored, which keeps the counter from going negative.
				if (serviceCounter > 0) {
					serviceCounter -= 1;
					if (serviceCounter == 0) {
						supportInvalidateOptionsMenu();
					}
				}
			}
			Log.d("FadiaFragmentActivity","serviceRunningReceiver onReceive serviceCounter = " + String.valueOf(serviceCounter));
		}
	};
	
	private final BroadcastReceiver userPresentReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.v("FadiaFragmentActivity","userPresentReceiver onReceive");
			unlocked = true;
			// The notification is cancelled only if the activity is currently in front; otherwise
			// onResume handles it later.
			if (isActivityResumed()) {
				startService(new Intent(context,CancelNotificationIntentService.class));
			}
		}
	};

	/**
	 * Created with the activity, so posted runnables run on the main thread.
	 */
	private Handler handler = new Handler();
	private static final int CHECK_EMPTY_DATABASE = 1;
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle arg1) {
		Log.v("FadiaFragmentActivity","onCreateLoader");
		// All columns of the friend table are queried with no filter, since only the row count is
		// used.
		CursorLoader cursor_loader = new CursorLoader(this,FadiaContentProvider.CONTENT_URI_FRIEND,null,null,null,null);
		switch(id) {
		case CHECK_EMPTY_DATABASE:
			cursor_loader = new CursorLoader(this,FadiaContentProvider.CONTENT_URI_FRIEND,null,null,null,null);
			break;
		default:
			;
		}
		return cursor_loader;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		Log.v("FadiaFragmentActivity", "onLoadFinished");
		switch(loader.getId()) {
		case CHECK_EMPTY_DATABASE:
			// Check if database empty
			if (cursor.getCount() == 0) {
				// Posting the dialog delays it until after the loader callback returns, because
				// showing a dialog fragment commits a fragment transaction.
				handler.post(new Runnable() {
					@Override
					public void run() {
						AddFriendDialogFragment add_friend_dialog_fragment = AddFriendDialogFragment.newInstance();
						add_friend_dialog_fragment.show(getSupportFragmentManager(),"add_friend_dialog_fragment");
					}
				});
			}
			break;
		default:
			;
		}
		
	}

	@Override
	public void onLoaderReset(Loader<Cursor> arg0) {
		Log.v("FadiaFragmentActivity", "onLoaderReset");
	}
	
	private final BroadcastReceiver screenOffReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.v("FadiaFragmentActivity","screenOffReceiver onReceive");
			// With unlocked false, onResume does not cancel notifications until
			// userPresentReceiver reports an unlock.
			unlocked = false;
			
		}
	};
	
}
