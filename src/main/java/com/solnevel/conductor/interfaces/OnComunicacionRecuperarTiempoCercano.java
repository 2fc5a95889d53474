/*
 * Receives the unparsed body of the rastreo/cercano/tiempo call from ApiKtaxi.
 */
package com.solnevel.conductor.interfaces;

import okhttp3.ResponseBody;

public interface OnComunicacionRecuperarTiempoCercano {
    void respuestaRecuperarTiempoCercano(ResponseBody responseBody);
}
