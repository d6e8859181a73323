/*
 * Builds the dialog from its arguments Bundle: title, message, a positive label, an optional
 * negative label and an int requestCode. Both buttons report that requestCode, which lets one
 * activity tell its dialogs apart. The hosting activity is cast to AlertButtonListener, so showing
 * this from an activity without that interface throws ClassCastException when the dialog is
 * created.
 */
package com.syritix.apk.common;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

/**
 * The app's yes/no dialog (Utility.showAlertDialog). A button hands the dialog's request code
 * to the activity that shows it, which implements AlertButtonListener.
 */
public class AlertDialogFragment extends DialogFragment {

    public interface AlertButtonListener {
        void onPositiveButtonClick(int requestCode);

        void onNegativeButtonClick(int requestCode);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        // getInt yields 0 when the key is absent.
        final int requestCode = args.getInt("requestCode");
        final AlertButtonListener listener = (AlertButtonListener) getActivity();
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setTitle(args.getString("title"))
                .setMessage(args.getString("message"))
                .setPositiveButton(args.getString("positive"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        listener.onPositiveButtonClick(requestCode);
                    }
                });
        // A null negative label leaves out the second button, giving a one-button dialog.
        if (args.getString("negative") != null) {
            builder.setNegativeButton(args.getString("negative"), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    listener.onNegativeButtonClick(requestCode);
                }
            });
        }
        return builder.create();
    }
}
