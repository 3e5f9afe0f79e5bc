/*
 * Parcelable holder for an incoming call's caller, room name, ticket and an optional Gson
 * JsonObject extra. The extra crosses the parcel as its JSON text and is parsed back with
 * CallRequest.jsStringToJsonObject, so a null extra stays null. writeToParcel and the Parcel
 * constructor must use the same field order.
 */
package com.teltario.robotrtcsdk.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.JsonObject;

public class CallEvent implements Parcelable {

    private final static String TAG = "CallEvent";
    private String caller;
    private String roomName;
    private String asusTicket;
    private JsonObject extra;

    /**
     * The ticket and extra start as null. CalleeFragment.Builder.build sets the ticket later.
     */
    public CallEvent(String caller, String roomName) {
        this.caller = caller;
        this.roomName = roomName;
    }

    public String getCaller() {
        return caller;
    }

    public void setCaller(String caller) {
        this.caller = caller;
    }

    public String getRoomName() {
        return roomName;
    }

    public void setRoomName(String roomName) {
        this.roomName = roomName;
    }

    public String getAsusTicket() {
        return this.asusTicket;
    }

    public void setAsusTicket(String ticket) {
        this.asusTicket = ticket;
    }

    public JsonObject getExtra() {
        return extra;
    }

    public void setExtra(JsonObject extras) {
        this.extra = extras;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.caller);
        dest.writeString(this.roomName);
        dest.writeString(this.asusTicket);
        // A null extra is written as a null string rather than the text "null", so reading
        // restores null.
        dest.writeString(this.extra == null ? null : this.extra.toString());
    }

    /**
     * Reads in the same order writeToParcel writes: caller, room name, ticket, extra. Reordering
     * either side would shift every field.
     */
    protected CallEvent(Parcel in) {
        this.caller = in.readString();
        this.roomName = in.readString();
        this.asusTicket = in.readString();
        String extra = in.readString();
        this.extra = CallRequest.jsStringToJsonObject(extra);
    }

    public static final Creator<CallEvent> CREATOR = new Creator<CallEvent>() {
        @Override
        public CallEvent createFromParcel(Parcel source) {
            return new CallEvent(source);
        }

        @Override
        public CallEvent[] newArray(int size) {
            return new CallEvent[size];
        }
    };

    @Override
    public int describeContents() {
        // Zero means the parcel carries no special objects such as file descriptors.
        return 0;
    }


}
