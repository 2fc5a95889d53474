/*
 * Keeps one Bluetooth LE GATT link to the taximeter whose address arrives in the start intent's
 * "ADDRESS" extra, and relays what the meter sends as TaximetroService.ACTION_GET_DATA broadcasts.
 * A connection runs through onStartCommand, init and connect, then through the GATT callback. On
 * connect it starts service discovery, discovery picks the read and write characteristics,
 * enableDevice switches on notifications, and the descriptor-write callback issues one read.
 * Connection state and the last address live in the application object, which ScanService also
 * reads. mReceiver also hears this service's own ACTION_CONNECT and ACTION_DISCONNECT broadcasts,
 * which is how the stored state follows the link.
 */
package com.solnevel.conductor.utils.taximetro.ble;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.IBinder;

import com.solnevel.conductor.extras.ktaxiDriverAplication;
import com.solnevel.conductor.utils.taximetro.utils.TaxiMeterHelper;
import com.solnevel.conductor.service.TaximetroService;

import java.util.UUID;

public class BLEService extends Service {
    private static final String TAG = BLEService.class.getSimpleName();
    private static final String PACKAGE = BLEService.class.getName();
    /**
     * Each action string is the full class name with a suffix appended directly. ACTION_CONNECT
     * carries the address in an "address" extra and ACTION_GATT_CONNECTED carries a "Success"
     * extra.
     */
    public static final String ACTION_GATT_CONNECTED = PACKAGE + "bluetooth.le.ACTION_GATT_CONNECTED";
    public static final String ACTION_CONNECT = PACKAGE + "bluetooth.le.ACTION_CONNECT";
    public static final String ACTION_DISCONNECT = PACKAGE + "bluetooth.le.ACTION_DISCONNECT";
    public static final String ACTION_NOT_FOUND = PACKAGE + "bluetooth.le.ACTION_NOT_FOUND";
    public static final String ACTION_GRANT_APP_JOB_ON = PACKAGE + "bluetooth.le.ACTION_GRANT_APP_JOB_ON";
    public static final String ACTION_GRANT_APP_JOB_OFF = PACKAGE + "bluetooth.le.ACTION_GRANT_APP_JOB_OFF";
    private static final UUID CLIENT_CONFIG_DESCRIPTOR = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /**
     * The read and write lookups use the same service UUID, so both characteristics come from one
     * service.
     */
    private static final UUID TRANSFER_SERVICE_READ = UUID.fromString("0003cdd0-0000-1000-8000-00805f9b0131");
    private static final UUID TRANSFER_SERVICE_WRITE = UUID.fromString("0003cdd0-0000-1000-8000-00805f9b0131");
    private static final UUID TRANSFER_CHARACTERISTIC_READ = UUID.fromString("0003cdd1-0000-1000-8000-00805f9b0131");
    private static final UUID TRANSFER_CHARACTERISTIC_WRITE = UUID.fromString("0003cdd2-0000-1000-8000-00805f9b0131");
    /**
     * FILTER lists the actions mReceiver listens for; ACTION_NOT_FOUND and ACTION_GATT_CONNECTED
     * are sent by this service but are not in it.
     */
    private static final IntentFilter FILTER = new IntentFilter();

    static {
        FILTER.addAction(ACTION_DISCONNECT);
        FILTER.addAction(ACTION_CONNECT);
        FILTER.addAction(ACTION_GRANT_APP_JOB_ON);
        FILTER.addAction(ACTION_GRANT_APP_JOB_OFF);
    }

    /**
     * Application object holding the device state, the stored address and the auto-connect flag
     * that ScanService also reads.
     */
    private ktaxiDriverAplication mGD;
    private BluetoothManager mBluetoothManager;
    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothDevice mBtDevice;
    private BluetoothGatt mBluetoothGatt;
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // This also handles the ACTION_DISCONNECT that the GATT callback sends when the link
            // drops, so the state is marked disconnected and the GATT is closed from here.
            if(ACTION_DISCONNECT.equals(action)){
                mGD.setDeviceState(EBtDeviceState.STATE_DISCONNECTED);
                disconnect();
            }else if (ACTION_CONNECT.equals(action)){
                // init and the GATT callback both send ACTION_CONNECT, so receiving it here is
                // what records the link as connected.
                mGD.setDeviceState(EBtDeviceState.STATE_CONNECTED);
            }else if(ACTION_GRANT_APP_JOB_ON.equals(action)){
                // sendCmd writes nothing until discovery has found the write characteristic. The
                // success broadcast below is sent only when the write was started.
                if (sendCmd(new byte[]{0x00, 0x01}))
                    sendBroadcast(new Intent(TaximetroService.ACTION_SWITCH_GRANT_JOB_SUCCESS));
            }
        }
    };

    /**
     * Both are set only in onServicesDiscovered and stay null until a successful discovery finds
     * them.
     */
    private BluetoothGattCharacteristic mWriteCharacteristic = null;
    private BluetoothGattCharacteristic mReadCharacteristic = null;

    private void disconnect() {
        // Does nothing when init never found an adapter or no GATT was opened yet.
        if (mBluetoothAdapter != null && mBluetoothGatt != null) {
            mBluetoothGatt.disconnect();
            mBluetoothGatt.close();
            mGD.setDeviceState(EBtDeviceState.STATE_DISCONNECTED);
        }
    }


    @Override
    public void onCreate() {
        super.onCreate();
        // The cast requires the app's Application class to be ktaxiDriverAplication; otherwise it
        // throws ClassCastException.
        this.mGD = (ktaxiDriverAplication) this.getApplicationContext();
        mBluetoothManager = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
        // On TIRAMISU and later a runtime-registered receiver must declare whether it is exported,
        // and RECEIVER_NOT_EXPORTED keeps it to broadcasts from this app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(mReceiver, FILTER, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(mReceiver, FILTER);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // init runs first so the adapter is fetched before connect uses it, and a null intent
        // skips connecting entirely.
        if (init() && intent != null) {
            String address = intent.getStringExtra("ADDRESS");
            // A missing or empty address is reported as ACTION_NOT_FOUND instead of attempting a
            // connection.
            if (address == null || "".equals(address))
                sendBroadcast(new Intent(ACTION_NOT_FOUND));
            else
                connect(address);
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns true only when a manager and an adapter exist and the stored state is not connected.
     */
    private boolean init() {
        if (mBluetoothManager == null)
            return false;
        if ((mBluetoothAdapter = mBluetoothManager.getAdapter()) == null)
            return false;
        // When already connected it rebroadcasts ACTION_CONNECT with the stored address and
        // returns false, so a repeated start from ScanService opens no second link.
        if (this.mGD.getDeviceState() == EBtDeviceState.STATE_CONNECTED){
            Intent intent = new Intent(ACTION_CONNECT);
            intent.putExtra("address", this.mGD.getBtAddress());
            sendBroadcast(intent);
            return false;
        }
        return true;
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(mReceiver);
        disconnect();
        super.onDestroy();
    }

    /**
     * autoConnect=false makes a direct connection attempt. Returns whether an attempt was started.
     * The stored address is updated whenever a new GATT is opened.
     */
    private boolean connect(String address) {
        // With an earlier GATT, its connect() must return true before a fresh GATT to the given
        // address replaces it. If it returns false, the attempt is reported as not found and the
        // old GATT is kept.
        if (mBluetoothGatt != null) {
            if (mBluetoothGatt.connect()) {
                mBtDevice = mBluetoothAdapter.getRemoteDevice(address);
                if (mBtDevice == null) {
                    sendBroadcast(new Intent(ACTION_NOT_FOUND));
                    return false;
                }
                // The previous GATT is closed before its reference is replaced.
                mBluetoothGatt.close();
                mBluetoothGatt = mBtDevice.connectGatt(this, false, new TaxiMeterBtGattCallback());
                this.mGD.setBtAddress(address);
                return true;
            } else {
                sendBroadcast(new Intent(ACTION_NOT_FOUND));
                return false;
            }
        } else {
            // On a first connection there is no prior GATT, so one is opened directly and the
            // address is stored for init and ScanService to compare against.
            mBtDevice = mBluetoothAdapter.getRemoteDevice(address);
            if (mBtDevice == null) {
                sendBroadcast(new Intent(ACTION_NOT_FOUND));
                return false;
            }
            mBluetoothGatt = mBtDevice.connectGatt(this, false, new TaxiMeterBtGattCallback());
            this.mGD.setBtAddress(address);
            return true;
        }
    }

    /**
     * Its callbacks read and write the outer service's fields.
     */
    private class TaxiMeterBtGattCallback extends BluetoothGattCallback {

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            switch (newState) {
                case BluetoothProfile.STATE_CONNECTED:
                    // Discovery is only started here; its result arrives later in
                    // onServicesDiscovered.
                    gatt.discoverServices();
                    Intent intent = new Intent(ACTION_CONNECT);
                    intent.putExtra("address", mGD.getBtAddress());
                    sendBroadcast(intent);
                    break;
                case BluetoothProfile.STATE_DISCONNECTED:
                    // ACTION_DISCONNECT goes back through mReceiver to mark the state and call
                    // disconnect. Other newState values, such as connecting, fall through with no
                    // action.
                    sendBroadcast(new Intent(ACTION_DISCONNECT));
                    sendBroadcast(new Intent(ACTION_NOT_FOUND));
                    if (mBluetoothGatt != null) {
                        mBluetoothGatt.close();
                        mBluetoothGatt.disconnect();
                    }
                    break;
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic) {
            // The bytes of this notification are sent unchanged as a byte array in the "data"
            // extra.
            byte[] data = characteristic.getValue();

            TaxiMeterHelper.byte2Hex(data);
            Intent intent = new Intent(TaximetroService.ACTION_GET_DATA);
            intent.putExtra("data",data);
            sendBroadcast(intent);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // On failed discovery the characteristic fields keep their previous values, null on a
            // first connection, and enableDevice still runs and reports the result.
            if(status == BluetoothGatt.GATT_SUCCESS) {
                BluetoothGattService wrGattService = mBluetoothGatt.getService(TRANSFER_SERVICE_WRITE);
                BluetoothGattService rdGattService = mBluetoothGatt.getService(TRANSFER_SERVICE_READ);
                if(wrGattService != null) {
                    mWriteCharacteristic = wrGattService.getCharacteristic(TRANSFER_CHARACTERISTIC_WRITE);
                }
                if (rdGattService != null) {
                    mReadCharacteristic = rdGattService.getCharacteristic(TRANSFER_CHARACTERISTIC_READ);
                }
            }
            enableDevice();
        }

        /**
         * GATT runs one request at a time, so the read waits until the descriptor write is done.
         */
        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            if (mReadCharacteristic != null)
                mBluetoothGatt.readCharacteristic(mReadCharacteristic);
        }
    }

    /**
     * Turns on local notification delivery and writes the CCC descriptor so the meter pushes
     * values. Without a read characteristic from discovery it only reports "false".
     */
    private void enableDevice() {
        // rd stays false unless writeDescriptor was accepted; for example, a read characteristic
        // without the config descriptor still reports "false".
        boolean rd = false;
        BluetoothGattDescriptor descriptor = null;
        if (mReadCharacteristic != null) {
            mBluetoothGatt.setCharacteristicNotification(mReadCharacteristic, true);
            descriptor = mReadCharacteristic.getDescriptor(CLIENT_CONFIG_DESCRIPTOR);
        }
        if(descriptor != null) {
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            rd = mBluetoothGatt.writeDescriptor(descriptor);
        }
        Intent intent = new Intent(ACTION_GATT_CONNECTED);
        // The flag travels as the string "true" or "false", not as a boolean extra.
        intent.putExtra("Success", "" + rd);
        sendBroadcast(intent);
    }

    /**
     * Returns whether the write was started.
     */
    private boolean sendCmd(byte[] request) {
        // Also returns false before discovery, since the write characteristic is null until then.
        if (mWriteCharacteristic != null && mBluetoothGatt != null) {
            mWriteCharacteristic.setValue(request);
            return mBluetoothGatt.writeCharacteristic(mWriteCharacteristic);
        }
        return false;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service cannot be bound and is only started.
        return null;
    }
}
