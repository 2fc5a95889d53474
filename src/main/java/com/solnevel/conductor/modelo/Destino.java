package com.solnevel.conductor.modelo;

/**
 * A destination of an order.
 */
public class Destino {

    /** Distance to the destination, in km. */
    private Double desDis;

    public Double getDesDis() {
        return desDis;
    }
}
