package com.solnevel.conductor.extras;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.solnevel.conductor.R;
import com.solnevel.conductor.modelo.ConfiguracionesAdicionales;
import com.solnevel.conductor.modelo.DatosRecuperacionTaximetro;
import com.solnevel.conductor.modelo.Solicitud;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Helpers shared by the screens, adapters and services.
 */
public class Utilidades {

    public String obtenerHora() {
        return new SimpleDateFormat("HH:mm:ss", Locale.US).format(new Date());
    }

    /**
     * Distance in metres between two points.
     */
    public double getDistance(double lat1, double lon1, double lat2, double lon2) {
        float[] resultado = new float[1];
        Location.distanceBetween(lat1, lon1, lat2, lon2, resultado);
        return resultado[0];
    }

    /**
     * Two decimals with a dot, e.g. 1.5 gives "1.50".
     */
    public String dosDecimales(Context context, double valor) {
        return String.format(Locale.US, "%.2f", valor);
    }

    /**
     * True while the day tariff applies: from hD ("HH:mm", when the day begins) until hN (when the
     * night begins), also when the night begins after midnight.
     */
    public boolean compararHorasFin(String hN, String hD) {
        Calendar ahora = Calendar.getInstance();
        int minutos = ahora.get(Calendar.HOUR_OF_DAY) * 60 + ahora.get(Calendar.MINUTE);
        int inicioDia = minutosDelDia(hD);
        int inicioNoche = minutosDelDia(hN);
        if (inicioDia <= inicioNoche) {
            return minutos >= inicioDia && minutos < inicioNoche;
        }
        return minutos >= inicioDia || minutos < inicioNoche;
    }

    private int minutosDelDia(String hora) {
        String[] partes = hora.split(":");
        return Integer.parseInt(partes[0].trim()) * 60 + Integer.parseInt(partes[1].trim());
    }

    /**
     * Never null: with no saved trip, its getDistancia() is null.
     */
    public DatosRecuperacionTaximetro obtenerDatosRecuperacionTaximetro(Context context) {
        String json = context.getSharedPreferences("taximetro", Context.MODE_PRIVATE).getString("datos_recuperacion_taximetro", null);
        DatosRecuperacionTaximetro datos = new Gson().fromJson(json, DatosRecuperacionTaximetro.class);
        return datos != null ? datos : new DatosRecuperacionTaximetro();
    }

    public void clearDatosRecuperacionTaximetro(Context context) {
        context.getSharedPreferences("taximetro", Context.MODE_PRIVATE).edit().remove("datos_recuperacion_taximetro").apply();
    }

    /**
     * Null until the zoom or the requests box was saved.
     */
    public ConfiguracionesAdicionales obtenerConfiguracionesAdicionales(Context context) {
        String json = context.getSharedPreferences("configuraciones_adicionales", Context.MODE_PRIVATE).getString("datos", null);
        return new Gson().fromJson(json, ConfiguracionesAdicionales.class);
    }

    public ConfiguracionesAdicionales obtenerEstadoSolicitudes(Context context) {
        ConfiguracionesAdicionales configuraciones = obtenerConfiguracionesAdicionales(context);
        return configuraciones != null ? configuraciones : new ConfiguracionesAdicionales();
    }

    public ConfiguracionesAdicionales obtenerZoomMapa(Context context) {
        return obtenerEstadoSolicitudes(context);
    }

    /**
     * Saves the zoom and keeps the saved requests box.
     */
    public void guardarZoomMapa(ConfiguracionesAdicionales configuracionesAdicionales, Context context) {
        ConfiguracionesAdicionales guardadas = obtenerEstadoSolicitudes(context);
        guardadas.setZoomMapa(configuracionesAdicionales.getZoomMapa());
        guardarConfiguracionesAdicionales(guardadas, context);
    }

    /**
     * Saves the requests box and keeps the saved zoom.
     */
    public void guardarEstadoSolicitudes(ConfiguracionesAdicionales configuracionesAdicionales, Context context) {
        ConfiguracionesAdicionales guardadas = obtenerEstadoSolicitudes(context);
        guardadas.setEstadoSolicitud(configuracionesAdicionales.isEstadoSolicitud());
        guardarConfiguracionesAdicionales(guardadas, context);
    }

    private void guardarConfiguracionesAdicionales(ConfiguracionesAdicionales configuraciones, Context context) {
        context.getSharedPreferences("configuraciones_adicionales", Context.MODE_PRIVATE).edit()
                .putString("datos", new Gson().toJson(configuraciones)).apply();
    }

    public void customToastCorto(Activity activity, String texto) {
        Toast.makeText(activity, texto, Toast.LENGTH_SHORT).show();
    }

    /**
     * Hides the floating button view of the wider app while a screen is in front. These files show
     * no such view, so there is nothing to hide here.
     */
    public void hideFloatingView(Context context) {
    }

    /**
     * Whether a text field is worth showing: not blank and not "null".
     */
    public boolean ocultarMostrarCampos(String texto) {
        return !texto.trim().isEmpty() && !"null".equalsIgnoreCase(texto.trim());
    }

    /**
     * Time and distance from the driver to the client, e.g. "4 min - 1.25 Km".
     */
    public String tiempoDistancia(Solicitud solicitud) {
        return String.format(Locale.US, "%d min - %.2f Km", solicitud.getTiempo(), solicitud.getDistancia());
    }

    public int iconEstadoGpsEnSolicitud(int conP) {
        return conP == 1 ? R.drawable.ic_gps_activo : R.drawable.ic_gps_inactivo;
    }

    /**
     * 2 is a card; any other payment is cash.
     */
    public int iconFormaPagoSolicitud(int tipoFormaPago) {
        return tipoFormaPago == 2 ? R.drawable.ic_pago_tarjeta : R.drawable.ic_pago_efectivo;
    }

    /**
     * 0 is a ride; any other type is an order.
     */
    public int iconTipoSolicitud(int tipo) {
        return tipo == 0 ? R.drawable.ic_tipo_solicitud : R.drawable.ic_tipo_pedido;
    }

    public void definirNombreServicio(Solicitud solicitud, TextView textView) {
        textView.setText(solicitud.isPedido() ? R.string.servicio_pedido : R.string.servicio_taxi);
    }

    /**
     * The currency that the app saved under "moneda"; USD when none.
     */
    public String ejecutarMoneda(SharedPreferences sharedPreferences) {
        return sharedPreferences.getString("moneda", "USD");
    }
}
