package com.evnetia.epg.cache;

/**
 * A listing built through the constructor starts as loaded and not flagged.
 */
public final class Listing {
    private String id = null;
    private String title = null;
    private String category = null;
    private String format = null;
    private String summary = null;
    private boolean loaded = false;

    private boolean flagged = false;

    public Listing(String id, String title, String category, String format, String summary) {
        this.id = id;
        this.title = title;
        this.category = category;
        this.format = format;
        this.summary = summary;

        // The loaded flag is set even when every argument is null.
        loaded = true;
    }

    public final String getId() {
        return id;
    }

    public final void setId(String id) {
        this.id = id;
    }

    public final String getTitle() {
        return title;
    }

    public final void setTitle(String title) {
        this.title = title;
    }

    public final String getCategory() {
        return category;
    }

    public final void setCategory(String category) {
        this.category = category;
    }

    public final String getFormat() {
        return format;
    }

    public final void setFormat(String format) {
        this.format = format;
    }

    public final String getSummary() {
        return summary;
    }

    public final void setSummary(String summary) {
        this.summary = summary;
    }

    public final boolean isLoaded() {
        return loaded;
    }

    public final void setLoaded(boolean loaded) {
        this.loaded = loaded;
    }

	public final boolean isFlagged() {
	    return flagged;
    }

	public final void setFlagged(boolean flagged) {
	    this.flagged = flagged;
    }

}
