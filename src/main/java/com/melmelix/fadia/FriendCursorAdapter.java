/*
 * Fills each friend row with a thumbnail decoded from THUMBNAIL_URI, a status color, the name and
 * the TIME_STOP time. newView only inflates the layout and bindView sets every field, so a
 * recycled row never keeps an earlier friend's values.
 */
package com.melmelix.fadia;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.v4.widget.CursorAdapter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;

public class FriendCursorAdapter extends CursorAdapter {
	
	/*
	 * A Date Format formatter
	 */
	private final DateFormat df = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT);	
	
	public FriendCursorAdapter(Context context, Cursor c) {
		// The true flag asks the adapter to requery its cursor when the content changes.
		super(context, c, true);
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		Log.v("FriendCursorAdapter","bindView");
		
		/*
		 * Set the friend picture
		 */
		ImageView friend_picture = (ImageView) view.findViewById(R.id.friend_picture);
		/*
		 * Get preferences
		 */
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// With the default "0", no picture is shown until a size is stored.
		int picture_scale = Integer.parseInt(prefs.getString("PREF_PICTURE_SIZE", "0"));
		/*
		 * Get URI path to thumbnail
		 */
		String thumbnail_uri_path = cursor.getString(cursor.getColumnIndex("THUMBNAIL_URI"));
		/*
		 * Set picture if there is a URI and the preferences is set
		 */
		if (picture_scale > 0  &&  thumbnail_uri_path != null) {
			try {
				InputStream stream = context.getContentResolver().openInputStream(Uri.parse(thumbnail_uri_path));
				// If decoding fails, decodeStream returns null, and the row shows no picture.
				Bitmap bitmap = BitmapFactory.decodeStream(stream);
				stream.close();
				friend_picture.setImageBitmap(bitmap);
			} catch (IOException e) {
				e.printStackTrace();
				friend_picture.setImageBitmap(null);
			}
		} else {
			friend_picture.setImageBitmap(null);			
		}
		
		/*
		 * Set the friend status
		 */
		ImageView friend_status = (ImageView) view.findViewById(R.id.friend_status);
		int status = cursor.getInt(cursor.getColumnIndex("STATUS"));
		// A status of 1 shows green and any other value shows black.
		if (status == 1) {
			friend_status.setBackgroundColor(Color.GREEN);		
		} else {
			friend_status.setBackgroundColor(Color.BLACK);
		}
		
		/*
		 * Set the friend name
		 */
		TextView friend_name = (TextView) view.findViewById(R.id.friend_name);
		
		friend_name.setText(cursor.getString(cursor.getColumnIndex("NAME")));
		
		/*
		 * Set the time stop
		 */
		TextView friend_time_stop = (TextView) view.findViewById(R.id.friend_time_stop);
		// TIME_STOP is read as a long and formatted as milliseconds since the epoch, with a medium
		// date and a short time.
		friend_time_stop.setText(df.format(cursor.getLong(cursor.getColumnIndex("TIME_STOP"))));
		
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		return LayoutInflater.from(context).inflate(R.layout.friend_cursor_adapter_layout, parent, false);
	}

}
