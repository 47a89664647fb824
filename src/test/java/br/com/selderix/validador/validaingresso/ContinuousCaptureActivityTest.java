/*
 * Robolectric tests of the camera reader screen. Each test commits the saved settings, registers a
 * back camera and builds the activity. It then feeds a QR frame through TestHelper.escanear or
 * types a code, pumps the main looper until the message panel turns visible, and checks the
 * panel's texts and background colour. The barcode view and panel fields are only set by
 * abrirLeitor, so every test must call it first. abrirLeitor starts a new ServidorValidador each
 * time, so the record of admitted tickets starts empty in every test.
 */
package br.com.selderix.validador.validaingresso;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.journeyapps.barcodescanner.CompoundBarcodeView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ContinuousCaptureActivityTest {

    private ContinuousCaptureActivity leitor;
    private CompoundBarcodeView barcodeView;
    private View mensagem;

    /**
     * commit() writes the settings synchronously, so they are already stored when setup() takes
     * the activity through create, start and resume. tempo 3 matches the three seconds idled in
     * codigoDigitadoValidaEMensagemSomeNoTempo.
     */
    private void abrirLeitor() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        context.getSharedPreferences(context.getString(R.string.settings_name), Context.MODE_PRIVATE).edit()
                .putString("codigo", "100").putInt("portaria", 1).putInt("tempo", 3)
                .putString("url", TestHelper.servidor()).commit();
        TestHelper.prepararCamera();
        leitor = Robolectric.buildActivity(ContinuousCaptureActivity.class).setup().get();
        barcodeView = leitor.findViewById(R.id.barcode_scanner);
        mensagem = leitor.findViewById(R.id.viewMensagem);
    }

    private String texto(int id) {
        return ((TextView) mensagem.findViewById(id)).getText().toString();
    }

    /**
     * Assumes the panel background is a plain ColorDrawable; the cast fails for any other
     * drawable.
     */
    private int cor() {
        return ((ColorDrawable) mensagem.getBackground()).getColor();
    }

    private void esperarMensagem() throws InterruptedException {
        TestHelper.esperar(() -> mensagem.getVisibility() == View.VISIBLE);
    }

    /**
     * The same ticket is scanned twice against one server. The first answer is status 0 (Liberado,
     * success colour). The second is status 3, because the server now holds the ticket in
     * utilizados.
     */
    @Test
    public void cameraLiberaIngressoEDepoisAcusaJaUtilizado() throws Exception {
        abrirLeitor();
        TestHelper.escanear(leitor, "1001");
        esperarMensagem();
        // The status line under the scanner shows the decoded text itself.
        assertEquals("1001", barcodeView.getStatusView().getText().toString());
        assertEquals("Liberado", texto(R.id.validacaoNome));
        assertEquals(leitor.getResources().getColor(R.color.colorMenssagemSucesso), cor());

        // Hiding the panel is required here: otherwise esperarMensagem would return at once on the
        // previous message.
        mensagem.performClick();
        assertEquals(View.INVISIBLE, mensagem.getVisibility());
        TestHelper.escanear(leitor, "1001");
        esperarMensagem();
        assertTrue(texto(R.id.validacaoMensagem).startsWith("Ingresso já utilizado em "));
        assertEquals(leitor.getResources().getColor(R.color.colorMenssagemErro), cor());
    }

    /**
     * Opening the manual panel must close the camera, and closing the panel must reopen it.
     * Submitting 2001 at gate 1 gets status 8, which the server sends only when the ticket's own
     * gate differs from the requested one.
     */
    @Test
    public void codigoDigitadoValidaEMensagemSomeNoTempo() throws Exception {
        abrirLeitor();
        View painel = leitor.findViewById(R.id.viewManual);
        leitor.manual(null);
        assertEquals(View.VISIBLE, painel.getVisibility());
        assertTrue(barcodeView.getBarcodeView().isCameraClosed());
        leitor.closeManual(null);
        assertEquals(View.INVISIBLE, painel.getVisibility());
        assertFalse(barcodeView.getBarcodeView().isCameraClosed());

        leitor.manual(null);
        ((TextView) leitor.findViewById(R.id.manualCodigo)).setText("2001");
        leitor.findViewById(R.id.buttonSubmit).performClick();
        assertEquals(View.INVISIBLE, painel.getVisibility());
        esperarMensagem();
        // The server separates the two lines of a status 8 message with '#'. The assertion expects
        // that separator to reach the screen as a line break.
        assertEquals("Ingresso válido para a portaria\nÁrea VIP", texto(R.id.validacaoNome));
        assertEquals(leitor.getResources().getColor(R.color.colorMenssagemAlerta), cor());
        // While the message shows, the camera stays closed; it is expected to reopen only when the
        // message is hidden.
        assertTrue(barcodeView.getBarcodeView().isCameraClosed());

        // idleFor advances Robolectric's clock by three seconds, matching tempo 3. Any hide posted
        // with a delay to the main looper therefore runs without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(View.INVISIBLE, mensagem.getVisibility());
        assertFalse(barcodeView.getBarcodeView().isCameraClosed());
    }

    @Test
    public void controlesPausamRetomamLeituraUnicaELanterna() throws Exception {
        abrirLeitor();
        leitor.pause(null);
        assertTrue(barcodeView.getBarcodeView().isCameraClosed());
        leitor.resume(null);
        assertFalse(barcodeView.getBarcodeView().isCameraClosed());

        // The activity is expected to consume volume-up, returning true, and to leave an ordinary
        // key unhandled, returning false.
        assertTrue(leitor.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
        assertFalse(leitor.onKeyDown(KeyEvent.KEYCODE_A, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A)));

        // triggerScan is called before the frame arrives. The single-read mode still has to
        // produce the Liberado answer for 1002.
        leitor.triggerScan(null);
        TestHelper.escanear(leitor, "1002");
        esperarMensagem();
        assertEquals("Liberado", texto(R.id.validacaoNome));
    }
}
