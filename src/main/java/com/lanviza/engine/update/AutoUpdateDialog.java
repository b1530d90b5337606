/*
 * Builds the alert that offers a new version, with localized title, message and Yes/No labels, and
 * routes the two buttons to a listener. The version string is inserted at the %s of the localized
 * message format. The dialog is only created here; showing and dismissing it is left to the
 * caller.
 */
package com.lanviza.engine.update;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.lanviza.g.j.SessionInfo;
import com.lanviza.g.k.StringsFactory;
import com.lanviza.util.system.DialogManager;

public class AutoUpdateDialog {

    public static AlertDialog createDialog(final Activity activity, final String version, final DialogListener listener) {

        final SessionInfo strings = StringsFactory.forContext(activity);
        String title = strings.localize("New version is available!");
        String fmt = strings.localize("Would you like to download and install version %s?");
        String message = String.format(fmt, version);
        String yes = strings.localize("Yes");
        String no = strings.localize("No");

        // With cancelable set to false, back presses and outside taps do not close it, so the user
        // answers through one of the two buttons.
        return DialogManager.createBuilder(activity)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(false)
                .setIcon(android.R.drawable.ic_popup_sync)
                .setPositiveButton(yes, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Hands back the activity captured at creation so the listener can launch
                        // the download from it.
                        listener.onAccepted(activity);
                    }
                })
                .setNegativeButton(no, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        listener.onDeclined();
                    }
                })
                .create();
    }

    /**
     * Receives the user's choice; onAccepted carries the activity that hosted the dialog.
     */
    public interface DialogListener {

        void onDeclined();

        void onAccepted(Activity activity);
    }
}
