/*
 * Downloads one image on a background thread and shows it in an ImageView on the UI thread:
 * doInBackground decodes the stream of the first URL into a Bitmap, and onPostExecute sets it.
 */
package br.com.selderix.validador.validaingresso;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.io.InputStream;
import java.net.URL;

public class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {

    ImageView bmImage;
    LinearLayout lnLayout;

    public DownloadImageTask(ImageView bmImage, LinearLayout lnLayout) {
        this.bmImage = bmImage;
        this.lnLayout = lnLayout;
    }

    protected Bitmap doInBackground(String... urls) {

        // Only the first URL is used; any further arguments are ignored.
        String urlDisplay = urls[0];
        Bitmap mIcon = null;
        try {
            InputStream in = new URL(urlDisplay).openStream();
            mIcon = BitmapFactory.decodeStream(in);
            in.close();
        } catch (Exception e) {
            Log.e("Error", e.getMessage());
            e.printStackTrace();
        }

        return mIcon;
    }

    protected void onPostExecute(Bitmap result) {

        bmImage.setImageBitmap(result);
        // toggle visibility to force the view to relayout with the new bitmap
        bmImage.post(new Runnable() {
            @Override
            public void run() {
                bmImage.setVisibility(View.GONE);
                bmImage.setVisibility(View.VISIBLE);
            }
        });
    }
}
