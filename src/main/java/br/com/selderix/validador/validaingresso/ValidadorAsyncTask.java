/*
 * Logs a validator in or validates a ticket code against a web service, and shows the outcome. A
 * constructor stores the inputs and views and builds the endpoint URL, choosing loginvalidador.asp
 * or validaingresso.asp from _metodo. onPreExecute shows a progress dialog, and doInBackground
 * sends a GET with the event, gate and ticket codes and turns the JSON reply into a string array.
 * onPostExecute dismisses the progress dialog and then does one of three things: it starts the
 * next activity after a login, shows a timed overlay on the scanner screen, or shows a timed
 * AlertDialog. The result helpers write into the view fields that the constructors supplied, and
 * openDialogManual replaces those fields with views from a layout it inflates.
 */
package br.com.selderix.validador.validaingresso;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.journeyapps.barcodescanner.CompoundBarcodeView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * Each execution makes one request built from the constructor's fields; the String[] arguments
 * given to execute are never read by doInBackground.
 */
public class ValidadorAsyncTask extends AsyncTask<String[], Void, String[]> {

    private final String LOG_TAG = ValidadorAsyncTask.class.getSimpleName();
    private CompoundBarcodeView _view;
    private Activity activity;
    private View view;
    private LinearLayout _layoutMensagem;
    private ImageView _imageMensagem;
    private WebView _webView;
    private TextView _textMensagem;
    private TextView _textInscricao;
    private TextView _textNome;
    private LinearLayout _viewManual;
    /**
     * Stored in milliseconds because the constructors multiply the seconds they receive by 1000,
     * so 3 becomes 3000; it is the delay before the overlay hides or the manual dialog is
     * cancelled.
     */
    private int _tempoMensagem;
    /**
     * Selects both the endpoint and how the reply is shown: "a" is login, "v" is the scanner
     * overlay, and any other value uses the manual AlertDialog.
     */
    private String _metodo;
    private String _QRcod;
    private String _url;
    private String _codigo;
    private String _portaria;
    private boolean _habilitarCam;
    private boolean _validarFoto;
    private AlertDialog.Builder alertDialog;
    private ProgressDialog progressDialog;
    /**
     * Kept in a field so the click listener and the delayed runnable in openDialogManual can both
     * cancel the same dialog.
     */
    AlertDialog dialogMensagem;
    AlertDialog dialog;




    /**
     * Used for manual validation from an activity; the activity is needed later to inflate the
     * dialog layout in openDialogManual, and view supplies the Context for dialogs.
     */
    public ValidadorAsyncTask(View v,String QRcod, String url, String codigo, String portaria, String metodo, int TempoMensagem,Activity actv, boolean validarFoto){
        view =v;
        _QRcod = QRcod;
        _url = url;
        _codigo = codigo;
        _portaria = portaria;
        _metodo = metodo;
        // Seconds to milliseconds, for example TempoMensagem 4 gives 4000 for Handler.postDelayed.
        _tempoMensagem = TempoMensagem  * 1000;
        _validarFoto = validarFoto;
        activity = actv;
        progressDialog = new ProgressDialog(view.getContext());

        if(_metodo== "a") {
            if (_url.endsWith("/")){
                _url += "loginvalidador.asp" ;
            }else{
                _url += "/loginvalidador.asp" ;
            };
        }else{
            if (_url.endsWith("/")) {
                _url += "validaingresso.asp";
            }else{
                _url += "/validaingresso.asp";
            };
        };
    }

    /**
     * Used by the login screen; habilitarCam decides which activity onPostExecute opens after a
     * successful login.
     */
    public ValidadorAsyncTask(View v, String url, String codigo, String portaria, String metodo, boolean habilitarCam,
                              boolean validarFoto){

        view =v;
        _metodo = metodo;
        _habilitarCam = habilitarCam;
        _validarFoto = validarFoto;
        progressDialog = new ProgressDialog(view.getContext());

        if(_metodo== "a") {
            if (url.endsWith("/")) {
                _url = url + "loginvalidador.asp" ;
            }else{
                _url = url + "/loginvalidador.asp";
            };
        }else{
            if (url.endsWith("/")) {
                _url = url + "validaingresso.asp";
            }else{
                _url = url + "/validaingresso.asp";
            };
        };

        _codigo=codigo;
        _portaria=portaria;
    }

    /**
     * Scanner-screen variant that also receives the manual-entry panel and hides it as soon as the
     * task is created, so it stays hidden while the request runs.
     */
    public ValidadorAsyncTask(CompoundBarcodeView v, String QRcod, String url, String codigo, String portaria, String metodo,
                              int TempoMensagem, LinearLayout layoutMensagem, ImageView imageMensagem,
                              TextView TextMensagem, LinearLayout viewManual, boolean validarFoto,
                              WebView webView, TextView textNome, TextView textInscricao){

        _view = v;
        _metodo = metodo;
        _codigo = codigo;
        _QRcod = QRcod;
        _portaria = portaria;
        _validarFoto = validarFoto;
        _tempoMensagem = TempoMensagem  * 1000;
        _layoutMensagem = layoutMensagem;
        _imageMensagem = imageMensagem;
        _webView = webView;
        _textMensagem = TextMensagem;
        _viewManual = viewManual;
        _textNome = textNome;
        _textInscricao = textInscricao;
        _viewManual.setVisibility(View.INVISIBLE);
        progressDialog = new ProgressDialog(v.getContext());

        if(_metodo== "a") {
            if (url.endsWith("/")){
                _url = url + "loginvalidador.asp" ;
            }else{
                _url = url + "/loginvalidador.asp" ;
            };
        }else{
            if (url.endsWith("/")) {
                _url = url + "validaingresso.asp";
            }else{
                _url = url + "/validaingresso.asp";
            };
        };
    }

    /**
     * Same as the scanner constructor above but without a manual-entry panel to hide.
     */
    public ValidadorAsyncTask(CompoundBarcodeView v, String QRcod, String url, String codigo, String portaria, String metodo,
                              int TempoMensagem, LinearLayout layoutMensagem, ImageView imageMensagem,
                              TextView TextMensagem, boolean validarFoto, WebView webView, TextView textNome, TextView textInscricao){

        _view = v;
        _metodo = metodo;
        _codigo = codigo;
        _QRcod = QRcod;
        _portaria = portaria;
        _validarFoto = validarFoto;
        _tempoMensagem = TempoMensagem  * 1000;
        _layoutMensagem =layoutMensagem;
        _imageMensagem = imageMensagem;
        _webView = webView;
        _textMensagem = TextMensagem;
        _textNome = textNome;
        _textInscricao = textInscricao;
        progressDialog = new ProgressDialog(v.getContext());

        if(_metodo== "a") {
            if (url.endsWith("/")){
                _url = url + "loginvalidador.asp" ;
            }else{
                _url = url + "/loginvalidador.asp" ;
            };
        }else{
            if (url.endsWith("/")) {
                _url = url + "validaingresso.asp";
            }else{
                _url = url + "/validaingresso.asp";
            };
        };
    }


    @Override
    protected void onPreExecute() {
        // Runs on the UI thread before the background work starts; onPostExecute is the only place
        // that dismisses this dialog.
        progressDialog.setMessage("Aguarde!");
        progressDialog.show();
    }

    @Override
    protected String[] doInBackground(String[]... param) {

        // Returns status "7" without any network call when the URL, portaria or codigo is
        // missing. _QRcod is not checked.
        if (_url == null || _portaria == null || _codigo == null) {
            return new String[]{"7", "URL, portaria ou código do evento não informado"};
        }

        // These two need to be declared outside the try/catch
        // so that they can be closed in the finally block.
        HttpURLConnection urlConnection = null;
        BufferedReader reader = null;

        // Will contain the raw JSON response as a string.
        String Json = null;

        try {

            // Uri.Builder encodes each value, so with codigo "12", portaria "3" and QR code "AB C"
            // the request becomes ".../validaingresso.asp?eve_cod=12&por_id=3&ing_cod=AB%20C".
            Uri builtUri = Uri.parse(_url).buildUpon()
                    .appendQueryParameter("eve_cod", _codigo)
                    .appendQueryParameter("por_id", _portaria)
                    .appendQueryParameter("ing_cod", _QRcod)
                    .build();

            URL url = new URL(builtUri.toString());

            Log.v(LOG_TAG, "Built URI " + builtUri.toString());

            // Create the request and open the connection
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setRequestMethod("GET");
            urlConnection.connect();

            // Read the input stream into a String
            InputStream inputStream = urlConnection.getInputStream();
            StringBuffer buffer = new StringBuffer();

            // The reply is decoded as windows-1252 whatever charset the server declares, so
            // accented text in messages only comes out right if the service sends that encoding.
            reader = new BufferedReader(new InputStreamReader(inputStream, "windows-1252"));
            String line;

            while ((line = reader.readLine()) != null) {
                // Since it's JSON, adding a newline isn't necessary (it won't affect parsing)
                // But it does make debugging a *lot* easier if you print out the completed
                // buffer for debugging.
                buffer.append(line + "\n");
            }

            Json = buffer.toString();

            Log.v(LOG_TAG, "JSON String: " + Json);

            // getString throws JSONException when statusId or statusMsg is absent, and the catch
            // below reports that as status "7".
            JSONObject EventoJson = new JSONObject(Json);
            String statusId = EventoJson.getString("statusId");
            String statusMsg = EventoJson.getString("statusMsg");

            String insId = "";
            String insNome = "";
            String paiNome = "";
            String strLink = "";

            // The four photo fields are required in the JSON only when validating with photo
            // checks outside login; otherwise they stay empty strings.
            if (_validarFoto && (_metodo != "a")) {

                insId = EventoJson.getString("insId");
                insNome = EventoJson.getString("insNome");
                paiNome = EventoJson.getString("paiNome");
                strLink = EventoJson.getString("strLink");
            }

            // On success the array always has six entries, in this order: status id, status
            // message, inscription id, inscription name, paiNome and photo link.
            return new String[]{statusId, statusMsg, insId, insNome, paiNome, strLink};

        } catch (Exception e) {
            // If the code didn't successfully get the data, there's no point in attempting
            // to parse it.
            Log.e(LOG_TAG, "Falha ao acessar Web service", e);
            // Any failure becomes a two-element array with status "7". That includes an HTTP
            // error, where getInputStream throws, and a malformed reply. The status 7 branches in
            // onPostExecute read only result[1].
            return new String[]{"7", "Falha ao acessar Web service: " + e.getMessage()};
        } finally {
            // Runs after the return value has been computed, on both the success path and the
            // error path.
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
            if (reader != null) {
                try {
                    reader.close();
                } catch (final IOException e) {
                    Log.e(LOG_TAG, "Error closing stream", e);
                }
            }
        }
    }


    @Override
    protected void onPostExecute(String[] result) {
        int Status;

        // Dismissed before the result is shown so the spinner does not cover the login error
        // dialog or the manual validation dialog.
        if (progressDialog.isShowing()){
            progressDialog.dismiss();
        };

        if (_metodo == "a"){
            //Processando retorno se for login

            alertDialog = new AlertDialog.Builder(view.getContext());

            // statusId must be a numeric string; "0" means a successful login.
            Status = Integer.parseInt(result[0]);
            switch (Status) {
                case 0:
                    if(_habilitarCam) {
                        Intent intent = new Intent(view.getContext(), ContinuousCaptureActivity.class);

                        Bundle extras = new Bundle();
                        // The status message of a successful login is passed on as the "portaria"
                        // extra, together with the photo-validation flag.
                        extras.putString("portaria", result[1]);
                        extras.putBoolean("_validarFoto",_validarFoto);
                        intent.putExtras(extras);
                        view.getContext().startActivity(intent);
                    }else{
                        Intent intent = new Intent(view.getContext(), ManualActivity.class);

                        Bundle extras = new Bundle();
                        extras.putString("portaria", result[1]);
                        extras.putBoolean("_validarFoto",_validarFoto);
                        intent.putExtras(extras);
                        view.getContext().startActivity(intent);
                    }
                    break;

                case 1:
                case 2:
                case 3:
                    // The service separates lines with '#', which become newlines here; a message
                    // "Senha#inválida" shows as two lines.
                    alertDialog.setMessage(result[1].replace("#", "\n")).setTitle("Erro");
                    dialog = alertDialog.create();
                    dialog.show();
                    break;
                default:
                    alertDialog.setMessage(result[1].replace("#", "\n")).setTitle("Erro");
                    dialog = alertDialog.create();
                    dialog.show();
                    break;
            }
        }else{
            //Processando retorno se for Validacao

            Status = Integer.parseInt(result[0]);
            // Validation status codes: 0 means released, 1 to 7 are errors and 8 is a warning; any
            // other code is treated like an error.
            switch (Status) {
                case 0:
                    if(_metodo == "v"){
                        // On success the inscription id, the fixed title "Liberado", paiNome as
                        // the message text and the photo link are shown in the success colour.
                        openDialogScan(result[2],"Liberado", result[4],result[5],R.color.colorMenssagemSucesso);
                    }else{
                        openDialogManual(result[2],"Liberado", result[4],result[5],R.layout.dialog_mensagem);
                    };
                    break;

                //Error
                case 1:
                case 2:
                    if(_metodo == "v"){
                        // Statuses 1 and 2 show only the server message, with no inscription, name
                        // or photo.
                        openDialogScan("","",result[1],"", R.color.colorMenssagemErro);
                    }else{
                        openDialogManual("","",result[1],"",R.layout.dialog_mensagem_2);
                    };

                    break;

                case 3:
                    if(_metodo == "v"){
                        // Status 3 shows the inscription id, name, server message and photo link
                        // in the error style.
                        openDialogScan(result[2],result[3],result[1],result[5],R.color.colorMenssagemErro);
                    }else{
                        openDialogManual(result[2],result[3],result[1],result[5],R.layout.dialog_mensagem_2);
                    };
                    break;

                case 4:
                case 5:
                case 6:
                case 7:
                    if(_metodo == "v"){
                        openDialogScan("",result[1].replace("#", "\n"),"","",R.color.colorMenssagemErro);
                    }else{
                        openDialogManual("",result[1].replace("#", "\n"),"","",R.layout.dialog_mensagem_2);
                    };
                    break;


                //Aviso
                case 8:
                    if(_metodo == "v"){
                        // Warnings use the alert colour on the scanner screen and
                        // dialog_mensagem_3 in the manual flow.
                        openDialogScan("",result[1].replace("#", "\n"),"","",R.color.colorMenssagemAlerta);
                    }else{
                        openDialogManual("",result[1].replace("#", "\n"),"","",R.layout.dialog_mensagem_3);
                    };
                    break;

                default:
                    if(_metodo == "v"){
                        openDialogScan("",result[1].replace("#", "\n"),"","",R.color.colorMenssagemErro);
                    }else{
                        openDialogManual("",result[1].replace("#", "\n"),"","",R.layout.dialog_mensagem_2);
                    };
                    break;
            }

        }
    }


    private void openDialogScan(String inscricao, String nome,String mensagem, String link, int cor){

        // The colour resource chosen by onPostExecute sets the background and also picks the icon
        // when photo validation is off.
        _layoutMensagem.setBackgroundColor(_view.getResources().getColor(cor));
        _webView.setVisibility(View.INVISIBLE);
        _textNome.setText(nome);
        _textMensagem.setText(mensagem);
        _textInscricao.setText(inscricao);
        _webView.setVisibility(View.INVISIBLE);
        _imageMensagem.setVisibility(View.INVISIBLE);
        _textMensagem.setTypeface(null, Typeface.BOLD);

        // With photo validation a non-empty link is shown in the WebView, and an empty one shows
        // the highlight_off icon. Without photo validation the check icon is shown on success and
        // the highlight_off icon on errors and warnings.
        if (_validarFoto) {
            // With photo validation, a non-empty link is loaded into the WebView, and an empty
            // link shows the highlight_off icon instead.
            if(!"".equals(link)){
                _webView.loadUrl(link);
                _webView.setVisibility(View.VISIBLE);
            }else{
                _imageMensagem.setImageDrawable(_view.getResources().getDrawable(R.drawable.ic_highlight_off_white_48dp));
                _imageMensagem.setVisibility(View.VISIBLE);
            };
        }else{
            // Only the success colour maps to the check icon; the error and alert colours both get
            // highlight_off.
            _imageMensagem.setImageDrawable(_view.getResources().getDrawable(cor == R.color.colorMenssagemSucesso
                    ? R.drawable.ic_check_circle_white_48dp : R.drawable.ic_highlight_off_white_48dp));
            _imageMensagem.setVisibility(View.VISIBLE);
        };

        _layoutMensagem.setVisibility(View.VISIBLE);
        // The Handler is created inside onPostExecute, so the runnable runs on the UI thread.
        // After _tempoMensagem it hides the overlay and calls resume on the barcode view so the
        // next code can be scanned.
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                _layoutMensagem.setVisibility(View.INVISIBLE);
                _view.resume();
            }
        }, _tempoMensagem);
    }

    /**
     * The inflated layout must contain the five validacao* ids. The view fields are overwritten
     * with these views, and the icon comes from the layout itself because no drawable is set here.
     */
    private void openDialogManual(String inscricao, String nome,String mensagem, String link, int layout){

        alertDialog = new AlertDialog.Builder(view.getContext());
        // Inflated with a null parent because AlertDialog.Builder.setView attaches it to the
        // dialog below.
        View ManualView = activity.getLayoutInflater().inflate(layout, null);

        // Obtain view instances
        _webView = ManualView.findViewById(R.id.validacaoWebView);
        _textNome = ManualView.findViewById(R.id.validacaoNome);
        _textMensagem = ManualView.findViewById(R.id.validacaoMensagem);
        _textInscricao = ManualView.findViewById(R.id.validacaoInscricao);
        _imageMensagem = ManualView.findViewById(R.id.validacaoImage);
        _textNome.setText(nome);
        _textMensagem.setText(mensagem);
        _textInscricao.setText(inscricao);

        _webView.setVisibility(View.INVISIBLE);
        _imageMensagem.setVisibility(View.INVISIBLE);
        _textMensagem.setTypeface(null, Typeface.BOLD);

        // The WebView and image are hidden first, then only one of them is revealed: the photo
        // when a link exists, otherwise the layout's image.
        if (_validarFoto) {
            if(!"".equals(link)){
                _webView.loadUrl(link);
                _webView.setVisibility(View.VISIBLE);
            }else{
                _imageMensagem.setVisibility(View.VISIBLE);
            };
        }else{
            _imageMensagem.setVisibility(View.VISIBLE);
        };
        alertDialog.setView(ManualView);
        // Stored in dialogMensagem so the listener and runnable below cancel this exact dialog.
        dialogMensagem = alertDialog.create();
        dialogMensagem.show();

        // Tapping the message closes the dialog early, without waiting for the timer.
        _textMensagem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialogMensagem.cancel();
            }
        });

        // Closes the dialog automatically after _tempoMensagem milliseconds, for example 4000 with
        // a 4-second setting.
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                dialogMensagem.cancel();
            }
        }, _tempoMensagem);
    }
}
