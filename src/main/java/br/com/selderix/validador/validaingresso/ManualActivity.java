/*
 * Manual code entry screen: reads the scan settings from shared preferences when created, and each
 * non-empty submit sends the typed code with those settings to ValidadorAsyncTask in "vm" mode.
 * The activity itself is passed to the task, rather than the individual views that the scanning
 * screen passes.
 */
package br.com.selderix.validador.validaingresso;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

public class ManualActivity extends Activity {

    public static final String PREFS_CODIGO = "codigo";
    public static final String PREFS_PORTARIA = "portaria";
    public static final String PREFS_CAMERA = "camera";
    public static final String PREFS_TEMPO = "tempo";
    public static final String PREFS_URL = "url";
    public static final String PREFS_FOTO = "foto";
    /**
     * Read with a default of "B" when the key is absent.
     */
    public static final String PREFS_BANCO_ARQUIVO = "banco_arquivo";

    private TextView _manualCodigo;
    private boolean validarFoto;
    private int tempoMensagem;
    private String bancoArquivo;

    private String codigo;
    private String portaria;
    private String url;
    private AlertDialog.Builder alertDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_manual_codigo);

        // The "portaria" extra only sets the label; the portaria sent to the task comes from
        // preferences.
        final Bundle bund = getIntent().getExtras();
        if (bund != null) {
            final TextView _portaria = findViewById(R.id.txtPortaria);
            _portaria.setText(bund.getString("portaria"));
        }

        // Settings are loaded only in onCreate, so values saved while this screen is open are
        // picked up only when it is created again.
        getPreferences();

        _manualCodigo = findViewById(R.id.manualCodigo);
    }

    private void getPreferences(){
        SharedPreferences sp = getSharedPreferences(getString(R.string.settings_name),
                Context.MODE_PRIVATE);
        this.codigo = sp.getString(PREFS_CODIGO, "0");
        this.validarFoto = sp.getBoolean(PREFS_FOTO, false);
        this.portaria = String.valueOf(sp.getInt(PREFS_PORTARIA, 1));
        this.tempoMensagem = sp.getInt(PREFS_TEMPO, 5);
        this.url = sp.getString(PREFS_URL, "");
        this.bancoArquivo = sp.getString(PREFS_BANCO_ARQUIVO, "B");
    }
    public void submit(View view) {

        final String _codigo = _manualCodigo.getText().toString();
        // The field is cleared before the check, so an empty submission just resets it and starts
        // no task.
        _manualCodigo.setText("");

        // Portaria is the stored int as text and tempo the stored int, read with the same defaults
        // as in ContinuousCaptureActivity.
        if (!_codigo.equals(""))
            new ValidadorAsyncTask(view, _codigo, this.url, this.codigo, this.portaria, "vm", this.tempoMensagem, ManualActivity.this, this.validarFoto).execute();
    }

}
