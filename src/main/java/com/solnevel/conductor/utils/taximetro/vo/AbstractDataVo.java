/*
 * Holds the figures read from one taxi meter frame. TaxiMeterHelper.parse fills the wait time,
 * speed, distance and fare, and a subclass such as C2hVo marks the frame kind by its type.
 */
package com.solnevel.conductor.utils.taximetro.vo;

/**
 * The figures of one taxi meter frame.
 */
public abstract class AbstractDataVo {

    private String mode;
    /** Seconds. */
    private int passengerWaitTime;
    /** km/h. */
    private int carSpeed;
    /** km. */
    private double passengerTravelDistance;
    /** Hundredths, e.g. 1234 is 12.34. */
    private int totalFare;

    public void setMode(String mode) {
        this.mode = mode;
    }

    public int getPassengerWaitTime() {
        return passengerWaitTime;
    }

    public void setPassengerWaitTime(int passengerWaitTime) {
        this.passengerWaitTime = passengerWaitTime;
    }

    public int getCarSpeed() {
        return carSpeed;
    }

    public void setCarSpeed(int carSpeed) {
        this.carSpeed = carSpeed;
    }

    public double getPassengerTravelDistance() {
        return passengerTravelDistance;
    }

    /**
     * Set from the two distance bytes divided by 100; for example, bytes 0x04 0xD2 are 1234, which
     * gives 12.34 km.
     */
    public void setPassengerTravelDistance(double passengerTravelDistance) {
        this.passengerTravelDistance = passengerTravelDistance;
    }

    public int getTotalFare() {
        return totalFare;
    }

    /**
     * Three unsigned bytes hold at most 16777215 hundredths, so the value always fits in an int.
     */
    public void setTotalFare(int totalFare) {
        this.totalFare = totalFare;
    }
}
