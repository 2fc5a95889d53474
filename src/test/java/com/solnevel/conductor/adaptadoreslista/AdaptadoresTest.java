/*
 * Checks the request-list and product adapters under Robolectric. AdaptadorListaSolicitudes gets
 * three requests parsed by Gson from inline JSON, and each row is built on demand through getView.
 * AdaptadorProducto is driven directly through onCreateViewHolder and onBindViewHolder. The test
 * class is also the adapter's OnComunicacionListaAdapter listener, so every button click appends
 * its arguments to a shared list that a test compares in order. One test changes the global app
 * id, and it is set back to 1 after every test.
 */
package com.solnevel.conductor.adaptadoreslista;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.solnevel.conductor.R;
import com.solnevel.conductor.extras.VariablesGlobales;
import com.solnevel.conductor.interfaces.OnComunicacionListaAdapter;
import com.solnevel.conductor.modelo.Producto;
import com.solnevel.conductor.modelo.Solicitud;
import com.solnevel.conductor.vista.MapaBaseActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AdaptadoresTest implements OnComunicacionListaAdapter {

    /**
     * Listener calls in arrival order. Each callback adds a marker (the minutes, or the string
     * "masTiempo") and then the request, so one click adds two entries.
     */
    private final List<Object> llamadas = new ArrayList<>();
    private AppCompatActivity actividad;
    private ArrayList<Solicitud> solicitudes;
    private ListView lista;

    @Before
    public void iniciar() {
        actividad = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        // Request 11 is an order (pedido true) with coordinates, a distance inside its "lD" list,
        // barrio and lugarCompra. Request 12 is a ride whose two street names carry extra spaces,
        // plus propina, color, tiempo and distancia. Request 13 has a single value in tiempos.
        solicitudes = new Gson().fromJson("["
                + "{\"idSolicitud\":11,\"latitud\":-0.2,\"longitud\":-78.5,\"pedido\":true,\"t\":1,\"lD\":[{\"desDis\":2.5}],"
                + "\"callePrincipal\":\"Av. Uno\",\"lugarCompra\":\"farmacia\",\"barrio\":\"centro\",\"tiempos\":[3,5]},"
                + "{\"idSolicitud\":12,\"callePrincipal\":\"Av. Uno \",\"calleSecundaria\":\" Sucre\",\"propina\":1.5,"
                + "\"color\":\"#ff0000\",\"tiempos\":[2,4],\"tiempo\":4,\"distancia\":1.25},"
                + "{\"idSolicitud\":13,\"callePrincipal\":\"Bolívar\",\"tiempos\":[5]}]", new TypeToken<ArrayList<Solicitud>>() {
        }.getType());
        // The root of the inflated layout is the ListView itself. It is never attached to a
        // window, and rows are taken straight from its adapter.
        lista = (ListView) actividad.getLayoutInflater().inflate(R.layout.activity_lista_solicitudes, null);
        lista.setAdapter(new AdaptadorListaSolicitudes(actividad, solicitudes, this));
    }

    @After
    public void restaurar() {
        // Puts back the app id that cadaFilaMuestraLaSolicitud changes to 23, so the next test
        // starts from 1.
        VariablesGlobales.setNumIdAplicativo(1);
    }

    @Test
    public void cadaFilaMuestraLaSolicitud() {
        View pedido = fila(0);
        // In the order row, barrio and lugarCompra appear upper-cased. The distance line shows
        // only the "lD" distance in km, and the service label reads "Pedido".
        assertEquals(Arrays.asList("Av. Uno", "CENTRO", "FARMACIA", "2.5 Km", "Pedido"),
                textos(pedido, R.id.tv_calle_principal, R.id.tv_barrio, R.id.tv_lugar_compra, R.id.tv_distancia_tiempo, R.id.tv_servicio));
        assertEquals(View.GONE, pedido.findViewById(R.id.tv_propina).getVisibility());
        assertEquals(View.GONE, pedido.findViewById(R.id.img_estado_gps).getVisibility());

        View carrera = fila(1);
        // In the ride row, "Av. Uno " and " Sucre" come out trimmed and joined with " y ". The
        // distance line reads tiempo then distancia, and the send-time button shows tiempo 4 as "4
        // Minutos".
        assertEquals(Arrays.asList("Av. Uno y Sucre", "Propina: 1.5", "4 min - 1.25 Km", "Taxi", "4 Minutos"),
                textos(carrera, R.id.tv_calle_principal, R.id.tv_propina, R.id.tv_distancia_tiempo, R.id.tv_servicio, R.id.btn_envia_tiempo));
        // The "#ff0000" color becomes the strip's ColorDrawable color, compared as an ARGB int
        // with full alpha.
        assertEquals(0xffff0000, ((ColorDrawable) carrera.findViewById(R.id.linearColor).getBackground()).getColor());
        assertEquals(View.VISIBLE, carrera.findViewById(R.id.ly_tiempos).getVisibility());

        // The request with a single tiempos value gets its time-buttons layout hidden.
        assertEquals(View.GONE, fila(2).findViewById(R.id.ly_tiempos).getVisibility());
        // The row is rebuilt after the change, and both time buttons disappear. This shows the app
        // id is read each time a row is built, not when the adapter is created.
        VariablesGlobales.setNumIdAplicativo(23);
        assertEquals(View.GONE, fila(1).findViewById(R.id.btn_envia_tiempo).getVisibility());
        assertEquals(View.GONE, fila(1).findViewById(R.id.btn_mas_tiempo).getVisibility());
    }

    @Test
    public void losBotonesDeTiempoAvisanConLosMinutosYLaSolicitud() {
        View carrera = fila(1);
        carrera.findViewById(R.id.btn_envia_tiempo).performClick();
        carrera.findViewById(R.id.btn_mas_tiempo).performClick();
        // The send-time click reports 4 (the ride's tiempo) together with the second request. The
        // more-time click then reports its marker with the same request.
        assertEquals(Arrays.asList(4, solicitudes.get(1), "masTiempo", solicitudes.get(1)), llamadas);
    }

    @Test
    public void elBotonDelMapaAbreLaSolicitudYCierraLaLista() {
        // The map button on the order row starts MapaBaseActivity and finishes the list's own
        // activity.
        fila(0).findViewById(R.id.btnInfoMapa).performClick();
        Intent mapa = shadowOf(actividad).getNextStartedActivity();
        assertEquals(MapaBaseActivity.class.getName(), mapa.getComponent().getClassName());
        // The id travels as the String "11", while the coordinates travel as doubles and are
        // compared exactly, with a delta of 0.
        assertEquals("11", mapa.getStringExtra("idSolicitud"));
        assertEquals(-0.2, mapa.getDoubleExtra("latitud", 0), 0);
        assertEquals(-78.5, mapa.getDoubleExtra("longitud", 0), 0);
        assertTrue(actividad.isFinishing());
    }

    @Test
    public void unaFilaDeProductoMuestraCantidadYDescripcion() {
        // A product row shows cantidad on its own, and joins titulo, subTitulo and costo with " -
        // ", followed by " USD".
        List<Producto> productos = new Gson().fromJson("[{\"cantidad\":2,\"titulo\":\"Pizza\",\"subTitulo\":\"Grande\",\"costo\":5.0}]",
                new TypeToken<List<Producto>>() {
                }.getType());
        AdaptadorProducto adaptador = new AdaptadorProducto(actividad, productos,
                actividad.getSharedPreferences("login", Context.MODE_PRIVATE));
        // A fresh, unattached RecyclerView only serves as the parent for inflating view type 0.
        AdaptadorProducto.CustomViewHolder fila = adaptador.onCreateViewHolder(new RecyclerView(actividad), 0);
        adaptador.onBindViewHolder(fila, 0);
        assertEquals(Arrays.asList("2", "Pizza - Grande - 5.0 USD"), textos(fila.itemView, R.id.txt_cantidad, R.id.txt_producto));
    }

    /**
     * Passes no recycled view, so each call builds a new row that reflects the current global
     * state.
     */
    private View fila(int posicion) {
        return lista.getAdapter().getView(posicion, null, lista);
    }

    /**
     * Reads the text of each id in the given order. Every id must name a TextView in the row, or
     * the cast throws.
     */
    private static List<String> textos(View fila, int... ids) {
        List<String> textos = new ArrayList<>();
        for (int id : ids) {
            textos.add(((TextView) fila.findViewById(id)).getText().toString());
        }
        return textos;
    }

    @Override
    public void enviarTiempo(int tiempo, Solicitud solicitud) {
        llamadas.add(tiempo);
        llamadas.add(solicitud);
    }

    @Override
    public void masTiempo(Solicitud solicitud) {
        llamadas.add("masTiempo");
        llamadas.add(solicitud);
    }
}
