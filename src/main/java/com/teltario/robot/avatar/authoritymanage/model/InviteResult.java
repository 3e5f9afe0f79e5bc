/*
 * Wraps one invite outcome, chosen from four enum codes and assigned only in the constructor.
 */
package com.teltario.robot.avatar.authoritymanage.model;

public class InviteResult {
    public enum InviteResultCode{
        AlreadyBlock,
        AlreadyAccept,
        NonExisted,
        Existed
    }
    private InviteResultCode code;
    public InviteResult(InviteResultCode code){
        this.code = code;
    }
}
