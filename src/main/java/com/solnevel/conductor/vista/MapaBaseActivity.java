package com.solnevel.conductor.vista;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Stand-in for the map screen: its map renderer is not part of this project, so this plain screen
 * shows the request and the point that it was opened for.
 */
public class MapaBaseActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView textView = new TextView(this);
        textView.setText("Solicitud " + getIntent().getStringExtra("idSolicitud") + ": "
                + getIntent().getDoubleExtra("latitud", 0) + ", " + getIntent().getDoubleExtra("longitud", 0));
        setContentView(textView);
    }
}
