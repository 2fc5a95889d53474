package com.solnevel.conductor.modelo;

/**
 * Additional settings of the settings screen: the map zoom and the requests box.
 */
public class ConfiguracionesAdicionales {

    private int zoomMapa;
    private boolean estadoSolicitud;

    public int getZoomMapa() {
        return zoomMapa;
    }

    public void setZoomMapa(int zoomMapa) {
        this.zoomMapa = zoomMapa;
    }

    public boolean isEstadoSolicitud() {
        return estadoSolicitud;
    }

    public void setEstadoSolicitud(boolean estadoSolicitud) {
        this.estadoSolicitud = estadoSolicitud;
    }
}
