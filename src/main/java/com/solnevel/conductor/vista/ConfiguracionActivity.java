/*
 * Runs the driver's settings screen and also finds and picks a Bluetooth taximeter. onCreate
 * restores each saved choice from the "configuracion_app_new" preferences and from Utilidades into
 * the radio groups and checkboxes, and only then attaches listeners, so each later change is
 * written straight back. A change of map provider is also saved as the last one used and, while
 * the socket service is bound, sent to it as an event. While the screen is resumed, a receiver
 * collects discovered devices whose name contains "TAXI_METER" into a list; a confirmed tap starts
 * BLEService with that device's address. Back and home stay on the screen until at least one
 * request-type checkbox is checked.
 */
package com.solnevel.conductor.vista;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.IBinder;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.appcompat.app.AppCompatActivity;

import com.solnevel.conductor.R;
import com.solnevel.conductor.extras.Utilidades;
import com.solnevel.conductor.extras.ktaxiDriverAplication;
import com.solnevel.conductor.modelo.ConfiguracionesAdicionales;
import com.solnevel.conductor.service.ServicioSockets;
import com.solnevel.conductor.utils.taximetro.ble.BLEService;
import com.solnevel.conductor.utils.taximetro.ble.EBtDeviceState;

import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles both taps on the taximeter list and the buttons of the confirm dialog. The two callbacks
 * share chooseDev: onItemClick sets it and onClick reads it.
 */
public class ConfiguracionActivity extends AppCompatActivity implements AdapterView.OnItemClickListener, DialogInterface.OnClickListener {
    private RadioGroup rgMapa;
    private CheckBox chkSolicitudesNormales;
    private CheckBox chkSolicitudesPedidos;
    private CheckBox chkSolicitudesQuiosco;
    private RadioButton rbMapaOsm;
    private RadioButton rbMapaMapbox;
    private RadioButton rbVozActiva;
    private RadioButton rbVozDesactiva;
    private RadioGroup rgVoz;
    private RadioButton rbPantallaActiva;
    private RadioButton rbPantallaDesactiva;
    private RadioGroup rgPantalla;
    private RadioButton rbOrientacionPositiva;
    private RadioButton rbOrientacionNegativa;
    private RadioGroup rgOrientacion;
    private RadioButton rbCfgMapaNormal;
    private RadioButton rbMapaAutomatica;
    private RadioGroup rgConfiguracionMapa;
    private RadioButton rbAutomatico;
    private RadioButton rbNoReproducir;
    private RadioGroup rgAudioAutomatico;
    private RadioButton rbTaximetroActivo;
    private RadioButton rbTaximetroDesactivo;
    private RadioGroup rgMostrarTaximetro;
    private RadioButton rbMapaNocturnos;
    private RadioButton rbMostrarBoton;
    private RadioButton rbOcultarBoton;
    private RadioGroup rgBotonFlotante;
    private RadioButton rbSilenciarLlamada;
    private RadioButton rbNoSilenciarLlamada;
    private RadioGroup rgSilenciarEnLlamada;
    private RadioButton rbPushActivar;
    private RadioButton rbPushDesactivar;
    private RadioGroup rgPushDefecto;
    /**
     * Holds the push options; onCreate shows it only for vehicle types 4 and 5 from the "login"
     * preferences.
     */
    private LinearLayout lyPush;

    /**
     * Each listener replaces this with a new instance and sets just the one value it is saving
     * before handing it to Utilidades.
     */
    private ConfiguracionesAdicionales configuracionesAdicionales;
    private RadioButton rbMapaGoogle;
    private SharedPreferences spLogin;

    /**
     * These three boxes act as one exclusive zoom choice, but their labels do not match the stored
     * zoom: the 14 box saves 16, the 16 box saves 17 and the 18 box saves 18.
     */
    private CheckBox ch14Osm;
    private CheckBox ch16Osm;
    private CheckBox ch18Osm;
    private CheckBox chSolicitudes;

    /**
     * The three actions mReceiver handles: discovery results plus BLEService connect and
     * disconnect notices. The static block below builds it once for every instance.
     */
    private static final IntentFilter FILTER;
    /**
     * Row text "name (address)"; getDevByMac depends on the address appearing inside this text.
     */
    private static final String DEVICE_DISPLAY = "%s (%s)";
    /**
     * Discovered taximeters, kept unique by address through the add override in onCreate.
     */
    private List<BluetoothDevice> deviceList;
    /**
     * The backing list of arrayAdapter itself, so the adapter's add and clear change this same
     * list and the row index of a tap indexes it directly.
     */
    private List<String> deviceInfo;
    /**
     * The row text of the last tapped device, including its address in parentheses.
     */
    private String chooseDev;
    private ArrayAdapter arrayAdapter;
    private SharedPreferences spParametrosConfiguracion;
    /**
     * One shared editor for the settings file; every listener puts a value and calls apply, so
     * nothing is left pending between changes.
     */
    private SharedPreferences configuracionApp;
    private SharedPreferences.Editor editorConfiguracion;
    private Utilidades utilidades;
    private ServicioSockets servicioSocket;
    /**
     * True from onServiceConnected until onServiceDisconnected; servicioSocket is used only while
     * it is set.
     */
    private boolean mBound;
    /**
     * Application object holding the taximeter connection state, its name and address, and the
     * auto-connect flag read and written here.
     */
    private ktaxiDriverAplication mGD;
    private CheckBox chkTaximetro;
    private ListView listaTaximetro;
    /**
     * Set once the receiver is registered, so onPause unregisters only a receiver that was
     * actually registered.
     */
    private boolean estadoBroadcast = false;

    static {
        FILTER = new IntentFilter();
        FILTER.addAction(BluetoothDevice.ACTION_FOUND);
        FILTER.addAction(BLEService.ACTION_CONNECT);
        FILTER.addAction(BLEService.ACTION_DISCONNECT);
    }

    /**
     * Fills the taximeter list from discovery results and replaces it when the chosen device
     * connects or disconnects.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                // Once a taximeter is connected, new discovery results are ignored, so the single
                // "CONECTADO" row stays alone in the list.
                if (mGD.getDeviceState() == EBtDeviceState.STATE_CONNECTED) {
                    return;
                }
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // Only devices that report a name containing "TAXI_METER" are listed; a device
                // with no name is skipped.
                if (device.getName() != null && device.getName().contains("TAXI_METER")) {
                    // add returns false when the address is already listed, so a repeated report
                    // of the same device adds no row.
                    if (deviceList.add(device)) {
                        // The adapter adds into deviceInfo, its backing list, and that list's add
                        // rejects equal text.
                        arrayAdapter.add(String.format(DEVICE_DISPLAY,
                                device.getName(),
                                device.getAddress()));
                        arrayAdapter.notifyDataSetChanged();
                        // The adapter has already put this same text into the shared list, so this
                        // add finds it and returns false, leaving one copy.
                        deviceInfo.add(String.format(DEVICE_DISPLAY,
                                device.getName(),
                                device.getAddress()));
                    }
                }
            } else if (BLEService.ACTION_CONNECT.equals(action)) {
                // Only a connect notice for the stored address changes the list: every row is
                // replaced by one "name - CONECTADO" row. deviceList keeps the devices found
                // before.
                String address = intent.getStringExtra("address");
                if (mGD.getBtAddress().equals(address)) {
                    arrayAdapter.clear();
                    arrayAdapter.add(mGD.getBtName() + " - " + "CONECTADO");
                    arrayAdapter.notifyDataSetChanged();
                }
            } else if (BLEService.ACTION_DISCONNECT.equals(action)) {
                // A disconnect empties both lists, so the next scan starts fresh.
                clearList();
            }
        }
    };

    /**
     * deviceInfo.clear and arrayAdapter.clear empty the same list; deviceList is separate and must
     * be cleared on its own for addresses to be accepted again.
     */
    private void clearList() {
        deviceInfo.clear();
        deviceList.clear();
        arrayAdapter.clear();
        arrayAdapter.notifyDataSetChanged();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_configuracion_app);


        rgMapa = findViewById(R.id.rg_mapa);
        chkSolicitudesNormales = findViewById(R.id.chk_solicitudes_normales);
        chkSolicitudesPedidos = findViewById(R.id.chk_solicitudes_pedidos);
        chkSolicitudesQuiosco = findViewById(R.id.chk_solicitudes_quiosco);
        rbMapaOsm = findViewById(R.id.rb_mapa_osm);
        rbMapaMapbox = findViewById(R.id.rb_mapa_mapbox);
        rbVozActiva = findViewById(R.id.rb_voz_activa);
        rbVozDesactiva = findViewById(R.id.rb_voz_desactiva);
        rgVoz = findViewById(R.id.rg_voz);
        rbPantallaActiva = findViewById(R.id.rb_pantalla_activa);
        rbPantallaDesactiva = findViewById(R.id.rb_pantalla_desactiva);
        rgPantalla = findViewById(R.id.rg_pantalla);
        rbOrientacionPositiva = findViewById(R.id.rb_orientacion_positiva);
        rbOrientacionNegativa = findViewById(R.id.rb_orientacion_negativa);
        rgOrientacion = findViewById(R.id.rg_orientacion);
        rbCfgMapaNormal = findViewById(R.id.rb_cfg_mapa_normal);
        rbMapaAutomatica = findViewById(R.id.rb_mapa_automatica);
        rgConfiguracionMapa = findViewById(R.id.rg_configuracion_mapa);
        rbAutomatico = findViewById(R.id.rb_automatico);
        rbNoReproducir = findViewById(R.id.rb_no_reproducir);
        rgAudioAutomatico = findViewById(R.id.rg_audio_automatico);
        rbTaximetroActivo = findViewById(R.id.rb_taximetro_activo);
        rbTaximetroDesactivo = findViewById(R.id.rb_taximetro_desactivo);
        rgMostrarTaximetro = findViewById(R.id.rg_mostrar_taximetro);
        rbMapaNocturnos = findViewById(R.id.rb_mapa_nocturnos);
        rbMostrarBoton = findViewById(R.id.rb_mostrar_boton);
        rbOcultarBoton = findViewById(R.id.rb_ocultar_boton);
        rgBotonFlotante = findViewById(R.id.rg_boton_flotante);
        rbSilenciarLlamada = findViewById(R.id.rb_silenciar_llamada);
        rbNoSilenciarLlamada = findViewById(R.id.rb_no_silenciar_llamada);
        rgSilenciarEnLlamada = findViewById(R.id.rg_silenciar_en_llamada);
        rbPushActivar = findViewById(R.id.rb_push_activar);
        rbPushDesactivar = findViewById(R.id.rb_push_desactivar);
        rgPushDefecto = findViewById(R.id.rg_push_defecto);
        lyPush = findViewById(R.id.ly_push);

        // This radio button's id is rg_mapa_google, and the rgMapa listener checks that same id
        // for the Google choice.
        rbMapaGoogle = findViewById(R.id.rg_mapa_google);

        ch14Osm = findViewById(R.id.ch_14_osm);
        ch16Osm = findViewById(R.id.ch_16_osm);
        ch18Osm = findViewById(R.id.ch_18_osm);

        chSolicitudes = findViewById(R.id.ch_solicitudes);

        // The "login" preferences provide tipoVehiculo, which decides below whether the push
        // options show.
        spLogin = getSharedPreferences("login", Context.MODE_PRIVATE);

        utilidades = new Utilidades();

        // The cast needs the application class to be ktaxiDriverAplication, or onCreate throws
        // ClassCastException.
        mGD = (ktaxiDriverAplication) getApplicationContext();

        chkTaximetro = findViewById(R.id.check_taximetro);
        listaTaximetro = findViewById(R.id.listPairing);
        // Row taps go to onItemClick, which opens the confirm dialog.
        listaTaximetro.setOnItemClickListener(this);

        // Lists that reject duplicates (same address / same text)
        deviceList = new LinkedList<BluetoothDevice>() {
            @Override
            public boolean add(BluetoothDevice bluetoothDevice) {
                // Compares addresses, not object identity, because discovery can report the same
                // device more than once as separate objects.
                for (BluetoothDevice b : this) {
                    if (b.getAddress().equals(bluetoothDevice.getAddress())) {
                        return false;
                    }
                }
                return super.add(bluetoothDevice);
            }
        };

        deviceInfo = new LinkedList<String>() {
            @Override
            public boolean add(String s) {
                // Plain string equality; since the adapter adds through this list, it also keeps
                // the adapter from showing the same row twice.
                for (String str : this) {
                    if (str.equals(s)) {
                        return false;
                    }
                }
                return super.add(s);
            }
        };
        // ArrayAdapter keeps the list it is given as its data rather than copying it, which is why
        // adapter and deviceInfo always hold the same rows.
        arrayAdapter = new ArrayAdapter(this, R.layout.item_taximetro, deviceInfo);
        listaTaximetro.setAdapter(arrayAdapter);

        // The box starts in its layout state; each toggle passes the new value to mGD.
        chkTaximetro.setOnCheckedChangeListener((buttonView, isChecked) -> {
            mGD.setAutoConn(isChecked);
        });

        // Restores the request switch and the zoom boxes only when Utilidades returns additional
        // settings; otherwise these boxes keep their layout defaults. Their listeners are attached
        // afterwards, so restoring writes nothing.
        if (utilidades.obtenerConfiguracionesAdicionales(getApplicationContext()) != null) {

            if (utilidades.obtenerEstadoSolicitudes(getApplicationContext()).isEstadoSolicitud()) {
                chSolicitudes.setChecked(true);
            } else {
                chSolicitudes.setChecked(false);
            }

            // A stored zoom of 0 (never set) is shown as the 14 box and saved as 16. Example:
            // stored 17 checks only the 16 box and saves 17 again. Any value other than 0, 16, 17
            // or 18 leaves the boxes as laid out and saves nothing.
            if (utilidades.obtenerZoomMapa(getApplicationContext()).getZoomMapa() == 0) {
                configuracionesAdicionales = new ConfiguracionesAdicionales();
                ch14Osm.setChecked(true);
                ch16Osm.setChecked(false);
                ch18Osm.setChecked(false);
                configuracionesAdicionales.setZoomMapa(16);
                utilidades.guardarZoomMapa(configuracionesAdicionales, getApplicationContext());
            } else if (utilidades.obtenerZoomMapa(getApplicationContext()).getZoomMapa() == 16) {
                configuracionesAdicionales = new ConfiguracionesAdicionales();
                ch14Osm.setChecked(true);
                ch16Osm.setChecked(false);
                ch18Osm.setChecked(false);
                configuracionesAdicionales.setZoomMapa(16);
                utilidades.guardarZoomMapa(configuracionesAdicionales, getApplicationContext());
            } else if (utilidades.obtenerZoomMapa(getApplicationContext()).getZoomMapa() == 17) {
                configuracionesAdicionales = new ConfiguracionesAdicionales();
                ch14Osm.setChecked(false);
                ch16Osm.setChecked(true);
                ch18Osm.setChecked(false);
                configuracionesAdicionales.setZoomMapa(17);
                utilidades.guardarZoomMapa(configuracionesAdicionales, getApplicationContext());
            } else if (utilidades.obtenerZoomMapa(getApplicationContext()).getZoomMapa() == 18) {
                configuracionesAdicionales = new ConfiguracionesAdicionales();
                ch14Osm.setChecked(false);
                ch16Osm.setChecked(false);
                ch18Osm.setChecked(true);
                configuracionesAdicionales.setZoomMapa(18);
                utilidades.guardarZoomMapa(configuracionesAdicionales, getApplicationContext());
            }
        }

        // Stores the request switch through Utilidades each time it changes.
        chSolicitudes.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                configuracionesAdicionales = new ConfiguracionesAdicionales();
                if (isChecked) {
                    // The box already has this state, and CompoundButton calls its listener only
                    // when the state actually changes, so this call does not re-enter the
                    // listener.
                    chSolicitudes.setChecked(true);
                    configuracionesAdicionales.setEstadoSolicitud(true);
                    utilidades.guardarEstadoSolicitudes(configuracionesAdicionales, getApplicationContext());
                } else {
                    chSolicitudes.setChecked(false);
                    configuracionesAdicionales.setEstadoSolicitud(false);
                    utilidades.guardarEstadoSolicitudes(configuracionesAdicionales, getApplicationContext());
                }
            }
        });

        // Checking one box unchecks the other two; their listeners get false and do nothing, so
        // each change saves once. Unchecking the checked box saves nothing and can leave no box
        // checked.
        ch14Osm.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    configuracionesAdicionales = new ConfiguracionesAdicionales();
                    ch16Osm.setChecked(false);
                    ch18Osm.setChecked(false);
                    configuracionesAdicionales.setZoomMapa(16);
                    utilidades.guardarZoomMapa(configuracionesAdicionales, getApplicationContext());
                }
            }
        });


        // The middle box saves zoom 17, not 16.
        ch16Osm.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    configuracionesAdicionales = new ConfiguracionesAdicionales();
                    ch14Osm.setChecked(false);
                    ch18Osm.setChecked(false);
                    configuracionesAdicionales.setZoomMapa(17);
                    utilidades.guardarZoomMapa(configuracionesAdicionales, getApplicationContext());
                }
            }
        });


        ch18Osm.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    configuracionesAdicionales = new ConfiguracionesAdicionales();
                    ch14Osm.setChecked(false);
                    ch16Osm.setChecked(false);
                    configuracionesAdicionales.setZoomMapa(18);
                    utilidades.guardarZoomMapa(configuracionesAdicionales, getApplicationContext());
                }
            }
        });

        // Same file name that setUltimoUsado and getUltimoUsado open.
        configuracionApp = getSharedPreferences("configuracion_app_new",
                Context.MODE_PRIVATE);
        editorConfiguracion = configuracionApp.edit();
        // Runs before the radio group listeners are attached, so restoring selections neither
        // writes the preferences back nor sends socket events.
        determinarInicio();


        // Stored map type and event code differ: Mapbox saves 2 and sends 1, OSM saves 3 and sends
        // 2, Google saves 1 and sends 3.
        rgMapa.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (checkedId == R.id.rb_mapa_mapbox) {
                    editorConfiguracion.putInt("tipoMapa_new", 2);
                    editorConfiguracion.apply();
                    // setUltimoUsado replaces configuracionApp and editorConfiguracion with ones
                    // for the same file; apply has already run, so no edit is lost.
                    setUltimoUsado(2, ConfiguracionActivity.this);
                    // A change made while the service is not bound is only saved; no event is sent
                    // later for it.
                    if (mBound) {
                        servicioSocket.enviarEvento(1, 1);
                    }
                } else if (checkedId == R.id.rb_mapa_osm) {
                    editorConfiguracion.putInt("tipoMapa_new", 3);
                    editorConfiguracion.apply();
                    setUltimoUsado(3, ConfiguracionActivity.this);
                    if (mBound) {
                        servicioSocket.enviarEvento(1, 2);
                    }
                } else if (checkedId == R.id.rg_mapa_google) {
                    editorConfiguracion.putInt("tipoMapa_new", 1);
                    editorConfiguracion.apply();
                    setUltimoUsado(1, ConfiguracionActivity.this);
                    if (mBound) {
                        servicioSocket.enviarEvento(1, 3);
                    }
                }
            }
        });


        // Map style: 1 normal, 2 night, 3 automatic; determinarInicio shows 3 when nothing is
        // stored.
        rgConfiguracionMapa.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (checkedId == R.id.rb_cfg_mapa_normal) {
                    editorConfiguracion.putInt("configuracionEstiloMapa", 1);
                    editorConfiguracion.apply();

                } else if (checkedId == R.id.rb_mapa_nocturnos) {
                    editorConfiguracion.putInt("configuracionEstiloMapa", 2);
                    editorConfiguracion.apply();
                } else if (checkedId == R.id.rb_mapa_automatica) {
                    editorConfiguracion.putInt("configuracionEstiloMapa", 3);
                    editorConfiguracion.apply();
                }
            }
        });


        rgVoz.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (checkedId == R.id.rb_voz_activa) {
                    editorConfiguracion.putBoolean("asistenteVoz", true);
                    editorConfiguracion.apply();
                } else if (checkedId == R.id.rb_voz_desactiva) {
                    editorConfiguracion.putBoolean("asistenteVoz", false);
                    editorConfiguracion.apply();
                }
            }
        });


        rgPantalla.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (checkedId == R.id.rb_pantalla_activa) {
                    editorConfiguracion.putBoolean("configuracionPantalla", true);
                    editorConfiguracion.apply();
                } else if (checkedId == R.id.rb_pantalla_desactiva) {
                    editorConfiguracion.putBoolean("configuracionPantalla", false);
                    editorConfiguracion.apply();
                }
            }
        });


        // Inverted mapping: the "negativa" button saves true and "positiva" saves false, and
        // determinarInicio reads it back the same way.
        rgOrientacion.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (checkedId == R.id.rb_orientacion_negativa) {
                    editorConfiguracion.putBoolean("configuracionOrientacion", true);
                    editorConfiguracion.apply();
                } else if (checkedId == R.id.rb_orientacion_positiva) {
                    editorConfiguracion.putBoolean("configuracionOrientacion", false);
                    editorConfiguracion.apply();
                }
            }
        });


        rgBotonFlotante.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (checkedId == R.id.rb_mostrar_boton) {
                    editorConfiguracion.putBoolean("configuracionBotonFlotante", true);
                    editorConfiguracion.apply();
                } else if (checkedId == R.id.rb_ocultar_boton) {
                    editorConfiguracion.putBoolean("configuracionBotonFlotante", false);
                    editorConfiguracion.apply();
                }
            }
        });

        rgAudioAutomatico.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (checkedId == R.id.rb_automatico) {
                    editorConfiguracion.putBoolean("configuracionChatAudios", true);
                    editorConfiguracion.apply();
                } else if (checkedId == R.id.rb_no_reproducir) {
                    editorConfiguracion.putBoolean("configuracionChatAudios", false);
                    editorConfiguracion.apply();
                }
            }
        });

        rgMostrarTaximetro.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (checkedId == R.id.rb_taximetro_activo) {
                    editorConfiguracion.putBoolean("configuracionTaximetro", true);
                    editorConfiguracion.apply();
                } else if (checkedId == R.id.rb_taximetro_desactivo) {
                    editorConfiguracion.putBoolean("configuracionTaximetro", false);
                    editorConfiguracion.apply();
                }
            }
        });


        rgSilenciarEnLlamada.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (checkedId == R.id.rb_silenciar_llamada) {
                    editorConfiguracion.putBoolean("sensor_en_llamada", true);
                    editorConfiguracion.apply();
                } else if (checkedId == R.id.rb_no_silenciar_llamada) {
                    editorConfiguracion.putBoolean("sensor_en_llamada", false);
                    editorConfiguracion.apply();
                }
            }
        });


        // Each request-type box saves its own key straight from isChecked; isFinActividad later
        // checks that at least one of the three stays checked.
        chkSolicitudesNormales.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                editorConfiguracion.putBoolean("solicitudesNormales", isChecked);
                editorConfiguracion.apply();
            }
        });

        chkSolicitudesPedidos.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                editorConfiguracion.putBoolean("solicitudesPedidos", isChecked);
                editorConfiguracion.apply();
            }
        });

        chkSolicitudesQuiosco.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                editorConfiguracion.putBoolean("solicitudesQuiosco", isChecked);
                editorConfiguracion.apply();
            }
        });

        // The user cannot toggle this box; its state comes from preferences, and isFinActividad is
        // the only shown code that sets it.
        chkSolicitudesNormales.setEnabled(false);

        // Defaults to 0 when not stored, which hides the push options.
        int tipoVehiculo = spLogin.getInt("tipoVehiculo", 0);

        if (tipoVehiculo == 5 || tipoVehiculo == 4) {
            lyPush.setVisibility(View.VISIBLE);
        } else {
            lyPush.setVisibility(View.GONE);
        }

        // Push default: the activar button saves true and the desactivar button saves false under
        // "activar_push".
        rgPushDefecto.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (checkedId == R.id.rb_push_activar) {
                    editorConfiguracion.putBoolean("activar_push", true);
                    editorConfiguracion.apply();
                } else if (checkedId == R.id.rb_push_desactivar) {
                    editorConfiguracion.putBoolean("activar_push", false);
                    editorConfiguracion.apply();
                }
            }
        });
    }


    /**
     * Moves the saved values into the controls, setting both buttons of each pair explicitly.
     * Every boolean defaults to true when not stored, so a fresh install shows the first, "on"
     * option of each group.
     */
    public void determinarInicio() {
        // With no stored map type, the value comes from the server parameters via
        // configuracionMapaInicial. A value outside 1 to 3 leaves the three buttons in their
        // layout state.
        int tipo = configuracionApp.getInt("tipoMapa_new", configuracionMapaInicial());
        switch (tipo) {
            case 1:
                rbMapaMapbox.setChecked(false);
                rbMapaOsm.setChecked(false);
                rbMapaGoogle.setChecked(true);
                break;
            case 2:
                rbMapaMapbox.setChecked(true);
                rbMapaOsm.setChecked(false);
                rbMapaGoogle.setChecked(false);
                break;
            case 3:
                rbMapaMapbox.setChecked(false);
                rbMapaOsm.setChecked(true);
                rbMapaGoogle.setChecked(false);
                break;
        }

        Boolean pushActivar = configuracionApp.getBoolean("activar_push", true);
        if (pushActivar) {
            rbPushActivar.setChecked(true);
            rbPushDesactivar.setChecked(false);
        } else {
            rbPushDesactivar.setChecked(true);
            rbPushActivar.setChecked(false);
        }

        Boolean enLlamada = configuracionApp.getBoolean("sensor_en_llamada", true);
        if (enLlamada) {
            rbSilenciarLlamada.setChecked(true);
            rbNoSilenciarLlamada.setChecked(false);
        } else {
            rbNoSilenciarLlamada.setChecked(true);
            rbSilenciarLlamada.setChecked(false);
        }

        Boolean solicitudesNormales = configuracionApp.getBoolean("solicitudesNormales", true);
        if (solicitudesNormales) {
            chkSolicitudesNormales.setChecked(true);
        } else {
            chkSolicitudesNormales.setChecked(false);
        }

        Boolean solicitudesPedidos = configuracionApp.getBoolean("solicitudesPedidos", true);
        if (solicitudesPedidos) {
            chkSolicitudesPedidos.setChecked(true);
        } else {
            chkSolicitudesPedidos.setChecked(false);
        }

        Boolean solicitudesQuiosco = configuracionApp.getBoolean("solicitudesQuiosco", true);
        if (solicitudesQuiosco) {
            chkSolicitudesQuiosco.setChecked(true);
        } else {
            chkSolicitudesQuiosco.setChecked(false);
        }

        Boolean asistenteVoz = configuracionApp.getBoolean("asistenteVoz", true);
        if (asistenteVoz) {
            rbVozActiva.setChecked(true);
            rbVozDesactiva.setChecked(false);
        } else {
            rbVozDesactiva.setChecked(true);
            rbVozActiva.setChecked(false);
        }

        Boolean configuracionPantalla = configuracionApp.getBoolean("configuracionPantalla", true);
        if (configuracionPantalla) {
            rbPantallaActiva.setChecked(true);
            rbPantallaDesactiva.setChecked(false);
        } else {
            rbPantallaDesactiva.setChecked(true);
            rbPantallaActiva.setChecked(false);
        }

        // true checks the "negativa" button, matching the listener's inverted mapping.
        Boolean configuracionOrientacion = configuracionApp.getBoolean("configuracionOrientacion", true);
        if (configuracionOrientacion) {
            rbOrientacionNegativa.setChecked(true);
            rbOrientacionPositiva.setChecked(false);
        } else {
            rbOrientacionNegativa.setChecked(false);
            rbOrientacionPositiva.setChecked(true);
        }

        Boolean configuracionBoton = configuracionApp.getBoolean("configuracionBotonFlotante", true);
        if (configuracionBoton) {
            rbMostrarBoton.setChecked(true);
            rbOcultarBoton.setChecked(false);
        } else {
            rbMostrarBoton.setChecked(false);
            rbOcultarBoton.setChecked(true);
        }

        Boolean configuracionChatAudio = configuracionApp.getBoolean("configuracionChatAudios", true);
        if (configuracionChatAudio) {
            rbAutomatico.setChecked(true);
            rbNoReproducir.setChecked(false);
        } else {
            rbAutomatico.setChecked(false);
            rbNoReproducir.setChecked(true);
        }

        Boolean configuraciontaximetro = configuracionApp.getBoolean("configuracionTaximetro", true);
        if (configuraciontaximetro) {
            rbTaximetroActivo.setChecked(true);
            rbTaximetroDesactivo.setChecked(false);
        } else {
            rbTaximetroActivo.setChecked(false);
            rbTaximetroDesactivo.setChecked(true);
        }

        // Defaults to 3, which checks the automatic style.
        int estiloMapa = configuracionApp.getInt("configuracionEstiloMapa", 3);
        switch (estiloMapa) {
            case 1:
                rbCfgMapaNormal.setChecked(true);
                rbMapaAutomatica.setChecked(false);
                rbMapaNocturnos.setChecked(false);
                break;
            case 2:
                rbCfgMapaNormal.setChecked(false);
                rbMapaAutomatica.setChecked(false);
                rbMapaNocturnos.setChecked(true);
                break;
            case 3:
                rbCfgMapaNormal.setChecked(false);
                rbMapaAutomatica.setChecked(true);
                rbMapaNocturnos.setChecked(false);
                break;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }


    @Override
    protected void onDestroy() {
        // Runs the same request-type check as back and home, so leaving with all three boxes
        // unchecked still stores solicitudesNormales as true.
        isFinActividad();
        super.onDestroy();
    }

    /**
     * Returns false and keeps the screen open when all three request types are unchecked, after
     * forcing normal requests on; otherwise it calls finish and returns true.
     */
    public boolean isFinActividad() {

        if (!chkSolicitudesPedidos.isChecked() && !chkSolicitudesQuiosco.isChecked() && !chkSolicitudesNormales.isChecked()) {
            // Checking the box also fires its listener, which puts and applies the same value;
            // commit then writes synchronously before returning, unlike the apply used elsewhere.
            chkSolicitudesNormales.setChecked(true);
            editorConfiguracion.putBoolean("solicitudesNormales", true);
            editorConfiguracion.commit();
            return false;
        } else {
            finish();
            return true;
        }
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case android.R.id.home:
                // The toolbar home button leaves the same way as back and always reports the item
                // as handled.
                if (!isFinActividad()) {
                    utilidades.customToastCorto(this, "Debe seleccionar algún item de tipo de solicitud");
                }
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back leaves only when a request type is selected, and is not passed to super, which
        // would close the screen anyway. Other keys go to super.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (!isFinActividad()) {
                utilidades.customToastCorto(this, "Debe seleccionar algún item de tipo de solicitud");
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Opens the settings file from the given context and replaces this activity's configuracionApp
     * and editorConfiguracion fields, so later listener writes use the new editor for the same
     * file.
     */
    public void setUltimoUsado(int tipoMapa, Context context) {
        configuracionApp = context.getSharedPreferences("configuracion_app_new", Context.MODE_PRIVATE);
        editorConfiguracion = configuracionApp.edit();
        editorConfiguracion.putInt("tipoMapaUltimoUsado", tipoMapa);
        editorConfiguracion.apply();
    }

    /**
     * Returns 1 (Google) when no map type has been saved as last used.
     */
    public int getUltimoUsado(Context context) {
        configuracionApp = context.getSharedPreferences("configuracion_app_new", Context.MODE_PRIVATE);
        return configuracionApp.getInt("tipoMapaUltimoUsado", 1);
    }

    /**
     * Reads the server-side parameter list as a JSON array and returns the default map type from
     * it, or 1 when nothing applies.
     */
    public int configuracionMapaInicial() {
        String datos;
        JSONArray result;
        spParametrosConfiguracion = getSharedPreferences("parametros_configuracion", Context.MODE_PRIVATE);
        datos = spParametrosConfiguracion.getString("datos_configuracion", "");
        // An empty or missing string skips parsing and returns 1.
        if (datos.length() > 0) {
            try {
                result = new JSONArray(datos);
                for (int i = 0; i < result.length(); i++) {
                    JSONObject obj = result.getJSONObject(i);
                    if (obj.has("id")) {
                        // The first object with id 40 and h equal to 1 wins; an id-40 object with
                        // another h is skipped and the search goes on. Example:
                        // [{"id":40,"h":1,"vd":"3"}] returns 3.
                        if (obj.getInt("id") == 40) {
                            if (obj.getInt("h") == 1) {
                                return Integer.parseInt(obj.getString("vd"));
                            }
                        }
                    }
                }
            } catch (JSONException e) {
                // Malformed JSON, or an id-40 object with no "h", lands here and the method falls
                // through to return 1.
                e.getMessage();
            }
            return 1;
        } else {
            return 1;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Binds on each resume; onStop unbinds. BIND_AUTO_CREATE starts the service if it is not
        // running.
        Intent intent = new Intent(this, ServicioSockets.class);
        bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
        utilidades.hideFloatingView(this);
        // The overload with the exported flag exists from API 33; a not-exported receiver still
        // gets system broadcasts such as ACTION_FOUND.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(mReceiver, FILTER, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(mReceiver, FILTER);
        }
        estadoBroadcast = true;
        // Discovery starts only after the receiver is registered, so no early ACTION_FOUND is
        // missed.
        startLeScan();
    }

    /**
     * Keeps the bound socket service and mBound in step with the binding.
     */
    ServiceConnection mConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            // The cast needs the service's LocalBinder, so the service must run in this process.
            ServicioSockets.LocalBinder binder = (ServicioSockets.LocalBinder) service;
            servicioSocket = binder.getService();
            mBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            mBound = false;
        }
    };

    /**
     * Uses classic discovery (startDiscovery), whose results arrive as ACTION_FOUND in mReceiver.
     * Nothing happens while connected, so the connected row stays; otherwise any running discovery
     * is cancelled and the list cleared before a new one starts.
     */
    private void startLeScan() {
        if (mGD.getDeviceState() == EBtDeviceState.STATE_CONNECTED) {
            return;
        }
        if (BluetoothAdapter.getDefaultAdapter().isDiscovering()) {
            BluetoothAdapter.getDefaultAdapter().cancelDiscovery();
        }
        clearList();
        BluetoothAdapter.getDefaultAdapter().startDiscovery();

        new CountDownTimer(5_000, 1000) {
            public void onTick(long millisUntilFinished) {
            }

            public void onFinish() {
            }
        }.start();
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (mConnection != null) {
            unbindService(mConnection);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Registration happens in onResume, so unregistering here keeps the two balanced for each
        // pause and resume.
        if (estadoBroadcast) {
            unregisterReceiver(mReceiver);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        // Taps are ignored while connected; the list then shows only the "CONECTADO" row.
        if (mGD.getDeviceState() == EBtDeviceState.STATE_CONNECTED) {
            return;
        }
        // Position i indexes deviceInfo, the same list the adapter displays.
        chooseDev = deviceInfo.get(i);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Selección de taximetro");
        builder.setMessage("¿Está seguro de conectar el dispositivo?");
        builder.setPositiveButton("Conectar", this);
        builder.setNegativeButton("Cancelar", this);
        builder.show();
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        // The device is looked up before checking which button was pressed. On confirm, the stored
        // name is the whole row text, "name (address)", not just the device name.
        BluetoothDevice device = getDevByMac();
        if (i == DialogInterface.BUTTON_POSITIVE) {
            mGD.setBtName(chooseDev);
            mGD.setBtAddress(device.getAddress());
            Intent intent = new Intent(this, BLEService.class);
            // BLEService gets the address under the extra key "ADDRESS"; the connect notice it
            // sends back is read with the key "address".
            intent.putExtra("ADDRESS", device.getAddress());
            startService(intent);
        }
        dialogInterface.dismiss();
    }

    /**
     * Returns the first device whose address appears as a substring of chooseDev, or null when
     * none matches.
     */
    private BluetoothDevice getDevByMac() {
        for (BluetoothDevice device : deviceList) {
            if (chooseDev.contains(device.getAddress())) {
                return device;
            }
        }
        return null;
    }

}
