package com.teltario.robot.avatar.authoritymanage.constant;

/**
 * Maps three authority ranks to the int codes 2, 1 and 0, which getValue returns.
 */
public enum AuthorityLevel {
    SUPERADMIN(2),
    ADMIN(1),
    COMMONUSER(0);
    private  int value;
    private AuthorityLevel(int value) {
        this.value = value;
    }
    public int getValue() {
        return value;
    }

}
