/*
 * Launches the app under Robolectric the way Android does and prints the launcher screen as text.
 * It grants location permission, creates ServicioSockets, and registers that service's binder so
 * that binding during launch reaches it. Then it builds the launcher activity from the package's
 * launch intent. Last, it prints the application class, the action bar title, and, depth first,
 * the visible texts and check states.
 */
package com.solnevel.conductor;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.solnevel.conductor.service.ServicioSockets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app in its host, Robolectric, as Android does at launch, and prints what the launcher
 * screen shows. Not a test: run it with
 * mvn -q test -Dtest=Arranque -Dsurefire.failIfNoSpecifiedTests=false
 * (start stubs/servidor.js first, for the socket).
 */
@RunWith(RobolectricTestRunner.class)
public class Arranque {

    @Test
    public void arrancar() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Granted before the service is created, so the requestLocationUpdates call in its
        // onCreate does not throw SecurityException.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ServicioSockets sockets = Robolectric.buildService(ServicioSockets.class).create().get();
        // Any bindService for ServicioSockets during launch now receives the binder of this
        // already-created instance.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ServicioSockets.class), sockets.onBind(null));

        Intent lanzador = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The launcher class comes from the manifest's launch intent, so this keeps working if the
        // launcher screen changes.
        Class<? extends Activity> clase = Class.forName(lanzador.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() takes the activity through create, start and resume and makes it visible, so its
        // views are laid out before printing.
        Activity actividad = Robolectric.buildActivity(clase, lanzador).setup().get();

        System.out.println("Aplicación: " + app.getClass().getName());
        System.out.println("== " + ((AppCompatActivity) actividad).getSupportActionBar().getTitle() + " ==");
        imprimir(actividad.getWindow().getDecorView().findViewById(android.R.id.content));
    }

    private void imprimir(View vista) {
        // A hidden or gone view is skipped together with its whole subtree.
        if (vista.getVisibility() != View.VISIBLE) {
            return;
        }
        // CompoundButton is tested before TextView because it is itself a TextView; in the other
        // order, toggles would print without their check mark.
        if (vista instanceof CompoundButton) {
            CompoundButton boton = (CompoundButton) vista;
            System.out.println((boton.isChecked() ? "[x] " : "[ ] ") + boton.getText());
        } else if (vista instanceof TextView) {
            System.out.println(((TextView) vista).getText());
        } else if (vista instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) vista).getChildCount(); i++) {
                imprimir(((ViewGroup) vista).getChildAt(i));
            }
        }
    }
}
