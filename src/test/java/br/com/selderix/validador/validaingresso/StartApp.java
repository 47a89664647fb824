/*
 * Logs in through the same path as the tests, then waits until either an activity has started or
 * the latest dialog is no longer the progress dialog. A null intent means the login failed, and
 * only the error message is printed. Otherwise every code goes through the camera or the typed
 * screen, and each answer is printed, then dismissed before the next code. Dismissing it lets the
 * next wait see a new answer.
 */
package br.com.selderix.validador.validaingresso;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Starts the app in its host, Robolectric, against the server at -Durl: logs in through the
 * settings screen with -Devento, -Dportaria and -Dcamera, then scans (camera) or types each code of
 * -Dcodes and prints what the app shows. Not part of the test run: mvn -q test -Dtest=StartApp ...
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void iniciar() throws Exception {
        // Camera mode is the default, and the back camera is registered only in that mode.
        boolean camera = Boolean.parseBoolean(System.getProperty("camera", "true"));
        if (camera) TestHelper.prepararCamera();
        MainActivity main = TestHelper.entrar(System.getProperty("url"), System.getProperty("evento"),
                Integer.parseInt(System.getProperty("portaria")), camera);
        // A null latest dialog, meaning none was ever shown, also satisfies the second condition
        // and ends the wait.
        TestHelper.esperar(() -> shadowOf(main).peekNextStartedActivity() != null
                || !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        Intent intent = shadowOf(main).getNextStartedActivity();
        if (intent == null) {
            System.out.println("Erro: " + shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
            return;
        }
        // With no -Dcodes, split yields one empty string, so a single empty code is still sent.
        String[] codigos = System.getProperty("codes", "").split(",");
        if (camera) {
            ContinuousCaptureActivity leitor = Robolectric.buildActivity(ContinuousCaptureActivity.class, intent).setup().get();
            System.out.println("ContinuousCaptureActivity, portaria: " + texto(leitor.getWindow().getDecorView(), R.id.txtCodPortaria));
            View mensagem = leitor.findViewById(R.id.viewMensagem);
            for (String codigo : codigos) {
                TestHelper.escanear(leitor, codigo);
                TestHelper.esperar(() -> mensagem.getVisibility() == View.VISIBLE);
                mostrar(codigo, mensagem);
                // Hiding the panel makes the next visibility wait depend on the next answer.
                mensagem.performClick();
            }
        } else {
            ManualActivity manual = Robolectric.buildActivity(ManualActivity.class, intent).setup().get();
            System.out.println("ManualActivity, portaria: " + texto(manual.getWindow().getDecorView(), R.id.txtPortaria));
            TextView campo = manual.findViewById(R.id.manualCodigo);
            for (String codigo : codigos) {
                campo.setText(codigo);
                ((ViewGroup) campo.getParent()).getChildAt(2).performClick();
                AlertDialog dialogo = TestHelper.esperarDialogo();
                mostrar(codigo, (View) dialogo.findViewById(R.id.validacaoNome).getParent());
                // esperarDialogo has already reset the recorded dialogs, and cancel closes this
                // one before the next code is typed.
                dialogo.cancel();
            }
        }
    }

    private static String texto(View raiz, int id) {
        // Line breaks become " / " so each answer prints on one line.
        return ((TextView) raiz.findViewById(id)).getText().toString().replace("\n", " / ");
    }

    /**
     * Names the background colour by comparing it with the three message colours. A colour
     * matching none prints empty brackets. If two of these resources had the same value, the later
     * one in the array would win.
     */
    private static void mostrar(String codigo, View fundo) {
        int cor = ((ColorDrawable) fundo.getBackground()).getColor();
        String nomeCor = "";
        for (int id : new int[]{R.color.colorMenssagemSucesso, R.color.colorMenssagemErro, R.color.colorMenssagemAlerta}) {
            if (fundo.getResources().getColor(id) == cor) nomeCor = fundo.getResources().getResourceEntryName(id);
        }
        System.out.println(codigo + ": [" + nomeCor + "] " + texto(fundo, R.id.validacaoInscricao) + " | "
                + texto(fundo, R.id.validacaoNome) + " | " + texto(fundo, R.id.validacaoMensagem));
    }
}
