package com.solnevel.conductor.modelo;

/**
 * Generic reply of the API: a status (1 on success) and a message.
 */
public class ResponseApi {

    private int estado;
    private String mensaje;

    public int getEstado() {
        return estado;
    }

    public String getMensaje() {
        return mensaje;
    }
}
