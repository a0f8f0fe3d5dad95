// Stand-in for com.amazonaws.mobileconnectors.kinesis.kinesisrecorder.KinesisRecorder
// (aws-android-sdk-kinesis), which no package registry serves. saveRecord keeps each record as a
// file in the recorder's directory; submitAllRecords sends the stored records, oldest first, to the
// local stand-in server in place of the Kinesis stream
// (POST https://kinesis.example/streams/<streamName>, body = the record, 2xx = sent) and deletes
// each one that was sent. On a failure the record and the ones after it stay for the next call.
// The credentials provider and region are taken but not used: the stand-in server needs neither.
package com.amazonaws.mobileconnectors.kinesis.kinesisrecorder;

import android.util.Log;

import com.amazonaws.auth.AWSCredentialsProvider;
import com.amazonaws.regions.Regions;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Locale;

public class KinesisRecorder {
    private static final String ENDPOINT = "https://kinesis.example/streams/";
    private static final String SUFFIX = ".record";
    // The app makes a new recorder for every record, all on the same directory, and submits from
    // new threads: one lock keeps a record from being sent twice or read half written.
    private static final Object LOCK = new Object();
    private static long lastNumber;

    private final File directory;

    public KinesisRecorder(File directory, Regions region, AWSCredentialsProvider credentialsProvider) {
        this.directory = directory;
    }

    /** Stores one record: the stream name, a newline, then the data. */
    public void saveRecord(byte[] data, String streamName) {
        synchronized (LOCK) {
            directory.mkdirs();
            lastNumber = Math.max(lastNumber + 1, System.currentTimeMillis());
            File file = new File(directory, String.format(Locale.US, "%020d", lastNumber) + SUFFIX);
            try (OutputStream out = new FileOutputStream(file)) {
                out.write((streamName + "\n").getBytes(StandardCharsets.UTF_8));
                out.write(data);
            } catch (IOException e) {
                file.delete();
                Log.e("KinesisRecorder", "could not save record", e);
            }
        }
    }

    public void submitAllRecords() {
        synchronized (LOCK) {
            File[] files = directory.listFiles(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String name) {
                    return name.endsWith(SUFFIX);
                }
            });
            if (files == null) {
                return;
            }
            Arrays.sort(files);
            for (File file : files) {
                try {
                    byte[] stored = readAll(file);
                    int newline = 0;
                    while (stored[newline] != '\n') {
                        newline++;
                    }
                    String streamName = new String(stored, 0, newline, StandardCharsets.UTF_8);
                    byte[] data = Arrays.copyOfRange(stored, newline + 1, stored.length);
                    int code = post(streamName, data);
                    if (code < 200 || code > 299) {
                        Log.w("KinesisRecorder", "stream " + streamName + " answered " + code);
                        return;
                    }
                    file.delete();
                } catch (IOException e) {
                    Log.w("KinesisRecorder", "could not submit records", e);
                    return;
                }
            }
        }
    }

    private static int post(String streamName, byte[] data) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(ENDPOINT + streamName).openConnection();
        try {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setFixedLengthStreamingMode(data.length);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(data);
            }
            return connection.getResponseCode();
        } finally {
            connection.disconnect();
        }
    }

    private static byte[] readAll(File file) throws IOException {
        try (InputStream in = new FileInputStream(file)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        }
    }
}
