package com.teltario.robot.multimediashare.Utils;

import java.io.Serializable;

/**
 * One photo of the robot's file list, as the photo grid fills it from a getfilelist row: path is
 * the filename, name the fileuuid, thumbnail the full-size screenshot URL, title the grid's thumb
 * URL, description the upload status and duration the start_time (the paging cursor). Passed to
 * the photo viewer inside an Intent, so it is Serializable.
 */
public class MediaItem implements Serializable {

    private String path;
    private String name;
    private String thumbnail;
    private String title;
    private String description;
    private String duration;
    private boolean selected;

    public void setPath(String path) {
        this.path = path;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public void setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getDuration() {
        return duration;
    }

    public void setDuration(String duration) {
        this.duration = duration;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
