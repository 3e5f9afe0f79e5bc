package com.teltario.robot.slamremote.model;

/**
 * A robot position on the map (metres and radians) with the map's scale from metres to pixels;
 * path points carry a mark, scan points the index of their submap.
 */
public class Pose {
    private final double positionX;
    private final double positionY;
    private final double positionTheta;
    private final double scale;
    private final int index;
    private boolean marked;

    public Pose(double x, double y, double theta, double scale) {
        this(x, y, theta, scale, 0);
    }

    public Pose(double x, double y, double theta, double scale, int index) {
        this.positionX = x;
        this.positionY = y;
        this.positionTheta = theta;
        this.scale = scale;
        this.index = index;
    }

    public void setMarked(boolean marked) {
        this.marked = marked;
    }

    public boolean isMarked() {
        return marked;
    }

    public double getPositionX() {
        return positionX;
    }

    public double getPositionY() {
        return positionY;
    }

    public double getPositionTheta() {
        return positionTheta;
    }

    public double getScale() {
        return scale;
    }

    public int getIndex() {
        return index;
    }
}
