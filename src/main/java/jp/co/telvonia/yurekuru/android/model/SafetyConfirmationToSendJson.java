/*
 * Builds one safety report from the user's input plus a device ID and the current time. It
 * serializes the report as a flat JSON object whose values are all strings, using the same keys
 * that the search parser reads back. The report is handed to an Amazon Kinesis recorder for the
 * safety_confirmation stream. getSafetyConfirmationToSendJson is the only way to create an
 * instance and returns null if building it throws. sendJson stores the record through the recorder
 * on the caller's thread, then submits all pending records on a new thread.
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

/**
 * 安否メッセージ送信用のJsonを作成するクラス
 */
public class SafetyConfirmationToSendJson {

    private static final String KINESIS_POOL_ID = "YOUR_COGNITO_IDENTITY_POOL_ID";
    /**
     * Needed only to open the recorder's private storage directory when sending.
     */
    Context context;
    String deviceToken;
    String postedDatetime;
    String lat;
    String lon;
    String lastName;
    String firstName;
    String fullName;
    String fullNameRev;
    String phoneNumber;
    String safetyConfirmation;
    String comment;

    /**
     * Kinesis stream every record is saved to.
     */
    private String streamName = "safety_confirmation";

    private SafetyConfirmationToSendJson(
        Context context,
        String token,
        String posted,
        Double lat,
        Double lon,
        String last,
        String first,
        String phone,
        int type,
        String comment
    ) {
        this.context = context;
        this.deviceToken = token;
        this.postedDatetime = posted;
        // A coordinate at or below -10000, such as the -32768.0 sentinel, becomes an empty string;
        // 35.5 becomes "35.5".
        this.lat = (lat > -10000.0) ? String.valueOf(lat) : "";
        this.lon = (lon > -10000.0) ? String.valueOf(lon) : "";
        this.lastName = getEscapedStr(last);
        this.firstName = getEscapedStr(first);
        // The parts are joined with no separator before escaping: last "A" and first "B" give
        // fullName "AB" and fullNameRev "BA".
        this.fullName = getEscapedStr(last + first);
        this.fullNameRev = getEscapedStr(first + last);
        this.phoneNumber = getEscapedStr(phone);
        // Stored as the numeric code, for example 2 becomes "2", which the search parser turns
        // back into a kind.
        this.safetyConfirmation = String.valueOf(type);
        this.comment = getEscapedStr(comment);
    }

    private String getEscapedStr(String text) {
        // Newlines are removed first, then backslashes are doubled before quotes are escaped, so
        // the backslash added for a quote is not doubled: a"b becomes a\"b and a\b becomes a\\b.
        return text.replace("\n", "")
                .replace("\\", "\\\\")
                .replace("\"", "\\\"");
    }

    public static SafetyConfirmationToSendJson getSafetyConfirmationToSendJson(
            Context context,
            Double lat,
            Double lon,
            String lastName,
            String firstName,
            String phoneNumber,
            int type,
            String comment
    ) {
        // Locale.US keeps the digits ASCII whatever the device locale; the time is in the device's
        // default time zone.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.US);
        try {
            String posted = sdf.format(new Date());
            // The device ID becomes devicetoken, the value the search results return for each
            // report.
            DeviceIdManager deviceIdManager = new DeviceIdManager(context);
            String deviceToken = deviceIdManager.getDeviceId();
            return new SafetyConfirmationToSendJson(
                    context,
                    deviceToken,
                    posted,
                    lat,
                    lon,
                    lastName,
                    firstName,
                    phoneNumber,
                    type,
                    comment
            );
        } catch (Exception e) {
            Log.e("yurekuru", e.getMessage());
        }
        return null;
    }

    public void sendJson() {
        String json = buildJson();
        final KinesisRecorder recorder = getKinesisRecorder();
        // Stores the record locally first, so it is kept even if the submission below fails.
        recorder.saveRecord(json.getBytes(), streamName);

        // submitAllRecords does network I/O, so it runs on its own thread.
        new Thread(new Runnable() {
            public void run() {
                recorder.submitAllRecords();
            }
        }).start();
    }

    private String buildJson() {
        // Values go between quotes as they are; the escaping done in the constructor is what keeps
        // the result valid JSON.
        return "{\"devicetoken\":\""+deviceToken+"\"," +
                "\"posteddatetime\":\""+postedDatetime+"\"," +
                "\"lat\":\""+lat+"\"," +
                "\"lon\":\""+lon+"\"," +
                "\"lastname\":\""+lastName+"\"," +
                "\"firstname\":\""+firstName+"\"," +
                "\"fullname\":\""+fullName+"\"," +
                "\"fullnamerev\":\""+fullNameRev+"\"," +
                "\"phonenumber\":\""+phoneNumber+"\"," +
                "\"safetyconfirmation\":\""+safetyConfirmation+"\"," +
                "\"comment\":\""+comment+"\"" +
                "}";
    }

    private KinesisRecorder getKinesisRecorder() {
        // Create recorder
        File directory = context.getDir("kinesis", Context.MODE_PRIVATE);
        // One region is used for both the Cognito credentials and the Kinesis stream.
        CognitoCredentialsProvider provider = new CognitoCredentialsProvider(KINESIS_POOL_ID, Regions.AP_NORTHEAST_1);
        return new KinesisRecorder(directory, Regions.AP_NORTHEAST_1, provider);
    }

}
