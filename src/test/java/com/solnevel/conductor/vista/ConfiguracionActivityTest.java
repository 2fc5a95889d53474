/*
 * Robolectric tests for ConfiguracionActivity that seed its SharedPreferences files, open it,
 * press its views and keys, and check the values saved, the socket events recorded, the toast and
 * whether the screen closes. Each test opens the screen through abrir, which runs the full
 * lifecycle and drains the main looper so that work posted during startup has finished before any
 * assertion. The shared app field gives the preference files, the started services and the
 * broadcast channel. SocketsGrabador.vincular() is called again before each test, and its eventos
 * list is read. The Bluetooth test feeds discovery and connection broadcasts through enviar.
 */
package com.solnevel.conductor.vista;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ListView;

import androidx.appcompat.app.ActionBar;

import com.solnevel.conductor.R;
import com.solnevel.conductor.extras.ktaxiDriverAplication;
import com.solnevel.conductor.service.SocketsGrabador;
import com.solnevel.conductor.utils.taximetro.ble.BLEService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ConfiguracionActivityTest {

    /**
     * The cast throws ClassCastException if the test runner's application is not a
     * ktaxiDriverAplication, so every test depends on the manifest naming that class.
     */
    private final ktaxiDriverAplication app = (ktaxiDriverAplication) RuntimeEnvironment.getApplication();
    private SocketsGrabador sockets;

    @Before
    public void vincular() {
        sockets = SocketsGrabador.vincular();
    }

    @Test
    public void abreDesdeElManifiestoConLoGuardado() {
        // commit() writes synchronously, so each seeded value is on disk before abrir reads it;
        // the expected checked options below come from these four files.
        prefs("parametros_configuracion").edit().putString("datos_configuracion", "[{\"id\":12,\"h\":1,\"vd\":\"2\"},{\"id\":40,\"h\":1,\"vd\":\"3\"}]").commit();
        prefs("configuracion_app_new").edit().putBoolean("asistenteVoz", false).commit();
        prefs("configuraciones_adicionales").edit().putString("datos", "{\"zoomMapa\":18,\"estadoSolicitud\":true}").commit();
        prefs("login").edit().putInt("tipoVehiculo", 5).commit();
        ConfiguracionActivity actividad = abrir();
        assertTrue(actividad.getApplication() instanceof ktaxiDriverAplication);
        // Zoom 18 and estadoSolicitud true in the seeded JSON should check ch_18_osm and
        // ch_solicitudes, while ch_14_osm stays unchecked.
        for (int id : new int[]{R.id.rb_mapa_osm, R.id.rb_voz_desactiva, R.id.rb_mapa_automatica, R.id.ch_18_osm, R.id.ch_solicitudes}) {
            assertTrue(marcado(actividad, id));
        }
        assertFalse(marcado(actividad, R.id.ch_14_osm));
        assertEquals(View.VISIBLE, actividad.findViewById(R.id.ly_push).getVisibility());

        // A new activity instance is needed because visibility of ly_push is decided when the
        // screen opens: vehicle type 5 shows it, 3 hides it.
        prefs("login").edit().putInt("tipoVehiculo", 3).commit();
        assertEquals(View.GONE, abrir().findViewById(R.id.ly_push).getVisibility());
    }

    @Test
    public void elTipoDeMapaSeGuardaYSeEnviaPorElSocket() {
        ConfiguracionActivity actividad = abrir();
        actividad.findViewById(R.id.rb_mapa_mapbox).performClick();
        // The default of 0 makes the check fail if the key was never written.
        assertEquals(2, prefs("configuracion_app_new").getInt("tipoMapa_new", 0));
        assertEquals(2, prefs("configuracion_app_new").getInt("tipoMapaUltimoUsado", 0));
        actividad.findViewById(R.id.rg_mapa_google).performClick();
        assertEquals(1, prefs("configuracion_app_new").getInt("tipoMapa_new", 0));
        // Exactly two socket events are expected, one per click and in click order; the nested
        // lists compare element by element.
        assertEquals(Arrays.asList(Arrays.asList(1, 1), Arrays.asList(1, 3)), sockets.eventos);
    }

    @Test
    public void cadaOpcionSeGuarda() {
        ConfiguracionActivity actividad = abrir();
        // ids and claves are parallel arrays, so an entry added to one needs an entry at the same
        // position in the other.
        int[] ids = {R.id.rb_voz_desactiva, R.id.rb_pantalla_desactiva, R.id.rb_orientacion_positiva, R.id.rb_ocultar_boton,
                R.id.rb_no_reproducir, R.id.rb_taximetro_desactivo, R.id.rb_no_silenciar_llamada, R.id.rb_push_desactivar};
        String[] claves = {"asistenteVoz", "configuracionPantalla", "configuracionOrientacion", "configuracionBotonFlotante",
                "configuracionChatAudios", "configuracionTaximetro", "sensor_en_llamada", "activar_push"};
        for (int i = 0; i < ids.length; i++) {
            actividad.findViewById(ids[i]).performClick();
            // The default is true, so only a stored false passes; the key name is the failure
            // message.
            assertFalse(claves[i], prefs("configuracion_app_new").getBoolean(claves[i], true));
        }
        actividad.findViewById(R.id.rb_cfg_mapa_normal).performClick();
        assertEquals(1, prefs("configuracion_app_new").getInt("configuracionEstiloMapa", 0));
        actividad.findViewById(R.id.chk_solicitudes_pedidos).performClick();
        assertFalse(prefs("configuracion_app_new").getBoolean("solicitudesPedidos", true));
        // The second click toggles back, and the opposite default (false) again proves the value
        // was written.
        actividad.findViewById(R.id.chk_solicitudes_pedidos).performClick();
        assertTrue(prefs("configuracion_app_new").getBoolean("solicitudesPedidos", false));
    }

    @Test
    public void elZoomYLasSolicitudesSeGuardanJuntos() {
        ConfiguracionActivity actividad = abrir();
        actividad.findViewById(R.id.ch_14_osm).performClick();
        actividad.findViewById(R.id.ch_16_osm).performClick();
        // Checking ch_16_osm must clear ch_14_osm, so only one zoom box stays checked.
        assertFalse(marcado(actividad, R.id.ch_14_osm));
        actividad.findViewById(R.id.ch_solicitudes).performClick();
        // Exact string match, so key order and spacing of the saved JSON matter; ch_16_osm is
        // expected to store zoom 17.
        assertEquals("{\"zoomMapa\":17,\"estadoSolicitud\":true}", prefs("configuraciones_adicionales").getString("datos", ""));
    }

    @Test
    public void soloSaleConUnTipoDeSolicitud() {
        prefs("configuracion_app_new").edit().putBoolean("solicitudesNormales", false).commit();
        ConfiguracionActivity actividad = abrir();
        assertTrue((actividad.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        // With normales already off, these two clicks leave no request type selected.
        actividad.findViewById(R.id.chk_solicitudes_pedidos).performClick();
        actividad.findViewById(R.id.chk_solicitudes_quiosco).performClick();
        shadowOf(actividad).clickMenuItem(android.R.id.home);
        // The first Home press is refused: a toast appears, normales is checked and saved again,
        // and the activity stays open.
        assertEquals("Debe seleccionar algún item de tipo de solicitud", ShadowToast.getTextOfLatestToast());
        assertTrue(marcado(actividad, R.id.chk_solicitudes_normales));
        assertTrue(prefs("configuracion_app_new").getBoolean("solicitudesNormales", false));
        assertFalse(actividad.isFinishing());
        // With a type now selected, the same press closes the screen.
        shadowOf(actividad).clickMenuItem(android.R.id.home);
        assertTrue(actividad.isFinishing());

        // Keys: only Back leaves, and only with a request type chosen.
        prefs("configuracion_app_new").edit().putBoolean("solicitudesNormales", false).commit();
        actividad = abrir();
        tecla(actividad, KeyEvent.KEYCODE_BACK);
        assertFalse(actividad.isFinishing());
        tecla(actividad, KeyEvent.KEYCODE_VOLUME_UP);
        assertFalse(actividad.isFinishing());
        tecla(actividad, KeyEvent.KEYCODE_BACK);
        assertTrue(actividad.isFinishing());
    }

    @Test
    public void emparejaUnTaximetro() {
        ConfiguracionActivity actividad = abrir();
        // Opening the screen is expected to start Bluetooth discovery.
        assertTrue(BluetoothAdapter.getDefaultAdapter().isDiscovering());
        encontrado("00:11:22:33:AA:01", "TAXI_METER_1");
        // The repeated address and the device not named like a meter must not add rows, so two
        // rows remain.
        encontrado("00:11:22:33:AA:01", "TAXI_METER_1");
        encontrado("00:11:22:33:AA:02", "TAXI_METER_2");
        encontrado("00:11:22:33:AA:03", "AURICULAR");
        ListView lista = actividad.findViewById(R.id.listPairing);
        assertEquals(2, lista.getAdapter().getCount());
        actividad.findViewById(R.id.check_taximetro).performClick();
        assertTrue(app.isAutoConn());

        // Position 1 is TAXI_METER_2; confirming the dialog and idling lets the connection service
        // start.
        shadowOf(lista).performItemClick(1);
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent conexion = shadowOf(app).getNextStartedService();
        // Other services may have been started first, so entries are skipped until the BLEService
        // intent appears.
        while (!conexion.getComponent().getClassName().equals(BLEService.class.getName())) {
            conexion = shadowOf(app).getNextStartedService();
        }
        assertEquals("00:11:22:33:AA:02", conexion.getStringExtra("ADDRESS"));

        // The extra key here is lowercase "address", unlike the "ADDRESS" extra the service was
        // started with.
        enviar(new Intent(BLEService.ACTION_CONNECT).putExtra("address", "00:11:22:33:AA:02"));
        assertEquals(1, lista.getAdapter().getCount());
        // After a connection the list holds only the connected meter, labelled as name, address in
        // parentheses and "- CONECTADO".
        assertEquals("TAXI_METER_2 (00:11:22:33:AA:02) - CONECTADO", lista.getAdapter().getItem(0));
        enviar(new Intent(BLEService.ACTION_DISCONNECT));
        assertEquals(0, lista.getAdapter().getCount());
    }

    private ConfiguracionActivity abrir() {
        Intent lanzador = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // setup() runs create, start, resume and makes the activity visible, so views, listeners
        // and receivers are ready.
        ConfiguracionActivity actividad = Robolectric.buildActivity(ConfiguracionActivity.class, lanzador).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return actividad;
    }

    private static void tecla(ConfiguracionActivity actividad, int codigo) {
        // A down and an up event are sent together, since a screen may react on either one.
        actividad.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, codigo));
        actividad.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, codigo));
    }

    private SharedPreferences prefs(String nombre) {
        // The files opened here by name are the ones the activity reads and writes, so tests seed
        // and inspect the same data.
        return app.getSharedPreferences(nombre, Context.MODE_PRIVATE);
    }

    private static boolean marcado(ConfiguracionActivity actividad, int id) {
        // Throws ClassCastException if the id is not a checkable button.
        return ((CompoundButton) actividad.findViewById(id)).isChecked();
    }

    private void encontrado(String direccion, String nombre) {
        // getRemoteDevice builds a device for the address; the shadow gives it the name the screen
        // filters on.
        BluetoothDevice dispositivo = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(direccion);
        shadowOf(dispositivo).setName(nombre);
        enviar(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, dispositivo));
    }

    private void enviar(Intent intent) {
        app.sendBroadcast(intent);
        // Idling the main looper delivers the broadcast to registered receivers before the caller
        // asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
