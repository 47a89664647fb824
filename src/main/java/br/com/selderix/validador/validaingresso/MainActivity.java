/*
 * Settings screen: fills the form from shared preferences, keeps the portaria and message-time
 * labels in step with their seek bars, and on button press saves the form and starts
 * ValidadorAsyncTask with the entered url, codigo and portaria plus the camera checkbox. The
 * scanning and manual-entry activities read these values back from the same settings file, so key
 * names and value types must stay in step with theirs.
 */
package br.com.selderix.validador.validaingresso;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

public class MainActivity extends AppCompatActivity {

    /**
     * Portaria and tempo are stored as ints, codigo, url and funcao as strings, and camera and
     * foto as booleans; reading a key with the wrong getter throws ClassCastException.
     */
    public static final String PREFS_CODIGO = "codigo";
    public static final String PREFS_PORTARIA = "portaria";
    public static final String PREFS_CAMERA = "camera";
    public static final String PREFS_TEMPO = "tempo";
    public static final String PREFS_URL = "url";
    public static final String PREFS_FOTO = "foto";
    public static final String PREFS_FUNCAO = "funcao";

    private Button scan;
    private EditText codigo;
    private SeekBar portaria;
    private CheckBox habilitarCam;
    private CheckBox validarFoto;
    private SeekBar tempoMensagem;
    private TextView txtPortaria, txtTempMensagem;
    private EditText url;
    private SharedPreferences settings;
    private RadioButton radioBanco;
    private RadioButton radioArquivo;
    private RadioButton radioValidador;
    private RadioButton radioLeitor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        setTitle(R.string.config);

        new FileProvider().GetFiles();
        // Widgets must be bound before the click listener below is attached to scan.
        inicializarComponentes();

        scan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //salvar preferencias
                savePreferences();

                // Portaria is sent as the seek bar progress converted to text, so progress 2
                // becomes "2". Tempo is saved but not passed to the task.
                new ValidadorAsyncTask(view,
                        url.getText().toString(),
                        codigo.getText().toString(),
                        String.valueOf(portaria.getProgress()),
                        "a",
                        habilitarCam.isChecked(), false).execute();
            }
        });

    }

    private void inicializarComponentes() {
        this.scan = findViewById(R.id.button);
        this.codigo = findViewById(R.id.edtCodigo);
        this.portaria = findViewById(R.id.skbPortaria);
        this.habilitarCam = findViewById(R.id.ckbValidarViaCamera);
        this.tempoMensagem = findViewById(R.id.skbTempo);
        this.url = findViewById(R.id.edtURL);
        this.txtPortaria = findViewById(R.id.txtPortaria);
        this.txtTempMensagem = findViewById(R.id.txtTempMensagem);

        //inicializar campos com shared preference
        settings  = getSharedPreferences(getString(R.string.settings_name), Context.MODE_PRIVATE);

        // These defaults (codigo "0", portaria 1, tempo 5, empty url) match the ones the other
        // activities use when reading.
        this.codigo.setText(settings.getString(PREFS_CODIGO, "0"));
        this.portaria.setProgress(settings.getInt(PREFS_PORTARIA, 1));
        this.habilitarCam.setChecked(settings.getBoolean(PREFS_CAMERA, true));
        this.tempoMensagem.setProgress(settings.getInt(PREFS_TEMPO, 5));
        this.url.setText(settings.getString(PREFS_URL, ""));
        // Labels are set after the saved progress is restored, so they show the stored values.
        this.txtPortaria.setText("Portaria: " + this.portaria.getProgress());
        this.txtTempMensagem.setText("Tempo Mensagem: " + this.tempoMensagem.getProgress());

        // The listener is attached after setProgress, so restoring the saved value does not fire
        // it; that is why the labels were set directly above.
        this.portaria.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // Holds the last value seen by onProgressChanged and starts at 0 for each listener.
            int progress = 0;

            @Override
            public void onProgressChanged(SeekBar seekBar, int progresValue, boolean b) {
                progress = progresValue;
                txtPortaria.setText("Portaria: " + progress);

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Rewrites the label with the last value seen and confirms the choice with a
                // toast.
                txtPortaria.setText("Portaria: " + progress);

                Toast.makeText(getApplicationContext(), "Portaria selecionada"
                        ,Toast.LENGTH_SHORT).show();


            }
        });

        this.tempoMensagem.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            int progress = 0;

            @Override
            public void onProgressChanged(SeekBar seekBar, int progresValue, boolean b) {
                progress = progresValue;
                txtTempMensagem.setText("Tempo Mensagem: " + progress);

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Same pattern as the portaria bar: the last tracked value goes to the label,
                // followed by a toast.
                txtTempMensagem.setText("Tempo Mensagem: " + progress);

                Toast.makeText(getApplicationContext(), "Tempo selecionado!"
                        ,Toast.LENGTH_SHORT).show();

            }
        });
    }

    private void savePreferences(){
        // Each save writes PREFS_FOTO as false and PREFS_FUNCAO as "V", so the foto flag read by
        // the other activities is false after every save from this screen.
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(PREFS_CODIGO, this.codigo.getText().toString());
        editor.putInt(PREFS_PORTARIA, this.portaria.getProgress());
        editor.putBoolean(PREFS_CAMERA, this.habilitarCam.isChecked());
        editor.putBoolean(PREFS_FOTO, false);
        editor.putInt(PREFS_TEMPO, this.tempoMensagem.getProgress());
        editor.putString(PREFS_URL, this.url.getText().toString());
        editor.putString(PREFS_FUNCAO, "V");
        // commit writes synchronously before returning, so the values are stored before the task
        // is created.
        editor.commit();
    }

}
