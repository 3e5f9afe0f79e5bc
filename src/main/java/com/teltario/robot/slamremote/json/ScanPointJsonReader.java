/*
 * Parses a JSON array of scan point objects into a list of Pose values in array order with
 * Android's streaming JsonReader. readScanPoints passes the reader through readScanPointsFrom to
 * readScanPointArray, which builds one Pose per object with readScanPoint, and the reader is
 * closed on the way out whether or not parsing succeeds.
 */
package com.teltario.robot.slamremote.json;

import android.util.JsonReader;

import com.teltario.robot.slamremote.model.Pose;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;

public class ScanPointJsonReader {

    public static ArrayList<Pose> readScanPoints(StringReader in) throws IOException {
        JsonReader reader = new JsonReader(in);
        ArrayList<Pose> scanList = new ArrayList<Pose>();
        try {
            return readScanPointsFrom(reader);
        } finally {
            reader.close();
        }
    }

    private static ArrayList<Pose> readScanPointsFrom(JsonReader reader) throws IOException {
        try {
            return readScanPointArray(reader);
        } finally {
            reader.close();
        }
    }

    private static ArrayList<Pose> readScanPointArray(JsonReader reader) throws IOException {
        ArrayList<Pose> scanList = new ArrayList<Pose>();
        reader.beginArray();
        while (reader.hasNext()) {
            scanList.add(readScanPoint(reader));
        }
        reader.endArray();
        return scanList;
    }

    /**
     * Only position x, position y, scale and index are taken from each object; every other key is
     * skipped, so theta reaches the Pose as its initial -1.
     */
    private static Pose readScanPoint(JsonReader reader) throws IOException {
        double x = -1;
        double y = -1;
        double theta = -1;
        double scale = -1;
        // index defaults to 0 rather than -1 when the object has no "index" key.
        int index = 0;
        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            if (name.equals("position x")) {
                x = reader.nextDouble();
            } else if (name.equals("position y")) {
                y = reader.nextDouble();
            } else if (name.equals("scale")) {
                scale = reader.nextDouble();
            } else if (name.equals("index")) {
                index = reader.nextInt();
            } else {
                reader.skipValue();
            }
        }
        reader.endObject();
        // Unlike path points, scan poses use the constructor that also takes the index.
        return new Pose(x, y, theta, scale, index);
    }

}
