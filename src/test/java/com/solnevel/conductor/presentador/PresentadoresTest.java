/*
 * Runs three presenters against a MockWebServer whose URL becomes the API base before each test.
 * Each entry of llamadas fires one presenter request. The test class listens on all three
 * interfaces, and every callback adds its argument to respuestas. llamar then idles the main
 * looper until exactly one answer has arrived. The first test checks the parsed answers and the
 * form-encoded request bodies. The second checks that, for each of the five calls, a 500 status
 * and a dropped connection both reach the listener as null.
 */
package com.solnevel.conductor.presentador;

import android.os.Looper;

import com.solnevel.conductor.extras.VariablesGlobales;
import com.solnevel.conductor.interfaces.OnComunicacionRastreoCercano;
import com.solnevel.conductor.interfaces.OnComunicacionRecuperarTiempoCercano;
import com.solnevel.conductor.interfaces.OnComunicacionSaldoDeuda;
import com.solnevel.conductor.modelo.ResponseApi;
import com.solnevel.conductor.modelo.ResponseDeuda;
import com.solnevel.conductor.modelo.ResponseSaldo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import okhttp3.ResponseBody;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PresentadoresTest implements OnComunicacionRastreoCercano, OnComunicacionRecuperarTiempoCercano, OnComunicacionSaldoDeuda {

    private final MockWebServer servidor = new MockWebServer();
    private final List<Object> respuestas = new ArrayList<>();
    /**
     * Indexed by llamar: 0 nearby tracking, 1 nearby-time recovery, 2 debt list, 3 balance, 4 debt
     * payment. The argument values are easy to spot in the recorded bodies.
     */
    private final Runnable[] llamadas = {
            () -> new PresenteRastreoCercano(this).enviarRastreoCercano(7, "clave-7", 100, 1, 2, 55, 0, 1, -0.5, -78.5, 5.0),
            () -> new PresenterRecuperarTiempoCercano(this).consultarTiempoRastreoCercano(7, "clave-7", 55, "100"),
            () -> new PresenterSaldoDeuda(this).listaDeuda(100),
            () -> new PresenterSaldoDeuda(this).listaSaldo(100),
            () -> new PresenterSaldoDeuda(this).pagarDeuda(100, 2)};

    @Before
    public void iniciar() throws Exception {
        servidor.start();
        // Points the API base at the server root, so recorded paths start at "/".
        VariablesGlobales.setUrlApi(servidor.url("/").toString());
    }

    @After
    public void cerrar() throws Exception {
        servidor.shutdown();
    }

    @Test
    public void unaRespuesta200LlegaAlListenerConSuCuerpo() throws Exception {
        ResponseApi rastreo = (ResponseApi) llamar(0, "{\"estado\":1,\"mensaje\":\"Rastreo registrado\"}");
        assertEquals("Rastreo registrado", rastreo.getMensaje());
        RecordedRequest peticion = servidor.takeRequest();
        // The tracking call posts to /rastreo/cercano with its eleven arguments as form fields in
        // argument order. The doubles are printed as -0.5, -78.5 and 5.0.
        assertEquals("/rastreo/cercano", peticion.getPath());
        assertEquals("idConductor=7&clave=clave-7&idUsuario=100&cantidad=1&indice=2&idCarrera=55&paraderoIndice=0"
                + "&idTipoMensaje=1&lat=-0.5&lon=-78.5&accu=5.0", peticion.getBody().readUtf8());

        // Time recovery gives the listener the raw ResponseBody, so the text is read out unparsed.
        // The form fields go idConductor, claveConductor, idCarrera, idUsuario, which is not the
        // argument order.
        assertEquals("{\"estado\":1,\"tiempo\":42}", ((ResponseBody) llamar(1, "{\"estado\":1,\"tiempo\":42}")).string());
        assertEquals("idConductor=7&claveConductor=clave-7&idCarrera=55&idUsuario=100", servidor.takeRequest().getBody().readUtf8());

        ResponseDeuda deuda = (ResponseDeuda) llamar(2, "{\"estado\":1,\"deudas\":[{\"idDeuda\":2,\"valor\":3.25,\"descripcion\":\"Carrera\"}]}");
        assertEquals(2, deuda.getDeudas().get(0).getIdDeuda());
        assertEquals(3.25, deuda.getDeudas().get(0).getValor(), 0);
        assertEquals(9.25, ((ResponseSaldo) llamar(3, "{\"estado\":1,\"saldo\":9.25}")).getSaldo(), 0);
        // A 200 answer with estado 0 still arrives as a parsed ResponseApi. Together with the 500
        // case below, this shows the HTTP status, not estado, decides whether the listener gets
        // null.
        ResponseApi pago = (ResponseApi) llamar(4, "{\"estado\":0,\"mensaje\":\"Saldo insuficiente\"}");
        assertEquals(0, pago.getEstado());
        // Takes and drops the debt-list and balance requests, which were recorded before the
        // payment.
        servidor.takeRequest();
        servidor.takeRequest();
        assertEquals("idUsuario=100&idDeuda=2", servidor.takeRequest().getBody().readUtf8());
    }

    @Test
    public void otroCodigoOUnaConexionCaidaDanNull() throws Exception {
        for (int i = 0; i < llamadas.length; i++) {
            // The 500 body is valid JSON with estado 1, so the null can only come from the status
            // code.
            servidor.enqueue(new MockResponse().setResponseCode(500).setBody("{\"estado\":1}"));
            assertNull(llamar(i, null));
            // The socket closes before any answer is sent, which exercises the failure path. That
            // path must also produce exactly one null callback.
            servidor.enqueue(new MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AT_START));
            assertNull(llamar(i, null));
        }
    }

    /**
     * A null cuerpo means the caller has already queued the answer. The loop waits up to 500 × 10
     * ms (about 5 s), idling the main looper on each pass so callbacks posted there get to run.
     * Then it asserts a single answer and removes it, so the next call starts with an empty list.
     */
    private Object llamar(int llamada, String cuerpo) throws InterruptedException {
        if (cuerpo != null) {
            servidor.enqueue(new MockResponse().setBody(cuerpo));
        }
        llamadas[llamada].run();
        for (int i = 0; i < 500 && respuestas.isEmpty(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(1, respuestas.size());
        return respuestas.remove(0);
    }

    @Override
    public void respuestaRastreoCercano(ResponseApi responseApi) {
        respuestas.add(responseApi);
    }

    @Override
    public void respuestaRecuperarTiempoCercano(ResponseBody responseBody) {
        respuestas.add(responseBody);
    }

    @Override
    public void respuestaListaDeuda(ResponseDeuda responseDeuda) {
        respuestas.add(responseDeuda);
    }

    @Override
    public void respuestaListaSaldo(ResponseSaldo responseSaldo) {
        respuestas.add(responseSaldo);
    }

    @Override
    public void respuestaPagoDeuda(ResponseApi responseApi) {
        respuestas.add(responseApi);
    }
}
