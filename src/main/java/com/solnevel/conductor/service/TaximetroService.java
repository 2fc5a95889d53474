/*
 * Prices a taxi trip in one of two modes and pushes the figures to ServicioSockets, which it binds
 * in onCreate. With tipoTaximetro 1, a single-thread scheduler runs a task each second. The task
 * pulls a fix from ServicioSockets, turns it into distance and speed in onLocationChanged,
 * advances the trip clock and charges distance, waiting time or both by the loaded tariff. Any
 * other value registers mReceiver, which reassembles frames broadcast from the BLE meter and, for
 * occupied frames, copies the meter's own fare, wait time and distance through taximetroNuevo. The
 * tariff is read once in onCreate by cargarPreferencias into cost fields that both paths read, and
 * both paths end in enviarData, which sends only while the binding is up.
 */
package com.solnevel.conductor.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.location.Location;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import com.google.common.primitives.Bytes;
import com.solnevel.conductor.extras.Utilidades;
import com.solnevel.conductor.extras.ktaxiDriverAplication;
import com.solnevel.conductor.modelo.DatosTaximetro;
import com.solnevel.conductor.modelo.DatosTaximetroServicioActivo;
import com.solnevel.conductor.utils.taximetro.ble.BLEService;
import com.solnevel.conductor.utils.taximetro.ble.ScanService;
import com.solnevel.conductor.utils.taximetro.utils.TaxiMeterHelper;
import com.solnevel.conductor.utils.taximetro.vo.AbstractDataVo;
import com.solnevel.conductor.utils.taximetro.vo.C2hVo;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.TimeZone;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class TaximetroService extends Service {

    private static final String TAG = BLEService.class.getSimpleName();
    private static final String PACKAGE = BLEService.class.getName();
    /**
     * The action strings are BLEService's full class name with the suffix appended directly, so a
     * sender must build exactly the same string or mReceiver never matches it.
     */
    public static final String ACTION_GET_DATA = PACKAGE + "bluetooth.le.ACTION_GET_DATA";
    public static final String ACTION_SWITCH_GRANT_JOB_SUCCESS = PACKAGE + "bluetooth.le.ACTION_SWITCH_GRANT_JOB_SUCCESS";
    private static final IntentFilter FILTER;
    private static final SimpleDateFormat SDF = new SimpleDateFormat("yy/MM/dd HH:mm:ss");
    private static final SimpleDateFormat SDF_TW = new SimpleDateFormat("yy/MM/dd HH:mm:ss");
    /**
     * Threshold in km/h between moving (distance is charged) and waiting (time is charged). It is
     * static and is overwritten by cargarPreferencias, so the last loaded setting applies to every
     * instance.
     */
    private static double VELOCIDAD_MINIMA = 8;
    /**
     * Upper bound in km/h for a reported GPS speed; 40 m/s (144 km/h) is stored as 120.
     */
    private static final double VELOCIDAD_LIMITE = 120;
    private static ktaxiDriverAplication mGD;
    /**
     * Period in seconds of the ticker; each run also steps totalSegundos and the clocks by one, so
     * they count runs, which equal seconds only while this stays 1.
     */
    private static final int TIEMPO_ACTUALIZA = 1;

    static {
        // Of the four actions registered, mReceiver acts only on ACTION_GET_DATA; the others
        // arrive and are ignored.
        FILTER = new IntentFilter();
        FILTER.addAction(ACTION_GET_DATA);
        FILTER.addAction(ACTION_SWITCH_GRANT_JOB_SUCCESS);
        FILTER.addAction(BLEService.ACTION_DISCONNECT);
        FILTER.addAction(BLEService.ACTION_CONNECT);
        SDF.setTimeZone(TimeZone.getTimeZone("Asia/Taipei"));
    }

    private int minutos;
    private int segundos;
    /**
     * Waiting seconds charged in the GPS path; it never carries into minutes, so costoValorTiempo
     * grows linearly with it.
     */
    private int totalSegundos;
    private int horaEspera;
    private int minutoEspera;
    private int segundoEspera;
    private int horas;
    private boolean mBound;
    private Utilidades utilidades;
    /**
     * Distance to add on the next tick: the gap between the last two accurate fixes, the saved
     * recovery distance, or 0 after an inaccurate fix.
     */
    private double distancia;
    /**
     * The GPS path treats this as metres, dividing by 1000 before comparing with
     * kilometroVariableCarrera; the meter path overwrites it with the meter's travel distance on
     * each frame.
     */
    private double distanciaRecorrida;
    private Location locationInicial;
    private final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);
    private ScheduledFuture<?> taximetroHandle;
    private ServicioSockets servicio;
    private double costoArranque;
    private double costoVariableCarrera;
    private int tarifaVariableCarrera;
    private double kilometroVariableCarrera;
    private double costoMinEspera;
    private double costoMinimo;
    private double costoValorTiempo;
    private double costoValorDistancia;
    private double kilometroRec;
    private String horaInicio;
    private int tipo;
    /**
     * Bytes of a meter frame still being assembled; null means no frame is open.
     */
    private byte[] buffer;
    private int editarCostoC;
    private double subTotal;
    private double redondeo;
    private boolean isInicial = true;
    /**
     * Set when a saved recovery distance sits in distancia but has not yet been added; the ticker
     * adds it once and clears the saved data.
     */
    private boolean bandRecuperacion;
    /**
     * Distance cost up to the tier threshold, frozen at its value from the last tick at or below
     * it.
     */
    private double costoVariable = 0;
    private double velocidad;
    private final IBinder mBinder = new LocalBinder();
    private boolean boolRecuperacion = true;
    private int contador = 0;
    private boolean estadoBroadcast = false;
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (ACTION_GET_DATA.equals(action)) {
                final byte[] bytes = intent.getByteArrayExtra("data");
                String hex = TaxiMeterHelper.byte2Hex(bytes);
                // Frames may arrive split over several packets; continuation packets are appended to the buffer
                boolean needConcat = false;
                // A packet that opens a frame either waits for more (no trailing 0310) or is a
                // whole frame by itself; either way it replaces any half-built buffer.
                if (hex.startsWith("02c1") || hex.startsWith("02b4") || hex.startsWith("02c2")) {
                    if (!hex.endsWith("0310")) {
                        buffer = bytes;
                        return;
                    }
                    buffer = bytes;
                } else {
                    // A packet that does not open a frame is a continuation; with no open frame it
                    // has nothing to join and is dropped.
                    if (buffer == null) {
                        return;
                    }
                    needConcat = true;
                }
                try {
                    if (needConcat) {
                        buffer = Bytes.concat(buffer, bytes);
                    }
                    String bufferHex = TaxiMeterHelper.byte2Hex(buffer);
                    // A frame is complete when the latest packet ends in 0310; until then the
                    // buffer keeps growing across broadcasts. Frames opened by 02c1 are marked
                    // VACANT and those opened by 02b4 STOP.
                    if ((bufferHex.startsWith("02c1") || bufferHex.startsWith("02b4")) && hex.endsWith("0310")) {
                        TaxiMeterHelper.parseCh1B4hData(buffer)
                                .setMode(bufferHex.startsWith("02c1") ? "VACANT" : "STOP");
                        buffer = null;
                    } else if (bufferHex.startsWith("02c2") && hex.endsWith("0310")) {
                        final C2hVo data = TaxiMeterHelper.parseC2hData(buffer);
                        data.setMode("OCCUPIED");
                        if (estadoBroadcast) {
                            taximetroNuevo(data);
                        }
                        buffer = null;
                    }
                } catch (final Exception e) {
                    e.printStackTrace();
                }
            }
        }
    };
    /**
     * servicio is assigned only here; enviarData checks mBound before using it.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServicioSockets.LocalBinder binder = (ServicioSockets.LocalBinder) service;
            servicio = binder.getService();
            mBound = true;
        }

        public void onServiceDisconnected(ComponentName arg0) {
            mBound = false;
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Intent intent = new Intent(this, ServicioSockets.class);
        // The connection arrives asynchronously, so results produced before onServiceConnected are
        // dropped by enviarData.
        bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        // utilidades must exist before cargarPreferencias, which calls compararHorasFin on it.
        utilidades = new Utilidades();
        cargarPreferencias();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && intent.getExtras() != null) {
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                // A missing key reads as 0. Only 1 starts the GPS ticker; any other value stamps
                // the start time and listens for meter frames, which do the pricing.
                int tipoTaximetro = bundle.getInt("tipoTaximetro");
                if (tipoTaximetro == 1) {
                    iniciarTaximetro();
                } else {
                    horaInicio = utilidades.obtenerHora();
                    // From API 33 a runtime-registered receiver must declare its export state;
                    // RECEIVER_NOT_EXPORTED limits it to broadcasts from this app.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        registerReceiver(mReceiver, FILTER, Context.RECEIVER_NOT_EXPORTED);
                    } else {
                        registerReceiver(mReceiver, FILTER);
                    }
                    estadoBroadcast = true;
                    startService(new Intent(this, ScanService.class));
                }
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Mirrors a meter frame rather than computing a price: clocks, speed, distance and subtotal
     * come from the frame, and only the displayed time and distance costs use the local tariff.
     */
    public void taximetroNuevo(AbstractDataVo data) {
        horaInicio = utilidades.obtenerHora();
        convertirSegundo(data.getPassengerWaitTime());
        // At or below VELOCIDAD_MINIMA the time cost is recomputed from the meter's wait seconds,
        // e.g. 90 s at 0.6 per minute gives 0.9; above it the previous value is kept.
        if (data.getCarSpeed() <= VELOCIDAD_MINIMA) {
            costoValorTiempo = ((data.getPassengerWaitTime() * costoMinEspera) / 60);
        }
        velocidad = data.getCarSpeed();
        distanciaRecorrida = data.getPassengerTravelDistance();
        // Each occupied frame advances the trip clock by one second, so this clock counts frames,
        // not elapsed time.
        cronometroTiempoTotal();
        costoValorDistancia = ((distanciaRecorrida * kilometroRec));
        // getTotalFare is read as hundredths: 1234 formats as "12.34" and 1205 as "12.05" through
        // the zero-padded remainder, then parses back to a double.
        subTotal = Double.parseDouble(String.format("%d.%02d", data.getTotalFare() / 100, data.getTotalFare() % 100));
        enviarData();
    }

    /**
     * For example, 3725 s gives 1 h, 2 min and 5 s.
     */
    public void convertirSegundo(int tiempoTotal) {
        horaEspera = (tiempoTotal / 60) / 60;
        minutoEspera = (tiempoTotal / 60) % 60;
        segundoEspera = tiempoTotal % 60;
    }

    public void onLocationChanged(Location location) {
        if (location != null) {
            double speed;
            // Fixes accurate to 40 m or better move the distance; worse ones only update the
            // speed.
            if (location.getAccuracy() <= 40) {
                // The first accurate fix only becomes the reference and adds no distance.
                if (isInicial) {
                    locationInicial = location;
                    isInicial = false;
                } else {
                    // A fix with latitude or longitude exactly 0 changes nothing, so distancia and
                    // velocidad keep their values from the previous tick.
                    if (location.getLatitude() != 0 && location.getLongitude() != 0) {
                        // While saved recovery data holds a distance, every such fix reloads it
                        // into distancia and zeroes distanciaRecorrida. With tipo 1 or 2, the
                        // ticker clears the saved data once it has added it, after which fixes
                        // measure real gaps again.
                        if (utilidades.obtenerDatosRecuperacionTaximetro(getApplicationContext()).getDistancia() != null) {
                            distanciaRecorrida = 0;
                            distancia = utilidades.obtenerDatosRecuperacionTaximetro(getApplicationContext()).getDistancia().getValor();
                            boolRecuperacion = false;
                            bandRecuperacion = true;
                        } else {
                            contador = 1;
                            boolRecuperacion = false;
                            distancia = utilidades.getDistance(locationInicial.getLatitude(), locationInicial.getLongitude(), location.getLatitude(), location.getLongitude());
                        }
                        if (location.hasSpeed()) {
                            // Reported speed is in m/s; times 3.6 gives km/h, capped at
                            // VELOCIDAD_LIMITE.
                            speed = (location.getSpeed() * 3.6) > VELOCIDAD_LIMITE ? VELOCIDAD_LIMITE : (location.getSpeed() * 3.6);
                        } else {
                            // Without a reported speed, the previous fix's speed is stepped down;
                            // 25 m/s (90 km/h) becomes 50.
                            speed = retornarVelocidad(locationInicial.getSpeed() * 3.6);
                        }
                        velocidad = speed;
                        locationInicial = location;
                    }
                }
            } else {
                if (location.hasSpeed()) {
                    speed = (location.getSpeed() * 3.6) > VELOCIDAD_LIMITE ? VELOCIDAD_LIMITE : (location.getSpeed() * 3.6);
                } else {
                    // Before any accurate fix there is no previous speed, which reads as 0.
                    speed = locationInicial == null ? 0 : retornarVelocidad(locationInicial.getSpeed() * 3.6);
                }
                velocidad = speed;
                // The reference stays at the last accurate fix, so the gap is measured in one step
                // once a good fix returns.
                distancia = 0;
            }
        }
    }

    public void iniciarTaximetro() {
        horaInicio = utilidades.obtenerHora();
        // Cancelling an earlier handle keeps a single ticker running if this is called again.
        if (taximetroHandle != null) {
            taximetroHandle.cancel(true);
        }
        // First run after 1 s; the pool has one thread, so runs never overlap each other.
        taximetroHandle = scheduler.scheduleAtFixedRate(tareaEjecutarTaximetro(), 1, TIEMPO_ACTUALIZA, TimeUnit.SECONDS);
    }

    /**
     * tipo 1 charges distance while velocidad is at or above VELOCIDAD_MINIMA and waiting time
     * otherwise; tipo 2 charges both on every run; any other tipo charges neither, so only the
     * clock and subtotal update.
     */
    public Runnable tareaEjecutarTaximetro() {
        return new Runnable() {
            @Override
            public void run() {
                onLocationChanged(servicio.getLocationService());
                cronometroTiempoTotal();
                if (tipo == 1) {
                    if (velocidad >= VELOCIDAD_MINIMA) {
                        distanciaRecorrida += distancia;
                        // Once the saved distance has been taken back (bandRecuperacion), the
                        // saved data is discarded, whatever the tariff, so it counts only once.
                        if (bandRecuperacion) {
                            bandRecuperacion = false;
                            utilidades.clearDatosRecuperacionTaximetro(getApplicationContext());
                        }
                        if (tarifaVariableCarrera == 1) {
                            // Tiered rate: up to kilometroVariableCarrera km, kilometroRec per km;
                            // beyond it, costoVariableCarrera per km of excess only. With 0.5,
                            // threshold 2 and 0.3, 1500 m costs 0.75, while 3000 m gives (3 − 2) ×
                            // 0.3 = 0.3.
                            if ((distanciaRecorrida / 1000) <= kilometroVariableCarrera) {
                                costoValorDistancia = ((distanciaRecorrida * kilometroRec) / 1000);
                                costoVariable = costoValorDistancia;
                            } else {
                                costoValorDistancia = (((distanciaRecorrida / 1000) - kilometroVariableCarrera) * costoVariableCarrera);
                            }
                        } else {
                            // Flat rate: 2500 m at 0.4 per km is 1.0.
                            costoValorDistancia = ((distanciaRecorrida * kilometroRec) / 1000);
                        }
                    } else if (utilidades.obtenerDatosRecuperacionTaximetro(getApplicationContext()).getDistancia() != null) {
                        if (bandRecuperacion) {
                            distanciaRecorrida += distancia;
                            costoValorDistancia = ((distanciaRecorrida * kilometroRec) / 1000);
                            bandRecuperacion = false;
                            utilidades.clearDatosRecuperacionTaximetro(getApplicationContext());
                        }
                        cronometroTiempoEspera();
                        totalSegundos++;
                        // Waiting is charged pro rata per minute: 90 s at 0.6 per minute is 0.9.
                        costoValorTiempo = ((totalSegundos * costoMinEspera) / 60);
                    } else {
                        cronometroTiempoEspera();
                        totalSegundos++;
                        costoValorTiempo = ((totalSegundos * costoMinEspera) / 60);
                    }
                } else if (tipo == 2) {
                    distanciaRecorrida += distancia;
                    // As with tipo 1, the restored distance counts only once.
                    if (bandRecuperacion) {
                        bandRecuperacion = false;
                        utilidades.clearDatosRecuperacionTaximetro(getApplicationContext());
                    }
                    costoValorDistancia = ((distanciaRecorrida * kilometroRec) / 1000);
                    cronometroTiempoEspera();
                    totalSegundos++;
                    costoValorTiempo = ((totalSegundos * costoMinEspera) / 60);
                }
                if (tarifaVariableCarrera == 1) {
                    if ((distanciaRecorrida / 1000) <= kilometroVariableCarrera) {
                        subTotal = (costoArranque + costoValorTiempo + costoValorDistancia);
                    } else {
                        // Past the threshold, the distance cost kept up to it (costoVariable) is
                        // added to the excess-distance charge.
                        subTotal = (costoArranque + costoValorTiempo + (costoValorDistancia + costoVariable));
                    }
                } else {
                    subTotal = (costoArranque + costoValorTiempo + costoValorDistancia);
                }
                enviarData();
            }
        };
    }

    /**
     * When not bound, the values are computed and discarded; the next call sends fresh ones.
     */
    private void enviarData() {
        String horaEsp = cronometroString(horaEspera, minutoEspera, segundoEspera);
        String costoEsp = utilidades.dosDecimales(this, costoValorTiempo);
        String velo = utilidades.dosDecimales(this, velocidad);
        String distRecorrida = String.valueOf((int) distanciaRecorrida);
        String horasTotal = cronometroString(horas, minutos, segundos);
        String stotal = utilidades.dosDecimales(this, subTotal);
        String distCosto = utilidades.dosDecimales(this, costoValorDistancia);
        String costBase = utilidades.dosDecimales(this, costoArranque);
        // The minimum fare shows until the subtotal exceeds it, then the rounded subtotal; a
        // subtotal exactly equal to costoMinimo shows costoMinimo.
        String tarifaMinima = subTotal > costoMinimo
                ? utilidades.dosDecimales(this, calculoRedondeo(subTotal))
                : utilidades.dosDecimales(this, costoMinimo);
        if (mBound) {
            servicio.activarTaximetro(editarCostoC, tipo, horaEsp, costoEsp, velo, distRecorrida, stotal, distCosto, horasTotal, horaInicio, costBase, tarifaMinima);
        }
    }

    /**
     * Rounds to the nearest multiple of redondeo, halves up. With 0.05, 1.37 floors to 27 × 0.05 =
     * 1.35 and its remainder 0.02 is under 0.025, giving 1.35; 1.38 leaves 0.03, giving 1.40.
     */
    private double calculoRedondeo(double subTotal) {
        DecimalFormat df = new DecimalFormat("#.00");
        Double sta = Math.floor((subTotal / redondeo)) * redondeo;
        // Two-decimal formatting trims floating error from the product, and the comma swap lets
        // parseDouble read output from locales with a decimal comma. Below 1 the pattern yields
        // e.g. ".35", which still parses.
        sta = Double.parseDouble(df.format(sta).replace(",", "."));
        sta = sta + ((subTotal % redondeo) >= (redondeo / 2) ? redondeo : 0);
        return sta;
    }

    /**
     * For example, (1, 2, 5) gives "01:02:05"; values of 100 or more keep all their digits.
     */
    public String cronometroString(int tHoras, int tMinutos, int tSegundos) {
        String horas = String.valueOf(tHoras);
        if (tHoras < 10) {
            horas = "0".concat(horas);
        }
        String minutos = String.valueOf(tMinutos);
        if (tMinutos < 10) {
            minutos = "0".concat(minutos);
        }
        String segundos = String.valueOf(tSegundos);
        if (tSegundos < 10) {
            segundos = "0".concat(segundos);
        }
        return horas.concat(":").concat(minutos).concat(":").concat(segundos);
    }

    public void cronometroTiempoTotal() {
        if (++segundos == 60) {
            minutos++;
            segundos = 0;
        }
        if (minutos == 60) {
            horas++;
            minutos = 0;
        }
    }

    public void cronometroTiempoEspera() {
        if (++segundoEspera == 60) {
            minutoEspera++;
            segundoEspera = 0;
        }
        if (minutoEspera == 60) {
            horaEspera++;
            minutoEspera = 0;
        }
    }

    /**
     * Prefers the active-service tariff and falls back to the stored one. If neither has R, every
     * cost stays 0 and tipo 0, so the ticker charges nothing, and VELOCIDAD_MINIMA keeps its prior
     * value.
     */
    private void cargarPreferencias() {
        DatosTaximetroServicioActivo dtaximetro = new DatosTaximetroServicioActivo().obtenerDatosTaximetro(this);
        if (dtaximetro == null || dtaximetro.getR() == null) {
            DatosTaximetro tx = DatosTaximetro.obtenerDatosTaximetro(this);
            if (tx != null && tx.getR() != null) {
                VELOCIDAD_MINIMA = tx.getR().getB();
                // When compararHorasFin(hN, hD) is true the getters ending in D are used,
                // otherwise those ending in N; tipo, editarCostoC, Itv and vV are shared by both
                // sets.
                if (utilidades.compararHorasFin(tx.getR().gethN(), tx.getR().gethD())) {
                    setearDatos(tx.getR().getaD(), tx.getR().getKmD(),
                            tx.getR().getMinD(), tx.getR().getcD(),
                            tx.getR().getTipo(), tx.getR().getEditarCostoC(),
                            tx.getR().getItv(), tx.getR().getCvD(),
                            tx.getR().getKvD(), tx.getR().getvV());
                } else {
                    setearDatos(tx.getR().getaN(), tx.getR().getKmN(),
                            tx.getR().getMinN(), tx.getR().getcN(),
                            tx.getR().getTipo(), tx.getR().getEditarCostoC(),
                            tx.getR().getItv(), tx.getR().getCvN(),
                            tx.getR().getKvN(), tx.getR().getvV());
                }
            }
        } else {
            VELOCIDAD_MINIMA = dtaximetro.getR().getB();
            if (utilidades.compararHorasFin(dtaximetro.getR().gethN(), dtaximetro.getR().gethD())) {
                setearDatos(dtaximetro.getR().getaD(), dtaximetro.getR().getKmD(),
                        dtaximetro.getR().getMinD(), dtaximetro.getR().getcD(),
                        dtaximetro.getR().getTipo(), dtaximetro.getR().getEditarCostoC(),
                        dtaximetro.getR().getItv(), dtaximetro.getR().getCvD(),
                        dtaximetro.getR().getKvD(), dtaximetro.getR().getvV());
            } else {
                setearDatos(dtaximetro.getR().getaN(), dtaximetro.getR().getKmN(),
                        dtaximetro.getR().getMinN(), dtaximetro.getR().getcN(),
                        dtaximetro.getR().getTipo(), dtaximetro.getR().getEditarCostoC(),
                        dtaximetro.getR().getItv(), dtaximetro.getR().getCvN(),
                        dtaximetro.getR().getKvN(), dtaximetro.getR().getvV());
            }
        }
    }

    /**
     * Itv becomes tarifaVariableCarrera, where 1 selects the tiered rate, and vV becomes the
     * rounding step. Because the ticker reads these fields on every run, calling this through
     * LocalBinder changes the tariff from the next run on.
     */
    public void setearDatos(double costoArranc, double kmRec, double costoMinEsp, double costoMin, int
            tip, int editarCostoC, int variableCarrera, double costoVarCarrera, double kiloVarCarrera, double redondeo) {
        this.costoArranque = costoArranc;
        this.kilometroRec = kmRec;
        this.costoMinEspera = costoMinEsp;
        this.costoMinimo = costoMin;
        this.redondeo = redondeo;
        this.tipo = tip;
        this.editarCostoC = editarCostoC;
        this.tarifaVariableCarrera = variableCarrera;
        this.costoVariableCarrera = costoVarCarrera;
        this.kilometroVariableCarrera = kiloVarCarrera;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // If a ticker was started, only it is torn down; otherwise a registered receiver is
        // unregistered and both BLE services are stopped.
        if (taximetroHandle != null) {
            Log.e("ERROR TAX >>>>> ", "ingreso 1");
            taximetroHandle.cancel(true);
            scheduler.shutdownNow();
        } else if (estadoBroadcast) {
            if (mReceiver != null) {
                unregisterReceiver(mReceiver);
                estadoBroadcast = false;
                Intent stopBLEService = new Intent(this, BLEService.class);
                stopService(stopBLEService);
                Intent inStopBLEScanService = new Intent(this, ScanService.class);
                stopService(inStopBLEScanService);
            }
        }
        // serviceConnection is set at construction and never cleared, so this branch always
        // unbinds ServicioSockets.
        if (serviceConnection != null) {
            unbindService(serviceConnection);
            stopSelf();
        }
    }

    public class LocalBinder extends Binder {
        public TaximetroService getService() {
            return TaximetroService.this;
        }
    }

    /**
     * Steps an estimated km/h down to a fixed lower figure: above 120 gives 90, above 90 gives 70,
     * and so on. 20 or less gives 0, which is below the default VELOCIDAD_MINIMA of 8 and so
     * counts as waiting.
     */
    private double retornarVelocidad(double vel) {
        double velocidad = 0;
        if (vel > 120) {
            velocidad = 90;
        } else if (vel > 90) {
            velocidad = 70;
        } else if (vel > 70) {
            velocidad = 50;
        } else if (vel > 50) {
            velocidad = 30;
        } else if (vel > 30) {
            velocidad = 20;
        } else if (vel > 20) {
            velocidad = 7;
        }
        return velocidad;
    }
}
