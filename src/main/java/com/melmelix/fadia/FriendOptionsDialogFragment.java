/*
 * Shows a list dialog titled with a friend's name and passes the chosen action, with that name, to
 * the hosting activity through OnFriendOptionSelectedListener. The name travels in the fragment
 * arguments: newInstance sets it, and it is read back when the title is set and again on each
 * click.
 */
package com.melmelix.fadia;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;

public class FriendOptionsDialogFragment extends DialogFragment {
    /**
     * Implemented by the host activity; each callback receives the friend name the dialog was
     * created for.
     */
    public interface OnFriendOptionSelectedListener {
        void onFriendOpenBrowser(String name);
        void onFriendUpdatePicture(String name);
        void onFriendOpenLog(String name);
        void onFriendDelete(String name);
    }

    /**
     * Use this rather than the constructor, since the name is kept only in the arguments bundle,
     * which the framework restores when it recreates the fragment.
     */
    public static FriendOptionsDialogFragment newInstance(String name) {
        FriendOptionsDialogFragment dialog = new FriendOptionsDialogFragment();

        Bundle bundle = new Bundle();
        bundle.putString("name", name);
        dialog.setArguments(bundle);

        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Array position is the which index in the click handler: Open Log is 1 and Update Picture
        // is 2, which differs from the interface order, so reordering these items needs the switch
        // changed too.
        String[] items = { "Open in Browser",
                "Open Log",
                "Update Picture",
                "Delete Friend" };

        AlertDialog.Builder friendOptionsDialog = new AlertDialog.Builder(getActivity());
        friendOptionsDialog.setTitle(getArguments().getString("name"));
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Log.v("DialogInterface.OnClickListener", "onClick");

                // The host activity must implement the listener, or this cast throws.
                OnFriendOptionSelectedListener listener = (OnFriendOptionSelectedListener)getActivity();
                switch (which) {
                    case 0:
                        listener.onFriendOpenBrowser(getArguments().getString("name"));
                        break;
                    case 1:
                        listener.onFriendOpenLog(getArguments().getString("name"));
                        break;
                    case 2:
                        listener.onFriendUpdatePicture(getArguments().getString("name"));
                        break;
                    case 3:
                        listener.onFriendDelete(getArguments().getString("name"));
                        break;
                }
            }
        };
        
        friendOptionsDialog.setItems(items, listener);
        // Does nothing; clicking the button still closes the dialog.
        friendOptionsDialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
            
        });
        return friendOptionsDialog.create();
    }
}
