package com.solnevel.conductor.modelo;

/**
 * A taximeter tariff, with day (D) and night (N) values.
 */
public class Tarifa {

    /** Minimum speed in km/h below which waiting time is charged. */
    private double b;
    /** When the day and the night tariffs begin, "HH:mm". */
    private String hD;
    private String hN;
    /** Start cost. */
    private double aD;
    private double aN;
    /** Cost per km. */
    private double kmD;
    private double kmN;
    /** Cost per waiting minute. */
    private double minD;
    private double minN;
    /** Minimum fare. */
    private double cD;
    private double cN;
    /** 1: distance or waiting time by speed; 2: both each tick. */
    private int tipo;
    private int editarCostoC;
    /** 1: variable tariff, with cv (cost per km) beyond kv km. */
    private int itv;
    private double cvD;
    private double cvN;
    private double kvD;
    private double kvN;
    /** Rounding step of the fare. */
    private double vV;

    public double getB() {
        return b;
    }

    public String gethD() {
        return hD;
    }

    public String gethN() {
        return hN;
    }

    public double getaD() {
        return aD;
    }

    public double getaN() {
        return aN;
    }

    public double getKmD() {
        return kmD;
    }

    public double getKmN() {
        return kmN;
    }

    public double getMinD() {
        return minD;
    }

    public double getMinN() {
        return minN;
    }

    public double getcD() {
        return cD;
    }

    public double getcN() {
        return cN;
    }

    public int getTipo() {
        return tipo;
    }

    public int getEditarCostoC() {
        return editarCostoC;
    }

    public int getItv() {
        return itv;
    }

    public double getCvD() {
        return cvD;
    }

    public double getCvN() {
        return cvN;
    }

    public double getKvD() {
        return kvD;
    }

    public double getKvN() {
        return kvN;
    }

    public double getvV() {
        return vV;
    }
}
