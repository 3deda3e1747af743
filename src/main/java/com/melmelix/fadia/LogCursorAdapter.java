/*
 * Fills each log row's two text views with the TIME_START and TIME_STOP epoch-millisecond values.
 * Both are formatted as a medium date and a short time in the default locale.
 */
package com.melmelix.fadia;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.text.DateFormat;

public class LogCursorAdapter extends CursorAdapter {
	
	/*
	 * A Date Format formatter
	 */
	private final DateFormat df = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT);	
	
	public LogCursorAdapter(Context context, Cursor c) {
		// Passing true asks the adapter to requery whenever the cursor's content changes.
		super(context, c, true);
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		/*
		 * Set the start and stop time of the online session
		 */
		TextView log_time_start = (TextView) view.findViewById(R.id.log_time_start);
		log_time_start.setText(df.format(cursor.getLong(cursor.getColumnIndex("TIME_START"))));
		TextView log_time_stop = (TextView) view.findViewById(R.id.log_time_stop);
		log_time_stop.setText(df.format(cursor.getLong(cursor.getColumnIndex("TIME_STOP"))));
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		// attachToRoot is false because the list attaches the row itself. bindView then fills in
		// the times.
		return LayoutInflater.from(context).inflate(R.layout.log_cursor_adapter_layout, parent, false);
	}

}
