package com.teltario.robot.multimediashare.Utils;

import java.io.Serializable;

/**
 * One video of the robot's file list, as the video list fills it from a getfilelist row:
 * thumbnailPath is the owner, title the fileuuid, duration the start_time, mimeType the end_time,
 * genre and url the filename, artist the screenshot URL, album the thumb URL, playCount 1 for a
 * finished upload and 2 for one still uploading, favorite the selection in the list. The whole
 * list goes to the player inside an Intent, so it is Serializable.
 */
public class MulVideoData implements Serializable {

    private String thumbnailPath;
    private String title;
    private String duration;
    private String mimeType;
    private String genre;
    private String url;
    private String artist;
    private String album;
    private int playCount;
    private boolean favorite;

    public void setThumbnailPath(String thumbnailPath) {
        this.thumbnailPath = thumbnailPath;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDuration() {
        return duration;
    }

    public void setDuration(String duration) {
        this.duration = duration;
    }

    public String getMimeType() {
        return mimeType;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    public String getGenre() {
        return genre;
    }

    public void setGenre(String genre) {
        this.genre = genre;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getArtist() {
        return artist;
    }

    public void setArtist(String artist) {
        this.artist = artist;
    }

    public String getAlbum() {
        return album;
    }

    public void setAlbum(String album) {
        this.album = album;
    }

    public int getPlayCount() {
        return playCount;
    }

    public void setPlayCount(int playCount) {
        this.playCount = playCount;
    }

    public boolean isFavorite() {
        return favorite;
    }

    public void setFavorite(boolean favorite) {
        this.favorite = favorite;
    }
}
