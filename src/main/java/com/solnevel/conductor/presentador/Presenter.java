package com.solnevel.conductor.presentador;

import com.solnevel.conductor.extras.VariablesGlobales;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Base of the presenters: one Retrofit with Gson on the API base URL of VariablesGlobales.
 */
public class Presenter {

    protected Retrofit retrofit;

    public Presenter() {
        retrofit = new Retrofit.Builder()
                .baseUrl(VariablesGlobales.getUrlApi())
                .addConverterFactory(GsonConverterFactory.create())
                .build();
    }
}
