package com.teltario.robot.slamremote.model;

/**
 * One submap of the home map as the robot names it: the session id ("sid"), the robot's key for
 * it ("uid"), its place in the session's list ("index"), the keyword the user gave it, the map
 * image as a base64 PNG, and the compass orientation in radians.
 */
public class Submap {
    private final int submapId;
    private final int userId;
    private final int index;
    private final String keyword;
    private String bitmap;
    private final double orientation;

    public Submap(int submapId, int userId, int index, String keyword, String bitmap, double orientation) {
        this.submapId = submapId;
        this.userId = userId;
        this.index = index;
        this.keyword = keyword;
        this.bitmap = bitmap;
        this.orientation = orientation;
    }

    public void setBitmap(String bitmap) {
        this.bitmap = bitmap;
    }

    public int getSubmapId() {
        return submapId;
    }

    public int getUserId() {
        return userId;
    }

    public int getIndex() {
        return index;
    }

    public String getKeyword() {
        return keyword;
    }

    /** The map image as a base64 PNG, or null. */
    public String getBitmap() {
        return bitmap;
    }

    public double getOrientation() {
        return orientation;
    }
}
