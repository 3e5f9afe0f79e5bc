/*
 * Wraps one String set in the constructor, with no getter.
 */
package com.teltario.robot.multimediashare.model;

public class StringHolder {

    private String value;

    public StringHolder(String value) {
        this.value = value;
    }
}
