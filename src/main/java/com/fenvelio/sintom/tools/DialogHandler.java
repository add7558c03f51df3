/*
 * Shows modal confirm and OK dialogs on an activity and keeps the latest one in a static field so
 * dismissDialog can close it from anywhere. Each button handler runs its optional callback and
 * then clears the field. Neither dialog can be cancelled by the back button or an outside touch,
 * so it closes through a button or dismissDialog.
 */
package com.fenvelio.sintom.tools;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;

public class DialogHandler
{
    /**
     * Holds only the most recently shown dialog; showing a new one replaces this reference without
     * closing the old dialog.
     */
    private static AlertDialog dialog;

    static public void Confirm(Activity activity, String title, String message, String no, String yes, Runnable yesFunction, Runnable noFunction)
    {
        dialog = new AlertDialog.Builder(activity).create();
        dialog.setTitle(title);
        dialog.setMessage(message);
        dialog.setCancelable(false);
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, yes, (dialogInterface, which) -> {
            if (yesFunction != null)
               yesFunction.run();
            dialog = null;
        });
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, no, (dialogInterface, which) -> {
            if (noFunction != null)
                noFunction.run();
            dialog = null;
        });
        dialog.setIcon(android.R.drawable.ic_dialog_alert);
        dialog.show();
    }

    static public void OkDialog(Activity activity, String title, String message, String ok, Runnable functionOk)
    {
        dialog = new AlertDialog.Builder(activity).create();
        dialog.setTitle(title);
        dialog.setMessage(message);
        dialog.setCancelable(false);
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, ok, (dialogInterface, which) -> {
            if (functionOk != null)
                functionOk.run();
            dialog = null;
        });
        dialog.setIcon(android.R.drawable.ic_dialog_alert);
        dialog.show();
    }

    public static void dismissDialog()
    {
        if (dialog != null && dialog.isShowing())
        {
            // Unwraps the dialog's context to find the hosting activity and skips dismissal if
            // that activity is finishing or destroyed; the field is cleared either way.
            Context context = ((ContextWrapper) dialog.getContext()).getBaseContext();

            // Check if the context is valid
            if (context instanceof Activity)
            {
                if (!((Activity) context).isFinishing() && !((Activity) context).isDestroyed())
                {
                    dialog.dismiss();
                }
            }
            else
            {
                dialog.dismiss();
            }
            dialog = null;
        }
    }
}
