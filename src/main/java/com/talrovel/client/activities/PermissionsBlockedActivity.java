/*
 * Shows the screen for blocked permissions, with a button that opens the app's settings page and a
 * cancel button. Each time it resumes, including on first display and on return from settings, it
 * rechecks the permission status. It closes with RESULT_OK once permissions are granted or not
 * needed, and cancel closes it with RESULT_CANCELED.
 */
package com.talrovel.client.activities;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import com.talrovel.accuroam.core.support.FontLoader;
import com.talrovel.client.FeatureFlags;
import com.talrovel.client.utils.PermissionHelper;
import com.br.vivo.travelwifi.R;

public class PermissionsBlockedActivity extends Activity
{
    //region Variables

    private static final String logTag = FeatureFlags.logTag(PermissionsBlockedActivity.class);

    //endregion

    //region Member Fields

    private PermissionHelper permissionManager = null;

    //endregion

    //region Methods

    //region Overrides

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Must come before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.permissions_blocked);
        permissionManager = new PermissionHelper(this);

        FontLoader.applyFont(findViewById(R.id.mainlayout), getAssets());

        final Button settingsButton = (Button)findViewById(R.id.settings_button);
        final Button cancelButton = (Button)findViewById(R.id.cancel_button);

        // Either button may be missing from the layout; a missing one simply gets no listener.
        if (settingsButton != null)
        {
            settingsButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    PermissionHelper.openAppSettings(PermissionsBlockedActivity.this);
                }
            });
        }

        if (cancelButton != null)
        {
            cancelButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    setResult(RESULT_CANCELED);
                    finish();
                }
            });
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // Runs on every resume. Coming back from the settings page with permissions now granted
        // closes the screen with RESULT_OK without a tap, and the same happens on first display if
        // nothing is blocked.
        PermissionHelper.PermissionStatus status = permissionManager.requestPermissions(false);
        if ((status == PermissionHelper.PermissionStatus.GRANTED) || (status == PermissionHelper.PermissionStatus.NOT_NEEDED))
        {
            setResult(RESULT_OK);
            finish();
        }
    }

    //endregion

    //endregion
}
