/*
 * Holds the taxi meter's Bluetooth link state in the process-wide Application object, so every
 * screen and service reading it through the application context sees the same state, address, name
 * and auto-connect flag for as long as the process lives.
 */
package com.solnevel.conductor.extras;

import android.app.Application;

import com.solnevel.conductor.utils.taximetro.ble.EBtDeviceState;

/**
 * The application: holds the taxi meter's Bluetooth link state, which outlives the screens and
 * services that use it.
 */
public class ktaxiDriverAplication extends Application {

    /**
     * Starts disconnected with an empty address and a null name, so readers see a defined state
     * before any link is made; autoConn starts false.
     */
    private EBtDeviceState deviceState = EBtDeviceState.STATE_DISCONNECTED;
    private String btAddress = "";
    private String btName;
    private boolean autoConn;

    public EBtDeviceState getDeviceState() {
        return deviceState;
    }

    public void setDeviceState(EBtDeviceState deviceState) {
        this.deviceState = deviceState;
    }

    public String getBtAddress() {
        return btAddress;
    }

    public void setBtAddress(String btAddress) {
        this.btAddress = btAddress;
    }

    public String getBtName() {
        return btName;
    }

    public void setBtName(String btName) {
        this.btName = btName;
    }

    public boolean isAutoConn() {
        return autoConn;
    }

    public void setAutoConn(boolean autoConn) {
        this.autoConn = autoConn;
    }
}
