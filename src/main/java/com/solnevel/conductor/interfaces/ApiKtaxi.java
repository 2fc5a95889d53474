/*
 * Declares the company's API calls for Retrofit. Each nested interface holds one form-encoded
 * POST, and its @Field parameters become the url-encoded request body. Paths are relative and
 * resolve against the base URL that Presenter builds from VariablesGlobales. Typed replies are
 * parsed by that Retrofit's Gson converter.
 */
package com.solnevel.conductor.interfaces;

import com.solnevel.conductor.modelo.ResponseApi;
import com.solnevel.conductor.modelo.ResponseDeuda;
import com.solnevel.conductor.modelo.ResponseSaldo;

import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

/**
 * The company's HTTP API, one Retrofit interface per call.
 */
public interface ApiKtaxi {

    interface OnComunicacionRastreoCercano {
        /**
         * Sends all eleven fields, including the position as lat, lon and accu, and expects the
         * generic ResponseApi with its estado and mensaje.
         */
        @FormUrlEncoded
        @POST("rastreo/cercano")
        Call<ResponseApi> enviarRastreoCercano(@Field("idConductor") int idConductor, @Field("clave") String clave,
                                               @Field("idUsuario") int idUsuario, @Field("cantidad") int cantidad,
                                               @Field("indice") int indice, @Field("idCarrera") int idCarrera,
                                               @Field("paraderoIndice") int paraderoIndice, @Field("idTipoMensaje") int idTipoMensaje,
                                               @Field("lat") double lat, @Field("lon") double lon, @Field("accu") double accu);
    }

    interface OnComunicacionRecuperarTiempoCercano {
        /**
         * Returns the raw ResponseBody, which Retrofit hands over without the Gson converter. Here
         * idUsuario goes out as a String, while the other calls send it as an int.
         */
        @FormUrlEncoded
        @POST("rastreo/cercano/tiempo")
        Call<ResponseBody> enviarRecuperarTiempoCercano(@Field("idConductor") int idConductor, @Field("claveConductor") String claveConductor,
                                                        @Field("idCarrera") int idCarrera, @Field("idUsuario") String idUsuario);
    }

    /**
     * The reply's deudas list supplies the idDeuda values that pagarDeuda takes.
     */
    interface OnComunicacionDeuda {
        @FormUrlEncoded
        @POST("usuario/deuda")
        Call<ResponseDeuda> deuda(@Field("idUsuario") int idUsuario);
    }

    interface OnComunicacionSaldo {
        @FormUrlEncoded
        @POST("usuario/saldo")
        Call<ResponseSaldo> saldo(@Field("idUsuario") int idUsuario);
    }

    /**
     * Pays one debt, chosen by an idDeuda from ResponseDeuda.Deuda; the reply is a generic
     * ResponseApi.
     */
    interface OnComunicacionPagoDeuda {
        @FormUrlEncoded
        @POST("usuario/deuda/pagar")
        Call<ResponseApi> pagarDeuda(@Field("idUsuario") int idUsuario, @Field("idDeuda") int idDeuda);
    }
}
