/*
 * Tests BLEService and ScanService against Robolectric's Bluetooth shadows. BLEService is started
 * with an "ADDRESS" extra. The tests then build the meter's GATT service on the shadow connection,
 * trigger connection, notification and disconnection, and check the app's device state and the
 * broadcasts sent, read back through enviados and ultimo. The last test sends ACTION_FOUND
 * broadcasts to ScanService and inspects the BLEService start it issues.
 */
package com.solnevel.conductor.utils.taximetro.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.solnevel.conductor.extras.ktaxiDriverAplication;
import com.solnevel.conductor.service.TaximetroService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BLEServiceTest {

    private static final String DIRECCION = "00:11:22:33:AA:BB";
    /**
     * The test application must be ktaxiDriverAplication, which holds the device state, the saved
     * address and the auto-connect flag.
     */
    private final ktaxiDriverAplication app = (ktaxiDriverAplication) RuntimeEnvironment.getApplication();
    private final BluetoothAdapter adaptador = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();

    @Test
    public void sinDireccionAvisaQueNoEncontroElTaximetro() {
        // With no ADDRESS extra, the service broadcasts ACTION_NOT_FOUND.
        Robolectric.buildService(BLEService.class, new Intent(app, BLEService.class)).create().startCommand(0, 1);
        assertTrue(enviados().contains(BLEService.ACTION_NOT_FOUND));
    }

    @Test
    public void conectaReenviaLasNotificacionesYRegistraLaDesconexion() {
        ServiceController<BLEService> servicio = iniciar();
        // The first GATT that the started service opened for the address.
        BluetoothGatt gatt = shadowOf(adaptador.getRemoteDevice(DIRECCION)).getBluetoothGatts().get(0);
        BluetoothGattService transferencia = new BluetoothGattService(UUID.fromString("0003cdd0-0000-1000-8000-00805f9b0131"), 0);
        final BluetoothGattDescriptor configuracion = new BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"), 0);
        // An array, so the anonymous subclass below can set it.
        final boolean[] leidaAntesDeActivar = {false};
        // A read still pending would make the meter refuse the descriptor write.
        BluetoothGattCharacteristic lectura = new BluetoothGattCharacteristic(UUID.fromString("0003cdd1-0000-1000-8000-00805f9b0131"),
                BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_READ, 0) {
            @Override
            public byte[] getValue() {
                // Records any read of the value made while the notification descriptor has no
                // value yet, that is, a read before notifications were switched on.
                leidaAntesDeActivar[0] |= configuracion.getValue() == null;
                return super.getValue();
            }
        };
        lectura.addDescriptor(configuracion);
        BluetoothGattCharacteristic escritura = new BluetoothGattCharacteristic(UUID.fromString("0003cdd2-0000-1000-8000-00805f9b0131"),
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
        transferencia.addCharacteristic(lectura);
        transferencia.addCharacteristic(escritura);
        // The service is added before the connection is notified, so discovery after connecting
        // finds it. Idling runs the resulting callbacks.
        shadowOf(gatt).addDiscoverableService(transferencia);
        shadowOf(gatt).notifyConnection(DIRECCION);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(EBtDeviceState.STATE_CONNECTED, app.getDeviceState());
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, lectura.getDescriptors().get(0).getValue());
        assertFalse(leidaAntesDeActivar[0]);

        byte[] datos = {0x02, (byte) 0xc2, 0x00};
        lectura.setValue(datos);
        // Simulates a notification. The service must rebroadcast exactly these bytes under
        // ACTION_GET_DATA with the "data" extra.
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, lectura);
        shadowOf(Looper.getMainLooper()).idle();
        Intent reenviado = ultimo(TaximetroService.ACTION_GET_DATA);
        assertArrayEquals(datos, reenviado.getByteArrayExtra("data"));

        // Grant-job command.
        app.sendBroadcast(new Intent(BLEService.ACTION_GRANT_APP_JOB_ON));
        shadowOf(Looper.getMainLooper()).idle();
        // The broadcast makes the service write 0x00 0x01 to the write characteristic and report
        // success.
        assertArrayEquals(new byte[]{0x00, 0x01}, escritura.getValue());
        assertTrue(enviados().contains(TaximetroService.ACTION_SWITCH_GRANT_JOB_SUCCESS));

        // An already connected meter is announced again, with no second link.
        Robolectric.buildService(BLEService.class, new Intent(app, BLEService.class).putExtra("ADDRESS", DIRECCION)).create().startCommand(0, 2);
        assertEquals(DIRECCION, ultimo(BLEService.ACTION_CONNECT).getStringExtra("address"));
        assertEquals(1, shadowOf(adaptador.getRemoteDevice(DIRECCION)).getBluetoothGatts().size());

        // Disconnecting sets the state to disconnected and broadcasts ACTION_NOT_FOUND.
        shadowOf(gatt).notifyDisconnection(DIRECCION);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(EBtDeviceState.STATE_DISCONNECTED, app.getDeviceState());
        assertTrue(enviados().contains(BLEService.ACTION_NOT_FOUND));
        servicio.destroy();
    }

    @Test
    public void unTaximetroSinCaracteristicaDeLecturaNoDetieneElServicio() {
        ServiceController<BLEService> servicio = iniciar();
        BluetoothGatt gatt = shadowOf(adaptador.getRemoteDevice(DIRECCION)).getBluetoothGatts().get(0);
        shadowOf(gatt).addDiscoverableService(new BluetoothGattService(UUID.fromString("0003cdd0-0000-1000-8000-00805f9b0131"), 0));
        shadowOf(gatt).notifyConnection(DIRECCION);
        shadowOf(Looper.getMainLooper()).idle();
        // The transfer service has no characteristics. The connection still sets the connected
        // state, but ACTION_GATT_CONNECTED carries "Success" as "false".
        assertEquals("false", ultimo(BLEService.ACTION_GATT_CONNECTED).getStringExtra("Success"));
        assertEquals(EBtDeviceState.STATE_CONNECTED, app.getDeviceState());
        servicio.destroy();
    }

    @Test
    public void elEscaneoReconectaSoloElTaximetroGuardadoConAutoconexion() throws Exception {
        // The adapter, saved address and auto-connect are all set before the scan service is
        // created. The loop then waits up to 200 × 10 ms for discovery to start.
        shadowOf(adaptador).setEnabled(true);
        app.setBtAddress(DIRECCION);
        app.setAutoConn(true);
        ServiceController<ScanService> escaneo = Robolectric.buildService(ScanService.class).create();
        for (int i = 0; i < 200 && !adaptador.isDiscovering(); i++) {
            Thread.sleep(10);
        }
        assertTrue(adaptador.isDiscovering());
        encontrado("00:11:22:33:AA:CC", "TAXI_METER_2");
        encontrado(DIRECCION, "AURICULAR");
        app.setAutoConn(false);
        encontrado(DIRECCION, "TAXI_METER_1");
        // A different address, the saved address under another name, and the meter name with
        // auto-connect off all start nothing. getNextStartedService takes the intent off the
        // queue.
        assertEquals(null, shadowOf(app).getNextStartedService());
        app.setAutoConn(true);
        encontrado(DIRECCION, "TAXI_METER_1");
        // Only the saved address, named TAXI_METER_1, with auto-connect on, starts BLEService with
        // that address.
        Intent reconexion = shadowOf(app).getNextStartedService();
        assertEquals(BLEService.class.getName(), reconexion.getComponent().getClassName());
        assertEquals(DIRECCION, reconexion.getStringExtra("ADDRESS"));
        escaneo.destroy();
    }

    private ServiceController<BLEService> iniciar() {
        return Robolectric.buildService(BLEService.class, new Intent(app, BLEService.class).putExtra("ADDRESS", DIRECCION)).create().startCommand(0, 1);
    }

    /**
     * The name is set on the shadow before broadcasting. Idling delivers the broadcast to the scan
     * service's receiver.
     */
    private void encontrado(String direccion, String nombre) {
        BluetoothDevice dispositivo = adaptador.getRemoteDevice(direccion);
        shadowOf(dispositivo).setName(nombre);
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, dispositivo));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Actions of every broadcast sent during the test, in sending order.
     */
    private List<String> enviados() {
        List<String> acciones = new ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            acciones.add(intent.getAction());
        }
        return acciones;
    }

    /**
     * Searches backwards for the newest broadcast with the action. It returns null if there is
     * none, so a missing broadcast shows up as an exception in the caller.
     */
    private Intent ultimo(String accion) {
        List<Intent> intents = shadowOf(app).getBroadcastIntents();
        for (int i = intents.size() - 1; i >= 0; i--) {
            if (accion.equals(intents.get(i).getAction())) {
                return intents.get(i);
            }
        }
        return null;
    }
}
