/*
 * Downloads an image with an HTTP GET and decodes it into a Bitmap, either on a background thread
 * through the AsyncTask or by calling the static downloadImage directly. doInBackground hands its
 * first parameter to downloadImage, which gets a stream from getHttpConnection and decodes it. A
 * non-200 response or a connection error gives a null stream, and so a null bitmap. onPostExecute
 * only prints the result.
 */
package com.app.cellc;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

public class AsyncGettingBitmapFromUrl extends AsyncTask<String,Integer,Bitmap> {
    @Override

    protected Bitmap doInBackground(String... params) {
        Bitmap bitmap = null;
        System.out.println("doInBackground");
        System.out.println("Params_Background"+params);
        // Only the first URL is used, so an empty params array would throw here.
        bitmap = downloadImage(params[0]);
        return bitmap;
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        System.out.println("bitmap"+bitmap);
    }



    public static Bitmap downloadImage(String url) {
        // Initialize the NULL bitmap.
        Bitmap bmp = null;
        System.out.println("Params_Background"+url);


        // Initialize the options.
        BitmapFactory.Options options = new BitmapFactory.Options();
        // A sample size of 1 decodes the image at full resolution.
        options.inSampleSize = 1;

        // Open an input stream.

        InputStream in = null;
        try {

            in = getHttpConnection(url);

            // Without a stream there is nothing to decode; decode it, then close it.
            if (in != null) {
                bmp = BitmapFactory.decodeStream(in, null, options);
                in.close();
            }

        } catch (IOException e) {

            e.printStackTrace();
            System.out.println("downloadImage"+e.toString());
        }

        // Return the decoded bitmap.
        return bmp;
    }

    public static InputStream getHttpConnection(String urlString) throws IOException {
        URLConnection conn = new URL(urlString).openConnection();
        InputStream inputStream = null;
        try {
            // The cast assumes an http or https URL. For any other scheme the ClassCastException
            // is caught below and null is returned.
            HttpURLConnection httpConn = (HttpURLConnection) conn;
            httpConn.setRequestMethod("GET");
            httpConn.connect();
            // Only a 200 response yields a stream. Other codes disconnect and return null, which
            // downloadImage treats as no image.
            if (httpConn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                inputStream = httpConn.getInputStream();
            } else {
                httpConn.disconnect();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            System.out.println("downloadImage"+ex.toString());

        }
        return inputStream;
    }
}
