package com.talrovel.client.common.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.OpenableColumns;
import android.widget.ListView;

import com.talrovel.accuroam.core.support.AppLog;
import com.talrovel.client.common.activities.ui.ListDialog;

import com.talrovel.client.FreshApp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.zip.GZIPInputStream;

@RunWith(RobolectricTestRunner.class)
public class SendLogsTest {

    @Before
    public void fresh() throws Exception {
        FreshApp.reset();
    }

    @Test
    public void logsGoToTheChosenMailAppThroughTheFileProvider() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ResolveInfo mail = new ResolveInfo();
        mail.activityInfo = new ActivityInfo();
        mail.activityInfo.packageName = "com.example.mail";
        mail.activityInfo.name = "com.example.mail.Compose";
        mail.nonLocalizedLabel = "Mail";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", "abc@gmail.com", null)), mail);
        File logs = new File(AppLog.getLogDirectory());
        logs.mkdirs();
        try (FileWriter out = new FileWriter(new File(logs, AppLog.logFileName))) {
            out.write("WISPr login to TravelWiFi\n");
        }

        SendLogsActivity screen = Robolectric.buildActivity(SendLogsActivity.class).setup().get();
        for (int i = 0; i < 100 && !(ShadowDialog.getLatestDialog() instanceof ListDialog); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        ListView clients = ((ListDialog) ShadowDialog.getLatestDialog()).getListView();
        clients.getAdapter().getView(0, null, clients).performClick();

        Intent send = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        assertEquals("com.example.mail", send.getComponent().getPackageName());
        ArrayList<Uri> files = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        boolean found = false;
        for (Uri file : files) {
            assertEquals("content", file.getScheme());
            assertEquals("com.br.vivo.travelwifi.provider", file.getAuthority());
            if (file.getLastPathSegment().startsWith("sd_log_")) {
                try (Cursor row = app.getContentResolver().query(file, null, null, null, null)) {
                    row.moveToFirst();
                    assertEquals(file.getLastPathSegment(), row.getString(row.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
                }
                try (InputStream in = new GZIPInputStream(new FileInputStream(new File(logs, file.getLastPathSegment())))) {
                    byte[] text = new byte[64];
                    found = new String(text, 0, in.read(text)).startsWith("WISPr login to TravelWiFi");
                }
            }
        }
        assertTrue(files.toString(), found);
        assertTrue(screen.isFinishing());
    }
}
