/*
 * Runs ServicioSockets under Robolectric. The first test uses a MockWebServer that upgrades the
 * connection to a WebSocket and queues each text message it receives. It checks that a taximeter
 * update and an event leave the service as JSON, in call order. The second test grants fine
 * location, simulates a GPS fix, and checks that the service reports it.
 */
package com.solnevel.conductor.service;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.solnevel.conductor.extras.VariablesGlobales;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ServicioSocketsTest {

    @Test
    public void elTaximetroYLosEventosLleganAlSocket() throws Exception {
        // Filled on the server's reader thread, and read with timed polls that wait for the
        // service's sends.
        BlockingQueue<String> mensajes = new LinkedBlockingQueue<>();
        MockWebServer servidor = new MockWebServer();
        servidor.enqueue(new MockResponse().withWebSocketUpgrade(new WebSocketListener() {
            @Override
            public void onMessage(WebSocket webSocket, String text) {
                mensajes.add(text);
            }

            @Override
            public void onClosing(WebSocket webSocket, int code, String reason) {
                // Answers the client's close with the same code, so the handshake completes when
                // the service is destroyed.
                webSocket.close(code, null);
            }
        }));
        servidor.start();
        // Set before the service is built, so the socket it opens goes to this server's /socket
        // path.
        VariablesGlobales.setUrlSocket(servidor.url("/socket").toString());
        ServiceController<ServicioSockets> controlador = Robolectric.buildService(ServicioSockets.class).create();
        ServicioSockets servicio = controlador.get();

        // The message keeps the string arguments as JSON strings (such as stotal and
        // distRecorrida) and tipo as an int. Only four keys are checked.
        servicio.activarTaximetro(1, 2, "00:01:30", "4.50", "5.00", "2500", "12.34", "1.00", "00:10:00", "10:00:00", "1.00", "12.50");
        servicio.enviarEvento(1, 3);
        // If nothing arrives within 5 s, poll returns null and building the JSONObject fails the
        // test. The taximeter message must come before the event message.
        JSONObject taximetro = new JSONObject(mensajes.poll(5, TimeUnit.SECONDS));
        assertEquals("12.34", taximetro.getString("stotal"));
        assertEquals("2500", taximetro.getString("distRecorrida"));
        assertEquals(2, taximetro.getInt("tipo"));
        assertEquals("12.50", taximetro.getString("tarifaMinima"));
        JSONObject evento = new JSONObject(mensajes.poll(5, TimeUnit.SECONDS));
        assertEquals(1, evento.getInt("tipo"));
        assertEquals(3, evento.getInt("valor"));
        controlador.destroy();
        servidor.shutdown();
    }

    @Test
    public void daElUltimoFixDelGps() {
        // Granted before the service is created, so it can take location updates.
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ServicioSockets servicio = Robolectric.buildService(ServicioSockets.class).create().get();
        // Before any fix arrives, the service reports null.
        assertNull(servicio.getLocationService());
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(-0.2);
        fix.setLongitude(-78.5);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        // Idling runs the location callbacks queued on the main looper before the fix is read
        // back.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(-0.2, servicio.getLocationService().getLatitude(), 0);
    }
}
