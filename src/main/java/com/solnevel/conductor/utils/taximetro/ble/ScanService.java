/*
 * Polls every five seconds on a background thread. It starts classic Bluetooth discovery while the
 * stored device state is disconnected, Bluetooth is on, no discovery is running and auto-connect
 * is set. Each found device whose name contains "TAXI_METER" and whose address matches the stored
 * one starts BLEService with that address, which opens the GATT link. BLEService writes the device
 * state and address that this class reads, through the shared application object. The loop stops
 * only through the terminate flag set in onDestroy.
 */
package com.solnevel.conductor.utils.taximetro.ble;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.util.Log;

import com.solnevel.conductor.extras.ktaxiDriverAplication;

public class ScanService extends Service {

    private static final String TAG = ScanService.class.getSimpleName();
    /**
     * Five seconds between checks, 5 × 1000 ms.
     */
    private static final long INTERVAL = 1000 * 5;
    private static final IntentFilter FILTER = new IntentFilter();
    /**
     * Static and set in onCreate before the thread starts, so both the receiver and the thread can
     * read it.
     */
    private static ktaxiDriverAplication mGD;

    static {
        FILTER.addAction(BluetoothDevice.ACTION_FOUND);
    }

    /**
     * volatile so the scan thread sees the value that onDestroy writes on the main thread.
     */
    private volatile boolean terminate = false;
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // The name can be null for a device that reports none, so it is checked before
                // contains.
                if (device.getName() != null && device.getName().contains("TAXI_METER")) {
                    // Only the stored address passes, so a scan reconnects a meter whose address
                    // is already saved and never a different one.
                    if (mGD.getBtAddress().equals(device.getAddress()) && mGD.isAutoConn()) {
                        Intent service = new Intent(ScanService.this, BLEService.class);
                        service.putExtra("ADDRESS", device.getAddress());
                        startService(service);
                    }
                }
            }
        }
    };

    private Thread scanThread = new Thread() {
        @Override
        public void run() {
            super.run();
            while (!terminate) {
                Log.i(TAG, "Start background scan thread");
                Log.i(TAG, "device state:" + mGD.getDeviceState());
                Log.i(TAG, "bt enable:" + BluetoothAdapter.getDefaultAdapter().isEnabled());
                Log.i(TAG, "is discovering:" + !BluetoothAdapter.getDefaultAdapter().isDiscovering());
                Log.i(TAG, "is auto:" + mGD.isAutoConn());
                try {
                    // Discovery starts only when none is running, so a later pass does not restart
                    // one in progress.
                    if (mGD.getDeviceState() == EBtDeviceState.STATE_DISCONNECTED
                            && BluetoothAdapter.getDefaultAdapter().isEnabled()
                            && !BluetoothAdapter.getDefaultAdapter().isDiscovering()&& mGD.isAutoConn()) {
                        BluetoothAdapter.getDefaultAdapter().startDiscovery();
                        Log.i(TAG, "Start background discovering");
                    }
                    // An interrupt is only logged and the loop goes on, so only terminate ends it.
                    sleep(INTERVAL);
                } catch (InterruptedException e) {
                    Log.e(TAG, "Discovering device fail");
                }
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        mGD = (ktaxiDriverAplication) getApplicationContext();
        registerReceiver(mReceiver, FILTER);
        // The thread object belongs to this instance, so start is called once per service
        // instance.
        terminate = false;
        scanThread.start();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(mReceiver);
        // The thread stops once it next checks terminate, which can be up to one sleep of five
        // seconds later.
        if (scanThread.isAlive())
            terminate = true;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
