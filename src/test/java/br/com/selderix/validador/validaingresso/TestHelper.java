package br.com.selderix.validador.validaingresso;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.util.function.BooleanSupplier;

import servidor.ServidorValidador;

/**
 * Shared by the tests and StartApp: the stub server and waiting for the app's tasks.
 */
public class TestHelper {

    public static String servidor() throws Exception {
        HttpServer server = ServidorValidador.iniciar(0, "stubs/eventos.txt");
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Runs the main looper until the condition holds: AsyncTask results arrive there. */
    public static void esperar(BooleanSupplier condicao) throws InterruptedException {
        long fim = System.currentTimeMillis() + 10000;
        while (!condicao.getAsBoolean()) {
            if (System.currentTimeMillis() > fim) throw new AssertionError("tempo esgotado");
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
