/*
 * Receives from a request list, for one Solicitud, a time value or a masTiempo event.
 */
package com.solnevel.conductor.interfaces;

import com.solnevel.conductor.modelo.Solicitud;

public interface OnComunicacionListaAdapter {
    void enviarTiempo(int tiempo, Solicitud solicitud);

    void masTiempo(Solicitud solicitud);
}
