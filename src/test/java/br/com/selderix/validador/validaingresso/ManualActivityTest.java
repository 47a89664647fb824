/*
 * Tests ManualActivity, the typed-code screen. A login with the camera off produces the intent
 * ManualActivity is built with. Codes are submitted through the field's button, and each answer is
 * read from the AlertDialog it shows: text, background colour and how the dialog closes.
 */
package br.com.selderix.validador.validaingresso;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ManualActivityTest {

    /**
     * The submit control is taken as the third child of the field's parent, so this depends on the
     * layout's child order. After the click the field is expected to be cleared.
     */
    private static void enviar(ManualActivity activity, String codigo) {
        TextView campo = activity.findViewById(R.id.manualCodigo);
        campo.setText(codigo);
        ((ViewGroup) campo.getParent()).getChildAt(2).performClick();
        assertEquals("", campo.getText().toString());
    }

    /**
     * The colour sits on the parent of the name text, not on the dialog window.
     */
    private static int cor(AlertDialog dialogo) {
        return ((ColorDrawable) ((View) dialogo.findViewById(R.id.validacaoNome).getParent()).getBackground()).getColor();
    }

    @Test
    public void ingressoLiberadoEDepoisJaUtilizado() throws Exception {
        MainActivity main = TestHelper.entrar(TestHelper.servidor(), "100", 1, false);
        TestHelper.esperar(() -> shadowOf(main).peekNextStartedActivity() != null);
        ManualActivity activity = Robolectric.buildActivity(ManualActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        assertEquals("Portão Principal", ((TextView) activity.findViewById(R.id.txtPortaria)).getText().toString());

        enviar(activity, "1002");
        AlertDialog dialogo = TestHelper.esperarDialogo();
        assertEquals("Liberado", ((TextView) dialogo.findViewById(R.id.validacaoNome)).getText().toString());
        assertEquals(activity.getResources().getColor(R.color.colorMenssagemSucesso), cor(dialogo));
        // A tap on the message text is expected to close the dialog.
        dialogo.findViewById(R.id.validacaoMensagem).performClick();
        assertFalse(dialogo.isShowing());

        enviar(activity, "1002");
        dialogo = TestHelper.esperarDialogo();
        assertTrue(((TextView) dialogo.findViewById(R.id.validacaoMensagem)).getText().toString().startsWith("Ingresso já utilizado em "));
        assertEquals(activity.getResources().getColor(R.color.colorMenssagemErro), cor(dialogo));
        assertTrue(dialogo.isShowing());
        // The error dialog must close by itself once five seconds of looper time pass, without a
        // tap.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertFalse(dialogo.isShowing());
    }

    @Test
    public void codigoVazioNaoEnvia() {
        // Built without the login intent. An empty code must not be sent, so no dialog is ever
        // recorded.
        ManualActivity activity = Robolectric.buildActivity(ManualActivity.class).setup().get();
        enviar(activity, "");
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}
