/*
 * Groups two enums: person relations, which carry the int codes 1, 0 and -1, and invite statuses,
 * which carry string labels.
 */
package com.teltario.robot.avatar.authoritymanage.constant;

public class AuthorityModels {
    public enum PersonRelation{
        family(1),
        contact(0),
        other(-1);

        private int value;
        private PersonRelation(int value){
            this.value = value;
        }
        public int getValue(){
            return value;
        }
    }

    public enum InviteStatus{
        /**
         * The ok and waiting labels are upper case, while the other labels match their constant
         * names exactly.
         */
        ok("OK"),
        acceptInvite("acceptInvite"),
        blockInvite("blockInvite"),
        unblockInvite("unblockInvite"),
        waiting("WAITING");

        private String label;

        private InviteStatus(String label){
            this.label = label;
        }
        public String getLabel() { return label;  }

    }
}
