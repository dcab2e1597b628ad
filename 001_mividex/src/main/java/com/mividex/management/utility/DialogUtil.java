/*
 * Static helpers that build and show Android dialogs. Every dialog here is set non-cancelable, so
 * the back key and touches outside it don't close it. showProgressDialog builds its dialog through
 * createProgressDialog and then shows it, so a caller who needs to configure the dialog before it
 * appears should use the create method.
 */
package com.mividex.management.utility;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;

public class DialogUtil {

    /**
     * Returns a spinner dialog that is not yet shown, so the caller must call show() and later
     * dismiss it.
     */
    public static ProgressDialog createProgressDialog(Context context,
                                                      String msgText) {
        ProgressDialog dialog = new ProgressDialog(context);
        dialog.setMessage(msgText);
        dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        dialog.setMax(100);
        dialog.setCancelable(false);
        return dialog;
    }

    public static ProgressDialog showProgressDialog(Context context,
                                                    String msgText) {
        ProgressDialog progressDialog = createProgressDialog(context, msgText);
        progressDialog.show();
        return progressDialog;
    }

    public static AlertDialog showAlertDialog(Context context, String title,
                                              String ok, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        builder.setMessage(message);
        // A null listener still lets the button close the dialog, because AlertDialog buttons
        // dismiss it by default.
        builder.setPositiveButton(ok, null);
        builder.setCancelable(false);
        AlertDialog dialog = builder.create();
        dialog.show();
        return dialog;

    }

    /**
     * With no button and cancel disabled, the user cannot close this dialog, so the caller must
     * keep the returned reference and dismiss it.
     */
    public static AlertDialog showNoButtonDialog(Context context, String title,
                                                 String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setCancelable(false);
        AlertDialog dialog = builder.create();
        dialog.show();
        return dialog;
    }
}
