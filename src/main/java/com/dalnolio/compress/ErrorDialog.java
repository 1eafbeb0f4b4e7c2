/*
 * Shows an alert whose text is a string resource id passed through newInstance. The id is stored
 * in the arguments Bundle and read back when the dialog is built. The OK button reports the
 * dismissal to the listener supplied by AppDialog.
 */
package com.dalnolio.compress;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

public class ErrorDialog extends AppDialog<ErrorDialog.ErrorDialogListener> {

    public static final String TAG = ErrorDialog.class.getSimpleName();

    private int message;

    public static ErrorDialog newInstance(int message) {
        ErrorDialog errorDialog = new ErrorDialog();
        Bundle arguments = new Bundle();
        arguments.putInt("message", message);
        errorDialog.setArguments(arguments);
        return errorDialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The "message" key must match the one written in newInstance. A missing key makes getInt
        // return 0.
        message = getArguments().getInt("message");
        return new AlertDialog.Builder(getActivity())
                .setTitle(null)
                .setMessage(message)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        // If no listener is set, the dialog still closes, but no callback is made.
                        if (getListener() != null) {
                            getListener().onDismiss(ErrorDialog.this);
                        }
                    }
                }).create();
    }

    public interface ErrorDialogListener {
        void onDismiss(ErrorDialog errorDialog);
    }
}
