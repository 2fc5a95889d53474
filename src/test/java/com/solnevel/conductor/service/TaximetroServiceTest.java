/*
 * Drives TaximetroService with a SocketsGrabador bound in place of ServicioSockets, so every
 * computed tick lands in sockets.taximetro as the twelve arguments of activarTaximetro. Fares and
 * recovered data go into the "taximetro" SharedPreferences before the service is created. Most
 * tests then set a GPS fix and call tareaEjecutarTaximetro().run() by hand, once per tick. Two
 * tests instead start the service with a tipoTaximetro intent and let it tick by itself or from
 * broadcast meter frames.
 */
package com.solnevel.conductor.service;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Looper;

import com.solnevel.conductor.utils.taximetro.ble.ScanService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TaximetroServiceTest {

    // Points 0.009 degrees (about 995 m) apart, going north.
    private static final double A = -0.200, B = -0.191, C = -0.182;
    // Indices of activarTaximetro's arguments.
    private static final int HORA_ESP = 2, COSTO_ESP = 3, VELO = 4, DIST_RECORRIDA = 5, STOTAL = 6, DIST_COSTO = 7,
            HORAS_TOTAL = 8, COST_BASE = 10, TARIFA_MINIMA = 11;

    private final Application app = RuntimeEnvironment.getApplication();
    private SocketsGrabador sockets;

    @Before
    public void vincular() {
        // Runs before every test, so any TaximetroService created later binds to this recorder.
        sockets = SocketsGrabador.vincular();
    }

    @Test
    public void conTipo1CuentaCadaSegundoYEntregaLasCifras() throws Exception {
        guardar("datos_taximetro", tarifaNoche(1, 0));
        ServiceController<TaximetroService> servicio = Robolectric.buildService(TaximetroService.class,
                new Intent(app, TaximetroService.class).putExtra("tipoTaximetro", 1)).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        // A first fix worse than 40 m and with no speed still gives ticks.
        Location imprecisa = new Location("gps");
        imprecisa.setAccuracy(100);
        sockets.ubicacion = imprecisa;
        // Polls every 10 ms for up to about 3 s until the first tick is recorded. The assertions
        // read that first call.
        for (int i = 0; i < 300 && sockets.taximetro.isEmpty(); i++) {
            Thread.sleep(10);
        }
        servicio.destroy();
        assertEquals("00:00:01", sockets.taximetro.get(0).get(HORAS_TOTAL));
        assertEquals("1.00", sockets.taximetro.get(0).get(COST_BASE));
    }

    @Test
    public void cadaTickSeCobraSegunLaTarifa() {
        // tipo 1: waiting below 8 km/h, distance above; minimum fare 1.20; rounding to 0.25.
        TaximetroService servicio = crear(tarifaNoche(1, 0));
        // At minN 3.0 a minute, each waiting second costs 0.05. The first still tick gives 1.00
        // base + 0.05 = 1.05, which is below the 1.20 shown as the minimum fare.
        assertEquals(Arrays.asList("0.05", "1.05", "1.20"), cifras(tick(servicio, A, 0), COSTO_ESP, STOTAL, TARIFA_MINIMA));
        // 10 m/s shows as 36.00 km/h. Moving adds no waiting charge, and 995 m at 0.40 a km is
        // 0.398, shown as 0.40. The total is 1.00 + 0.05 + 0.398 = 1.448, shown as 1.45, and 1.50
        // is that total on the 0.25 step.
        assertEquals(Arrays.asList("36.00", "0.05", "0.40", "1.45", "1.50"),
                cifras(tick(servicio, B, 10), VELO, COSTO_ESP, DIST_COSTO, STOTAL, TARIFA_MINIMA));
        // Standing still again adds a second waiting second: 0.10 in all, and the total is 1.00 +
        // 0.10 + 0.398 = 1.498, shown as 1.50.
        assertEquals(Arrays.asList("00:00:02", "0.10", "1.50"), cifras(tick(servicio, B, 0), HORA_ESP, COSTO_ESP, STOTAL));

        // tipo 2: waiting and distance on every tick.
        servicio = crear(tarifaNoche(2, 0));
        tick(servicio, A, 0);
        // With tipo 2, the moving tick is also charged as a waiting second, so the waiting cost
        // reaches 0.10 after two ticks.
        assertEquals(Arrays.asList("0.10", "0.40"), cifras(tick(servicio, B, 10), COSTO_ESP, DIST_COSTO));

        // Variable tariff: 0.40 a km up to 1.5 km; beyond it, the cost up to the last tick within
        // 1.5 km plus 2.00 a km of excess: 1.00 + 0.05 + 0.398 (995 m) + 0.98 ((1.99 - 1.5) x 2.00).
        servicio = crear(tarifaNoche(1, 1));
        tick(servicio, A, 0);
        assertEquals(Arrays.asList("0.40", "1.45"), cifras(tick(servicio, B, 10), DIST_COSTO, STOTAL));
        assertEquals(Arrays.asList("0.98", "2.43"), cifras(tick(servicio, C, 10), DIST_COSTO, STOTAL));
    }

    @Test
    public void laTarifaDelServicioActivoVaAntesDeLaGeneralYSegunLaHora() {
        guardar("datos_taximetro", tarifaNoche(1, 0));
        // With only the general fare stored, the base is its aN of 1.00. tarifaNoche sets both hD
        // and hN to 00:00.
        assertEquals("1.00", tick(crear(null), A, 0).get(COST_BASE));
        Calendar ahora = Calendar.getInstance();
        // The +23 wraps to the previous hour through hora's modulo. At 14:30, antes is 13:30 and
        // despues is 15:30.
        String antes = hora(ahora.get(Calendar.HOUR_OF_DAY) + 23, ahora.get(Calendar.MINUTE));
        String despues = hora(ahora.get(Calendar.HOUR_OF_DAY) + 1, ahora.get(Calendar.MINUTE));
        String activo = "{\"r\":{\"b\":8,\"aD\":3.0,\"aN\":4.0,\"tipo\":1,\"vV\":0.25,\"hD\":\"%s\",\"hN\":\"%s\"}}";
        // The active-service fare wins over the general one. With now between hD and hN the base
        // is aD (3.00), and with the two swapped it is aN (4.00).
        assertEquals("3.00", tick(crear(null, String.format(activo, antes, despues)), A, 0).get(COST_BASE));
        assertEquals("4.00", tick(crear(null, String.format(activo, despues, antes)), A, 0).get(COST_BASE));
    }

    @Test
    public void laDistanciaRecuperadaSeCuentaUnaVez() {
        guardar("datos_recuperacion_taximetro", "{\"distancia\":{\"valor\":1500}}");
        TaximetroService servicio = crear(tarifaNoche(1, 0));
        tick(servicio, A, 0);
        // On still ticks, the saved 1500 m is shown and charged at 0.40 a km, which is 0.60. The
        // repeat on the next tick proves it is counted once, and the saved key is then removed.
        assertEquals(Arrays.asList("1500", "0.60"), cifras(tick(servicio, B, 0), DIST_RECORRIDA, DIST_COSTO));
        assertEquals(Arrays.asList("1500", "0.60"), cifras(tick(servicio, B, 0), DIST_RECORRIDA, DIST_COSTO));
        assertFalse(app.getSharedPreferences("taximetro", Context.MODE_PRIVATE).contains("datos_recuperacion_taximetro"));

        // Moving, with the variable tariff: taken back on the first tick, then each step adds.
        guardar("datos_recuperacion_taximetro", "{\"distancia\":{\"valor\":1500}}");
        servicio = crear(tarifaNoche(1, 1));
        tick(servicio, A, 0);
        // The first moving tick shows only the recovered 1500 m. The next shows 2495, which is
        // 1500 plus one 995 m step.
        assertEquals("1500", tick(servicio, B, 10).get(DIST_RECORRIDA));
        assertFalse(app.getSharedPreferences("taximetro", Context.MODE_PRIVATE).contains("datos_recuperacion_taximetro"));
        assertEquals("2495", tick(servicio, C, 10).get(DIST_RECORRIDA));

        // A first fix worse than 40 m while moving keeps the saved data until it is taken back.
        guardar("datos_recuperacion_taximetro", "{\"distancia\":{\"valor\":1500}}");
        servicio = crear(tarifaNoche(1, 0));
        Location imprecisa = fix(A, 10);
        imprecisa.setAccuracy(100);
        sockets.ubicacion = imprecisa;
        // Runs the tick without reading a result. The fix is 100 m accurate, so the saved distance
        // has to survive it.
        servicio.tareaEjecutarTaximetro().run();
        tick(servicio, A, 10);
        // The saved 1500 m is still taken back after the imprecise first fix.
        assertEquals("1500", tick(servicio, B, 10).get(DIST_RECORRIDA));

        // tipo 2: taken back once as well.
        guardar("datos_recuperacion_taximetro", "{\"distancia\":{\"valor\":1500}}");
        servicio = crear(tarifaNoche(2, 0));
        tick(servicio, A, 0);
        assertEquals("1500", tick(servicio, B, 0).get(DIST_RECORRIDA));
        // tipo 2 behaves the same: 1500 once, then 1500 + 995.
        assertEquals("2495", tick(servicio, C, 0).get(DIST_RECORRIDA));
    }

    @Test
    public void enModoTaximetroSoloSeCobranLasTramasOcupadas() {
        guardar("datos_taximetro", tarifaNoche(1, 0));
        ServiceController<TaximetroService> servicio = Robolectric.buildService(TaximetroService.class,
                new Intent(app, TaximetroService.class).putExtra("tipoTaximetro", 2)).create().startCommand(0, 1);
        // The second started service is ScanService.
        assertEquals(ScanService.class.getName(), shadowOf(app).getAllStartedServices().get(1).getComponent().getClassName());
        trama(0x02, 0xc1, 0, 0, 0, 0, 0, 0, 0, 0, 0x03, 0x10);
        trama(0x02, 0xb4, 0, 0, 0, 0, 0, 0, 0, 0, 0x03, 0x10);
        trama(0xfa, 0x00, 0x04, 0xd2, 0x03, 0x10);
        // None of these three frames produces an activarTaximetro call.
        assertTrue(sockets.taximetro.isEmpty());
        // Waited 90 s, 5 km/h, 2.50 km, fare 12.34, split over two packets.
        trama(0x02, 0xc2, 0x00, 0x5a, 0x05, 0x00);
        trama(0xfa, 0x00, 0x04, 0xd2, 0x03, 0x10);
        assertEquals(1, sockets.taximetro.size());
        // One call follows the second packet, with the expected figures.
        assertEquals(Arrays.asList("00:01:30", "4.50", "1.00", "12.34"), cifras(sockets.taximetro.get(0), HORA_ESP, COSTO_ESP, DIST_COSTO, STOTAL));
        servicio.destroy();
    }

    /**
     * Fare JSON used by the worked numbers: aN 1.0 base, kmN 0.4 a km, minN 3.0 a minute, cN 1.2
     * minimum, and cvN 2.0 a km beyond kvN 1.5 km. Only tipo and itv vary, and itv 1 gives the
     * variable tariff.
     */
    private static String tarifaNoche(int tipo, int itv) {
        return "{\"r\":{\"b\":8,\"hD\":\"00:00\",\"hN\":\"00:00\",\"aN\":1.0,\"kmN\":0.4,\"minN\":3.0,\"cN\":1.2,"
                + "\"tipo\":" + tipo + ",\"itv\":" + itv + ",\"cvN\":2.0,\"kvN\":1.5,\"vV\":0.25}}";
    }

    private static String hora(int horas, int minutos) {
        // The hours wrap at 24, so 23 + 1 gives "00" and (h + 23) gives the previous hour.
        return String.format("%02d:%02d", horas % 24, minutos);
    }

    private void guardar(String clave, String json) {
        // commit writes synchronously, so a service created right after reads the value.
        app.getSharedPreferences("taximetro", Context.MODE_PRIVATE).edit().putString(clave, json).commit();
    }

    /**
     * A null general fare leaves the stored one in place, and activo is optional. Idling
     * afterwards lets work posted during creation run before the first tick.
     */
    private TaximetroService crear(String general, String... activo) {
        if (general != null) {
            guardar("datos_taximetro", general);
        }
        if (activo.length > 0) {
            guardar("datos_taximetro_servicio_activo", activo[0]);
        }
        TaximetroService servicio = Robolectric.buildService(TaximetroService.class).create().get();
        shadowOf(Looper.getMainLooper()).idle();
        return servicio;
    }

    private List<Object> tick(TaximetroService servicio, double latitud, float velocidad) {
        sockets.ubicacion = fix(latitud, velocidad);
        servicio.tareaEjecutarTaximetro().run();
        // Returns the most recent recorded call. If this tick recorded nothing, that is an older
        // call, and if nothing was ever recorded, get(-1) throws.
        return sockets.taximetro.get(sockets.taximetro.size() - 1);
    }

    /**
     * The 5 m accuracy stays well under the 40 m bound. Speed is in m/s, so 10 means 36 km/h.
     */
    private static Location fix(double latitud, float velocidad) {
        Location location = new Location("gps");
        location.setLatitude(latitud);
        location.setLongitude(-78.5);
        location.setAccuracy(5);
        location.setSpeed(velocidad);
        return location;
    }

    private static List<Object> cifras(List<Object> llamada, int... indices) {
        Object[] valores = new Object[indices.length];
        for (int i = 0; i < indices.length; i++) {
            valores[i] = llamada.get(indices[i]);
        }
        return Arrays.asList(valores);
    }

    /**
     * Each int is cast to a byte so values above 0x7f fit. Idling delivers the broadcast to the
     * service's receiver.
     */
    private void trama(int... bytes) {
        byte[] datos = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            datos[i] = (byte) bytes[i];
        }
        app.sendBroadcast(new Intent(TaximetroService.ACTION_GET_DATA).putExtra("data", datos));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
