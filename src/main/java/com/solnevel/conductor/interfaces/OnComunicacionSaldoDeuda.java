/*
 * Receives the three replies of the debt and balance calls: the debt list, the balance, and the
 * result of paying one debt.
 */
package com.solnevel.conductor.interfaces;

import com.solnevel.conductor.modelo.ResponseApi;
import com.solnevel.conductor.modelo.ResponseDeuda;
import com.solnevel.conductor.modelo.ResponseSaldo;

public interface OnComunicacionSaldoDeuda {
    void respuestaListaDeuda(ResponseDeuda responseDeuda);

    void respuestaListaSaldo(ResponseSaldo responseSaldo);

    void respuestaPagoDeuda(ResponseApi responseApi);
}
