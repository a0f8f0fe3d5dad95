/*
 * AsyncTask that downloads an image with an HTTP GET from the first Uri.Builder given and decodes
 * it into a Bitmap in the background.
 */
package jp.co.telvonia.yurekuru.android.model;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class RequestContentImage extends AsyncTask<Uri.Builder, Void, Bitmap> {

    /* 実行前処理（非同期） */
    @Override
    protected void onPreExecute(){
        super.onPreExecute();
    }

    /* 非同期処理実行 */
    @Override
    protected Bitmap doInBackground(Uri.Builder... sendUrl) {
        //HttpURLConnectionクラスとURLクラスのインスタンス化
        HttpURLConnection con = null;
        InputStream is = null;
        Bitmap bitmap = null;
        try {
            // Only the first builder is read. Calling with none throws here, and that exception is
            // not one of the types caught below.
            URL url = new URL(sendUrl[0].toString());
            //URLの接続を開く
            con = (HttpURLConnection)url.openConnection();
            //HTTPメソッドの設定
            con.setRequestMethod("GET");
            //接続
            con.connect();
            //データの取得
            is = con.getInputStream();
            // decodeStream returns null for data it cannot decode, and malformed URLs and I/O
            // errors are swallowed, so null is the one failure result.
            bitmap = BitmapFactory.decodeStream(is);
        }catch (MalformedURLException e) {
        }catch (IOException e) {
        }finally {
            // The connection is disconnected before the stream is closed, and any error from close
            // is ignored.
            if (con != null) {
                con.disconnect();
            }
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                }
            }
        }
        return bitmap;
    }


    /* 非同期処理終了後の表示処理 */
    @Override
    protected void onPostExecute(Bitmap bitmap){
        super.onPostExecute(bitmap);
    }
}
