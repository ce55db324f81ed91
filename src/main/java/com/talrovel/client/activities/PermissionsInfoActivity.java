/*
 * Explains the permissions the app needs, asks for them and reports the outcome to the caller as
 * RESULT_OK or RESULT_CANCELED. onCreate finishes at once when permissions are already granted or
 * not needed. When they are blocked, it starts the blocked screen under request code 4097. The
 * accept button asks PermissionHelper to request permissions. Its answer in
 * onRequestPermissionsResult either finishes with RESULT_OK or opens the blocked screen, whose
 * result onActivityResult passes on before finishing.
 */
package com.talrovel.client.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import com.talrovel.accuroam.core.support.AppLog;
import com.talrovel.accuroam.core.support.FontLoader;
import com.talrovel.client.FeatureFlags;
import com.talrovel.client.utils.PermissionHelper;
import com.br.vivo.travelwifi.R;
import com.sentaca.android.accordion.widget.AccordionView;

public class PermissionsInfoActivity extends Activity
{
    //region Variables

    private static final String logTag = FeatureFlags.logTag(PermissionsInfoActivity.class);

    //endregion

    //region Member Fields

    private PermissionHelper permissionManager = null;

    //endregion

    //region Methods

    //region Overrides

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        if (AppLog.debugEnabled) AppLog.logDebug(logTag, "onCreate()");

        super.onCreate(savedInstanceState);

        permissionManager = new PermissionHelper(this);
        // Checked before any layout is set, so a screen with nothing to ask closes without being
        // drawn.
        PermissionHelper.PermissionStatus status = permissionManager.requestPermissions(false);
        if ((status == PermissionHelper.PermissionStatus.GRANTED) || (status == PermissionHelper.PermissionStatus.NOT_NEEDED))
        {
            setResult(RESULT_OK);
            finish();
            return;
        }

        // When permissions are blocked, the blocked screen starts, but this activity still builds
        // its layout underneath, ready for when that screen returns.
        if (status == PermissionHelper.PermissionStatus.BLOCKED)
        {
            // 4097: request code for the permissions-blocked screen
            startActivityForResult((new Intent(this, PermissionsBlockedActivity.class)), 4097);
        }

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.permissions_info);
        FontLoader.applyFont(findViewById(R.id.mainlayout), getAssets());

        View locationSection = findViewById(R.id.permission_request_location);
        View phoneStateSection = findViewById(R.id.permission_request_phone_status);
        View smsSection = findViewById(R.id.permission_request_sms);
        View storageSection = findViewById(R.id.permission_request_storage);
        View contactsSection = findViewById(R.id.permission_request_contacts);

        // In this family the sections sit inside an accordion. A child found there by id replaces
        // the plain findViewById result, and a missing one keeps it.
        if (com.talrovel.accuroam.core.support.FeatureFlags.isAttFamily(this))
        {
            AccordionView accordionView = (AccordionView)findViewById(R.id.accordion_view);
            if (accordionView != null)
            {
                View tempView = accordionView.getChildById(R.id.permission_request_location);
                if (tempView != null) locationSection = tempView;

                tempView = accordionView.getChildById(R.id.permission_request_phone_status);
                if (tempView != null) phoneStateSection = tempView;

                tempView = accordionView.getChildById(R.id.permission_request_sms);
                if (tempView != null) smsSection = tempView;

                tempView = accordionView.getChildById(R.id.permission_request_storage);
                if (tempView != null) storageSection = tempView;

                tempView = accordionView.getChildById(R.id.permission_request_contacts);
                if (tempView != null) contactsSection = tempView;
            }
        }

        // The helper decides which of the five sections show.
        permissionManager.applyVisibility(locationSection, phoneStateSection, smsSection, storageSection, contactsSection);

        final Button acceptButton = (Button)findViewById(R.id.accept_button);
        final Button declineButton = (Button)findViewById(R.id.decline_button);

        if (acceptButton != null)
        {
            acceptButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // The answer arrives later in onRequestPermissionsResult, not here.
                    permissionManager.requestPermissions(true);
                }
            });
        }

        if (declineButton != null)
        {
            declineButton.setOnClickListener(new View.OnClickListener()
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
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        if (AppLog.debugEnabled) AppLog.logDebug(logTag, "onActivityResult");

        // A result from the blocked screen: cancel shows a short message (-1 is Snackbar's short
        // length) and passes RESULT_CANCELED on, and anything else passes RESULT_OK. Either way
        // this screen then finishes.
        if (requestCode == 4097)
        {
            if (resultCode == RESULT_CANCELED)
            {
                Snackbar.make(findViewById(R.id.coordinator), R.string.status_view_please_select_city_toast, -1) .show();
                setResult(RESULT_CANCELED);
            }
            else
            {
                setResult(RESULT_OK);
            }

            finish();
        }

        // Runs for every request code, 4097 included, so permissions granted by now replace any
        // result set above with RESULT_OK.
        PermissionHelper.PermissionStatus status = permissionManager.requestPermissions(false);
        if ((status == PermissionHelper.PermissionStatus.GRANTED) || (status == PermissionHelper.PermissionStatus.NOT_NEEDED))
        {
            setResult(RESULT_OK);
            finish();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        // The helper maps the system's answer: NOT_OUR_CODE goes to the default handling, GRANTED
        // finishes with RESULT_OK, and any other result opens the blocked screen under request
        // code 4097.
        PermissionHelper.PermissionRequestResult result = permissionManager.handlePermissionResult(requestCode, permissions, grantResults);

        if (result == PermissionHelper.PermissionRequestResult.NOT_OUR_CODE)
        {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        else
        {
            if (result == PermissionHelper.PermissionRequestResult.GRANTED)
            {
                setResult(RESULT_OK);
                finish();
            }
            else
            {
                startActivityForResult((new Intent(this, PermissionsBlockedActivity.class)), 4097);
            }
        }
    }

    //endregion

    //endregion
}
