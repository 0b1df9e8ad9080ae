/*
 * Tracks an int and the value before it, both -1 until first set; getValue returns the newest.
 */
package com.obvalin.teatalk.model;

public class ValueHistory {
    private int current = -1;
    private int previous = -1;

    public void setValue(int currentValue) {
        this.previous = current;
        this.current = currentValue;
    }

    public int getValue() {
        return current;
    }
}
