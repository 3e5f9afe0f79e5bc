/*
 * Parses one JSON object into a Submap using Android's streaming JsonReader. readKeywordEntry
 * wraps the input, hands the reader to parseKeywordEntry for the field loop, and closes the reader
 * even when parsing throws.
 */
package com.teltario.robot.slamremote.json;

import android.util.JsonReader;
import android.util.JsonToken;

import com.teltario.robot.slamremote.model.Submap;

import java.io.IOException;
import java.io.StringReader;

public class KeywordEntryJsonReader {

    public static Submap readKeywordEntry(StringReader in) throws IOException {
        JsonReader reader = new JsonReader(in);
        try {
            return parseKeywordEntry(reader);
        } finally {
            reader.close();
        }
    }

    /**
     * Integer fields start at -1, so any of sid, uid or index missing from the object reaches the
     * Submap as -1.
     */
    private static Submap parseKeywordEntry(JsonReader reader) throws IOException {
        int grid = -1;
        int userId = -1;
        int submapId = -1;
        // defaults to 90 degrees in radians
        double orientation = Math.PI / 2;
        String bitmap = null;
        String keyword = null;
        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            // Keys may appear in any order; the "sid" value goes into the grid argument and
            // "index" becomes the submap id.
            if (name.equals("sid")) {
                grid = reader.nextInt();
            } else if (name.equals("uid")) {
                userId = reader.nextInt();
            } else if (name.equals("index")) {
                submapId = reader.nextInt();
            } else if (name.equals("keyword") && reader.peek() != JsonToken.NULL) {
                keyword = reader.nextString();
            } else if (name.equals("bitmap") && reader.peek() != JsonToken.NULL) {
                bitmap = reader.nextString();
            } else if (name.equals("orientation")) {
                orientation = reader.nextDouble();
            } else {
                // Unknown keys are consumed whole so the next nextName call lands on a name.
                reader.skipValue();
            }
        }
        reader.endObject();
        Submap newEntry = new Submap(grid, userId, submapId, keyword, bitmap, orientation);
        newEntry.setBitmap(bitmap);
        return newEntry;
    }

}
