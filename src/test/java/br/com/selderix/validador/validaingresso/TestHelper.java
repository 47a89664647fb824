/*
 * Drives the app end to end under Robolectric. servidor starts a fresh HTTP server on a free port,
 * and entrar fills the settings screen and logs in. esperar and esperarDialogo pump the main
 * looper under a real-time limit. prepararCamera and escanear make the scanner decode a generated
 * QR image. prepararCamera must run before the reader activity is built, and escanear after
 * setup(), since escanear waits for the view's framing rectangle and active preview.
 */
package br.com.selderix.validador.validaingresso;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Looper;
import android.view.TextureView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.SeekBar;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.journeyapps.barcodescanner.BarcodeView;
import com.journeyapps.barcodescanner.CompoundBarcodeView;
import com.journeyapps.barcodescanner.camera.CameraInstance;
import com.journeyapps.barcodescanner.camera.CameraManager;
import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;

import servidor.ServidorValidador;

/**
 * Shared by the tests and StartApp: the stub server, waiting for the app's tasks, and Robolectric's
 * camera as the scanner's device.
 */
public class TestHelper {

    public static String servidor() throws Exception {
        // Port 0 lets the system choose a free port, read back from the bound address. Each call
        // creates a new ServidorValidador, so its record of admitted tickets starts empty.
        HttpServer server = ServidorValidador.iniciar(0, "stubs/eventos.txt");
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Types the settings into MainActivity, started as the launcher starts it, and presses the button. */
    public static MainActivity entrar(String url, String evento, int portaria, boolean camera) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The launcher intent comes from the manifest, so the cast also requires MainActivity to
        // be the launcher activity.
        Intent inicio = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        MainActivity activity = (MainActivity) Robolectric.buildActivity(
                Class.forName(inicio.getComponent().getClassName()).asSubclass(Activity.class), inicio).setup().get();
        ((EditText) activity.findViewById(R.id.edtURL)).setText(url);
        ((EditText) activity.findViewById(R.id.edtCodigo)).setText(evento);
        ((SeekBar) activity.findViewById(R.id.skbPortaria)).setProgress(portaria);
        ((CheckBox) activity.findViewById(R.id.ckbValidarViaCamera)).setChecked(camera);
        // The click only starts the login; the answer arrives later, so callers wait with esperar.
        activity.findViewById(R.id.button).performClick();
        return activity;
    }

    /** Runs the main looper until the condition holds: AsyncTask results arrive there. */
    public static void esperar(BooleanSupplier condicao) throws InterruptedException {
        // Ten seconds of wall-clock time bound the loop. Between checks it sleeps 20 ms, giving
        // AsyncTask workers and the HTTP server's threads time to finish, then runs what they
        // posted to the main looper.
        long fim = System.currentTimeMillis() + 10000;
        while (!condicao.getAsBoolean()) {
            if (System.currentTimeMillis() > fim) throw new AssertionError("tempo esgotado");
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The next dialog that the app shows after its progress dialog. */
    public static AlertDialog esperarDialogo() throws InterruptedException {
        // The wait also ends at once if no dialog was ever shown, and null is then returned.
        esperar(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        AlertDialog dialogo = ShadowAlertDialog.getLatestAlertDialog();
        // Clearing the recorded dialogs makes the next call wait for a newer dialog instead of
        // returning this one.
        ShadowAlertDialog.reset();
        return dialogo;
    }

    /** A back camera for the scanner; call it before ContinuousCaptureActivity is created. */
    public static void prepararCamera() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, info);
    }

    /** The camera sees a QR code of texto: one NV21 frame through zxing-android-embedded's decoder. */
    public static void escanear(ContinuousCaptureActivity activity, String texto) throws Exception {
        BarcodeView view = ((CompoundBarcodeView) activity.findViewById(R.id.barcode_scanner)).getBarcodeView();
        // No surface is touched until the view has a framing rectangle.
        esperar(() -> view.getFramingRect() != null);
        // A TextureView child that is not yet available gets a SurfaceTexture, and its listener is
        // told the surface exists at the view's size. That is the signal the barcode view needs
        // before isPreviewActive can become true.
        for (int i = 0; i < view.getChildCount(); i++) {
            if (view.getChildAt(i) instanceof TextureView && !((TextureView) view.getChildAt(i)).isAvailable()) {
                TextureView superficie = (TextureView) view.getChildAt(i);
                superficie.setSurfaceTexture(new SurfaceTexture(0));
                superficie.getSurfaceTextureListener().onSurfaceTextureAvailable(superficie.getSurfaceTexture(),
                        view.getWidth(), view.getHeight());
            }
        }
        esperar(view::isPreviewActive);
        // getCameraManager is not public, so reflection reaches the android.hardware.Camera the
        // scanner opened.
        Method gerente = CameraInstance.class.getDeclaredMethod("getCameraManager");
        gerente.setAccessible(true);
        Camera camera = ((CameraManager) gerente.invoke(view.getCameraInstance())).getCamera();
        // previewCallback is a private ShadowCamera field. Until the decoder has registered a
        // callback there, invokePreviewCallback would deliver the frame to no one.
        Field retorno = ShadowCamera.class.getDeclaredField("previewCallback");
        retorno.setAccessible(true);
        esperar(() -> {
            try {
                return retorno.get(shadowOf(camera)) != null;
            } catch (IllegalAccessException e) {
                throw new RuntimeException(e);
            }
        });

        Camera.Size tamanho = camera.getParameters().getPreviewSize();
        // The QR side is three quarters of the shorter preview edge. For a 640×480 preview, lado =
        // 480 * 3 / 4 = 360.
        int w = tamanho.width, h = tamanho.height, lado = Math.min(w, h) * 3 / 4;
        BitMatrix qr = new QRCodeWriter().encode(texto, BarcodeFormat.QR_CODE, lado, lado);
        // An NV21 frame holds a w×h luma plane followed by w×h/2 bytes of interleaved chroma,
        // hence w*h*3/2 bytes. A 640×480 frame takes 460800 bytes.
        byte[] quadro = new byte[w * h * 3 / 2];
        // Luma 255 gives a white background, and chroma 0x80 means no colour.
        Arrays.fill(quadro, 0, w * h, (byte) 255);
        Arrays.fill(quadro, w * h, quadro.length, (byte) 0x80);
        for (int y = 0; y < lado; y++) {
            for (int x = 0; x < lado; x++) {
                // Dark modules set luma to 0. The code is centred by shifting (h - lado)/2 rows
                // and (w - lado)/2 columns: for 640×480 with lado 360, that is 60 rows down and
                // 140 columns in.
                if (qr.get(x, y)) quadro[(y + (h - lado) / 2) * w + x + (w - lado) / 2] = 0;
            }
        }
        // Hands the frame to the scanner's preview callback as a camera would. The decoded result
        // reaches the activity through the main looper, which callers then wait on.
        shadowOf(camera).invokePreviewCallback(quadro);
    }
}
