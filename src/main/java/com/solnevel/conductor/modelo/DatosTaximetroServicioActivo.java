package com.solnevel.conductor.modelo;

import android.content.Context;

import com.google.gson.Gson;

/**
 * The tariff of the active service, saved by the app as JSON ({"r": {...}}) in the "taximetro"
 * preferences under "datos_taximetro_servicio_activo".
 */
public class DatosTaximetroServicioActivo {

    private Tarifa r;

    public Tarifa getR() {
        return r;
    }

    /**
     * Null when no tariff was saved.
     */
    public DatosTaximetroServicioActivo obtenerDatosTaximetro(Context context) {
        String json = context.getSharedPreferences("taximetro", Context.MODE_PRIVATE).getString("datos_taximetro_servicio_activo", null);
        return new Gson().fromJson(json, DatosTaximetroServicioActivo.class);
    }
}
