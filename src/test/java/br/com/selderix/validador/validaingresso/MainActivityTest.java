/*
 * Tests the settings screen MainActivity. One test loads saved preferences into its fields and
 * saves edits back through its button. The other two log in against ServidorValidador, which
 * either starts ContinuousCaptureActivity with the gate name or shows an error dialog. The login
 * tests go through TestHelper.entrar, then pump the main looper until an activity has been started
 * or a dialog has replaced the progress dialog.
 */
package br.com.selderix.validador.validaingresso;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void carregaEditaESalvaConfiguracoes() {
        Context context = RuntimeEnvironment.getApplication();
        SharedPreferences sp = context.getSharedPreferences(context.getString(R.string.settings_name), Context.MODE_PRIVATE);
        // Every key the screen uses is preset. The url is never edited, so the last assertion
        // shows the save writes it back unchanged.
        sp.edit().putString("codigo", "100").putInt("portaria", 3).putBoolean("camera", false)
                .putInt("tempo", 7).putString("url", "http://127.0.0.1:1").commit();

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("Configurações", activity.getTitle().toString());
        assertEquals("100", ((EditText) activity.findViewById(R.id.edtCodigo)).getText().toString());
        assertFalse(((CheckBox) activity.findViewById(R.id.ckbValidarViaCamera)).isChecked());
        assertEquals("Portaria: 3", ((TextView) activity.findViewById(R.id.txtPortaria)).getText().toString());
        assertEquals("Tempo Mensagem: 7", ((TextView) activity.findViewById(R.id.txtTempMensagem)).getText().toString());

        // Arrastar a barra de portaria atualiza o texto e mostra o aviso ao soltar.
        SeekBar portaria = activity.findViewById(R.id.skbPortaria);
        long t = SystemClock.uptimeMillis();
        // A tap in the middle of the bar: ACTION_DOWN, then ACTION_UP 10 ms later at half the
        // width. The release is what the test expects to show the toast. The resulting progress
        // depends on the bar's range, so the assertions read it back instead of fixing a number.
        portaria.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, portaria.getWidth() / 2f, 1, 0));
        portaria.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, portaria.getWidth() / 2f, 1, 0));
        assertEquals("Portaria: " + portaria.getProgress(), ((TextView) activity.findViewById(R.id.txtPortaria)).getText().toString());
        assertEquals("Portaria selecionada", ShadowToast.getTextOfLatestToast());

        ((EditText) activity.findViewById(R.id.edtCodigo)).setText("200");
        ((SeekBar) activity.findViewById(R.id.skbTempo)).setProgress(4);
        activity.findViewById(R.id.button).performClick();

        assertEquals("200", sp.getString("codigo", null));
        assertEquals(portaria.getProgress(), sp.getInt("portaria", -1));
        assertEquals(4, sp.getInt("tempo", -1));
        // camera stays false because the checkbox was loaded unchecked and never touched.
        assertFalse(sp.getBoolean("camera", true));
        assertEquals("http://127.0.0.1:1", sp.getString("url", null));
    }

    /**
     * Gate 2 of event 100 exists on the server, so login answers status 0 with the gate name as
     * message. The started intent is then used to create the reader, whose header must show that
     * name.
     */
    @Test
    public void loginAbreLeitorComNomeDaPortaria() throws Exception {
        MainActivity activity = TestHelper.entrar(TestHelper.servidor(), "100", 2, true);
        TestHelper.esperar(() -> shadowOf(activity).peekNextStartedActivity() != null);

        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(ContinuousCaptureActivity.class.getName(), intent.getComponent().getClassName());
        // Only create() runs, not setup(), so the activity is never resumed and no camera is
        // registered for it.
        ContinuousCaptureActivity leitor = Robolectric.buildActivity(ContinuousCaptureActivity.class, intent).create().get();
        assertEquals("Área VIP", ((TextView) leitor.findViewById(R.id.txtCodPortaria)).getText().toString());
    }

    @Test
    public void loginRecusadoOuSemServidorMostraErro() throws Exception {
        TestHelper.entrar(TestHelper.servidor(), "100", 5, true);
        AlertDialog erro = TestHelper.esperarDialogo();
        assertEquals("Erro", shadowOf(erro).getTitle().toString());
        assertEquals("Portaria 5 não cadastrada\nno evento 100", shadowOf(erro).getMessage().toString());

        MainActivity activity = TestHelper.entrar("http://127.0.0.1:1", "100", 1, true);
        // esperarDialogo cleared the recorded dialogs, so this wait cannot return the first error
        // again.
        erro = TestHelper.esperarDialogo();
        assertTrue(shadowOf(erro).getMessage().toString().startsWith("Falha ao acessar Web service: "));
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
    }
}
