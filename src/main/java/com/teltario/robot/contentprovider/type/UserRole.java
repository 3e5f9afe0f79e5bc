/*
 * Role levels; any level above COMMONUSER's 0 counts as admin in admin uid lookups.
 */
package com.teltario.robot.contentprovider.type;

public enum  UserRole {

  SUPERADMIN(2),
  ADMIN(1),
  COMMONUSER(0);

  private int level;
  private UserRole(int level) {
    this.level = level;
  }

  public int getLevel() {
    return level;
  }
}
