/*
 * Holds a label plus received and sent counters for wifi, gprs and mobile, all starting at 0 and
 * exposed as public fields and plain accessors. Nothing here adds, resets or checks the values.
 */
package com.obvalin.teatalk.model;

public class TrafficCounter {

    public String label;

    /**
     * Each Rx/Tx pair is independent, and the setters overwrite rather than accumulate, so callers
     * add any deltas themselves.
     */
    public long wifiRx = 0L;
    public long wifiTx = 0L;
    public long gprsRx = 0L;
    public long gprsTx = 0L;
    public long mobileRx = 0L;
    public long mobileTx = 0L;

    public void setLabel(String label) {
        this.label = label;
    }

    public long getWifiRx() {
        return wifiRx;
    }

    public void setWifiRx(long wifiRx) {
        this.wifiRx = wifiRx;
    }

    public long getWifiTx() {
        return wifiTx;
    }

    public void setWifiTx(long wifiTx) {
        this.wifiTx = wifiTx;
    }

    public long getGprsRx() {
        return gprsRx;
    }

    public void setGprsRx(long gprsRx) {
        this.gprsRx = gprsRx;
    }

    public long getGprsTx() {
        return gprsTx;
    }

    public void setGprsTx(long gprsTx) {
        this.gprsTx = gprsTx;
    }

    public long getMobileRx() {
        return mobileRx;
    }

    public void setMobileRx(long mobileRx) {
        this.mobileRx = mobileRx;
    }

    public long getMobileTx() {
        return mobileTx;
    }

    public void setMobileTx(long mobileTx) {
        this.mobileTx = mobileTx;
    }

}
