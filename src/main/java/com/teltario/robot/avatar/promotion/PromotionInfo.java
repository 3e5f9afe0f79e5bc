/*
 * Parses the push attachment once in the constructor and answers each getter by a key lookup on
 * that object.
 */
package com.teltario.robot.avatar.promotion;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A promotion card as a NOTIFICATION_PROMOTION push describes it in its attachment JSON. Colours
 * are ARGB hex strings ("ff0096ff"); missing values are empty strings.
 */
public class PromotionInfo {
    private JSONObject json;

    public PromotionInfo(String attachmentJson) {
        try {
            json = new JSONObject(attachmentJson);
        } catch (JSONException e) {
            // Text that isn't valid JSON gives an empty object, so every getter then returns ""
            // instead of throwing.
            json = new JSONObject();
        }
    }

    private String get(String key) {
        // optString turns non-string values into text (a number 5 gives "5"), and an absent key
        // gives "".
        return json.optString(key, "");
    }

    public String getType() { return get("type"); }
    public String getFallbackType() { return get("fallback_type"); }
    public String getIconUrl() { return get("icon_url"); }
    /**
     * The colour getters return the raw hex text; nothing here parses or checks it.
     */
    public String getPrimaryColor() { return get("primary_color"); }
    public String getSecondaryColor() { return get("secondary_color"); }
    public String getTitle() { return get("title"); }
    public String getTitleColor() { return get("title_color"); }
    public String getSubTitle() { return get("sub_title"); }
    public String getSubTitleColor() { return get("sub_title_color"); }
    public String getContent() { return get("content"); }
    public String getContentColor() { return get("content_color"); }
    public String getPeriodText() { return get("period_text"); }
    public String getPeriodColor() { return get("period_color"); }
    public String getButtonText() { return get("button_text"); }
    public String getButtonColor() { return get("button_color"); }
}
