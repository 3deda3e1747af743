/*
 * Builds a dialog whose only view is a single-line name field. The Add button passes the typed
 * text to the host activity through OnFriendAddedListener. Cancel closes the dialog and does
 * nothing else.
 */
package com.melmelix.fadia;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.EditText;

/**
 * Asks for a friend's name. The host activity must implement OnFriendAddedListener, because the
 * Add button casts getActivity() to it.
 */
public class AddFriendDialogFragment extends DialogFragment {
    /**
     * Implemented by the host activity. The name arrives exactly as typed, so it can have
     * surrounding spaces or be empty.
     */
    public interface OnFriendAddedListener {
        void onFriendAdded(String name);
    }

    public static AddFriendDialogFragment newInstance() {
        return new AddFriendDialogFragment();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Declared final so that the Add listener can read the field's text when the button is
        // clicked.
        final EditText nameEditText = new EditText(getActivity());
        nameEditText.setHint("Name");
        nameEditText.setSingleLine();

        AlertDialog.Builder addFriendDialog = new AlertDialog.Builder(getActivity());
        addFriendDialog.setTitle("Add Friend");
        addFriendDialog.setView(nameEditText);
        addFriendDialog.setPositiveButton("Add", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ((OnFriendAddedListener) getActivity()).onFriendAdded(nameEditText.getText().toString());
            }
        });
        // Even with an empty listener, the dialog still gets a Cancel button, and tapping it
        // dismisses the dialog.
        addFriendDialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        return addFriendDialog.create();
    }
}
