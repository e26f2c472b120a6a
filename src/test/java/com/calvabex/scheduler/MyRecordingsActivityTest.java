package com.calvabex.scheduler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.ListView;

import com.calvabex.api.DeviceSettings;
import com.calvabex.api.RangeHolder;
import com.evnetia.android.havaplayer.Idle;
import com.evnetia.android.havaplayer.IdleTest;
import com.evnetia.android.havaplayer.boxes.Mp4RecorderTest;
import com.evnetia.android.havaplayer.device.HavaManager;
import com.evnetia.androidplayer.R;

import host.DeviceStandIn;
import host.MakerServers;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MyRecordingsActivityTest {
    @ClassRule
    public static final DeviceStandIn DEVICE = new DeviceStandIn();
    @ClassRule
    public static final MakerServers SERVERS = new MakerServers();

    @Before
    public void setUp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        Mp4RecorderTest.mountStorage();
        Field manager = HavaManager.class.getDeclaredField("instance"); // a fresh device list
        manager.setAccessible(true);
        manager.set(null, null);
        // a device reached over the network (not "local"), so the device's tabs show
        HavaManager devices = HavaManager.getInstance(app);
        devices.addEntry("LivingRoom", "127.0.0.1");
        devices.getSelectedEntry().setAslLocal(false);
        devices.selectEntry(devices.getSelectedEntry());
    }

    private static void await(java.util.function.BooleanSupplier done) throws Exception {
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void fromTheLauncherATickedRecordingIsTransferred() throws Exception {
        // a start as a user makes it: the catalogue knows the device at 127.0.0.1, where the stand-in answers;
        // the screen's size is not yet known, as on a fresh start
        for (String name : new String[] {"max", "min"}) {
            Field size = RangeHolder.class.getDeclaredField(name);
            size.setAccessible(true);
            size.setInt(null, 0);
        }
        Application app = RuntimeEnvironment.getApplication();
        IdleTest.sideloaderRunning();
        Idle home = Robolectric.buildActivity(Idle.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup().get();
        home.findViewById(R.id.recorded_tv_button).performClick();
        MyRecordingsActivity activity = Robolectric.buildActivity(MyRecordingsActivity.class,
                shadowOf(home).getNextStartedActivity()).setup().get();
        activity.onTouch(activity.findViewById(R.id.readyToTransfer_tab),
                MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 0, 0, 0));
        ListView clips = (ListView) activity.findViewById(R.id.recordingsListView);
        await(() -> clips.getAdapter() != null && clips.getAdapter().getCount() == 2);

        // newest first: the 1280x720 recording is beyond this screen, the 320x240 one can be ticked
        CheckBox tooLarge = (CheckBox) clips.getAdapter().getView(0, null, clips).findViewById(R.id.transfer_check);
        assertEquals(View.INVISIBLE, tooLarge.getVisibility());
        CheckBox tick = (CheckBox) clips.getAdapter().getView(1, null, clips).findViewById(R.id.transfer_check);
        assertEquals(View.VISIBLE, tick.getVisibility());
        tick.performClick();
        activity.findViewById(R.id.transfer_button).performClick();

        DeviceSettings clip = (DeviceSettings) clips.getAdapter().getItem(1);
        assertEquals("Morning Report", clip.serial);
        // 4: finished (the summary then clears the clip's progress)
        await(() -> clip.version == 4);
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("1 of 1 recordings transferred",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        File file = new File(StoragePaths.getVideoDirectory(activity) + "LivingRoom" + File.separator + clip.name + ".mp4");
        byte[] bytes = Files.readAllBytes(file.toPath());
        assertEquals(clip.startTime, bytes.length);
        assertEquals("ftyp", new String(bytes, 4, 4, "US-ASCII"));
        DownloadListManager list = new DownloadListManager(StoragePaths.getVideoDirectory(activity), "LivingRoom", false);
        assertEquals(1, list.loadItems(false));
        assertEquals("Morning Report", list.findByPath(file.getPath()).fileTitle);
    }

    private MyRecordingsActivity open() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MyRecordingsActivity.class)
                .putExtra("hava_name", "LivingRoom").putExtra("hava_ip", "127.0.0.1");
        return Robolectric.buildActivity(MyRecordingsActivity.class, intent).setup().get();
    }

    @Test
    public void listsThePhonesClipsThenTheDevicesScheduledOnes() throws Exception {
        // a clip already on the phone, in the device's download list
        DownloadListManager.DownloadItem clip = RecordedClipDetailsTest.listedClip(RuntimeEnvironment.getApplication(), "LivingRoom");

        MyRecordingsActivity activity = open();
        ExpandableListView recorded = (ExpandableListView) activity.findViewById(R.id.expRecordingsListView);
        assertEquals(1, recorded.getExpandableListAdapter().getChildrenCount(0));
        recorded.performItemClick(new View(activity), 1, 0);
        Intent details = shadowOf(activity).getNextStartedActivity();
        assertEquals(RecordedClipDetails.class.getName(), details.getComponent().getClassName());
        assertEquals("Evening news", details.getStringExtra("title"));
        assertEquals(clip.filePath, details.getStringExtra("file_path"));

        // the device's pending and failed recordings, newest first
        activity.onTouch(activity.findViewById(R.id.scheduled_tab),
                MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 0, 0, 0));
        ListView scheduled = (ListView) activity.findViewById(R.id.recordingsListView);
        await(() -> scheduled.getAdapter() != null && scheduled.getAdapter().getCount() == 3);
        StringBuilder titles = new StringBuilder();
        for (int i = 0; i < 3; i++)
            titles.append(((DeviceSettings) scheduled.getAdapter().getItem(i)).serial).append(';');
        assertEquals("Match Day;Morning Report;Late Bulletin;", titles.toString());
    }
}
