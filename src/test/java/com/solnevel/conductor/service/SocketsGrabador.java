/*
 * vincular makes Robolectric hand this recorder's own binder to any bindService aimed at
 * ServicioSockets. Code under test therefore talks to this subclass. Its taximeter and event sends
 * only store their arguments, and the location it reports is whatever the test last put in
 * ubicacion.
 */
package com.solnevel.conductor.service;

import android.content.ComponentName;
import android.location.Location;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * Test helper: a ServicioSockets, bound as Android would bind it, that records what it is handed
 * and gives the fix that a test sets.
 */
public class SocketsGrabador extends ServicioSockets {

    /**
     * One entry per activarTaximetro call, with the twelve arguments in parameter order, so tests
     * can read them by index.
     */
    public final List<List<Object>> taximetro = new ArrayList<>();
    public final List<List<Integer>> eventos = new ArrayList<>();
    public Location ubicacion;

    /**
     * Must run before the service under test binds. onBind is called on an instance that was never
     * created, and its binder is registered for the ServicioSockets component.
     */
    public static SocketsGrabador vincular() {
        SocketsGrabador sockets = new SocketsGrabador();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), ServicioSockets.class), sockets.onBind(null));
        return sockets;
    }

    @Override
    public Location getLocationService() {
        // Stays null until a test sets a fix.
        return ubicacion;
    }

    @Override
    public void activarTaximetro(int editarCostoC, int tipo, String horaEsp, String costoEsp, String velo, String distRecorrida,
                                 String stotal, String distCosto, String horasTotal, String horaInicio, String costBase, String tarifaMinima) {
        taximetro.add(Arrays.asList(editarCostoC, tipo, horaEsp, costoEsp, velo, distRecorrida, stotal, distCosto, horasTotal, horaInicio, costBase, tarifaMinima));
    }

    @Override
    public void enviarEvento(int tipo, int valor) {
        eventos.add(Arrays.asList(tipo, valor));
    }
}
