/*
 * Reply of usuario/deuda, parsed by Gson: a status plus the list of debts. The list stays null
 * when the JSON lacks deudas.
 */
package com.solnevel.conductor.modelo;

import java.util.List;

/**
 * A user's unpaid debts.
 */
public class ResponseDeuda {

    private int estado;
    private List<Deuda> deudas;

    public int getEstado() {
        return estado;
    }

    public List<Deuda> getDeudas() {
        return deudas;
    }

    /**
     * One debt; its idDeuda is the value that pagarDeuda sends back to pay it.
     */
    public static class Deuda {
        private int idDeuda;
        private double valor;
        private String descripcion;

        public int getIdDeuda() {
            return idDeuda;
        }

        public double getValor() {
            return valor;
        }

        public String getDescripcion() {
            return descripcion;
        }
    }
}
