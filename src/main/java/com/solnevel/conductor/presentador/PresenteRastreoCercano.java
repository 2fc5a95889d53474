/*
 * Sends one nearby-tracking report for a driver to the server and forwards the outcome to the
 * listener given at construction. enviarRastreoCercano builds a call from the inherited retrofit
 * instance, queues it asynchronously and returns at once. The listener later gets the parsed
 * ResponseApi on HTTP 200, or null on any other status or on a transport failure.
 */
package com.solnevel.conductor.presentador;

import android.util.Log;

import com.solnevel.conductor.interfaces.ApiKtaxi;
import com.solnevel.conductor.interfaces.OnComunicacionRastreoCercano;
import com.solnevel.conductor.modelo.ResponseApi;

import java.net.HttpURLConnection;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class PresenteRastreoCercano extends Presenter {

    /**
     * Receives every result of this presenter; it is set once in the constructor.
     */
    private OnComunicacionRastreoCercano onComunicacionRastreoCercano;

    public PresenteRastreoCercano(OnComunicacionRastreoCercano onComunicacionRastreoCercano){
        this.onComunicacionRastreoCercano = onComunicacionRastreoCercano;
    }

    public void enviarRastreoCercano(int idConductor, String clave, int idUsuario, int cantidad, int indice, int idCarrera,
                                     int paraderoIndice, int idTipoMensaje, double lat, double lon, double accu){

        // This local proxy has the same simple name as the field, so the callbacks below must
        // qualify the field with PresenteRastreoCercano.this to reach the listener instead of the
        // proxy.
        ApiKtaxi.OnComunicacionRastreoCercano onComunicacionRastreoCercano = retrofit.create(ApiKtaxi.OnComunicacionRastreoCercano.class);
        Call<ResponseApi> call = onComunicacionRastreoCercano.enviarRastreoCercano(idConductor, clave, idUsuario, cantidad, indice, idCarrera, paraderoIndice, idTipoMensaje, lat, lon, accu);
        call.enqueue(new Callback<ResponseApi>() {
            @Override
            public void onResponse(Call<ResponseApi> call, Response<ResponseApi> response) {
                Log.e("RASTREO CERCANO >>>>>", response.code() + "");
                ResponseApi res;
                // Only exactly 200 counts as success; other 2xx codes such as 201 fall through to
                // the null branch.
                if (response.code() == HttpURLConnection.HTTP_OK){
                    res = response.body();
                    PresenteRastreoCercano.this.onComunicacionRastreoCercano.respuestaRastreoCercano(res);
                    return;
                }

                // Null covers both non-200 statuses and, in onFailure, transport or conversion
                // errors, so the listener cannot tell them apart.
                PresenteRastreoCercano.this.onComunicacionRastreoCercano.respuestaRastreoCercano(null);
            }

            @Override
            public void onFailure(Call<ResponseApi> call, Throwable t) {
                PresenteRastreoCercano.this.onComunicacionRastreoCercano.respuestaRastreoCercano(null);
            }
        });

    }
}
