/*
 * Parcelable description of an outgoing call, holding callee, type, ticket and an optional Gson
 * JsonObject extra. It also offers static converters between JSON text, org.json JSONObject and
 * Bundle. When parcelled, the extra travels as JSON text and is rebuilt by jsStringToJsonObject,
 * which keeps a missing extra as null. CallEvent reuses that same parser for its own extra.
 */
package com.teltario.robotrtcsdk.model;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class CallRequest implements Parcelable {
    private final static String TAG = "CallRequest";
    /**
     * These are the two predefined values for the type field. The constructor does not check that
     * type is one of them.
     */
    public final static String TYPE_VIDEOCALL   = "type_video_call";
    public final static String TYPE_HOMECAM     = "type_home_cam";

    private String callee;
    private String type;
    private JsonObject extra;
    private String asusTicket;

    /**
     * The extra starts as null and is only set through setExtra.
     */
    public CallRequest(String asusTicket, String callee, String type) {
        this.asusTicket = asusTicket;
        this.callee = callee;
        this.type = type;
    }

    public String getCallee() {
        return callee;
    }

    public void setCallee(String callee) {
        this.callee = callee;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public JsonObject getExtra() {
        return extra;
    }

    public void setExtra(JsonObject extras) {
        this.extra = extras;
    }

    public String getAsusTicket() {
        return asusTicket;
    }

    public void setAsusTicket(String asusTicket) {
        this.asusTicket = asusTicket;
    }

    /**
     * Returns null, not the text "null", when there is no extra, so writeToParcel can write a null
     * string.
     */
    public String getExtrasJsonString() {
        JsonObject jsonObject = this.getExtra();
        return jsonObject == null ? null : jsonObject.toString();
    }

    /**
     * Copies every Bundle entry into a JSONObject. When put rejects a value, for example a NaN or
     * infinite double, the JSONException is swallowed and that key is left out.
     */
    private static JSONObject parseBundleToJson(Bundle extras) {
        JSONObject jsonObject = new JSONObject();
        for (String key: extras.keySet()) {
            try {
                jsonObject.put(key, extras.get(key));
            } catch (JSONException ignored) {}
        }
        return jsonObject;
    }

    /**
     * Gives null instead of throwing when the text does not parse. For example, {"a":1} becomes a
     * Bundle holding the string "1" under "a".
     */
    public static Bundle jsonStringToBundle(String stringExtra) {
        try {
            JSONObject jsonObject = toJsonObject(stringExtra);
            return jsonToBundle(jsonObject);
        } catch (JSONException e) {
            return null;
        }
    }

    public static JSONObject toJsonObject(String extra) throws JSONException {
        return new JSONObject(extra);
    }

    /**
     * Every value is stored with putString, because getString turns numbers, booleans and nested
     * objects into their text. For example, {"n":2,"o":{"x":true}} gives n="2" and o="{"x":true}".
     */
    public static Bundle jsonToBundle(JSONObject jsonObject) throws JSONException {
        Bundle bundle = new Bundle();
        Iterator iterator = jsonObject.keys();
        while (iterator.hasNext()){
            String key = (String) iterator.next();
            bundle.putString(key, jsonObject.getString(key));
        }
        return bundle;
    }

    /**
     * A missing extra (null) stays null.
     */
    public static JsonObject jsStringToJsonObject(String json) {
        // Otherwise the text must be a JSON object. Malformed text makes the parser throw, and an
        // array such as "[1]" makes getAsJsonObject throw IllegalStateException.
        if (json == null) {
            return null;
        }
        JsonParser jsonParser = new JsonParser();
        return jsonParser.parse(json).getAsJsonObject();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order is callee, type, ticket, extra, which is not the order of the public
        // constructor's arguments. The Parcel constructor below must read in this order.
        dest.writeString(this.callee);
        dest.writeString(this.type);
        dest.writeString(this.asusTicket);
        dest.writeString(this.getExtrasJsonString());
    }

    /**
     * Mirrors writeToParcel field for field. The last string is the extra's JSON text, or null.
     */
    protected CallRequest(Parcel in) {
        this.callee = in.readString();
        this.type = in.readString();
        this.asusTicket = in.readString();
        String remoteExtra = in.readString();
        this.extra = jsStringToJsonObject(remoteExtra);
    }

    /**
     * Android uses CREATOR to rebuild CallRequest objects and arrays from a Parcel.
     */
    public static final Creator<CallRequest> CREATOR = new Creator<CallRequest>() {
        @Override
        public CallRequest createFromParcel(Parcel source) {
            return new CallRequest(source);
        }

        @Override
        public CallRequest[] newArray(int size) {
            return new CallRequest[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }
}
