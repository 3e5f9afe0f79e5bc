/*
 * Serializes a list of Submap entries to an indented JSON array string with Android's JsonWriter.
 * toJson owns the StringWriter, writeKeywordArray writes the brackets, and writeKeywordEntry
 * writes one object per entry in list order.
 */
package com.teltario.robot.slamremote.json;

import android.util.JsonWriter;

import com.teltario.robot.slamremote.model.Submap;

import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

public class KeywordEntryJsonWriter {

    public static String toJson(ArrayList<Submap> entryList) throws IOException {
        StringWriter out = new StringWriter();
        JsonWriter writer = new JsonWriter(out);
        writer.setIndent("  ");
        writeKeywordArray(writer, entryList);
        // Closing flushes the writer, so the buffer is read only afterwards; an empty list gives
        // an empty array.
        writer.close();
        return out.getBuffer().toString();
    }

    private static void writeKeywordArray(JsonWriter writer, List<Submap> entryList) throws IOException {
        writer.beginArray();
        for (Submap entry : entryList) {
            writeKeywordEntry(writer, entry);
        }
        writer.endArray();
    }

    private static void writeKeywordEntry(JsonWriter writer, Submap keyw) throws IOException {
        writer.beginObject();
        // Each object carries sid (from the submap id), uid, keyword and orientation; no bitmap is
        // written.
        writer.name("sid").value(keyw.getSubmapId());
        writer.name("uid").value(keyw.getUserId());
        writeNullableField(writer, "keyword", keyw.getKeyword());
        writer.name("orientation").value(keyw.getOrientation());
        writer.endObject();
    }

    /**
     * Writes an explicit JSON null for a missing value so the key is always present.
     */
    private static void writeNullableField(JsonWriter writer, String fieldName, String value) throws IOException {
        if (value != null) {
            writer.name(fieldName).value(value);
        } else {
            writer.name(fieldName).nullValue();
        }
    }

}
