/*
 * Mutable holder for one contact row, filled by the search screen and drawn by the adapter. It
 * carries identity (uid, contactId), display data (name, nickname, avatar bitmap and its encoded
 * bytes), phone and call-log values, and the relation value that picks a row's controls. Accessors
 * only store and return fields. getCallIconRes and isSameValue are the only methods with logic.
 */
package com.teltario.robot.contentprovider.ui.model;

import android.graphics.Bitmap;

import com.teltario.robot.contentprovider.R;
import com.teltario.robot.contentprovider.type.CallType;
import com.teltario.robot.contentprovider.type.ContactRelation;

public class ContactItem {

    private String summary = "";

    /**
     * Set by the adapter's getView to the row position each time the item is drawn.
     */
    private int rowIndex = -1;
    private int contactId = -1;
    private String uid = "";
    private String name = "";
    private Bitmap avatar = null;
    /**
     * Encoded image data kept alongside the decoded avatar. The sample rows set both from the same
     * bytes.
     */
    private byte[] avatarBytes = null;
    private String nickname = "";
    private String phoneNumber = "";
    private String accountName = "";
    private int callType = -1;
    private int duration = -1;
    private int position = -1;
    /**
     * An item that never gets setRelation keeps NORELATIONSHIP and is shown with the add icon.
     */
    private int relation = ContactRelation.NORELATIONSHIP.getRelation();

    public void setRowIndex(int rowIndex) {
        this.rowIndex = rowIndex;
    }

    public void setContactId(int contactId) {
        this.contactId = contactId;
    }

    public int getContactId() {
        return contactId;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getUid() {
        return uid;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setAvatar(Bitmap avatar) {
        this.avatar = avatar;
    }

    public Bitmap getAvatar() {
        return avatar;
    }

    public void setAvatarBytes(byte[] avatarBytes) {
        this.avatarBytes = avatarBytes;
    }

    public byte[] getAvatarBytes() {
        return avatarBytes;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public String getNickname() {
        return nickname;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setAccountName(String accountName) {
        this.accountName = accountName;
    }

    public String getAccountName() {
        return accountName;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public void setCallType(int callType) {
        this.callType = callType;
    }

    public int getCallType() {
        return callType;
    }

    /**
     * Maps callType to an outgoing, incoming or missed call icon. Any other value, including the
     * -1 default, gives 0, which is not a valid resource id.
     */
    public int getCallIconRes() {
        if (callType == CallType.OUTGOING_CALL.getCode()) {
            return R.drawable.up_asus_toby_icon_callout;
        } else if (callType == CallType.INCOMING_CALL.getCode()) {
            return R.drawable.up_asus_toby_icon_callin;
        } else if (callType == CallType.MISSED_CALL.getCode()) {
            return R.drawable.up_asus_toby_icon_missred;
        } else {
            return 0;
        }
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public void setRelation(int relation) {
        this.relation = relation;
    }

    public int getRelation() {
        return relation;
    }

    /**
     * Plain int equality returned as a boxed Boolean. The adapter's if conditions auto-unbox it,
     * so isSameValue(2, 2) is true.
     */
    public static Boolean isSameValue(int value1, int value2){
        if(value1==value2){
            return true;
        }else{
            return false;
        }
    }

}
