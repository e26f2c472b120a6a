/*
 * Holds one device's saved settings (a name, an IP address and several on/off flags) plus a
 * selected mark, and sorts with a selected entry ahead of the rest, which go by name.
 */
package com.evnetia.android.havaplayer.device;

public final class HavaEntry implements Comparable<Object> {
    /**
     * HavaManager.selectEntry clears this on the previously selected entry before setting it on
     * the new one.
     */
    private boolean selected;
    private String name;
    private String ip;
    private boolean autoSideload = true;
    private boolean aslLocal = true;
    private boolean remote = true;
    private String description = "";
    private boolean enabled = true;
    private boolean visible = true;
    private boolean hidden = false;
    /**
     * These defaults (three flags true, hidden false, type 1) are the same values
     * HavaManager.updateEntry restores when an entry is renamed.
     */
    private int type = 1;

    @Override
    public int compareTo(Object obj) {
        // Any argument that is not a HavaEntry throws ClassCastException, and a null name on
        // either side throws once names are compared.
        HavaEntry other = (HavaEntry) obj;
        // Names compare case-sensitively by character code, so with neither entry selected "Zed"
        // sorts before "attic"; a selected this always returns -1.
        return selected ? -1 : other.selected ? 1 : name.compareTo(other.name);
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public boolean isAutoSideload() {
        return autoSideload;
    }

    public void setAutoSideload(boolean b) {
        autoSideload = b;
    }

    public void setAslLocal(boolean b) {
        aslLocal = b;
    }

    public boolean isAslLocal() {
        return aslLocal;
    }

    public void setRemote(boolean b) {
        remote = b;
    }

    public boolean isRemote() {
        return remote;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    public boolean isHidden() {
        return hidden;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public boolean isVisible() {
        return visible;
    }
}
