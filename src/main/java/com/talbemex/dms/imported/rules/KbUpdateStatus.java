package com.talbemex.dms.imported.rules;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.talbemex.dms.internal.SdkInitProvider;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * The daily camera knowledge base update: downloads the KB JSON from the URL named by the
 * manifest meta-data "com.talbemex.CameraKbUrl" and stores it as the file CameraSettingsKb
 * loads. Without that setting nothing is downloaded.
 */
public class KbUpdateStatus implements Runnable {
    private static KbUpdateStatus instance = null;

    private volatile String kbUrl = null;
    private volatile boolean updated = false;
    private volatile long lastUpdateTime = 0;

    private KbUpdateStatus() {
    }

    public static synchronized KbUpdateStatus getInstance() {
        if (instance == null) {
            instance = new KbUpdateStatus();
        }
        return instance;
    }

    /**
     * The downloaded knowledge base file.
     */
    static File getKbFile() {
        // An app-private directory, which getDir creates if it is missing.
        File dir = SdkInitProvider.getAppContext().getDir("camerasettings", Context.MODE_PRIVATE);
        return new File(dir, "CameraSettingsKB_Android.json");
    }

    static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int count;
        // Reads to end of stream, closes the stream on success and decodes the text as UTF-8.
        while ((count = in.read(buffer)) > 0) {
            out.write(buffer, 0, count);
        }
        in.close();
        return out.toString("UTF-8");
    }

    /**
     * Reads the download URL from the application's manifest meta-data.
     */
    public void initialize() {
        try {
            Context context = SdkInitProvider.getAppContext();
            ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            // metaData is null when the application declares none. That NullPointerException
            // leaves kbUrl null.
            kbUrl = appInfo.metaData.getString("com.talbemex.CameraKbUrl");
        } catch (PackageManager.NameNotFoundException | NullPointerException e) {
            kbUrl = null;
        }
    }

    /**
     * True once a downloaded knowledge base has been stored.
     */
    public boolean hasUpdate() {
        return updated;
    }

    /**
     * Wall-clock time (ms) of the last stored download.
     */
    public long getLastUpdateTime() {
        return lastUpdateTime;
    }

    @Override
    public void run() {
        // initialize() must have run and found a URL, or nothing is fetched.
        if (kbUrl == null) {
            return;
        }
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(kbUrl).openConnection();
            // Allows 30 s to connect and 30 s for each read.
            connection.setConnectTimeout(30000);
            connection.setReadTimeout(30000);
            try {
                // Any answer other than 200 keeps the stored file and leaves both update fields
                // unchanged.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    return;
                }
                String json = readAll(connection.getInputStream());
                // Overwrites the file that load(null) reads.
                FileOutputStream out = new FileOutputStream(getKbFile());
                out.write(json.getBytes("UTF-8"));
                out.close();
            } finally {
                connection.disconnect();
            }
            // Set only after the file has been written and closed.
            lastUpdateTime = System.currentTimeMillis();
            updated = true;
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
