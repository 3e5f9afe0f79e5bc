/*
 * Integer codes for contact relationships, from NORELATIONSHIP at 0 up to BLOCKING at 4, read
 * through getRelation.
 */
package com.teltario.robot.contentprovider.type;

public enum ContactRelation {
  BLOCKING(4),
  ISCONTACT(3),
  OTHERINVITE(2),
  INVITE(1),
  NORELATIONSHIP(0);

  private int relation;

  private ContactRelation(int relation) {
    this.relation = relation;
  }

  public int getRelation() {
    return relation;
  }
}
