/*
 * Downloads one image per task through AsyncTask: the URL arrives as the first execute() argument,
 * the fetch and decode happen off the main thread, and the result is delivered on the main thread.
 * doInBackground stores the URL in a field, reports its thread id if a TaskThreadIdListener is
 * set, and calls downloadBitmap_http, which decodes at the sample factor fixed in the constructor
 * and returns null on any failure. onPostExecute then calls the success listener with the bitmap
 * or the failure listener with that stored URL.
 */
package com.lorlevex.crackwatch_watcher.models;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class ImageDownloaderTask extends AsyncTask<Object, Void, Bitmap> {

    private String url;
    private int downSampleFactor;
    private OnSuccessGettingImageListener onSuccessGettingImageListener;
    private OnFailGettingImageListener onFailGettingImage;
    private TaskThreadIdListener taskThreadIdCallback;

    public interface OnSuccessGettingImageListener {
        void ImageAvailable(Bitmap result);
    }
    public interface TaskThreadIdListener{
        void getThreadId(long id);
    }

    public interface OnFailGettingImageListener{
        void Failure(String failUrl);
    }

    public ImageDownloaderTask(int downSampleF,OnSuccessGettingImageListener onSuccessGettingImageListener, OnFailGettingImageListener onFailGettingImage) {
        this.onFailGettingImage = onFailGettingImage;
        this.onSuccessGettingImageListener = onSuccessGettingImageListener;
        // Clamps zero and negative factors to 1; a factor of 4 makes the decoder produce about a
        // quarter of the width and height.
        downSampleFactor = (downSampleF <=1) ? 1 : downSampleF;
    }

    @Override
    protected Bitmap doInBackground(Object... url) {
        // The first argument must be a String, otherwise the cast throws in the background thread.
        this.url = (String) url[0];
        if(taskThreadIdCallback !=null) taskThreadIdCallback.getThreadId(Thread.currentThread().getId());
        return downloadBitmap_http(this.url);
    }

    @Override
    protected void onPostExecute(Bitmap result) {
        Bitmap downloaded;
        // A cancelled task is treated like a failed one, so the failure listener receives the URL.
        if (!isCancelled()) downloaded = result;
        else downloaded = null;
        if(downloaded!=null) {
            if (onSuccessGettingImageListener != null)
                onSuccessGettingImageListener.ImageAvailable(downloaded);
        }else
            if(onFailGettingImage !=null) onFailGettingImage.Failure(url);
    }

    //descarga el bmp de la url . lo hará con el nivel de sampling especificado en downSampleFactor
    private Bitmap downloadBitmap_http(String url) {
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
                    // Same sample factor for every download of this task; no bounds-only pass is
                    // made to pick it from the image size.
                    options.inSampleSize = downSampleFactor;
                    ret = BitmapFactory.decodeStream(inputStream, null, options);
                }
            }
        } catch (Exception e) {
            //cualquier fallo de descarga o decodificación devuelve null
        } finally {
            if (urlConnection != null) urlConnection.disconnect();
        }
        return ret;
    }

}
