/*
 * Builds one row per incoming request (Solicitud) for a ListView, filling it with address,
 * distance, tip, payment and GPS icons, service name and a colored strip, with formatting and icon
 * choice delegated to Utilidades. The row's map icon opens MapaBaseActivity with the request's id
 * and coordinates and then closes the hosting activity. The time buttons hand the request back to
 * the OnComunicacionListaAdapter callback given at construction. The same list passed to the
 * superclass is also kept in datos and read by position, so both always see the same entries.
 */
package com.solnevel.conductor.adaptadoreslista;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.solnevel.conductor.R;
import com.solnevel.conductor.extras.Utilidades;
import com.solnevel.conductor.extras.VariablesGlobales;
import com.solnevel.conductor.interfaces.OnComunicacionListaAdapter;
import com.solnevel.conductor.modelo.RespuestaConfiguracion;
import com.solnevel.conductor.modelo.Solicitud;
import com.solnevel.conductor.vista.MapaBaseActivity;

import java.util.ArrayList;

public class AdaptadorListaSolicitudes extends ArrayAdapter<Solicitud> {

    private static final String TAG = AdaptadorListaSolicitudes.class.getName();
    /**
     * Same list object given to the ArrayAdapter superclass; getView indexes it directly by
     * position.
     */
    ArrayList<Solicitud> datos;
    private AppCompatActivity context;
    private Utilidades utilidades;
    private int contador;
    private OnComunicacionListaAdapter onComunicacionListaAdapter;
    private SharedPreferences spParametrosConfiguracion;

    public AdaptadorListaSolicitudes(AppCompatActivity context, ArrayList<Solicitud> datos, OnComunicacionListaAdapter onComunicacionListaAdapter) {
        super(context, R.layout.activity_lista_solicitudes, datos);
        this.context = context;
        this.datos = datos;
        this.utilidades = new Utilidades();
        this.onComunicacionListaAdapter = onComunicacionListaAdapter;
        this.spParametrosConfiguracion = context.getSharedPreferences("parametros_configuracion", Context.MODE_PRIVATE);
    }



    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final Solicitud solicitudSeleccionada = datos.get(position);
        // convertView is never reused, so each row starts from the layout's defaults rather than
        // from a previous row's visibility changes.
        View item = context.getLayoutInflater().inflate(R.layout.custom_item_solicitudes_entrantes, null);
        ImageView btnInfoMapa = item.findViewById(R.id.btnInfoMapa);
        LinearLayout linearColor = item.findViewById(R.id.linearColor);

        TextView tvServicio = item.findViewById(R.id.tv_servicio);

        // The position is kept as the view's tag so the click handler can read it back and index
        // datos when the click happens.
        btnInfoMapa.setTag(position);
        btnInfoMapa.setOnClickListener(new View.OnClickListener() {
            @Override

            public void onClick(View view) {

                Intent intent = new Intent(context, MapaBaseActivity.class);
                intent.putExtra("enSolicitud", false);
                intent.putExtra("tiempo", 0);
                // The id is sent as a String, while the coordinates are passed with their own
                // types.
                intent.putExtra("idSolicitud", String.valueOf(datos.get(((Integer) view.getTag())).getIdSolicitud()));
                intent.putExtra("latitud", datos.get(((Integer) view.getTag())).getLatitud());
                intent.putExtra("longitud", datos.get(((Integer) view.getTag())).getLongitud());
                context.startActivity(intent);
                context.overridePendingTransition(R.anim.left_in, R.anim.left_out);
                notifyDataSetChanged();
                // The list activity is closed after launching the map, so it does not stay on the
                // back stack.
                context.finish();
            }
        });

        final Button btnEnviaTiempo = item.findViewById(R.id.btn_envia_tiempo);
        Button btnMasTiempo = item.findViewById(R.id.btn_mas_tiempo);
        final LinearLayout lyTiempos = item.findViewById(R.id.ly_tiempos);

        if (datos != null) {
            if (datos.get(position) != null) {
                if (datos.get(position).getTiempos() != null) {
                    // getTiempos().get(1) throws when fewer than two times exist, e.g. a list
                    // holding only [5]; the whole time block is then hidden, and btnEnviaTiempo
                    // never gets its listener because setText fails first. When getTiempos() is
                    // null, lyTiempos keeps its layout visibility.
                    try {
                        lyTiempos.setVisibility(View.VISIBLE);
                        btnEnviaTiempo.setText(datos.get(position).getTiempos().get(1) + " Minutos");
                        btnEnviaTiempo.setTag(position);
                        btnEnviaTiempo.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Always sends the second time entry, index 1, together with the
                                // request captured when the row was built.
                                onComunicacionListaAdapter.enviarTiempo(solicitudSeleccionada.getTiempos().get(1), solicitudSeleccionada);
                            }
                        });

                        btnMasTiempo.setTag(position);
                        btnMasTiempo.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                onComunicacionListaAdapter.masTiempo(solicitudSeleccionada);
                            }
                        });
                    } catch (IndexOutOfBoundsException e) {
                        lyTiempos.setVisibility(View.GONE);
                    }
                }
            }
        }

        TextView tvPropina = item.findViewById(R.id.tv_propina);
        TextView tvBarrio = item.findViewById(R.id.tv_barrio);
        TextView tvLugarCompra = item.findViewById(R.id.tv_lugar_compra);



        // Null or empty values leave tvLugarCompra at its layout visibility; otherwise Utilidades
        // decides whether it is shown, in upper case.
        if (solicitudSeleccionada.getLugarCompra() != null && !solicitudSeleccionada.getLugarCompra().isEmpty()) {
            if (utilidades.ocultarMostrarCampos(solicitudSeleccionada.getLugarCompra())) {
                tvLugarCompra.setVisibility(View.VISIBLE);
                tvLugarCompra.setText(solicitudSeleccionada.getLugarCompra().toUpperCase());
            } else {
                tvLugarCompra.setVisibility(View.GONE);
            }
        }

        if (solicitudSeleccionada.getBarrio() != null) {
            if (utilidades.ocultarMostrarCampos(solicitudSeleccionada.getBarrio())) {
                tvBarrio.setVisibility(View.VISIBLE);
                tvBarrio.setText(solicitudSeleccionada.getBarrio().toUpperCase());
            } else {
                tvBarrio.setVisibility(View.GONE);
            }
        }

        TextView tvCallePrincipal = item.findViewById(R.id.tv_calle_principal);

        // With only the main street, it is shown as is; with both streets, each is trimmed and
        // they are joined, e.g. "Av. A " and " B" give "Av. A y B". With no main street, the text
        // is left untouched.
        if (solicitudSeleccionada.getCallePrincipal() != null && solicitudSeleccionada.getCalleSecundaria() == null) {

            tvCallePrincipal.setVisibility(View.VISIBLE);
            tvCallePrincipal.setText("" + solicitudSeleccionada.getCallePrincipal());
        } else if (solicitudSeleccionada.getCallePrincipal() != null && solicitudSeleccionada.getCalleSecundaria() != null) {

            tvCallePrincipal.setText(solicitudSeleccionada.getCallePrincipal().trim() + " y " + solicitudSeleccionada.getCalleSecundaria().trim());
        }

        // Plain requests get a time and distance text from Utilidades; orders show the first
        // entry's distance plus " Km", and keep the layout text when that list is null or empty.
        if (!solicitudSeleccionada.isPedido()) {
            TextView tvDistanciaTiempo = item.findViewById(R.id.tv_distancia_tiempo);
            tvDistanciaTiempo.setText(utilidades.tiempoDistancia(solicitudSeleccionada));
        } else {
            if (solicitudSeleccionada.getlD() != null) {
                if (!solicitudSeleccionada.getlD().isEmpty()) {
                    TextView tvDistanciaTiempo = item.findViewById(R.id.tv_distancia_tiempo);
                    tvDistanciaTiempo.setText(solicitudSeleccionada.getlD().get(0).getDesDis().toString().concat(" Km"));
                }
            }
        }

        // App id 23 hides both time buttons. Other apps force them visible, although they stay
        // hidden if their container lyTiempos was set to GONE above.
        if (VariablesGlobales.getNumIdAplicativo() == 23) {
            btnEnviaTiempo.setVisibility(View.GONE);
            btnMasTiempo.setVisibility(View.GONE);
        } else {
            btnEnviaTiempo.setVisibility(View.VISIBLE);
            btnMasTiempo.setVisibility(View.VISIBLE);
        }

        ImageView ivFormaPago = item.findViewById(R.id.iv_forma_pago);
        ImageView imgEstadoGps = item.findViewById(R.id.img_estado_gps);
        ImageView img_propina = item.findViewById(R.id.img_propina);

        // This configuration flag is read through the context on every row.
        if(RespuestaConfiguracion.isActivarIconoEstadoGpsSolicitud(context)) {
            imgEstadoGps.setImageResource(utilidades.iconEstadoGpsEnSolicitud(solicitudSeleccionada.getConP()));
        }else {
            imgEstadoGps.setVisibility(View.GONE);
        }

        // Only an exact 0.0 hides the tip; any other value is shown raw, e.g. 1.5 gives "Propina:
        // 1.5".
        if (solicitudSeleccionada.getPropina() != 0.0) {
            tvPropina.setText("Propina: " + datos.get(position).getPropina());
            img_propina.setVisibility(View.VISIBLE);
        } else {
            tvPropina.setVisibility(View.GONE);
            img_propina.setVisibility(View.GONE);
        }

        ivFormaPago.setImageResource(utilidades.iconFormaPagoSolicitud(solicitudSeleccionada.getTipoFormaPago()));

        // Plain requests always use icon type 0; orders use their own type from getT().
        if (!solicitudSeleccionada.isPedido()) {
            btnInfoMapa.setImageResource(utilidades.iconTipoSolicitud(0));
        } else {
            btnInfoMapa.setImageResource(utilidades.iconTipoSolicitud(solicitudSeleccionada.getT()));
        }
        // The color string must be in a form Color.parseColor accepts, such as "#RRGGBB"; a null
        // color falls back to light grey.
        if (solicitudSeleccionada.getColor() != null) {
            linearColor.setBackgroundColor(Color.parseColor(solicitudSeleccionada.getColor()));
        } else {
            linearColor.setBackgroundColor(Color.parseColor("#dddddd"));
        }

        // Utilidades writes the service name straight into tvServicio.
        utilidades.definirNombreServicio(solicitudSeleccionada, tvServicio);

        return (item);
    }
}
