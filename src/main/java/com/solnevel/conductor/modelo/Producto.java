/*
 * Read-only product of an order: quantity, title, subtitle and cost. It has only getters, so its
 * values come from whatever fills the fields directly.
 */
package com.solnevel.conductor.modelo;

/**
 * A product of an order.
 */
public class Producto {

    private int cantidad;
    private String titulo;
    private String subTitulo;
    private double costo;

    public int getCantidad() {
        return cantidad;
    }

    public String getTitulo() {
        return titulo;
    }

    public String getSubTitulo() {
        return subTitulo;
    }

    public double getCosto() {
        return costo;
    }
}
