/*
 * Keeps one OkHttp web socket open to the address in VariablesGlobales, and keeps the latest GPS
 * fix for clients that bind in the same process. onCreate opens the socket and asks for GPS
 * updates; the listener stores each fix, and getLocationService hands it out. activarTaximetro and
 * enviarEvento build flat JSON messages tagged by "accion" and pass them through enviar to the
 * socket. onDestroy stops the updates and closes the socket.
 */
package com.solnevel.conductor.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import com.solnevel.conductor.extras.VariablesGlobales;

import org.json.JSONException;
import org.json.JSONObject;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

/**
 * Bound service that keeps the socket to the company's server open and follows the GPS fixes.
 */
public class ServicioSockets extends Service {

    private static final String TAG = ServicioSockets.class.getName();
    /**
     * The local binder: onBind returns it, and getService gives the caller this very service
     * instance. Binding therefore works only within this process.
     */
    private final IBinder mBinder = new LocalBinder();
    private LocationManager locationManager;
    private Location location;
    private WebSocket webSocket;
    private LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location nuevaLocation) {
            // Only the newest fix is kept, and each update overwrites the one before.
            location = nuevaLocation;
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // The socket address is read once, here. A later VariablesGlobales.setUrlSocket affects
        // only services created afterwards.
        Request request = new Request.Builder().url(VariablesGlobales.getUrlSocket()).build();
        // The listener overrides only onFailure, which logs; every other socket event uses
        // WebSocketListener's empty defaults.
        webSocket = new OkHttpClient().newWebSocket(request, new WebSocketListener() {
            @Override
            public void onFailure(WebSocket webSocket, Throwable t, Response response) {
                Log.e(TAG, "socket: " + t.getMessage());
            }
        });
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        try {
            // Asks for GPS fixes about once a second (1000 ms), with no minimum movement (0 m).
            // Without location permission this throws SecurityException, which is logged, and
            // location then stays null.
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, locationListener);
        } catch (SecurityException e) {
            Log.e(TAG, "sin permiso de ubicación");
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /**
     * The latest GPS fix; null before the first.
     */
    public Location getLocationService() {
        return location;
    }

    public void activarTaximetro(int editarCostoC, int tipo, String horaEsp, String costoEsp, String velo, String distRecorrida,
                                 String stotal, String distCosto, String horasTotal, String horaInicio, String costBase, String tarifaMinima) {
        try {
            // Sends the two ints and the ten string figures unchanged, in one flat object whose
            // accion is "activarTaximetro".
            enviar(new JSONObject().put("accion", "activarTaximetro").put("editarCostoC", editarCostoC).put("tipo", tipo)
                    .put("horaEsp", horaEsp).put("costoEsp", costoEsp).put("velo", velo).put("distRecorrida", distRecorrida)
                    .put("stotal", stotal).put("distCosto", distCosto).put("horasTotal", horasTotal)
                    .put("horaInicio", horaInicio).put("costBase", costBase).put("tarifaMinima", tarifaMinima));
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage());
        }
    }

    public void enviarEvento(int tipo, int valor) {
        try {
            enviar(new JSONObject().put("accion", "enviarEvento").put("tipo", tipo).put("valor", valor));
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage());
        }
    }

    /**
     * Every outgoing message passes through here as JSON text. OkHttp's send only queues the text
     * for the socket's writer, so a message sent before the connection opens waits in that queue.
     */
    private void enviar(JSONObject mensaje) {
        webSocket.send(mensaje.toString());
    }

    @Override
    public void onDestroy() {
        // Stops GPS updates, then closes the socket with 1000, the normal-closure code of the web
        // socket standard, and no reason text.
        locationManager.removeUpdates(locationListener);
        webSocket.close(1000, null);
        super.onDestroy();
    }

    public class LocalBinder extends Binder {
        public ServicioSockets getService() {
            return ServicioSockets.this;
        }
    }
}
