/*
 * Message body carried as a CinParameter of type -1, with a size cap on stored values and
 * shortened printing of long bodies.
 */
package com.dalnetix.cintransaction.cinmessage;

/**
 * A message body parameter. Values longer than 65535 bytes are rejected.
 */
public class BodyMessage extends CinParameter {
    public BodyMessage() {
        super((byte) -1);
    }

    public BodyMessage(byte[] data) {
        super((byte) -1, data);
    }

    public BodyMessage(String data) {
        super((byte) -1, data);
    }

    @Override
    public void setValue(byte[] v) {
        if (v == null) {
            this.value = null;
            return;
        }

        // Short.MAX_VALUE * 2 + 1 is 65535, so a 65536-byte array clears the value instead of
        // being stored or throwing.
        if (v.length > Short.MAX_VALUE * 2 + 1) {
            this.value = null;
            return;
        }

        this.value = v;
    }

    @Override
    public String toString() {
        //Bodies longer than 255 are not printed
        if (getLength() > 255) {
            return "Body: TOOOOOOOOOOOOLOOOOOOONG";
        }

        return super.toString();
    }

    public String describeBody() {
        // Uses the same 255-length cutoff as toString; shorter bodies go through describe(false).
        if (getLength() > 255) {
            return "Body: TOOOOOOOOOOOOLOOOOOOONG";
        }

        return super.describe(false);
    }
}
