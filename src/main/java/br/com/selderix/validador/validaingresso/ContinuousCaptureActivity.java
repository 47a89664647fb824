/*
 * Runs a camera screen that keeps decoding barcodes and hands each decoded text, or a code typed
 * into a manual entry panel, to ValidadorAsyncTask together with settings read from shared
 * preferences. onCreate loads the settings, binds the result and manual-entry views, and starts
 * continuous decoding. The shared callback pauses scanning on every result, so decoding stays
 * stopped until a close handler, the resume button or onResume calls barcodeView.resume(). The
 * message panel, manual panel and scanner view are passed into the task, so it works on the same
 * views that the close handlers hide and resume.
 */
package br.com.selderix.validador.validaingresso;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.zxing.ResultPoint;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.CompoundBarcodeView;

import java.util.List;

public class ContinuousCaptureActivity extends Activity {

    private CompoundBarcodeView barcodeView;
    private TextView _manualCodigo;
    private LinearLayout _viewManual;
    private LinearLayout _layoutMensagem;
    private ImageView _imageMensagem;
    private TextView _textMensagem;
    private WebView _webView;
    private TextView _textNome;
    private TextView _textInscricao;
    private Button _buttonSubmit;
    private boolean validarFoto;
    /**
     * Read from PREFS_TEMPO with a default of 5 and passed unchanged to the validation task.
     */
    private int tempoMensagem;

    private String codigo;
    private String portaria;
    private String url;

    /**
     * These key names must match the ones MainActivity writes to the same settings file, otherwise
     * getPreferences silently falls back to its defaults.
     */
    public static final String PREFS_CODIGO = "codigo";
    public static final String PREFS_PORTARIA = "portaria";
    public static final String PREFS_CAMERA = "camera";
    public static final String PREFS_TEMPO = "tempo";
    public static final String PREFS_URL = "url";
    public static final String PREFS_FOTO = "foto";

    private static final String TAG = ContinuousCaptureActivity.class.getSimpleName();

    private void getPreferences(){
        SharedPreferences sp = getSharedPreferences(getString(R.string.settings_name),
                Context.MODE_PRIVATE);
        this.codigo = sp.getString(PREFS_CODIGO, "0");
        this.validarFoto = sp.getBoolean(PREFS_FOTO, false);
        // Portaria is stored as the seek bar's int progress and turned into text here, so a saved
        // 3 becomes "3". Missing keys give codigo "0", portaria "1", tempo 5, an empty url and
        // foto false.
        this.portaria = String.valueOf(sp.getInt(PREFS_PORTARIA, 1));
        this.tempoMensagem = sp.getInt(PREFS_TEMPO, 5);
        this.url = sp.getString(PREFS_URL, "");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.continuous_scan);

        // Settings must be loaded before any scan or submit, because both read these fields when
        // they build the task.
        getPreferences();

        _viewManual = findViewById(R.id.viewManual);
        _manualCodigo = findViewById(R.id.manualCodigo);

        _buttonSubmit = findViewById(R.id.buttonSubmit);
        _layoutMensagem = findViewById(R.id.viewMensagem);
        _imageMensagem = findViewById(R.id.validacaoImage);
        _webView = findViewById(R.id.validacaoWebView);

        _textMensagem = findViewById(R.id.validacaoMensagem);
        _textNome = findViewById(R.id.validacaoNome);
        _textInscricao = findViewById(R.id.validacaoInscricao);

        barcodeView = findViewById(R.id.barcode_scanner);

        // The "portaria" extra, when the starting intent carries one, only sets the label text;
        // the portaria sent to the task still comes from preferences.
        final Bundle bund = getIntent().getExtras();
        if (bund != null) {
            final TextView _portaria = findViewById(R.id.txtCodPortaria);
            _portaria.setText(bund.getString("portaria"));
        }

        barcodeView.setStatusText("");
        // The callback field is assigned when the activity object is constructed, so it is already
        // non-null here.
        barcodeView.decodeContinuous(callback);
    }

    @Override
    protected void onResume() {
        super.onResume();
        barcodeView.resume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pausing with the activity stops decoding while the screen is not in front.
        barcodeView.pause();
    }



    public void pause(View view) {
        barcodeView.pause();
    }

    public void resume(View view) {
        barcodeView.resume();
    }

    /**
     * Scanning is paused before the panel opens, so a barcode read behind it cannot start a second
     * validation.
     */
    public void manual(View view) {
        barcodeView.pause();
        openManual();
    }

    public void openManual() {
        final LinearLayout viewManual = findViewById(R.id.viewManual);
        viewManual.setVisibility(View.VISIBLE);
    }

    /**
     * INVISIBLE keeps the panel's space in the layout; decoding restarts as the panel closes.
     */
    public void closeManual(View view) {
        final LinearLayout viewManual = findViewById(R.id.viewManual);
        viewManual.setVisibility(View.INVISIBLE);
        barcodeView.resume();
    }

    /**
     * Dismissing the result message is one of the paths that restarts decoding after the callback
     * paused it.
     */
    public void closeMenssagem(View view) {
        _layoutMensagem.setVisibility(View.INVISIBLE);
        barcodeView.resume();
    }

    public void submit(View view) {

        final String _codigo = _manualCodigo.getText().toString();
        // The field is cleared before the task starts, and an empty entry is also submitted.
        _manualCodigo.setText("");

        // This form of the task also receives the manual panel, which the scan callback does not
        // pass.
        new ValidadorAsyncTask(barcodeView, _codigo, this.url, this.codigo, this.portaria, "v", this.tempoMensagem, _layoutMensagem, _imageMensagem,
                _textMensagem, _viewManual, this.validarFoto, _webView, _textNome, _textInscricao).execute();
    }

    /**
     * Reuses the same callback, so a single-shot result goes through the same pause and validation
     * path.
     */
    public void triggerScan(View view) {
        barcodeView.decodeSingle(callback);
    }

    private BarcodeCallback callback = new BarcodeCallback() {
        @Override
        public void barcodeResult(BarcodeResult result) {
            // Calling the activity's own onPause stops the scanner, so no further result arrives
            // until something calls resume.
            onPause();
            // A null text skips validation, but scanning stays paused.
            if (result.getText() != null) {
                // The status line shows the last decoded value.
                barcodeView.setStatusText(result.getText());
                new ValidadorAsyncTask(barcodeView, result.getText(), url, codigo, portaria, "v", tempoMensagem, _layoutMensagem, _imageMensagem,
                        _textMensagem, validarFoto, _webView, _textNome, _textInscricao).execute();
            }
        }

        @Override
        public void possibleResultPoints(List<ResultPoint> resultPoints) {

        }
    };

    /**
     * The scanner view sees each key first; only keys it does not consume reach the default
     * Activity handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return barcodeView.onKeyDown(keyCode, event) || super.onKeyDown(keyCode, event);
    }

}
