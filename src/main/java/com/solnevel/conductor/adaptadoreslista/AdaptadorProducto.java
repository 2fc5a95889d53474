/*
 * Shows a RecyclerView list of Producto items, each row displaying a quantity and a line with
 * title, subtitle and cost followed by a currency text. Utilidades builds that currency text from
 * the SharedPreferences passed to the constructor.
 */
package com.solnevel.conductor.adaptadoreslista;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.solnevel.conductor.R;
import com.solnevel.conductor.extras.Utilidades;
import com.solnevel.conductor.modelo.Producto;

import java.util.List;

public class AdaptadorProducto extends RecyclerView.Adapter<AdaptadorProducto.CustomViewHolder> {

    public Context context;
    List<Producto> listaProducto;
    private SharedPreferences sharedPreferences;

    public AdaptadorProducto(Context context, List<Producto> listaProducto, SharedPreferences sharedPreferences) {
        this.listaProducto = listaProducto;
        this.context = context;
        this.sharedPreferences = sharedPreferences;
    }

    @Override
    public CustomViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflating with a null parent means layout_ attributes on the item's root view are not
        // applied against the RecyclerView.
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_lista_producto, null);
        return new CustomViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(final CustomViewHolder holder, final int position) {
        Producto producto = listaProducto.get(position);

        holder.txtCantidad.setText("" + producto.getCantidad());
        // For example, title "Pizza", subtitle "Grande" and cost 5.0 give "Pizza - Grande - 5.0 "
        // followed by the currency text; a new Utilidades is created on every bind.
        holder.txtProducto.setText(producto.getTitulo() + " - " + producto.getSubTitulo() + " - " + producto.getCosto() + " " + new Utilidades().ejecutarMoneda(sharedPreferences));
    }

    @Override
    public int getItemCount() {
        // A null list is treated as empty, so the RecyclerView shows no rows instead of failing.
        return (null != listaProducto ? listaProducto.size() : 0);
    }

    /**
     * Looks up the two text views once per inflated row so binding only sets their text.
     */
    class CustomViewHolder extends RecyclerView.ViewHolder {
        private TextView txtProducto, txtCantidad;

        CustomViewHolder(View view) {
            super(view);
            this.txtProducto = view.findViewById(R.id.txt_producto);
            this.txtCantidad = view.findViewById(R.id.txt_cantidad);
        }
    }
}
