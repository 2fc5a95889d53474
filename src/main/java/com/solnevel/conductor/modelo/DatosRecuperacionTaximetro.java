package com.solnevel.conductor.modelo;

/**
 * What a trip left saved for its recovery after a restart: the distance travelled, in metres.
 */
public class DatosRecuperacionTaximetro {

    private Distancia distancia;

    public Distancia getDistancia() {
        return distancia;
    }

    public static class Distancia {
        private double valor;

        public double getValor() {
            return valor;
        }
    }
}
