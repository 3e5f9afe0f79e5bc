/*
 * Answers relation questions about a person or robot id from two sources: the accepted persons
 * held by PersonRegistry and two content-provider tables, contacts and bound robots. A single
 * eagerly built instance is shared; it keeps no state of its own, so each answer is read fresh.
 */
package com.teltario.robot.avatar.authoritymanage.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.teltario.robot.avatar.authoritymanage.constant.AuthorityModels;
import com.teltario.robot.avatar.authoritymanage.model.PersonInfo;
import com.teltario.robot.avatar.authoritymanage.model.PersonRegistry;
import com.teltario.robot.contentprovider.ContentUris2;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class FamilyRelationUtils {
    private static FamilyRelationUtils instance = new FamilyRelationUtils();

    public static FamilyRelationUtils getInstance() {
        return instance;
    }

    /**
     * Parses "cusid" from the JSON text and compares it with getName() of each accepted person. On
     * bad JSON the cusid stays empty but the scan still runs; a null or empty list gives false.
     */
    public boolean isInContactList(String data) {
        String cusid = "";
        try {
            JSONObject jo = new JSONObject(data);
            cusid = jo.optString("cusid");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        boolean isExisted = false;
        ArrayList<PersonInfo> contactList = PersonRegistry.getInstance().getAcceptedPersons();
        if (contactList != null && contactList.size() > 0) {
            for (PersonInfo personInfo : contactList) {
                if (TextUtils.equals(personInfo.getName(), cusid)) {
                    isExisted = true;
                    break;
                }
            }
        }
        return isExisted;
    }


    /**
     * Contacts are checked before family status. For example, an id with a contacts row and a bind
     * row in state "acceptInvite" gives family. An id with only a contacts row gives contact, and
     * an id with no contacts row gives other without querying the bind table.
     */
    public int getRelationType(Context context, String peopleUID) {
        if (hasContact(context, peopleUID)) {
            if (isFamilyMember(context, peopleUID)) {
                return AuthorityModels.PersonRelation.family.getValue();
            }
            return AuthorityModels.PersonRelation.contact.getValue();
        }
        return AuthorityModels.PersonRelation.other.getValue();
    }

    private boolean hasContact(Context context, String robotUID) {
        boolean result = false;
        ContentResolver resolver = context.getContentResolver();
        // Any returned row is enough; the loop just walks the cursor to the end. A null cursor
        // counts as not found.
        Cursor c = resolver.query(ContentUris2.Contacts.contentUri, new String[]{"_id"}, "uid=?", new String[]{robotUID}, null);
        if (c != null) {
            try {
                while (c.moveToNext()) {
                    result = true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                c.close();
            }
        }

        return result;
    }

    private boolean isFamilyMember(Context context, String robotUID) {
        boolean result = false;
        ContentResolver resolver = context.getContentResolver();
        Cursor c = resolver.query(ContentUris2.BindRobotList.contentUri, new String[]{"user_state"}, "robot_uid=?", new String[]{robotUID}, null);
        if (c != null) {
            try {
                while (c.moveToNext()) {
                    try {
                        // A match is case-sensitive and counts either "acceptInvite" or "OK" on
                        // any row. A read error on one row is logged and the scan goes on.
                        if (TextUtils.equals("acceptInvite", c.getString(0)) || TextUtils.equals("OK", c.getString(0))) {
                            result = true;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                c.close();
            }
        }

        return result;
    }

    public boolean isInviteAccepted(Context context, String robotUID) {
        boolean accepted = false;
        ContentResolver resolver = context.getContentResolver();
        Cursor c = resolver.query(ContentUris2.BindRobotList.contentUri, new String[]{"user_state"}, "robot_uid=? ", new String[]{robotUID}, null);

        if (c != null) {
            try {
                // Only the first row is checked
                if (c.moveToNext() && "OK".equalsIgnoreCase(c.getString(0))) {
                    accepted = true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                c.close();
            }
        }
        return accepted;
    }

}
