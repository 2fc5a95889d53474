package com.solnevel.conductor.modelo;

import android.content.Context;

import com.google.gson.Gson;

/**
 * The general taximeter tariff, saved by the app as JSON ({"r": {...}}) in the "taximetro"
 * preferences under "datos_taximetro".
 */
public class DatosTaximetro {

    private Tarifa r;

    public Tarifa getR() {
        return r;
    }

    /**
     * Null when no tariff was saved.
     */
    public static DatosTaximetro obtenerDatosTaximetro(Context context) {
        String json = context.getSharedPreferences("taximetro", Context.MODE_PRIVATE).getString("datos_taximetro", null);
        return new Gson().fromJson(json, DatosTaximetro.class);
    }
}
