package com.calvabex.scheduler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import com.evnetia.androidplayer.R;

import host.DeviceStandIn;

import java.io.InputStream;
import java.net.URL;
import java.util.Scanner;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ScheduledClipDetailsTest {
    @ClassRule
    public static final DeviceStandIn DEVICE = new DeviceStandIn();

    private static String get(String path) throws Exception {
        InputStream in = new URL("http://127.0.0.1:49177" + path).openStream();
        String body = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        in.close();
        return body;
    }

    private ScheduledClipDetails confirm(String fileId, int state) throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ScheduledClipDetails.class)
                .putExtra("hava_ip", "127.0.0.1").putExtra("file_id", fileId)
                .putExtra("scheduled_state", state).putExtra("index", 3);
        ScheduledClipDetails activity = Robolectric.buildActivity(ScheduledClipDetails.class, intent).setup().get();
        activity.findViewById(R.id.cancel_button).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        for (int i = 0; i < 500 && !activity.isFinishing(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(activity.isFinishing());
        assertEquals(3, shadowOf(activity).getResultIntent().getIntExtra("index", -1));
        return activity;
    }

    @Test
    public void stopsARecordingAndDeletesAScheduleAndAFailedOne() throws Exception {
        // a recording running now (state 1) is stopped: it turns into a completed one
        long now = System.currentTimeMillis() / 1000;
        assertTrue(get("/web/schedulerecording?fileid=live1&searchtime=" + (now - 30) + "&duration=3600")
                .contains("<RESPONSECODE>0<"));
        assertEquals(102, shadowOf(confirm("live1", 1)).getResultCode());
        assertTrue(get("/web/getdvrrecordings?mode=completed").contains("<FILE_ID>live1<"));

        // a scheduled one (state 2) is deleted
        assertTrue(get("/web/getdvrrecordings?mode=pending").contains("2_1700010800Z0_1800"));
        assertEquals(101, shadowOf(confirm("2_1700010800Z0_1800", 2)).getResultCode());
        assertFalse(get("/web/getdvrrecordings?mode=pending").contains("2_1700010800Z0_1800"));

        // and so is a failed one (state 3)
        assertTrue(get("/web/getdvrrecordings?mode=failed").contains("2_1700007200Z0_1800"));
        assertEquals(101, shadowOf(confirm("2_1700007200Z0_1800", 3)).getResultCode());
        assertFalse(get("/web/getdvrrecordings?mode=all").contains("2_1700007200Z0_1800"));
    }
}
