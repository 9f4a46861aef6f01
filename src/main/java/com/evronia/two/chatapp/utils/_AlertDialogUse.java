/*
 * Static helpers that build three kinds of dialog. ShowAlertDialogDefault shows a themed
 * AlertDialog and records whether it is visible in the shared ifAlertDialogShowing flag.
 * ShowAlertDialogInternetError shows a custom layout with one close button.
 * ShowAlertDialogDefaultAndFinish shows a dialog that cannot be cancelled, whose first button also
 * finishes the calling Activity.
 */
package com.evronia.two.chatapp.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.Button;

import com.evronia.two.chatapp.R;

public class _AlertDialogUse {

    /**
     * Shared across all callers. It is true from show() until the default dialog is closed, by a
     * button, back or an outside tap.
     */
    public static boolean ifAlertDialogShowing = false;

    /**
     * Passing null for secondBtn gives a one-button dialog; the icon is a drawable resource id.
     */
    public static void ShowAlertDialogDefault(final Context context, String firstBtn, String secondBtn, String message, int dialogIcon) {
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(context, R.style.AlertDialogCustom));
        builder.setMessage(message);

        builder.setPositiveButton(
                firstBtn,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // cancel() also dismisses the dialog, so the dismiss listener below resets
                        // the flag as well.
                        dialog.cancel();
                        ifAlertDialogShowing = false;
                    }
                });
        builder.setIcon(dialogIcon);
        builder.setTitle(context.getString(R.string.msg_from_app));

        if (secondBtn != null) {
            builder.setNegativeButton(
                    secondBtn,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                            ifAlertDialogShowing = false;
                        }
                    });
        }

        AlertDialog alertDialog = builder.create();
        // The dismiss listener covers the back key and outside taps, which skip the button
        // handlers.
        alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            public void onDismiss(DialogInterface dialog) {
                ifAlertDialogShowing = false;
            }
        });
        alertDialog.show();
        // Set after show(), so the flag is true only once the dialog is on screen.
        ifAlertDialogShowing = true;
    }
    /**
     * The layout must contain a view with id ok_btn, or the listener call below has no button to
     * attach to.
     */
    public static void ShowAlertDialogInternetError(final Context context) {
        final Dialog dialog = new Dialog(context);
        dialog.setContentView(R.layout._internet_error_popup);

        Button okBtn = dialog.findViewById(R.id.ok_btn);

        // if button is clicked, close the custom dialog
        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        // A transparent window background lets only the layout's own drawing show.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();
    }

    public static void ShowAlertDialogDefaultAndFinish(final Context context, String firstBtn, String secondBtn, String message, int dialogIcon) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(message);
        // With cancelable false, back and outside taps do nothing, so only a button closes the
        // dialog.
        builder.setCancelable(false);

        builder.setPositiveButton(
                firstBtn,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // The context is cast to Activity, so callers must pass an Activity or the
                        // cast throws ClassCastException.
                        dialog.cancel();
                        ((Activity) context).finish();
                    }
                });
        builder.setIcon(dialogIcon);
        builder.setTitle("\u0631\u0633\u0627\u0644\u0647 \u0645\u0646 \u0627\u0644\u062a\u0637\u0628\u064a\u0642 :");

        if (secondBtn != null) {
            builder.setNegativeButton(
                    secondBtn,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // The second button closes the dialog and leaves the Activity running.
                            dialog.cancel();
                        }
                    });
        }
        // Unlike ShowAlertDialogDefault, this path never touches ifAlertDialogShowing.
        builder.show();
    }
}
