/*
 * Connection states of the meter link with integer codes 0, 1 and 2; parse maps a code back, and
 * any code other than 1 or 2, such as 7, gives STATE_DISCONNECTED.
 */
package com.solnevel.conductor.utils.taximetro.ble;

public enum EBtDeviceState {
    STATE_DISCONNECTED(0),
    STATE_CONNECTING(1),
    STATE_CONNECTED(2);

    private int state;

    EBtDeviceState(int state) {
        this.state = state;
    }

    public int getState(){
        return this.state;
    }

    public static final EBtDeviceState parse(int state){
        if (state == 1)
            return STATE_CONNECTING;
        if (state == 2)
            return STATE_CONNECTED;
        return STATE_DISCONNECTED;
    }
}
