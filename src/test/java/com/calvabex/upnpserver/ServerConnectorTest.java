package com.calvabex.upnpserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.evnetia.android.havaplayer.device.HavaManager;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class ServerConnectorTest {
    private final List<Object[]> commands = new CopyOnWriteArrayList<Object[]>();

    private final MediaListener listener = new MediaListener() {
        @Override
        public void onNotified(int what, Object data) {
        }

        @Override
        public void onCommand(int what, Object data) {
            commands.add(new Object[] {what, data});
        }
    };

    private Object awaitCommand(int what, Object value) throws Exception {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Object[] c : commands)
                if ((Integer) c[0] == what && (value == null || value.equals(c[1]))) return c[1];
            Thread.sleep(10);
        }
        throw new AssertionError("no reply " + what + " " + value);
    }

    /**
     * With the UPnP option on and the service bound, selects a device reached over the network,
     * which connects to the UPnP service (fresh singletons first).
     */
    public static ServiceController<UPnPServer> startWithRemoteDevice(Application app) throws Exception {
        for (Class<?> c : new Class<?>[] {HavaManager.class, ServerConnector.class}) {
            Field instance = c.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("upnp_server", "1").commit();
        ServiceController<UPnPServer> service = Robolectric.buildService(UPnPServer.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, UPnPServer.class),
                service.get().onBind(null));
        HavaManager devices = HavaManager.getInstance(app);
        devices.addEntry("Box", "127.0.0.1");
        devices.getSelectedEntry().setAslLocal(false);
        devices.selectEntry(devices.getSelectedEntry());
        return service;
    }

    @Test
    public void startsTheServerAndListsRenderers() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ServiceController<UPnPServer> service = startWithRemoteDevice(app);
        try {
            ServerConnector connector = ServerConnector.connectWithListener(app, false, listener);
            awaitCommand(18, null);
            connector.send(15, null);
            // 3: active, the native share started
            assertEquals(3, awaitCommand(15, 3));
            connector.requestRefresh();
            Object renderers = awaitCommand(14, null);
            assertTrue(renderers instanceof MediaDevice[]);
            assertEquals(0, ((MediaDevice[]) renderers).length);
        } finally {
            ServerConnector.disconnectWithListener(app, listener);
            service.destroy();
        }
    }

    @Test
    public void destroyStopsTheActiveNativeShare() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ServiceController<UPnPServer> service = startWithRemoteDevice(app);
        ServerConnector connector = ServerConnector.connectWithListener(app, false, listener);
        awaitCommand(18, null);
        connector.send(15, null);
        assertEquals(3, awaitCommand(15, 3));
        ServerConnector.disconnectWithListener(app, listener);
        service.destroy();
        // -1: the share no longer runs
        assertEquals(-1, service.get().AddFileListToContainer("Videos", new String[0], new String[0]));
    }
}
