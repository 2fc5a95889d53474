package com.solnevel.conductor.modelo;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The server parameters that the app saved under "parametros_configuracion".
 */
public class RespuestaConfiguracion {

    private static final int ID_ICONO_ESTADO_GPS_SOLICITUD = 41;

    /**
     * True when the saved parameters hold an entry with the icon's id and h == 1.
     */
    public static boolean isActivarIconoEstadoGpsSolicitud(Context context) {
        String datos = context.getSharedPreferences("parametros_configuracion", Context.MODE_PRIVATE)
                .getString("datos_configuracion", "[]");
        try {
            JSONArray result = new JSONArray(datos);
            for (int i = 0; i < result.length(); i++) {
                JSONObject obj = result.getJSONObject(i);
                if (obj.optInt("id") == ID_ICONO_ESTADO_GPS_SOLICITUD) {
                    return obj.getInt("h") == 1;
                }
            }
        } catch (JSONException e) {
            e.getMessage();
        }
        return false;
    }
}
