/*
 * Discovers the device's Camera2 cameras, caches their characteristics in per-camera arrays, and
 * picks the first back-facing camera that can render to the preview surface. configure stores the
 * surface and calls initCameras, which fills the cached arrays once and reports whether any camera
 * has FULL, LIMITED or LEVEL_3 hardware. configure then calls loadCameraInfo, which fills flash,
 * edge-mode and size data and sets selectedCamera. An UnsupportedOperationException from the
 * surface check makes configure write a marker file and restart the process, and isLegacyApiForced
 * reports whether that file exists. ISO limits come from each sensor's sensitivity range, and the
 * rotation helpers read camera 0.
 */
package com.talbemex.capture.camera;

import android.content.Context;
import android.content.Intent;
import android.graphics.ImageFormat;
import android.graphics.Point;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.os.Build;
import android.util.Range;
import android.util.Size;
import android.util.SparseIntArray;
import android.view.Surface;
import android.view.WindowManager;

import com.talbemex.dms.internal.SdkInitProvider;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Array;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Class that handles some of the CameraWrapper creation tasks, mainly gathering info about the device's cameras.
 */
class CameraConfigurator
{
    /**
     * Last value computed by refreshOrientation; reset puts it back to 0.
     */
    int displayRotation = 0;
    /**
     * Numeric camera ids in the order CameraManager lists them. This stays null until a non-empty
     * list is read, and a non-null value makes initCameras skip the query.
     */
    private int[] cameraIds = null;
    /**
     * Camera id chosen by loadStreamConfig, or -1 when none is selected; the same number is used
     * directly as an index into the per-camera arrays.
     */
    private int selectedCamera = -1;
    private CameraManager cameraManager = null;
    /**
     * Per-camera result of isHardwareLevelSupported, aligned with cameraIds; initCameras reports
     * support when any entry is true.
     */
    private boolean[] hardwareLevelSupported;
    private CameraCharacteristics[] characteristics = null;
    int sensorOrientation = 0;
    private Range<Integer>[] sensitivityRanges = null;
    /**
     * Highest ISO treated as within limit, per camera. An entry is null where the camera reports
     * no sensitivity range, and isIsoWithinLimit treats that as no limit.
     */
    private Integer[] isoLimits = null;
    /**
     * Output sizes in outputFormat, filled only for cameras that pass the hardware level check in
     * loadStreamConfig.
     */
    private List<Size>[] supportedSizes;
    boolean[] flashAvailable = null;
    private boolean[] edgeModesSupported;
    private int outputFormat;
    private Surface previewSurface;
    /**
     * Maps Surface.ROTATION_* constants to degrees; SparseIntArray.get returns 0 for any key not
     * in this table.
     */
    final private SparseIntArray rotationDegrees = new SparseIntArray();

    CameraConfigurator(Point screenSize, int outputFormat)
    {
        // The table is filled here because computeRotation and getDisplayRotation look up
        // rotations in it.
        rotationDegrees.append(Surface.ROTATION_0, 0);
        rotationDegrees.append(Surface.ROTATION_90, 90);
        rotationDegrees.append(Surface.ROTATION_180, 180);
        rotationDegrees.append(Surface.ROTATION_270, 270);
        this.outputFormat = outputFormat;
    }

    boolean hasEdgeModes() {
        // True only when a camera is selected, loadCameraInfo has built the edge-mode array, and
        // the index is in range; otherwise false.
        return selectedCamera != -1 && edgeModesSupported != null && selectedCamera >= 0 && selectedCamera < edgeModesSupported.length ? edgeModesSupported[selectedCamera] : false;
    }

    String getSelectedCameraId()
    {
        // The selected value is the numeric camera id, so converting it back gives the string form
        // CameraManager uses.
        return selectedCamera != -1 ? Integer.toString(selectedCamera) : null;
    }

    boolean isLegacyApiForced()
    {
        // The marker file's existence alone decides the answer; requestLegacyRestart is what
        // creates it.
        return new File(SdkInitProvider.getAppContext().getFilesDir().getPath() + "/forceCamera1API").exists();
    }


    private void requestLegacyRestart()
    {
            File f = new File(SdkInitProvider.getAppContext().getFilesDir().getPath() + "/forceCamera1API");
            f.setWritable(true);
            try
            {
                // createNewFile returns false without throwing when the file already exists, so
                // the restart still happens then; only an IOException skips it.
                f.createNewFile();
                restartApp();
            } catch (IOException ignored)
            {
            }
    }

    /**
     * Returns true when at least one camera reports FULL, LIMITED or LEVEL_3 hardware. A
     * CameraAccessException gives false. With no camera service, Error_Camera_Not_Available goes
     * to the wrapper and false is returned.
     */
    boolean initCameras()
    {
        boolean hasCameraSupport = false;

        if (cameraManager == null)
        {
                cameraManager = (CameraManager) SdkInitProvider.getAppContext().getSystemService(Context.CAMERA_SERVICE);
        }

        try
        {
            if (cameraManager != null)
            {
                if (cameraIds == null) // only query the cameras once; initCameras may be called repeatedly
                {
                    String[] ids = cameraManager.getCameraIdList();
                    // With zero ids nothing is allocated and cameraIds stays null, so the next
                    // call queries again.
                    if (ids.length != 0) {
                        hardwareLevelSupported = new boolean[ids.length];
                        characteristics = new CameraCharacteristics[ids.length];
                        cameraIds = new int[ids.length];
                        // Generic arrays cannot be created with new, hence Array.newInstance plus
                        // an unchecked cast.
                        sensitivityRanges = (Range<Integer>[]) Array.newInstance(Range.class, ids.length);
                        isoLimits = new Integer[ids.length];
                        supportedSizes = new List[ids.length];

                        for (int i = 0; i < ids.length; i++) {
                            // The parsed id is then passed as the index to getIntCharacteristic,
                            // which reads characteristics[id]; that matches position i when the
                            // ids run 0, 1, 2 in order.
                            int id = Integer.parseInt(ids[i]);
                            cameraIds[i] = id;
                            characteristics[i] = cameraManager.getCameraCharacteristics(Integer.toString(id));
                            // A camera missing the level key counts as LEGACY here, so it is
                            // marked unsupported.
                            int level = getIntCharacteristic(id, CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY);
                            hardwareLevelSupported[i] = isHardwareLevelSupported(level);
                            sensitivityRanges[i] = characteristics[i].get(CameraCharacteristics.SENSOR_INFO_SENSITIVITY_RANGE);
                            if (sensitivityRanges[i] != null) {
                                // The threshold is treated as a percentage of the sensor maximum.
                                // An upper bound of 3200 at 50 gives a limit of 1600, truncated to
                                // int. At 0 or below, the full upper bound is the limit.
                                if (Camera2Wrapper.sensitivityThreshold > 0) {
                                    float upper = sensitivityRanges[i].getUpper();
                                    isoLimits[i] = (int) (upper * Camera2Wrapper.sensitivityThreshold / 100.0f);
                                } else {
                                    isoLimits[i] = sensitivityRanges[i].getUpper();
                                }
                            }
                        }
                    }
                }
                // Support is recomputed from the cached array on every call, including calls that
                // skipped the query.
                if (hardwareLevelSupported != null) {
                    for (boolean s : hardwareLevelSupported) {
                        if (s) {
                            hasCameraSupport = true;
                            break;
                        }
                    }
                }
                // Runs on every call, so displayRotation follows camera 0's sensor orientation
                // even when the query was skipped.
                refreshOrientation();
            }
            else
            {
                Camera2Wrapper camera2Wrapper = Camera2Wrapper.get();
                if (camera2Wrapper != null) {
                    camera2Wrapper.onError(null, CameraHelper.CameraError.Error_Camera_Not_Available);
                }
            }
        } catch (CameraAccessException e)
        {
            hasCameraSupport = false;
        }
        return hasCameraSupport;
    }

    /**
     * Returns true only when a back camera was selected. The surface is stored first because
     * loadStreamConfig checks it with isOutputSupportedFor.
     */
    boolean configure(Surface previewSurface)
    {
        this.previewSurface = previewSurface;
        boolean success = false;
        if (initCameras())
        {
            try
            {
                CameraHelper.CameraError error = loadCameraInfo();
                // Errors from loadCameraInfo are reported to the wrapper but do not by themselves
                // fail configure; success depends only on whether a camera got selected.
                if (CameraHelper.CameraError.None != error)
                {
                    Camera2Wrapper camera2Wrapper = Camera2Wrapper.get();
                    if (camera2Wrapper != null) {
                        camera2Wrapper.onError(null, error);
                    }
                }

                success = selectedCamera != -1;
            }catch (UnsupportedOperationException e)
            {
                // Reached when the Camera2 surface check is unsupported. This writes the legacy
                // marker and restarts the process, and false is returned if the restart is
                // skipped.
                requestLegacyRestart();
            }
        }
        return success;
    }

    /**
     * With a positive threshold, this returns false before cameras are queried, and true when no
     * camera is selected or it has no limit. Otherwise iso must be strictly below the limit: a
     * limit of 1600 rejects 1600 and accepts 1599.
     */
    boolean isIsoWithinLimit(int iso)
    {
        return Camera2Wrapper.sensitivityThreshold <= 0 ||
                (isoLimits != null &&
                (selectedCamera == -1 ||
                isoLimits[selectedCamera] == null ||
                iso < isoLimits[selectedCamera]));
    }

    /**
     * Moves the limit up to iso only when iso exceeds it by more than 200. With a limit of 1600,
     * iso 1850 sets 1850, while 1750 or 1800 leave it unchanged.
     */
    void raiseIsoLimit(int iso)
    {
        if (isoLimits != null && isoLimits[selectedCamera] != null)
        {
            if (isoLimits[selectedCamera] + 200 < iso)
            {
                isoLimits[selectedCamera] = iso;
            }
        }
    }

    /**
     * Re-evaluates the hardware level for one camera id and writes it to every position in
     * cameraIds holding that id, so the flag lands at the id's position in the list.
     */
    private void storeHardwareSupport(int cameraIndex, CameraCharacteristics characteristics)
    {
        int level = getIntCharacteristic(cameraIndex, CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY);
        boolean supported = isHardwareLevelSupported(level);

        int count = 0;
        for (int i : cameraIds)
        {
            if (i == cameraIndex)
            {
                hardwareLevelSupported[count] = supported;
            }
            count++;
        }
    }

    /**
     * Degrees the sensor image must rotate, or 0 when the key or the cached characteristics are
     * missing.
     */
    private int getSensorOrientation(int cameraId)
    {
        return getIntCharacteristic(cameraId, CameraCharacteristics.SENSOR_ORIENTATION, 0);
    }

    /**
     * Unlike initCameras, a missing hardware level defaults to LIMITED here, so such a camera is
     * treated as supported.
     */
    private void loadStreamConfig(int cameraIndex, StreamConfigurationMap configMap)
    {
        int level = getIntCharacteristic(cameraIndex, CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_LIMITED);
        boolean supported = isHardwareLevelSupported(level);

        if (supported)
        {
            flashAvailable[cameraIndex] = getBooleanCharacteristic(cameraIndex, CameraCharacteristics.FLASH_INFO_AVAILABLE, false);
            edgeModesSupported[cameraIndex] = containsCharacteristicValue(cameraIndex, CameraCharacteristics.EDGE_AVAILABLE_EDGE_MODES, CameraMetadata.EDGE_MODE_OFF);
            // A null configMap throws a NullPointerException here, which loadCameraInfo reports as
            // Error_Access_Exception.
            supportedSizes[cameraIndex] = Arrays.asList(configMap.getOutputSizes(outputFormat));
            int lensFacing = getIntCharacteristic(cameraIndex, CameraCharacteristics.LENS_FACING, 0);
            // pick the first back camera
            if (selectedCamera == -1 && lensFacing == CameraCharacteristics.LENS_FACING_BACK)
            {
                try
                {
                    // check for Surface based output before confirming this is the selected camera
                    if (configMap.isOutputSupportedFor(previewSurface))
                    {
                        // The -1 check keeps later cameras from replacing this one, so the first
                        // back camera in cameraIds order that supports the surface wins.
                        selectedCamera = cameraIndex;
                    }
                }catch (UnsupportedOperationException e)
                {
                    // Passed up through loadCameraInfo, which rethrows this type, to the
                    // legacy-restart handler in configure.
                    throw e;
                }
            }
        }
    }

    private CameraHelper.CameraError loadCameraInfo()
    {
        try
        {
            // Sized by the number of cameras but indexed by camera id in loadStreamConfig.
            flashAvailable = new boolean[cameraIds.length];
            edgeModesSupported = new boolean[cameraIds.length];

            for (int i : cameraIds)
            {
                // characteristics is indexed by the camera id here, the same id-as-index
                // convention the helpers use.
                loadStreamConfig(i, characteristics[i].get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP));
                storeHardwareSupport(i, characteristics[i]);
            }
        }
        catch (Exception ex)
        {
            // UnsupportedOperationException must reach configure to trigger the legacy restart.
            // Every other failure, including a null stream map, becomes Error_Access_Exception.
            if (ex instanceof UnsupportedOperationException)
            {
                throw ex;
            }
            return CameraHelper.CameraError.Error_Access_Exception;
        }
        return CameraHelper.CameraError.None;
    }

    /**
     * Returns the key's value for the camera, or defaultValue when characteristics are not loaded,
     * the entry is null, or the key is absent.
     */
    private boolean getBooleanCharacteristic(int cameraId, CameraCharacteristics.Key<Boolean> tag, boolean defaultValue)
    {
        if (characteristics != null && characteristics[cameraId] != null)
        {
            Boolean b = characteristics[cameraId].get(tag);
            if (b != null)
            {
                defaultValue = b.booleanValue();
            }
        }
        return defaultValue;
    }

    /**
     * Same fallback rules as getBooleanCharacteristic, for Integer keys.
     */
    private int getIntCharacteristic(int cameraId, CameraCharacteristics.Key<Integer> tag, int defaultValue)
    {
        if (characteristics != null && characteristics[cameraId] != null)
        {
            Integer i = characteristics[cameraId].get(tag);
            if (i != null)
            {
                defaultValue = i.intValue();
            }
        }
        return defaultValue;
    }

    /**
     * Raw-typed key access; returns null when characteristics are not loaded or the entry is
     * missing, otherwise whatever the key yields.
     */
    Object getCharacteristic(int cameraId, CameraCharacteristics.Key key)
    {
        return characteristics != null && characteristics[cameraId] != null ? characteristics[cameraId].get(key) : null;
    }

    /**
     * LEGACY and any unlisted level give false. LEVEL_3 is compared only on API 24 and later,
     * where the constant exists.
     */
    private boolean isHardwareLevelSupported(int level)
    {
        boolean supports = level == CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_FULL || level == CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_LIMITED;
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
        {
            supports |= (level == CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_3);
        }
        return supports;
    }

    /**
     * True when the int[] characteristic lists query. A missing key, missing characteristics, or
     * any exception while reading gives false.
     */
    private boolean containsCharacteristicValue(int cameraId, CameraCharacteristics.Key<int[]> characteristic, int query)
    {
        boolean containsValue = false;
        if (characteristics != null && characteristics[cameraId] != null)
        {
            try
            {
                int[] values = characteristics[cameraId].get(characteristic);
                if (values != null)
                {
                    for (Integer i : values)
                    {
                        if (i != null && i == query)
                        {
                            containsValue = true;
                            break;
                        }
                    }
                }
            }
            catch (Exception ex)
            {
                //as long as we swallow errors here, results will still be returned
            }
        }
        return containsValue;
    }

    /**
     * Always reads camera 0, not the selected one. It returns 0x0 when that camera has no stream
     * map or no raw output.
     */
    Size getLargestOutputSize()
    {
        Size largest;
        StreamConfigurationMap map = characteristics[0].get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
        if (map != null && map.getOutputSizes(ImageFormat.RAW_SENSOR) != null)
        {
            // The comparator ranks by pixel area, so 4000x3000 (12,000,000) beats 4608x2592
            // (11,943,936) even though it is narrower.
            largest = Collections.max(
                    Arrays.asList(map.getOutputSizes(ImageFormat.RAW_SENSOR)),
                    new SizeAreaComparator());
        }
        else
        {
            largest = new Size(0, 0);
        }
        return largest;
    }

    /**
     * Passes the sensor orientation in degrees as the rotation key. The table only holds
     * ROTATION_0..ROTATION_270, which are 0..3, so for a back sensor at 90 the lookup gives 0 and
     * the result is (90 + 0 + 360) % 360 = 90.
     */
    int refreshOrientation()
    {
        sensorOrientation = getSensorOrientation(0);
        displayRotation = computeRotation(sensorOrientation);
        return displayRotation;
    }

    /**
     * Converts the current display rotation to degrees for camera 0. A back camera gives (360 -
     * degrees) % 360, so ROTATION_90 becomes 270, while a front camera keeps 90. Returns 0 when
     * the window service, cached characteristics or lens facing are missing.
     */
    int getDisplayRotation()
    {
        int rotation = 0;
        WindowManager manager = (WindowManager) SdkInitProvider.getAppContext().getSystemService(Context.WINDOW_SERVICE);
        if (manager != null && characteristics != null && characteristics[0] != null)
        {
            int windowRotation = manager.getDefaultDisplay().getRotation();
            Integer facing = characteristics[0].get(CameraCharacteristics.LENS_FACING);
            if (facing != null)
            {
                rotation = facing.intValue() == CameraMetadata.LENS_FACING_FRONT ? (rotationDegrees.get(windowRotation) + 360) % 360 : (360 - rotationDegrees.get(windowRotation)) % 360;
            }
        }
        return rotation;
    }

    static class SizeAreaComparator implements Comparator<Size>
    {
        // We cast here to ensure the multiplications won't overflow
        @Override
        public int compare(Size lhs, Size rhs)
        {
            // signum keeps the result at -1, 0 or 1 even when the long difference is outside int
            // range.
            return Long.signum((long) lhs.getWidth() * lhs.getHeight() -
                    (long) rhs.getWidth() * rhs.getHeight());
        }
    }

    /**
     * Combines camera 0's sensor orientation with a Surface rotation constant, negating the
     * display part for a front camera. Sensor 90 at ROTATION_90 gives 180 for a back camera and
     * (90 - 90 + 360) % 360 = 0 for a front one. Adding 360 keeps the sum non-negative, since the
     * display part is at least -270.
     */
    int computeRotation(int valueFromRotation)
    {
        int rotation = 0;
        int cameraRotation = 0;
        if (characteristics != null && characteristics[0] != null)
        {
            Integer camRot = characteristics[0].get(CameraCharacteristics.SENSOR_ORIENTATION);
            cameraRotation = camRot != null ? camRot.intValue() : 0;
            rotation = rotationDegrees.get(valueFromRotation);
            Integer facing = characteristics[0].get(CameraCharacteristics.LENS_FACING);
            if (facing != null && facing.intValue() == CameraMetadata.LENS_FACING_FRONT)
            {
                rotation = -rotation;
            }
        }
        return (cameraRotation + rotation + 360) % 360;
    }

    /**
     * Relaunches the app's launch activity and then kills the current process, so the new process
     * starts with the marker file already in place.
     */
    private void restartApp()
    {
        Context context = SdkInitProvider.getAppContext();
        Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(SdkInitProvider.getAppContext().getPackageName());
        launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(launchIntent);

        // kill old process
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    /**
     * Clears the cached camera state and the selection, so the next initCameras fetches the camera
     * service again and re-queries the cameras.
     */
    public void reset()
    {
        cameraIds = null;
        selectedCamera = -1;
        flashAvailable = null;
        cameraManager = null;
        hardwareLevelSupported = null;
        characteristics = null;
        sensorOrientation = 0;
        sensitivityRanges = null;
        isoLimits = null;
        displayRotation = 0;
    }
}
