/*
 * Fetches a user's debts and balance from the server and submits payment of one debt, reporting
 * each result to a single listener. Each of the three public methods builds a service proxy from
 * the inherited retrofit instance, queues one call and returns at once. If several are started
 * together, their results arrive in no guaranteed order. Each callback passes the parsed body on
 * HTTP 200 and null on any other status or on failure, through the listener method that belongs to
 * that request.
 */
package com.solnevel.conductor.presentador;

import android.util.Log;

import com.solnevel.conductor.interfaces.ApiKtaxi;
import com.solnevel.conductor.interfaces.OnComunicacionSaldoDeuda;
import com.solnevel.conductor.modelo.ResponseApi;
import com.solnevel.conductor.modelo.ResponseDeuda;
import com.solnevel.conductor.modelo.ResponseSaldo;

import java.net.HttpURLConnection;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class PresenterSaldoDeuda extends Presenter {
    private static final String TAG = PresenterSaldoDeuda.class.getName();
    /**
     * Package-private listener shared by all three requests; no local variable shadows it here, so
     * the callbacks reach it without qualification.
     */
    OnComunicacionSaldoDeuda onComunicacionSaldoDeuda;

    public PresenterSaldoDeuda(OnComunicacionSaldoDeuda onComunicacionSaldoDeuda) {
        this.onComunicacionSaldoDeuda = onComunicacionSaldoDeuda;

    }

    public void listaDeuda(int idUsuario) {
        ApiKtaxi.OnComunicacionDeuda onComunicacionDeuda = retrofit.create(ApiKtaxi.OnComunicacionDeuda.class);
        Call<ResponseDeuda> call = onComunicacionDeuda.deuda(idUsuario);
        call.enqueue(new Callback<ResponseDeuda>() {
            @Override
            public void onResponse(Call<ResponseDeuda> call, Response<ResponseDeuda> response) {
                // String.valueOf logs the text "null" instead of throwing when no body was parsed,
                // as happens for error statuses.
                Log.e("respuesta >>>> ", String.valueOf(response.body()));
                if (response.code() == HttpURLConnection.HTTP_OK) {
                    onComunicacionSaldoDeuda.respuestaListaDeuda(response.body());
                    return;
                }
                // Null here and in onFailure means the list could not be obtained, whatever the
                // cause.
                onComunicacionSaldoDeuda.respuestaListaDeuda(null);
            }

            @Override
            public void onFailure(Call<ResponseDeuda> call, Throwable t) {
                onComunicacionSaldoDeuda.respuestaListaDeuda(null);
            }
        });

    }

    public void listaSaldo(int idUsuario){
        // Logs the user id before the balance request is queued.
        Log.e("usuario 2 >>>> ", idUsuario+"");
        ApiKtaxi.OnComunicacionSaldo onComunicacionSaldo = retrofit.create(ApiKtaxi.OnComunicacionSaldo.class);
        Call<ResponseSaldo> call = onComunicacionSaldo.saldo(idUsuario);
        call.enqueue(new Callback<ResponseSaldo>() {
            @Override
            public void onResponse(Call<ResponseSaldo> call, Response<ResponseSaldo> response) {
                // Only exactly 200 is treated as success; other codes give null.
                if (response.code() == HttpURLConnection.HTTP_OK){
                    onComunicacionSaldoDeuda.respuestaListaSaldo(response.body());
                    return;
                }
                onComunicacionSaldoDeuda.respuestaListaSaldo(null);
            }

            @Override
            public void onFailure(Call<ResponseSaldo> call, Throwable t) {
                onComunicacionSaldoDeuda.respuestaListaSaldo(null);
            }
        });
    }

    /**
     * The payment result goes only to respuestaPagoDeuda; nothing here reloads the debt or balance
     * lists, so a caller that needs them updated has to call listaDeuda or listaSaldo again.
     */
    public void pagarDeuda(int idUsuario, int idDeuda) {
        ApiKtaxi.OnComunicacionPagoDeuda onComunicacionPagoDeuda = retrofit.create(ApiKtaxi.OnComunicacionPagoDeuda.class);
        Call<ResponseApi> call = onComunicacionPagoDeuda.pagarDeuda(idUsuario, idDeuda);
        call.enqueue(new Callback<ResponseApi>() {
            @Override
            public void onResponse(Call<ResponseApi> call, Response<ResponseApi> response) {
                Log.e("respuesta >>>>> ", String.valueOf(response.body()));
                // Only exactly 200 passes the parsed ResponseApi on; every other outcome gives
                // null.
                if (response.code() == HttpURLConnection.HTTP_OK) {
                    onComunicacionSaldoDeuda.respuestaPagoDeuda(response.body());
                    return;
                }
                onComunicacionSaldoDeuda.respuestaPagoDeuda(null);
            }

            @Override
            public void onFailure(Call<ResponseApi> call, Throwable t) {
                onComunicacionSaldoDeuda.respuestaPagoDeuda(null);
            }
        });
    }
}
