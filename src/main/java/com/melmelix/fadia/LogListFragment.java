/*
 * Lists one friend's log entries, newest start time first, by running a CursorLoader on the log
 * content URI filtered by the name given to newInstance. The adapter is created with no cursor in
 * onActivityCreated and gets each loaded cursor through the loader callbacks. onResume restarts
 * the loader, so the list is queried again every time the fragment resumes. The fragment also adds
 * its own options menu and turns on the action bar Up arrow.
 */
package com.melmelix.fadia;

import android.app.Activity;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

public class LogListFragment extends ListFragment implements LoaderManager.LoaderCallbacks<Cursor> {
    private LogCursorAdapter adapter;
    private MenuItem menuItem;

    public LogListFragment() {
        Log.v("LogListFragment", "LogListFragment");
    }

    public static LogListFragment newInstance(String name) {
        LogListFragment logList = new LogListFragment();

        Bundle bundle = new Bundle();
        bundle.putString("name", name);
        logList.setArguments(bundle);
        
        return logList;
    }

    @Override
    public void onAttach(Activity activity) {
        Log.v("LogListFragment", "onAttach");
        super.onAttach(activity);
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.v("LogListFragment", "onCreate");
        super.onCreate(savedInstanceState);
        // Without this the framework never calls onCreateOptionsMenu or onPrepareOptionsMenu for
        // this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        Log.v("LogListFragment", "onCreateOptionsMenu");
        if (isAdded() == true) {
            inflater.inflate(R.menu.log_list_fragment_options_menu, menu);
        } else {
            Log.v("LogListFragment", "onCreateOptionsMenu not added");
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        Log.v("LogListFragment", "onPrepareOptionsMenu menuItem == " + menuItem);
        if (isAdded() == true) {
            // Assumes the host is an ActionBarActivity; any other activity fails this cast.
            ActionBarActivity activity = (ActionBarActivity)getActivity();
            activity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        } else {
            Log.v("LogListFragment", "onPrepareOptionsMenu not added");
        }
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        Log.v("LogListFragment", "onActivityCreated");
        super.onActivityCreated(savedInstanceState);   
        // Starts with a null cursor; rows appear once onLoadFinished swaps the loaded cursor in.
        adapter = new LogCursorAdapter(getActivity(), null);
        setListAdapter(adapter);

        getLoaderManager().initLoader(0, null, this);
    }
    
    @Override
    public void onDestroyOptionsMenu() {
        Log.v("LogListFragment", "onDestroyOptionsMenu");
        super.onDestroyOptionsMenu();
    }

    @Override
    public void onResume() {
        Log.v("LogListFragment", "onResume");
        super.onResume();
        // Discards the current loader's data and queries again, so entries added while the
        // fragment was paused are shown.
        getLoaderManager().restartLoader(0, null, this);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Log.v("LogListFragment", "onCreateLoader");
        String[] projection = { "_id",
                                "TIME_START",
                                "TIME_STOP" };
        String selection = "(NAME = ?)";
        // String.valueOf turns a missing name into the text null, so the query then matches NAME
        // equal to that text.
        String[] selectionArgs = { String.valueOf(getArguments().getString("name")) };
        return new CursorLoader(getActivity(),
                                FadiaContentProvider.CONTENT_URI_LOG,
                                projection, selection, selectionArgs, "TIME_START DESC");
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        Log.v("LogListFragment", "onLoadFinished");
        // swapCursor does not close the old cursor; the loader owns and closes the cursors it
        // delivers.
        adapter.swapCursor(data);    
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Drops the adapter's reference before the loader closes its cursor.
        adapter.swapCursor(null); 
    }

}
