/*
 * Builds a one-line JSON record of a user's felt-shaking report and sends it to the Kinesis stream
 * named "sense". The static factory stamps the current time and the device ID. The constructor
 * turns the numbers into strings and escapes the two free-text fields. sendJson then builds the
 * JSON by string concatenation, saves it with a KinesisRecorder backed by a private app directory,
 * and submits all saved records from a new thread.
 */
package jp.co.telvonia.yurekuru.android.model;

import android.content.Context;
import android.util.Log;

import com.amazonaws.auth.CognitoCredentialsProvider;
import com.amazonaws.mobileconnectors.kinesis.kinesisrecorder.KinesisRecorder;
import com.amazonaws.regions.Regions;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class FeelingIntensityToSendJson {
    String deviceToken;
    String postedDatetime;
    String lat;
    String lon;
    String sense;
    String comment;
    String floor;

    Context context;
    private String streamName = "sense";

    private FeelingIntensityToSendJson(Context context,
                                       String deviceToken,
                                       String postedDatetime,
                                       Double lat,
                                       Double lon,
                                       int sense,
                                       String comment,
                                       String floor) {
        this.context = context;
        this.deviceToken = deviceToken;
        this.postedDatetime = postedDatetime;
        // String.valueOf with a Double argument picks the Object overload, so a null latitude or
        // longitude is written as the text "null".
        this.lat = String.valueOf(lat);
        this.lon = String.valueOf(lon);
        this.sense = String.valueOf(sense);
        this.comment = getEscapedStr(comment);
        this.floor = getEscapedStr(floor);
    }

    /**
     * Line breaks are dropped. Backslashes are doubled before quotes and tabs are escaped, so the
     * backslashes added for those are not doubled again. For example a"b becomes a\"b, but with
     * the order swapped it would become a\\"b. Only comment and floor pass through here.
     */
    private String getEscapedStr(String str) {
        return str
                .replace("\n", "")
                .replace("\r", "")
                .replace("\\", "\\\\")
                .replace("\"", "\\\"") // 順番は変えないこと
                .replace("\t", "\\t");
    }

    public static FeelingIntensityToSendJson getFeelingIntensityToSendJson(Context context,
                                                                           Double lat,
                                                                           Double lon,
                                                                           int sense,
                                                                           String comment,
                                                                           String floor) {
        // Locale.US keeps the digits ASCII whatever the device locale.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.US);
        try{
            String postedDatetime = sdf.format(new Date());
            DeviceIdManager deviceIdManager = new DeviceIdManager(context);
            String deviceToken = deviceIdManager.getDeviceId();
            return new FeelingIntensityToSendJson(context, deviceToken,
                    postedDatetime, lat, lon, sense, comment, floor);
        } catch(Exception e){
            Log.e("yurekuru", e.getMessage());
        }
        return null;
    }

    public void sendJson() {
        String data = buildJson();
        final KinesisRecorder recorder = getKinesisRecorder();
        // The record is written to the recorder's directory first. submitAllRecords runs on a
        // separate thread because it sends the saved records over the network.
        recorder.saveRecord(data.getBytes(), streamName);
        Thread t = new Thread(new Runnable() {
            public void run() {
                recorder.submitAllRecords();
            }
        });
        t.start();
    }

    private String buildJson() {
        // Every value, the numbers included, is written as a JSON string.
        return "{" +
                "\"devicetoken\":\"" + deviceToken + "\"," +
                "\"posteddatetime\":\"" + postedDatetime + "\"," +
                "\"lat\":\"" + lat + "\"," +
                "\"lon\":\"" + lon + "\"," +
                "\"sense\":\"" + sense + "\"," +
                "\"comment\":\"" + comment + "\","+
                "\"floor\":\"" + floor + "\""+
                "}";
    }

    private KinesisRecorder getKinesisRecorder() {
        // Each call builds a new recorder, but every send uses the same private "kinesis"
        // directory as its record store.
        File dir = context.getDir("kinesis", Context.MODE_PRIVATE);
        /*
         * IdentityPoolIdを使って接続
         */
        CognitoCredentialsProvider credentials = new CognitoCredentialsProvider(
                // AWS Cognito IdentityPool ID
                "YOUR_COGNITO_IDENTITY_POOL_ID",
                // リージョンは「Cognitoで作ったところと同じリージョン」にする
                Regions.AP_NORTHEAST_1
        );
        return new KinesisRecorder(
                dir, // 保存先ディレクトリ
                // リージョンは「Kinesisで作ったところと同じリージョン」にする
                Regions.AP_NORTHEAST_1,
                credentials
        );
    }
}
