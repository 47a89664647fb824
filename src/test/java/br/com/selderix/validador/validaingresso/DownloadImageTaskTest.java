/*
 * Checks DownloadImageTask with a local file instead of a web address. A 3×2 PNG is written with
 * ImageIO to a temporary file and its file: URI is passed to execute. The looper is then pumped
 * until the ImageView holds a drawable whose bitmap has the same size.
 */
package br.com.selderix.validador.validaingresso;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DownloadImageTaskTest {

    @Test
    public void carregaImagemDaUrlNoImageView() throws Exception {
        File png = File.createTempFile("foto", ".png");
        png.deleteOnExit();
        // A black TYPE_INT_RGB image is enough, since only the decoded width and height are
        // compared.
        ImageIO.write(new BufferedImage(3, 2, BufferedImage.TYPE_INT_RGB), "png", png);
        ImageView imagem = new ImageView(RuntimeEnvironment.getApplication());

        new DownloadImageTask(imagem, null).execute(png.toURI().toString());
        TestHelper.esperar(() -> imagem.getDrawable() != null);
        Bitmap bitmap = ((BitmapDrawable) imagem.getDrawable()).getBitmap();
        assertEquals(3, bitmap.getWidth());
        assertEquals(2, bitmap.getHeight());
    }
}
