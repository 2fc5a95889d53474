/*
 * Asks the server for the nearby-tracking time recorded for a trip and hands the raw reply to the
 * listener given at construction. consultarTiempoRastreoCercano queues the request and returns
 * immediately. The callback then delivers the unparsed ResponseBody on HTTP 200, or null on other
 * statuses or on failure, leaving all decoding to the listener.
 */
package com.solnevel.conductor.presentador;

import android.util.Log;

import com.solnevel.conductor.interfaces.ApiKtaxi;
import com.solnevel.conductor.interfaces.OnComunicacionRecuperarTiempoCercano;

import java.net.HttpURLConnection;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class PresenterRecuperarTiempoCercano extends Presenter {
    private OnComunicacionRecuperarTiempoCercano onComunicacionRecuperarTiempoCercano;

    public PresenterRecuperarTiempoCercano(OnComunicacionRecuperarTiempoCercano onComunicacionRecuperarTiempoCercano){
        this.onComunicacionRecuperarTiempoCercano = onComunicacionRecuperarTiempoCercano;
    }


    public void consultarTiempoRastreoCercano(int idConductor, String claveConductor, int idCarrera, String idUsuario){

        // The local proxy shares the field's name, which is why the callbacks reach the listener
        // through the qualified PresenterRecuperarTiempoCercano.this form.
        ApiKtaxi.OnComunicacionRecuperarTiempoCercano onComunicacionRecuperarTiempoCercano = retrofit.create(ApiKtaxi.OnComunicacionRecuperarTiempoCercano.class);
        Call<ResponseBody> call = onComunicacionRecuperarTiempoCercano.enviarRecuperarTiempoCercano(idConductor, claveConductor, idCarrera, idUsuario);
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                // Logs the response summary rather than the body, so the one-shot body stream
                // stays unread for the listener.
                Log.e("TIEMPO RASTREO >>>>>", response.toString());
                if (response.code() == HttpURLConnection.HTTP_OK){
                    // The OkHttp ResponseBody is passed on unread; the listener has to read it and
                    // close it to release the connection.
                    ResponseBody res = response.body();
                    PresenterRecuperarTiempoCercano.this.onComunicacionRecuperarTiempoCercano.respuestaRecuperarTiempoCercano(res);
                    return;
                }
                // Any status other than exactly 200 yields null, the same value the listener gets
                // from onFailure.
                PresenterRecuperarTiempoCercano.this.onComunicacionRecuperarTiempoCercano.respuestaRecuperarTiempoCercano(null);
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                PresenterRecuperarTiempoCercano.this.onComunicacionRecuperarTiempoCercano.respuestaRecuperarTiempoCercano(null);
            }
        });
    }
}
