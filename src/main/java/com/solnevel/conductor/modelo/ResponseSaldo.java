/*
 * Reply of usuario/saldo; Gson leaves estado and saldo at 0 when absent.
 */
package com.solnevel.conductor.modelo;

/**
 * A user's balance.
 */
public class ResponseSaldo {

    private int estado;
    private double saldo;

    public int getEstado() {
        return estado;
    }

    public double getSaldo() {
        return saldo;
    }
}
