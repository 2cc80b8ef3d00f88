/*
 * Reports usage metrics ("appstart", "wmaudio", "wmimage", "barcode") through a ResolverExecutor
 * and remembers the ones that succeeded in a map serialized to an app-private file. initialize()
 * must run first: it builds the executor, hashes the license id, app name and license type into a
 * session key, restores the stored versions and reports app start. shouldReport decides whether to
 * send: app start goes out when the stored library or app version is empty or differs from the
 * current one, and any other metric goes out only if it is neither recorded nor pending for the
 * session key. The callback records successful results under the shared lock and rewrites the
 * file.
 */
package com.talbemex.dms.imported.utils;

import android.content.Context;

import com.talbemex.dms.SdkSession;
import com.talbemex.dms.SessionInfo;
import com.talbemex.dms.internal.SdkInitProvider;
import com.talbemex.dms.internal.resolve.ClientInfo;
import com.talbemex.dms.internal.resolve.ResolverApi;
import com.talbemex.dms.internal.resolve.ResolverExecutor;
import com.talbemex.dms.payload.Payload;
import com.talbemex.dms.readers.BaseReader;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.HttpURLConnection;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;

public class AppMetricsTracker {

    /**
     * Static, so it is shared by every instance; recordResult holds it while changing
     * metricsByKey, and shouldReport holds it while reading that map and pendingKeys.
     */
    private static final ReentrantLock lock = new ReentrantLock();

    /**
     * DMS version
     */
    String dmsVersion = "";

    /**
     * App version
     */
    private String appVersion = "";

    private String sessionKey;
    private ResolverExecutor executor;
    private final Set<String> pendingKeys = new HashSet<>();
    /**
     * The outer key is the session key. The inner map holds metric id to "done", or for app start
     * the two version entries. loadFromFile replaces the whole map.
     */
    HashMap<String, HashMap<String, String>> metricsByKey = new HashMap<>();
    private ClientInfo clientInfo;

    /**
     * DMS version last stored
     */
    static String storedDmsVersion = "";

    /**
     * App version last stored
     */
    static String storedAppVersion = "";
    /**
     * When false, shouldReport returns before taking the lock, so nothing is submitted, marked
     * pending or recorded.
     */
    private boolean enabled = true;

    AppMetricsTracker() {
        clientInfo = new ClientInfo(SdkInitProvider.getAppContext());
    }

    private boolean isAppStart(String metric) {
        return metric.contentEquals("appstart");
    }

    /**
     * Only an HTTP 200 records the metric and saves it. Any other code, or an error, just clears
     * the pending mark, so a later report of the same metric is sent again.
     */
    private ResolverExecutor.MetricCallback callback =
            new ResolverExecutor.MetricCallback() {
                @Override
                public void onMetric(String metric, int responseCode) {
                    if (responseCode == HttpURLConnection.HTTP_OK) {
                        recordResult(metric);
                    }
                    pendingKeys.remove(metric);
                }
                @Override
                public void onMetricError(String metric, Exception exception) {
                    pendingKeys.remove(metric);
                }
            };

    /**
     * getDir returns the private "Metrics" directory. On failure the result is "", so callers
     * build the path "/AppMetrics".
     */
    private String getMetricsDirectory() {
        String result = "";
        final String folderName = "Metrics";
        try {
            File directory = SdkInitProvider.getAppContext().getDir(folderName, Context.MODE_PRIVATE);
            result = directory.getAbsolutePath();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return result;
    }

    private static AppMetricsTracker instance;

    /**
     * Creates the single instance on the first call; the constructor needs the app context from
     * SdkInitProvider to be available by then.
     */
    public static AppMetricsTracker getInstance() {
        if (instance == null) {
            instance = new AppMetricsTracker();
        }
        return instance;
    }

    private void reportEvent(String metric) {
        if (shouldReport(metric)) {
            // executor is null until initialize() has run, so reporting earlier would throw.
            executor.submitMetric(metric, callback);
        }
    }

    void reportAppStart() {
        reportEvent("appstart");
    }

    /**
     * Serializes the whole map and overwrites the file each time. An IOException is printed and
     * otherwise ignored, so the in-memory state still holds.
     */
    void saveMetrics() {
        String filePath = getMetricsDirectory() + "/" + "AppMetrics";
        try (FileOutputStream fos = new FileOutputStream(filePath);
             ObjectOutputStream oos = new ObjectOutputStream(fos)) {
            oos.writeObject(metricsByKey);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Creates the session's inner map if it is absent and puts it back under the lock, then saves
     * after the lock is released.
     */
    private void recordResult(String metricId) {
        lock.lock();
        try {
            HashMap<String, String> map = metricsByKey.get(sessionKey);
            if (map == null) {
                map = new HashMap<>();
            }

            // App start stores the current app and library versions rather than "done".
            // restoreVersions reads these back at the next launch to decide whether app start is
            // reported again.
            if (isAppStart(metricId)) {
                map.put("AppMetricsAppVersion", appVersion);
                map.put("AppMetricsDmsVersion", dmsVersion);
            } else {
                map.put(metricId, "done");
            }
            metricsByKey.put(sessionKey, map);
        } finally {
            lock.unlock();
        }
        saveMetrics();
    }

    /**
     * Returns true when fileName is null or empty, when the file does not exist, or when the check
     * throws. A null path is treated as "".
     */
    private boolean isFileMissing(String path, String fileName) {
        boolean missingFile = true;

        if (path == null) {
            path = "";
        }

        if(fileName != null && !fileName.isEmpty()) {
            try {

                File file = new File(path, fileName);

                missingFile = !file.exists();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return missingFile;
    }

    private String orEmpty(String in) {
        return in == null ? "" : in;
    }

    /**
     * Returns true when the directory is still absent after the attempt to create it, so false
     * means it is usable.
     */
    private boolean ensureDirectory(String path) {
        boolean missingDirectory = true;
        try {
            if (path == null) {
                path = "";
            }
            File file = new File(path);
            if (!file.isDirectory()) {
                file.mkdirs();
            }
            missingDirectory = !file.isDirectory();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return missingDirectory;
    }

    /**
     * Copies the versions stored for the current session key into the static fields. If there is
     * no entry, they stay "" as loadSettings set them, which makes shouldReport send app start.
     */
    private void restoreVersions() {
        String dirPath = getMetricsDirectory();
        String filePath = "" + dirPath + "/" + "AppMetrics";

        boolean shouldLoad = true;

        // Skip loading only when the file is missing and the directory cannot be created
        if (isFileMissing(dirPath, "AppMetrics")) {
            // Example: the file is missing but the directory exists, so ensureDirectory returns
            // false and shouldLoad is true; loadFromFile then fails quietly and leaves the map
            // unchanged.
            shouldLoad = !ensureDirectory(dirPath);
        }

        if (shouldLoad) {
            AppMetricsTracker.this.loadFromFile(filePath);
            final String key = AppMetricsTracker.this.sessionKey;
            Map<String,String> map = AppMetricsTracker.this.metricsByKey.get(key);
            if (map != null) {
                storedAppVersion = orEmpty(map.get("AppMetricsAppVersion"));
                storedDmsVersion = orEmpty(map.get("AppMetricsDmsVersion"));
            }
        }
    }

    /**
     * The order matters. The session key must be set before loadSettings, because restoreVersions
     * looks it up. The executor must exist before reportAppStart submits.
     */
    public void initialize(SdkSession session) {
        final SessionInfo sessionInfo = new SessionInfo(session);
        final ResolverApi api = new ResolverApi(
                sessionInfo.getLicenseId(),
                sessionInfo.getAppName(),
                sessionInfo.getLicenseType()
        );
        setExecutor(new ResolverExecutor(1, api, clientInfo));

        // The same license id, app name and license type give the same 32-character key on every
        // launch, so recorded metrics carry over. A different license starts with an empty record.
        AppMetricsTracker.this.sessionKey = md5(String.format("%s,%s,%s",
                sessionInfo.getLicenseId(), sessionInfo.getAppName(), sessionInfo.getLicenseType()));

        loadSettings();
        reportAppStart();
    }

    private boolean shouldReport(String metric) {
        if (!enabled) {
            return false;
        }
        boolean report = false;
        lock.lock();
        try {
            if (isAppStart(metric)) {
                // Example: stored app version "1.0" and current "1.1" means app start is reported.
                // App start is never added to pendingKeys, so two concurrent calls can both send
                // it.
                report = (storedDmsVersion.isEmpty() || storedAppVersion == null ||
                        storedAppVersion.isEmpty() || !dmsVersion.contentEquals(storedDmsVersion) ||
                        !appVersion.contentEquals(storedAppVersion));
            } else {
                // if this is not an app start event
                final Map<String, String> map = metricsByKey.get(sessionKey);
                // A metric that is already recorded as done, or is still in flight, is suppressed
                // for this session key.
                if (map == null || !(map.containsKey(metric) || pendingKeys.contains(metric))) {
                    report = true;
                }
                if (report) {
                    // mark event pending (do not report the same metric twice, concurrently)
                    pendingKeys.add(metric);
                }
            }
        } finally {
            lock.unlock();
        }
        return report;
    }

    // Returns the MD5 hash of the input as a 32-character hex string, or the input itself if MD5 is unavailable.
    private String md5(String input) {
        String md5 = input;
        try {
        // Create MD5 Hash
            MessageDigest digest = java.security.MessageDigest.getInstance("MD5");
            // getBytes uses the platform default charset, so the hash of non-ASCII names depends
            // on it.
            digest.update(input.getBytes());
            byte[] messageDigest = digest.digest();
        // Create a 32-char hex-string of the hash
            StringBuilder hexPairs = new StringBuilder();
            for (byte b : messageDigest) {
                // Masking with 0xFF turns a negative byte into 0–255, e.g. -1 becomes "ff". The
                // loop pads single digits, so 0x0a becomes "0a".
                String eachHex = Integer.toHexString(b & 0xFF);
                while (eachHex.length() < 2) {
                    eachHex = "0" + eachHex;
                }
                hexPairs.append(eachHex);
            }
            md5 = hexPairs.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return md5;
    }

    void setExecutor(ResolverExecutor executor) {
        this.executor = executor;
    }

    /**
     * The stored versions are cleared before restoring, so a session with no saved entry looks as
     * if it was never reported.
     */
    void loadSettings() {
        clientInfo.refresh();
        AppMetricsTracker.this.dmsVersion = clientInfo.getLibraryVersion();
        AppMetricsTracker.this.appVersion = clientInfo.getAppVersion();
        AppMetricsTracker.storedDmsVersion = "";
        AppMetricsTracker.storedAppVersion = "";
        restoreVersions();
    }

    /**
     * Switches metrics reporting on or off.
     * @param value true to enable application monitoring
     */
    public void setEnabled(boolean value) {
        enabled = value;
    }

    /**
     * Reports a scan according to the symbology of the given payload.
     * @param payload Payload object initialized with metadata of last scan.
     */
    public void reportPayload(Payload payload) {
        BaseReader.Symbology symbology = payload.getSymbology();
        // Anything that is not Talbemex audio or image, including a null symbology, counts as
        // "barcode".
        if (symbology == BaseReader.AudioSymbology.Audio_Talbemex) {
            reportEvent("wmaudio");
        } else if (symbology == BaseReader.ImageSymbology.Image_Talbemex) {
            reportEvent("wmimage");
        } else {
            reportEvent("barcode");
        }
    }

    /**
     * Deserializes the file written by saveMetrics.
     */
    void loadFromFile(String filePath)
    {
        HashMap<String, HashMap<String, String>> loadedMap=null;
        try (FileInputStream fis = new FileInputStream(filePath);
             ObjectInputStream ois = new ObjectInputStream(fis)) {
            // Any failure, whether a missing file, a bad stream or a wrong type, is swallowed and
            // leaves the current map in place; the streams are closed either way.
            loadedMap = (HashMap<String, HashMap<String, String>>)ois.readObject();
        }
        catch(Exception ex) {
        }
        // A failed read leaves loadedMap null, so existing records are kept rather than wiped.
        if (loadedMap != null) {
            this.metricsByKey = loadedMap;
        }
    }

}
