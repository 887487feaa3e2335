/*
 * Builds the two-button dialog that MapActivity shows on back; each button's listener closes over
 * the activity passed in, so the dialog must be built for the same activity it is shown on.
 */
package com.alrino.changer.common;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.app.AlertDialog;

import com.alrino.changer.R;

/**
 * Shown by back instead of finishing: rate opens this app's store page, exit finishes the activity.
 */
public class CustumDialog_Rate extends AlertDialog {

    public CustumDialog_Rate(final MapActivity activity) {
        super(activity);
        setMessage(activity.getString(R.string.rate_message));
        setButton(BUTTON_POSITIVE, activity.getString(R.string.rate), new OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + activity.getPackageName())));
            }
        });
        setButton(BUTTON_NEGATIVE, activity.getString(R.string.exit), new OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                activity.finish();
            }
        });
    }
}
