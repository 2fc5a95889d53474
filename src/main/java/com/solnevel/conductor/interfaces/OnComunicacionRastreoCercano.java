/*
 * Receives the parsed reply of the rastreo/cercano call, unlike ApiKtaxi's nested interface.
 */
package com.solnevel.conductor.interfaces;

import com.solnevel.conductor.modelo.ResponseApi;

public interface OnComunicacionRastreoCercano {
    void respuestaRastreoCercano(ResponseApi responseApi);
}
