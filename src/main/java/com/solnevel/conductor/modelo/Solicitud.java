package com.solnevel.conductor.modelo;

import java.util.List;

/**
 * An incoming request (a ride, or an order when pedido is true), as the server sends it.
 */
public class Solicitud {

    private int idSolicitud;
    private double latitud;
    private double longitud;
    /** Offered arrival times, in minutes. */
    private List<Integer> tiempos;
    private String lugarCompra;
    private String barrio;
    private String callePrincipal;
    private String calleSecundaria;
    private boolean pedido;
    /** An order's destinations. */
    private List<Destino> lD;
    /** 1 while the client's GPS is connected. */
    private int conP;
    private double propina;
    private int tipoFormaPago;
    /** An order's type. */
    private int t;
    private String color;
    /** From the driver to the client, in km and minutes. */
    private double distancia;
    private int tiempo;

    public int getIdSolicitud() {
        return idSolicitud;
    }

    public double getLatitud() {
        return latitud;
    }

    public double getLongitud() {
        return longitud;
    }

    public List<Integer> getTiempos() {
        return tiempos;
    }

    public String getLugarCompra() {
        return lugarCompra;
    }

    public String getBarrio() {
        return barrio;
    }

    public String getCallePrincipal() {
        return callePrincipal;
    }

    public String getCalleSecundaria() {
        return calleSecundaria;
    }

    public boolean isPedido() {
        return pedido;
    }

    public List<Destino> getlD() {
        return lD;
    }

    public int getConP() {
        return conP;
    }

    public double getPropina() {
        return propina;
    }

    public int getTipoFormaPago() {
        return tipoFormaPago;
    }

    public int getT() {
        return t;
    }

    public String getColor() {
        return color;
    }

    public double getDistancia() {
        return distancia;
    }

    public int getTiempo() {
        return tiempo;
    }
}
