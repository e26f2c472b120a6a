package com.evnetia.android.havaplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.evnetia.android.havaplayer.device.HavaManager;
import com.evnetia.androidplayer.R;
import com.evnetia.config.BrandConfig;

import java.lang.reflect.Field;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** Saved devices are added, edited and deleted through the Devices screen's dialogs and menu. */
@RunWith(RobolectricTestRunner.class)
public class DevicesTest {
  private ActivityController<Devices> screen;
  private Devices devices;

  @Before
  public void start() throws Exception {
    Field f = HavaManager.class.getDeclaredField("instance");
    f.setAccessible(true);
    f.set(null, null);
    screen = Robolectric.buildActivity(Devices.class).setup();
    devices = screen.get();
  }

  /** Creates a managed dialog as Activity.showDialog does on a device, before it is prepared. */
  @SuppressWarnings("unchecked")
  private Dialog created(int id) throws Exception {
    Field f = ShadowActivity.class.getDeclaredField("dialogForId");
    f.setAccessible(true);
    Map<Integer, Dialog> dialogs = (Map<Integer, Dialog>) f.get(shadowOf(devices));
    if (!dialogs.containsKey(id)) {
      Dialog d = devices.onCreateDialog(id);
      d.create();
      dialogs.put(id, d);
    }
    return dialogs.get(id);
  }

  /** Shows it as on a device: prepared on every show (Robolectric prepares it before it exists). */
  private AlertDialog show(int id) throws Exception {
    Dialog d = created(id);
    devices.onPrepareDialog(id, d);
    d.show();
    return (AlertDialog) d;
  }

  private void submit(int dialog, String name, String password) throws Exception {
    AlertDialog d = show(dialog);
    ((EditText) d.findViewById(R.id.havaname_edit)).setText(name);
    ((EditText) d.findViewById(R.id.password_edit)).setText(password);
    d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** Long-presses the first row and picks a menu item, as the context menu would. */
  private void contextItem(int itemId) throws Exception {
    ListView list = devices.findViewById(R.id.deviceListView);
    ContextMenuBuilder menu = new ContextMenuBuilder(devices);
    AdapterView.AdapterContextMenuInfo info = new AdapterView.AdapterContextMenuInfo(list, 0, 0);
    menu.setCurrentMenuInfo(info);
    devices.onCreateContextMenu((ContextMenu) menu, list, info);
    MenuItem item = menu.findItem(itemId);
    devices.onContextItemSelected(item);
    shadowOf(Looper.getMainLooper()).idle();
  }

  @Test
  public void addEditAndDeleteADevice() throws Exception {
    submit(4, "Den", "pass1");
    HavaManager manager = HavaManager.getInstance(devices.getApplicationContext());
    assertEquals("Den", manager.getSelectedEntry().getName());
    assertEquals("pass1", manager.getSelectedEntry().getIp());
    ListView list = devices.findViewById(R.id.deviceListView);
    assertEquals(2, list.getAdapter().getCount()); // the row and the "add" footer

    created(5);
    contextItem(1);
    AlertDialog edit = show(5);
    assertEquals("Den", ((EditText) edit.findViewById(R.id.havaname_edit)).getText().toString());
    ((EditText) edit.findViewById(R.id.havaname_edit)).setText("Loft");
    ((EditText) edit.findViewById(R.id.password_edit)).setText("pass2");
    edit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(1, manager.getEntries().size());
    assertEquals("Loft", manager.getEntries().get(0).getName());
    assertEquals("pass2", manager.getEntries().get(0).getIp());

    contextItem(2);
    ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(0, manager.getEntries().size());
    assertNull(manager.getSelectedEntry());
  }

  @Test
  public void emptyNameOrShortPasswordIsRefused() throws Exception {
    submit(4, "   ", "pass1");
    HavaManager manager = HavaManager.getInstance(devices.getApplicationContext());
    assertEquals(0, manager.getEntries().size());
    assertEquals(devices.getString(R.string.msg_hava_length, BrandConfig.getProductName(devices)),
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
    ShadowDialog.getLatestDialog().dismiss();
    shadowOf(Looper.getMainLooper()).idle();
    submit(4, "Den", "abc");
    assertEquals(0, manager.getEntries().size());
    assertEquals(devices.getString(R.string.msg_password_length),
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
  }

  @Test
  public void aNameInUseIsRefusedAfterALongPress() throws Exception {
    submit(4, "Den", "pass1");
    created(5);
    contextItem(1); // the long-pressed row's edit dialog
    submit(4, "Den", "pass2");
    assertEquals(1, HavaManager.getInstance(devices.getApplicationContext()).getEntries().size());
    assertEquals(devices.getString(R.string.msg_hava_name_used, BrandConfig.getProductName(devices)),
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
  }

  @Test
  public void backLeavesTheScreen() {
    devices.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    devices.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    assertTrue(devices.isFinishing());
    screen.pause().stop().destroy();
  }
}
