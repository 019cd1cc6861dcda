/*
 * Holds one listed recording: name and path can be changed through setters after creation, while
 * extension, duration and date are fixed when it is built.
 */
package com.pelvalix.recorder.cutter.model;

/**
 * One recording in the Videos tab: its name without the extension, path, extension, duration in
 * milliseconds and the date text of its last change.
 */
public final class VideoItem {
    private String name;
    private String path;
    private final String extension;
    /**
     * Milliseconds as VideoFragment read them from the file's metadata, or 0 when they could not
     * be read.
     */
    private final long duration;
    /**
     * Already formatted text in VideoFragment's yyyy-MM-dd HH:mm pattern, not a timestamp.
     */
    private final String date;

    public VideoItem(String name, String path, String extension, long duration, String date) {
        this.name = name;
        this.path = path;
        this.extension = extension;
        this.duration = duration;
        this.date = date;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getExtension() {
        return extension;
    }

    public long getDuration() {
        return duration;
    }

    public String getDate() {
        return date;
    }
}
