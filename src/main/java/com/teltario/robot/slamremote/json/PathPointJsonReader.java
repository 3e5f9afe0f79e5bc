/*
 * Parses a JSON array of path point objects into a list of Pose values in array order, using
 * Android's streaming JsonReader. readPathPoints owns and closes the reader, readPathPointArray
 * walks the array, and readPathPoint builds one Pose per object.
 */
package com.teltario.robot.slamremote.json;

import android.util.JsonReader;

import com.teltario.robot.slamremote.model.Pose;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;

public class PathPointJsonReader {

    public static ArrayList<Pose> readPathPoints(StringReader in) throws IOException {
        JsonReader reader = new JsonReader(in);
        try {
            return readPathPointArray(reader);
        } finally {
            reader.close();
        }
    }

    private static ArrayList<Pose> readPathPointArray(JsonReader reader) throws IOException {
        ArrayList<Pose> poses = new ArrayList<Pose>();
        reader.beginArray();
        while (reader.hasNext()) {
            poses.add(readPathPoint(reader));
        }
        reader.endArray();
        return poses;
    }

    private static Pose readPathPoint(JsonReader reader) throws IOException {
        // Position, heading and scale default to -1 when their key is absent, and a point stays
        // unmarked unless "is path" is true.
        double x = -1;
        double y = -1;
        double theta = -1;
        double scale = -1;
        boolean isPath = false;
        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            // Keys contain spaces and must match exactly, e.g. "position x"; anything else is
            // skipped.
            if (name.equals("position x")) {
                x = reader.nextDouble();
            } else if (name.equals("position y")) {
                y = reader.nextDouble();
            } else if (name.equals("position theta")) {
                theta = reader.nextDouble();
            } else if (name.equals("scale")) {
                scale = reader.nextDouble();
            } else if (name.equals("is path")) {
                isPath = reader.nextBoolean();
            } else {
                reader.skipValue();
            }
        }
        reader.endObject();
        Pose newPose = new Pose(x, y, theta, scale);
        // The "is path" flag travels on the Pose through setMarked rather than the constructor.
        newPose.setMarked(isPath);
        return newPose;
    }

}
