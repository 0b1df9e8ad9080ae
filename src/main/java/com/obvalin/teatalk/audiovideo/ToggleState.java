/*
 * Abstract base holding one enabled flag, false until setEnabled or package code changes it.
 */
package com.obvalin.teatalk.audiovideo;

public abstract class ToggleState {

    boolean enabled = false;

    public ToggleState() {

    }

    public boolean getEnabled() {
        return enabled;
    }

    public void setEnabled(boolean value) {
        this.enabled = value;
    }
}
