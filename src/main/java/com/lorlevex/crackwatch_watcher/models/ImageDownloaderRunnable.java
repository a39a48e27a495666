/*
 * Downloads an image over HTTP on whatever thread runs it, decodes it into a Bitmap, optionally
 * stretches it to a fixed width and height, and reports the outcome through one of two callbacks.
 * run() calls the static downloadBitmap_httpSync, which returns null for a non-200 status, an
 * exception or an undecodable stream. A null result, or an interrupt flag on the running thread,
 * goes to the failure callback with the URL, and any other result goes to the success callback.
 * Both callbacks run on the downloading thread, not on the UI thread.
 */
package com.lorlevex.crackwatch_watcher.models;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class ImageDownloaderRunnable implements Runnable{

    private String url;
    private int downSampleFactor;
    private OnSuccessGettingImageListener onSuccessGettingImageListener;
    private OnFailGettingImageListener onFailGettingImage;
    private static final long MAX_BMP_SIZE_BYTES = 80*1024;
    /**
     * If either value is null, the decoded bitmap is returned at its decoded size with no
     * rescaling.
     */
    private Integer destWidth, destHeight; //ancho y alto final

    @Override
    public void run() {
        Bitmap downloaded = downloadBitmap_httpSync(url,downSampleFactor, destWidth, destHeight);

        // Discards a finished download when the thread has been interrupted, so a job that was
        // cancelled while running reports failure instead of delivering an image; isInterrupted()
        // does not clear the flag.
        if(Thread.currentThread().isInterrupted()) downloaded=null;

        if(downloaded!=null) {
            if (onSuccessGettingImageListener != null)
                onSuccessGettingImageListener.ImageAvailable(downloaded);
        }else
            if(onFailGettingImage !=null) onFailGettingImage.Failure(url);
    }

    public interface OnSuccessGettingImageListener {
        void ImageAvailable(Bitmap result);
    }

    public interface OnFailGettingImageListener{
        void Failure(String failUrl);
    }

    public ImageDownloaderRunnable(String url, OnSuccessGettingImageListener onSuccessGettingImageListener, OnFailGettingImageListener onFailGettingImage, Integer destWidth, Integer destHeight) {
        this.url = url;
        this.onFailGettingImage = onFailGettingImage;
        this.onSuccessGettingImageListener = onSuccessGettingImageListener;
        // Fixed at 1 here, so this runnable always decodes at full resolution before any
        // rescaling.
        downSampleFactor =1;
        this.destHeight = destHeight;
        this.destWidth = destWidth;
    }

    /**
     * Returns a power-of-two sample size from bounds already stored in options, so outWidth and
     * outHeight must be filled first. For example, 4000x3000 with a 1000x750 request gives halves
     * of 2000x1500; 1 passes, 2 passes (1000>=1000, 750>=750), and 4 fails, so 4 is returned,
     * which decodes to 1000x750.
     */
    public static int calculateInSampleSize( BitmapFactory.Options options,
                                             int reqWidth, int reqHeight) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {

            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            // Calculate the largest inSampleSize value that is a power of 2 and keeps both height and width larger than the requested height and width.
            while ((halfHeight / inSampleSize) >= reqHeight && (halfWidth / inSampleSize) >= reqWidth) {
                inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }

    public static Bitmap downloadBitmap_httpSync(String url, int inSampleSize, Integer destWidth, Integer destHeight) {
        HttpURLConnection urlConnection = null;
        Bitmap ret=null;
        try {
            URL uri = new URL(url);
            urlConnection = (HttpURLConnection) uri.openConnection();
            int statusCode = urlConnection.getResponseCode();
            if (statusCode == HttpURLConnection.HTTP_OK) {
                urlConnection.setReadTimeout(1000);
                InputStream inputStream = urlConnection.getInputStream();
                if (inputStream != null) {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inSampleSize = inSampleSize;
                    ret = BitmapFactory.decodeStream(inputStream, null, options);
                    // Scales only when both target sizes are given; aspect ratio is not kept, and
                    // false turns off bilinear filtering.
                    if(ret!=null && destWidth!=null && destHeight!=null) ret = Bitmap.createScaledBitmap(ret, destWidth, destHeight, false);
                }
            }
        } catch (Exception e) {
            //cualquier fallo de descarga o decodificación devuelve null
        } finally {
            // Runs on success, on a non-200 status and after any caught exception, releasing the
            // connection in every case.
            if (urlConnection != null) urlConnection.disconnect();
        }
        return ret;
    }
}
