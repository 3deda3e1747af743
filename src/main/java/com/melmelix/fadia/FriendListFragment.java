package com.melmelix.fadia;

import android.app.Activity;
import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.widget.ListView;

public class FriendListFragment extends ListFragment implements
		LoaderManager.LoaderCallbacks<Cursor> {

	public static FriendListFragment newInstance() {
		return new FriendListFragment();
	}
	
	/* 
	 * Adapter
	 */
	private FriendCursorAdapter adapter;
	
	/* 
	 * Listeners
	 */
	private OnFriendSelectedListener onFriendSelectedListener;
	
    /**
     * Container Activity must implement this interface and we ensure
     * that it does during the onAttach() callback
     */
    public interface OnFriendSelectedListener {
    	/*
    	 * Called if a friend is clicked.
    	 */
        public void onFriendSelected(String name);
    }	
	
	/*
	 * Constructor
	 */
	public FriendListFragment() {
		Log.v("FriendListFragment","FriendListFragment");
	}
	@Override
	public void onAttach(Activity activity) {
		Log.v("FriendListFragment","onAttach");
		super.onAttach(activity);
		/* 
		 * Check if the activity implements the listeners
		 */
        try {
        	// A host that does not implement the listener fails at attach, with the activity named
        	// in the message.
        	onFriendSelectedListener = (OnFriendSelectedListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnFriendSelectedListener");
        }
	}

	public void onCreate(Bundle savedInstanceState) {
		Log.v("FriendListFragment","onCreate");
		super.onCreate(savedInstanceState);
		/*
		 * Tell the fragment manager that this fragment
		 * has a menu
		 */
		setHasOptionsMenu(true);
	}
	
	@Override 
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		Log.v("FriendListFragment","onCreateOptionsMenu");
		
		/*
		 * Inflate the options only if the fragment is added to parent
		 */
		if (isAdded()) {
			inflater.inflate(R.menu.friend_list_fragment_options_menu,menu);
		} else {
			Log.v("FriendListFragment","onCreateOptionsMenu not added");
		}

		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		Log.v("FriendListFragment","onPrepareOptionsMenu");
		
		/*
		 * Tell the parent activity that home is not clickable
		 */
		if (isAdded()) {
			// Hides the Up arrow while the friend list is the visible screen.
			ActionBarActivity parent_activity = (ActionBarActivity) this.getActivity();
			parent_activity.getSupportActionBar().setDisplayHomeAsUpEnabled(false);
		} else {
			Log.v("FriendListFragment","onPrepareOptionsMenu not added");
		}
		
		super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		Log.v("FriendListFragment","onActivityCreated");
		super.onActivityCreated(savedInstanceState);

		/* 
		 * Create the adapter and set to list
		 */
		adapter = new FriendCursorAdapter(getActivity(),null);
		// The adapter starts with no cursor; rows appear once onLoadFinished swaps one in.
		setListAdapter(adapter);

		/* 
		 * Initialize the loader
		 */
		getLoaderManager().initLoader(0, null, this);
	}
	
	@Override
	public void onDestroyOptionsMenu() {
		Log.v("FriendListFragment","onDestroyOptionsMenu");

		super.onDestroyOptionsMenu();
	}

	@Override
	public void onResume() {
		Log.v("FriendListFragment","onResume");
		// The loader below is restarted on every resume, which requeries the list. Rows then
		// rebind with the current picture size after returning from the log list or the settings
		// screen.
		super.onResume();
		
		/* 
		 * Initialize the loader (again)
		 */
		getLoaderManager().restartLoader(0, null, this);
	}

	@Override
	public void onDestroy() {
		Log.v("FriendListFragment","onDestroy");
		super.onDestroy();
		
		
	}

	@Override
	public void onDetach() {
		Log.v("FriendListFragment","onDetach");
		super.onDetach();
		
		
	}

	/* 
	 * (non-Javadoc)
	 * @see android.support.v4.app.LoaderManager.LoaderCallbacks#onCreateLoader(int, android.os.Bundle)
	 */
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		Log.v("FriendListFragment", "onCreateLoader");
		
		/*
		 * Define the columns we're interested in
		 */
		String[] projection = {"_id","NAME","STATUS","TIME_STOP","THUMBNAIL_URI"};
		
		// _id must be in the projection because CursorAdapter uses it as the row id. Friends are
		// sorted newest TIME_STOP first.
		return new CursorLoader(getActivity(),FadiaContentProvider.CONTENT_URI_FRIEND,projection,null,null,"TIME_STOP" + " DESC");
	}

	/* 
	 * (non-Javadoc)
	 * @see android.support.v4.app.LoaderManager.LoaderCallbacks#onLoadFinished(android.support.v4.content.Loader, java.lang.Object)
	 */
	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		Log.v("FriendListFragment", "onLoadFinished");
		// The loader owns the cursor and closes it, so the old cursor returned by swapCursor is
		// not closed here.
		adapter.swapCursor(cursor);
	}

	/* 
	 * (non-Javadoc)
	 * @see android.support.v4.app.LoaderManager.LoaderCallbacks#onLoaderReset(android.support.v4.content.Loader)
	 */
	@Override
	public void onLoaderReset(Loader<Cursor> arg0) {
		Log.v("FriendListFragment", "onLoaderReset");
		// Drops the reference before the loader closes the cursor.
		adapter.swapCursor(null);
	}
	
	@Override
    public void onListItemClick(ListView l, View v, int position, long id) {
		Log.v("FriendListFragment", "onListItemClick");
		
		/* 
		 * Get the name to be able to send it to the parent activity 
		 */
		ContentResolver cr = getActivity().getContentResolver();
		Uri uri = FadiaContentProvider.CONTENT_URI_FRIEND;
		String[] projection = {"NAME"};
		// id is the row's _id, so the query fetches just that friend. If no row matches, there is
		// no callback, and the cursor is closed either way.
		uri = Uri.withAppendedPath(uri, String.valueOf(id));
		Cursor cursor = cr.query(uri,projection,null,null,null);
		if (cursor.moveToFirst()) {
			String name = cursor.getString(0);
			
			/* 
			 * Notify parent activity
			 */
			onFriendSelectedListener.onFriendSelected(name);
		}
		cursor.close();
		
	}
}
