/*
 * Builds sixteen movement commands as JSON strings, each with translation, rotation and interval
 * values, and returns them through one getter per preset. buildPresets must run before any getter,
 * because every preset field is null until then. Presets named forward have positive translation
 * and backward ones negative. Left ones have negative rotation or zero, and right ones positive or
 * zero. Slow and fast variants differ only in magnitudes: 0.1 versus 0.2 translation for straight
 * moves, 0.15 versus 0.5 rotation for pure turns, and swapped 0.1/0.2 pairs for diagonals.
 */
package com.teltario.robot.homecam.utils;

import org.json.JSONException;
import org.json.JSONObject;

public class PresetCommands {
    /**
     * All values are Java strings, so the JSON holds them as quoted string values such as "0.1"
     * rather than numbers.
     */
    private final String zero = "0";
    private final String one = "1";
    private final String stepSmall = "0.1";
    private final String stepMedium = "0.15";
    private final String stepLarge = "0.2";
    private final String stepXLarge = "0.5";
    private final String negativeStepSmall = "-0.1";
    private final String negativeStepMedium = "-0.15";
    private final String negativeStepLarge = "-0.2";
    private final String negativeStepXLarge = "-0.5";
    /**
     * Every preset has exactly these three keys, and interval is "1" in all of them.
     */
    private final String keyTranslation = "translation";
    private final String keyRotation = "rotation";
    private final String keyInterval = "interval";
    private String presetForwardSlow;
    private String presetForwardFast;
    private String presetBackwardSlow;
    private String presetBackwardFast;
    private String presetTurnLeftSlow;
    private String presetTurnLeftFast;
    private String presetTurnRightSlow;
    private String presetTurnRightFast;
    private String presetForwardLeftSlow;
    private String presetForwardLeftFast;
    private String presetForwardRightSlow;
    private String presetForwardRightFast;
    private String presetBackwardLeftSlow;
    private String presetBackwardLeftFast;
    private String presetBackwardRightSlow;
    private String presetBackwardRightFast;

    public void buildPresets() {
        try {
            // For example, this preset serialises translation "0.1", rotation "0" and interval
            // "1".
            presetForwardSlow = new JSONObject().put(keyTranslation, stepSmall).put(keyRotation, zero).put(keyInterval, one).toString();
            presetForwardFast = new JSONObject().put(keyTranslation, stepLarge).put(keyRotation, zero).put(keyInterval, one).toString();
            presetBackwardSlow = new JSONObject().put(keyTranslation, negativeStepSmall).put(keyRotation, zero).put(keyInterval, one).toString();
            presetBackwardFast = new JSONObject().put(keyTranslation, negativeStepLarge).put(keyRotation, zero).put(keyInterval, one).toString();
            // Pure turns keep translation at zero and change only the rotation, with magnitude
            // 0.15 when slow and 0.5 when fast.
            presetTurnLeftSlow = new JSONObject().put(keyTranslation, zero).put(keyRotation, negativeStepMedium).put(keyInterval, one).toString();
            presetTurnLeftFast = new JSONObject().put(keyTranslation, zero).put(keyRotation, negativeStepXLarge).put(keyInterval, one).toString();
            presetTurnRightSlow = new JSONObject().put(keyTranslation, zero).put(keyRotation, stepMedium).put(keyInterval, one).toString();
            presetTurnRightFast = new JSONObject().put(keyTranslation, zero).put(keyRotation, stepXLarge).put(keyInterval, one).toString();
            // A slow diagonal pairs translation 0.1 with rotation 0.2, and the fast one swaps them
            // to 0.2 and 0.1. The fast variant therefore moves farther per command but turns less.
            presetForwardLeftSlow = new JSONObject().put(keyTranslation, stepSmall).put(keyRotation, negativeStepLarge).put(keyInterval, one).toString();
            presetForwardLeftFast = new JSONObject().put(keyTranslation, stepLarge).put(keyRotation, negativeStepSmall).put(keyInterval, one).toString();
            presetForwardRightSlow = new JSONObject().put(keyTranslation, stepSmall).put(keyRotation, stepLarge).put(keyInterval, one).toString();
            presetForwardRightFast = new JSONObject().put(keyTranslation, stepLarge).put(keyRotation, stepSmall).put(keyInterval, one).toString();
            // Backward diagonals keep the rotation sign of the forward diagonal on the same side;
            // only the translation is negated.
            presetBackwardLeftSlow = new JSONObject().put(keyTranslation, negativeStepSmall).put(keyRotation, negativeStepLarge).put(keyInterval, one).toString();
            presetBackwardLeftFast = new JSONObject().put(keyTranslation, negativeStepLarge).put(keyRotation, negativeStepSmall).put(keyInterval, one).toString();
            presetBackwardRightSlow = new JSONObject().put(keyTranslation, negativeStepSmall).put(keyRotation, stepLarge).put(keyInterval, one).toString();
            presetBackwardRightFast = new JSONObject().put(keyTranslation, negativeStepLarge).put(keyRotation, stepSmall).put(keyInterval, one).toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null until buildPresets has run; the same applies to every getter below.
     */
    public String getPresetForwardSlow() {
        return presetForwardSlow;
    }

    public String getPresetForwardFast() {
        return presetForwardFast;
    }

    public String getPresetBackwardSlow() {
        return presetBackwardSlow;
    }

    public String getPresetBackwardFast() {
        return presetBackwardFast;
    }

    public String getPresetTurnLeftSlow() {
        return presetTurnLeftSlow;
    }

    public String getPresetTurnLeftFast() {
        return presetTurnLeftFast;
    }

    public String getPresetTurnRightSlow() {
        return presetTurnRightSlow;
    }

    public String getPresetTurnRightFast() {
        return presetTurnRightFast;
    }

    public String getPresetForwardLeftSlow() {
        return presetForwardLeftSlow;
    }

    public String getPresetForwardLeftFast() {
        return presetForwardLeftFast;
    }

    public String getPresetForwardRightSlow() {
        return presetForwardRightSlow;
    }

    public String getPresetForwardRightFast() {
        return presetForwardRightFast;
    }

    public String getPresetBackwardLeftSlow() {
        return presetBackwardLeftSlow;
    }

    public String getPresetBackwardLeftFast() {
        return presetBackwardLeftFast;
    }

    public String getPresetBackwardRightSlow() {
        return presetBackwardRightSlow;
    }

    public String getPresetBackwardRightFast() {
        return presetBackwardRightFast;
    }
}
