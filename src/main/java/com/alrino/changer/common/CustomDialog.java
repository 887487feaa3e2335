package com.alrino.changer.common;

import android.support.v7.app.AlertDialog;

import com.alrino.changer.R;

/**
 * Shown on every resume: faking needs this app chosen as the mock location app in the developer
 * options, which its button opens.
 */
public class CustomDialog extends AlertDialog {

    public CustomDialog(MapActivity activity) {
        super(activity);
        setMessage(activity.getString(R.string.mock_location_hint));
        setButton(BUTTON_POSITIVE, activity.getString(R.string.developer_options), activity.new DevelopmentSettingsListener());
        setButton(BUTTON_NEGATIVE, activity.getString(R.string.close), (OnClickListener) null);
    }
}
