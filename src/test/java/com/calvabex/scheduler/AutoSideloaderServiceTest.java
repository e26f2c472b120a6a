package com.calvabex.scheduler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.evnetia.android.havaplayer.Idle;
import com.evnetia.android.havaplayer.boxes.Mp4RecorderTest;
import com.evnetia.android.havaplayer.device.HavaManager;

import host.DeviceStandIn;
import host.MakerServers;

import java.io.File;
import java.lang.reflect.Field;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class AutoSideloaderServiceTest {
    @ClassRule
    public static final DeviceStandIn DEVICE = new DeviceStandIn();
    @ClassRule
    public static final MakerServers CATALOGUE = new MakerServers();

    @Test
    public void fetchesTheNewCompletedRecordingOnce() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        Mp4RecorderTest.mountStorage();
        // always side-load (2) from a device reached over the network, found through the catalogue
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("autosideload_selection", "2").commit();
        Field manager = HavaManager.class.getDeclaredField("instance"); // a fresh device list
        manager.setAccessible(true);
        manager.set(null, null);
        HavaManager devices = HavaManager.getInstance(app);
        devices.addEntry("LivingRoom", "");
        devices.getSelectedEntry().setAslLocal(false);
        devices.selectEntry(devices.getSelectedEntry());

        // the home screen, as task root, hands the side-load to the service when it leaves
        ServiceController<AutoSideloaderService> service = Robolectric.buildService(AutoSideloaderService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AutoSideloaderService.class),
                service.get().onBind(null));
        ActivityController<Idle> home = Robolectric.buildActivity(Idle.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        home.pause().stop();
        String folder = StoragePaths.getVideoDirectory(app) + "LivingRoom" + File.separator;
        DownloadListManager list = new DownloadListManager(StoragePaths.getVideoDirectory(app), "LivingRoom", false);
        try {
            for (int i = 0; i < 600 && list.loadItems(false) < 1; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(50);
            }
        } finally {
            home.restart();
            shadowOf(Looper.getMainLooper()).idle();
            service.destroy();
        }
        // the device's one completed recording in the side-load profile (4), 30 minutes long
        assertEquals(1, list.loadItems(false));
        DownloadListManager.DownloadItem item = list.findByPath(folder + "2_1700000000Z0_1800.mp4");
        assertEquals("Morning Report", item.fileTitle);
        assertEquals(16384 + 30 * 1024, new File(item.filePath).length());
        assertEquals(1, new File(folder).list((dir, name) -> name.endsWith(".mp4")).length);
    }
}
