/*
 * Maps contact authority states to the integer codes stored in the state column: family 1, waiting
 * 0, block -1.
 */
package com.teltario.robot.contentprovider.type;

public class AuthorityStates {
    public enum AuthorityState{
        family(1),
        waiting(0),
        block(-1);

        private int code;

        AuthorityState(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }
    }
}
