/*
 * Keeps the process-wide list of known devices, loaded from DeviceListStore, and tracks which one
 * is selected. The constructor adopts the first entry marked selected and copies its aslLocal and
 * autoSideload flags into BrandConfig's service and mobile switches. addEntry, updateEntry and
 * removeEntry each end in selectEntry, which moves the selection mark, saves the whole list, sets
 * the Protocol sub-version, and then either sends command 16 through ServerConnector or calls
 * connect. Entries are addressed by list position, and getEntries re-sorts after any selectEntry
 * call, so positions should come from its latest result.
 */
package com.evnetia.android.havaplayer.device;

import android.content.Context;

import app.log.Logger;
import p2p.session.Protocol;

import com.calvabex.upnpserver.MediaListener;
import com.calvabex.upnpserver.ServerConnector;
import com.evnetia.android.havaplayer.storage.DeviceListStore;
import com.evnetia.config.BrandConfig;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class HavaManager implements MediaListener {
    private static HavaManager instance = null;
    private List<HavaEntry> entries;
    private Context context;
    private DeviceListStore store;
    private HavaEntry selectedEntry;
    private boolean dirty = false;

    // Private constructor prevents instantiation from other classes
    private HavaManager(Context context) {
        this.context = context;
        store = new DeviceListStore();
        // loadDevices may return null; the block below is then skipped and entries stays null,
        // which getEntryAt and findEntryByName check for.
        entries = store.loadDevices(context);
        if (entries != null) {
            Logger.info("Found " + entries.size() + " entries in xml.");
            Iterator<HavaEntry> it = entries.iterator();
            while (it.hasNext()) {
                HavaEntry entry = it.next();
                if (entry.isSelected()) {
                    if (selectedEntry != null) {
                        if (selectedEntry.isSelected()) selectedEntry.setSelected(false);
                    }
                    selectedEntry = entry;
                    if (selectedEntry != null) {
                        selectedEntry.setSelected(true);
                        BrandConfig.setServiceEnabled(selectedEntry.isAslLocal());
                        BrandConfig.setMobileEnabled(selectedEntry.isAutoSideload());
                        Logger.error("Set selected ::: Name = " + selectedEntry.getName());
                    } else {    // the default
                        BrandConfig.setServiceEnabled(true);
                        BrandConfig.setMobileEnabled(true);
                    }
                    break;
                }
            }
            Collections.sort(entries);
        }
    }

    /**
     * The context is used only on the first call, when the list is loaded; later calls ignore it
     * and return the same manager.
     */
    public static HavaManager getInstance(Context context) {
        if (instance == null) {
            synchronized (HavaManager.class) {
                if (instance == null) {
                    instance = new HavaManager(context);
                }
            }
        }
        return instance;
    }

    public void addEntry(String name, String ip) {
        Logger.error("ADD Vulkano ::: Name = " + name + " autoSideload = false aslLocal = false");
        HavaEntry entry = new HavaEntry();
        entry.setName(name);
        entry.setIp(ip);
        // The new entry keeps HavaEntry's defaults and is appended last, then selectEntry marks it
        // selected and sets dirty, so the next getEntries sorts it to position 0.
        entries.add(entry);
        selectEntry(entry);
    }

    public void selectEntry(HavaEntry entry) {
        // The old mark is cleared before the new one is set, so passing the already selected entry
        // leaves it selected rather than cleared.
        if (selectedEntry != null) {
            if (selectedEntry.isSelected()) selectedEntry.setSelected(false);
        }
        selectedEntry = entry;
        if (selectedEntry != null) {
            selectedEntry.setSelected(true);
            BrandConfig.setServiceEnabled(selectedEntry.isAslLocal());
            BrandConfig.setMobileEnabled(selectedEntry.isAutoSideload());
            Logger.error("Set selected ::: Name = " + selectedEntry.getName());
        } else {    // the default
            BrandConfig.setServiceEnabled(true);
            BrandConfig.setMobileEnabled(true);
        }
        // The list is saved after the marks change, so the stored copy records the new selection.
        dirty = true;
        store.saveDevices(context, entries);
        Protocol.setSubVersion(selectedEntry == null || selectedEntry.isEnabled());
        // serviceEnabled is the value just set above: the entry's aslLocal flag, or true with no
        // selection. The reply to command 16 comes back through onCommand on this listener.
        if (BrandConfig.serviceEnabled) {
            ServerConnector connector = ServerConnector.getInstance();
            if (connector != null) {
                connector.addListener(this);
                connector.send(16, null);
            }
        } else {
            ServerConnector.connect(context, false);
        }
    }

    public void updateEntry(HavaEntry entry, String name, String ip) {
        // name must be non-null. A rename resets the flags and type to HavaEntry's defaults, while
        // keeping the same name keeps them; the IP is updated either way.
        boolean nameChanged = !name.equals(entry.getName());
        if (nameChanged) {
            entry.setName(name);
            entry.setAutoSideload(true);
            entry.setAslLocal(true);
            entry.setRemote(true);
            entry.setHidden(false);
            entry.setType(1);
        }
        entry.setIp(ip);
        selectEntry(entry);
        Logger.error("Update vulkano ::: Name = " + selectedEntry.getName());
    }

    /**
     * id is the list position of the entry being edited, skipped so it does not match itself, and
     * -1 checks every entry. Example: for [Den, Attic], name "Den" with id 0 skips Den and returns
     * false.
     */
    public boolean isNameUsed(String name, long id) {
        boolean ret = false;
        Logger.info("isNameUsed called with name = " + name + ", id = " + id);
        for (int i = 0; i < entries.size(); i++) {
            if (i == id) continue;
            HavaEntry tempEntry = entries.get(i);
            if (tempEntry.getName().equals(name)) {
                ret = true;
                break;
            }
        }
        return ret;
    }

    public void removeEntry(long id) {
        HavaEntry entry = entries.remove((int) id);
        if (entry.isSelected()) {
            // A removed selected entry hands the selection to whatever is now at position 0, or to
            // none when the list is empty; otherwise reselecting the current entry still saves the
            // shortened list.
            selectEntry(!entries.isEmpty() ? entries.get(0) : null);
        } else {
            selectEntry(selectedEntry);
        }
    }

    public List<HavaEntry> getEntries() {
        if (dirty) {
            Collections.sort(entries);
            dirty = false;
        }
        return entries;
    }

    public HavaEntry getSelectedEntry() {
        return selectedEntry;
    }

    public HavaEntry getEntryAt(long id) {
        return entries != null && id >= 0 && id < entries.size() ? entries.get((int) id) : null;
    }

    public HavaEntry findEntryByName(String name) {
        HavaEntry ret = null;
        if (entries != null) {
            Iterator<HavaEntry> it = entries.iterator();
            while (it.hasNext()) {
                HavaEntry entry = it.next();
                if (entry.getName().equals(name)) {
                    ret = entry;
                    break;
                }
            }
        }
        if (ret == null) Logger.info("No hava found for " + name);
        return ret;
    }

    @Override
    public void onNotified(int notificationCode, Object param) { }
    @Override
    public void onCommand(int commandIndex, Object param) {
        boolean status = true;
        Logger.info("Command = " + commandIndex + " status = " + status + " data = " + param);
        if (commandIndex == 16) {
            // For command 16 the param is an Integer, and a value of 0 disconnects.
            if (((Integer)param).intValue() == 0) {
                ServerConnector.disconnect(context);
            }
        }
    }
}
