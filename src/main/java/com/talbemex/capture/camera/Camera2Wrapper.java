/*
 * Runs a Camera2 preview for a singleton wrapper and passes YUV frames, plus raw sensor frames
 * when the settings ask for them, to registered frame listeners. startPreview parses the helper's
 * settings and creates the image readers, then connects a media scanner whose connect callback
 * calls createSession, which opens the camera on its own handler thread. Once the session is
 * configured, onCameraReady notifies listeners and starts the repeating request. The capture
 * callback stores each result's ISO and metadata, which the reader listeners use to forward or
 * close frames, and applies one queued torch or focus change per frame. A static configurator and
 * static surfaces are shared across starts, and stopPreview and close tear down the session,
 * thread and readers.
 */
package com.talbemex.capture.camera;

import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Point;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.media.Image;
import android.media.ImageReader;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.util.Size;
import android.view.Surface;

import com.talbemex.capture.camera.blacklist.Camera2Blacklist;
import com.talbemex.dms.internal.SdkInitProvider;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
Implementation of the CameraWrapper for the Camera2 API.
 */
public class Camera2Wrapper extends CameraWrapperBase {

  private static final String LOG_TAG = Camera2Wrapper.class.getName();

  /**
   * Shared by every instance and by the static support checks, and built once in the static
   * initializer from whatever previewSize the base class holds at class load.
   */
  private static final CameraConfigurator cameraSettings;

  private ImageReader yuvReader;
  private ImageReader rawReader = null;

  private Surface previewSurface;
  /**
   * Static, so the last reader surfaces outlive stopPreview; createSession passes one of them to
   * the configurator.
   */
  private static Surface yuvSurface;
  private static Surface rawSurface;

  private MediaScannerConnection mediaScanner;

  /**
   * Default ISO threshold; parseSettings overwrites it and sensitivity together when the helper's
   * settings carry sensitivityThreshold.
   */
  static int sensitivityThreshold = 70;
  /**
   * Overwritten by each completed capture that reports SENSOR_SENSITIVITY; the image listeners
   * test it with isIsoWithinLimit to decide whether a frame is forwarded or closed.
   */
  private Integer sensitivity = 0;

  /**
   * Set only by parseSettings; startPreview makes a raw reader only when this is true and the
   * helper reports the Camera2_Raw level.
   */
  private boolean rawFormat = false;
  private boolean torchOn = false;
  private boolean noiseReduction;

  private int maxFramesInFlight = 3;

  private Camera2Wrapper() {
    super();
  }

  /**
   * Creates the singleton instance of Camera2Wrapper.
   */
  public static Camera2Wrapper create() {
    if (instance == null) {
      instance = new Camera2Wrapper();
    }
    return (Camera2Wrapper) instance;
  }

  /**
   * Gets the current Camera2Wrapper instance if it exists.
   * @return The singleton instance of Camera2Wrapper or null if one doesn't exist.
   */
  public static Camera2Wrapper get() {
    return (Camera2Wrapper) instance;
  }

  @Override
  protected boolean isCamera2WrapperObject() {
    return true;
  }

  /**
   * No file scan is requested; the connection is used so that createSession runs from
   * onMediaScannerConnected after connect(), which is what opens the camera after startPreview
   * returns.
   */
  private void scanMedia() {

    mediaScanner = new MediaScannerConnection(SdkInitProvider.getAppContext(), new MediaScannerConnection.MediaScannerConnectionClient() {

      @Override
      public void onMediaScannerConnected() {
        createSession();
      }

      @Override
      public void onScanCompleted(String path, Uri uri) {
      }
    });
    mediaScanner.connect();
  }

  /**
   * Called from onConfigured after captureSession is set. Listener exceptions are swallowed so the
   * remaining listeners are still notified and the request is still issued; the check on the
   * preview surface matters because applyRepeatingRequest always targets it.
   */
  private void onCameraReady() {
    synchronized (listeners) {
      for (CameraNotifyListener cameraListener : listeners) {
        try {
          cameraListener.onCameraAvailable();
        }
        catch (Exception ignored) {
        }
      }
    }

    if (previewSurface != null && previewSurface.isValid()) {
      applyRepeatingRequest(getCameraDevice(), getCaptureSession());
    }
  }

  /**
   * Closes the session before the device, drops queued control changes so a later session does not
   * apply stale ones, and stops the camera thread; clearing cameraThread lets the next openCamera
   * start a fresh one. Any exception skips the remaining steps of the try block.
   */
  public void close() {

    final Handler handler = cameraHandler;
    if (handler != null) {
      handler.post(new Runnable() {

        @Override
        public void run() {
          try {
            handler.removeCallbacks(this);
          }
          catch (Exception ignored) {
          }
        }
      });
    }

    try {
      if (captureSession != null) {
        captureSession.close();
        captureSession = null;
      }
      if (cameraDevice != null) {
        cameraDevice.close();
        cameraDevice = null;
      }
      requestQueue.clear();
      cameraThread.quitSafely();
      cameraHandler = null;
      cameraThread = null;
    }
    catch (Exception ignored) {
    }
  }

  @Override
  public int getAdjustedRotation() {
    return cameraSettings.displayRotation;
  }

  public String getCameraId() {
    return cameraSettings.getSelectedCameraId();
  }

  @Override
  public Metadata getMetadata() {
    // Null until the first completed capture sets lastResult. The camera id string becomes the
    // index, e.g. "1" gives 1; a non-numeric id makes Integer.valueOf throw, and nothing here
    // catches it.
    if (lastResult != null && cameraSettings != null && cameraSettings.getSelectedCameraId() != null) {
      return new Metadata(lastResult, cameraSettings, Integer.valueOf(cameraSettings.getSelectedCameraId()).intValue());
    }
    return null;
  }

  public boolean getNoiseReduction() {
    return noiseReduction;
  }

  @Override
  public int getOrientation() {
    return cameraSettings.sensorOrientation;
  }

  @Override
  public int getSensorToDeviceRotation(int deviceRotation) {
    return cameraSettings.computeRotation(deviceRotation);
  }

  public boolean isPreviewing() {
    // True from onConfigured until close or the device's onClosed callback clears either field.
    return (getCameraDevice() != null && getCaptureSession() != null);
  }

  @Override
  public boolean isTorchOn() {
    return torchOn;
  }

  @Override
  public boolean isTorchSupported() {
    // Only the first element of flashAvailable is consulted; a null array counts as no torch.
    return cameraSettings.flashAvailable != null && cameraSettings.flashAvailable[0];
  }

  @Override
  protected void onCameraClosed() {
  }

  @Override
  protected void onError(Throwable e, CameraHelper.CameraError cameraError) {
    if (e != null) {
      Log.e(LOG_TAG, "Camera Error", e);
    }

    if (cameraHelper != null) {
      cameraHelper.reportError(cameraError);
    }
  }

  /**
   * Rebuilds the repeating request only on an actual change; before a session exists the flag is
   * just stored and used when onCameraReady builds the request.
   */
  public void setNoiseReduction(boolean enable) {
    if (enable != noiseReduction) {
      noiseReduction = enable;
      applyRepeatingRequest(getCameraDevice(), getCaptureSession());
    }
  }

  @Override
  public void setPreviewSize(Point previewSize) {
    super.setPreviewSize(previewSize);
  }

  public void setSurface(Surface surface) {
    this.previewSurface = surface;
  }

  @Override
  public void setTorch(boolean on) {
    // The change is queued rather than sent directly; it reaches the camera only after the next
    // completed capture pops it, so torchOn can read true before the flash actually changes.
    requestQueue.add(new ControlRequest(CaptureRequest.FLASH_MODE,
        on ? CaptureRequest.FLASH_MODE_TORCH : CaptureRequest.FLASH_MODE_OFF));
    torchOn = on;
  }

  @Override
  public boolean startPreview() {
    CameraHelper helper = null;
    Camera2Wrapper wrapper = get();

    if (wrapper != null) {
      helper = wrapper.getCameraObject();
    }

    if (helper == null) {
      return false;
    }

    if (!cameraSettings.configure(previewSurface)) {
      return false;
    }

    // The size chosen here sets the YUV reader's dimensions and the preview texture's buffer size
    // in onOpened.
    CameraWrapperBase.previewSize = helper.configureResolution(0);
    CameraWrapperBase.previewFormat = ImageFormat.YUV_420_888;

    applySettings(helper);
    setupYuvReader();

    if (rawFormat && helper.getCameraLevel() == CameraHelper.CameraLevel.Camera2_Raw) {
      setupRawReader();
    }

    scanMedia();

    return true;
  }

  @Override
  public void stopPreview() {
    close();
    cameraSettings.reset();

    // startPreview makes new readers, so these are closed; a later YUV start then has no raw
    // reader left over.
    if (yuvReader != null) {
      yuvReader.close();
      yuvReader = null;
    }
    if (rawReader != null) {
      rawReader.close();
      rawReader = null;
    }

    if (mediaScanner != null) {
      mediaScanner.disconnect();
      mediaScanner = null;
    }
  }

  @Override
  public void triggerAutoFocus() {
    try {
      triggerCenterFocus();
    }
    catch (SecurityException ignored) {
    }
  }

  @Override
  public void triggerCenterFocus() {
    requestQueue.add(new ControlRequest(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_AUTO));
    requestQueue.add(new ControlRequest(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE));
  }

  /**
   * Each completed capture records sensitivity and lastResult, which the image listeners read,
   * then updates focusState and drains at most one queued control change.
   */
  private final CameraCaptureSession.CaptureCallback captureCallback = new CameraCaptureSession.CaptureCallback() {

    private void updateFocusState(CaptureResult result) {
      if (result != null) {
        Integer afState = result.get(CaptureResult.CONTROL_AF_STATE);
        if (afState != null) {
          // The case values follow the numbering of CaptureResult.CONTROL_AF_STATE_*; any other
          // value leaves focusState unchanged.
          switch (afState) {
            case CONTROL_AF_STATE_INACTIVE:
              focusState = FocusState.Inactive;
              break;
            case CONTROL_AF_STATE_PASSIVE_SCAN:
              focusState = FocusState.Focusing;
              break;
            case CONTROL_AF_STATE_PASSIVE_FOCUSED:
              focusState = FocusState.Focused;
              break;
            case CONTROL_AF_STATE_ACTIVE_SCAN:
              focusState = FocusState.Focusing;
              break;
            case CONTROL_AF_STATE_FOCUSED_LOCKED:
              focusState = FocusState.Focused;
              break;
            case CONTROL_AF_STATE_NOT_FOCUSED_LOCKED:
              focusState = FocusState.Unfocused;
              break;
            case CONTROL_AF_STATE_PASSIVE_UNFOCUSED:
              focusState = FocusState.Unfocused;
              break;
            default:
              break;
          }
          lastAfState = afState;
          // Apply one queued control change per completed frame
          if (!requestQueue.isEmpty()) {
            ControlRequest request = requestQueue.remove();
            // The change is written into the shared builder, so later requests built from it keep
            // it; only results that carry an AF state drain the queue.
            requestBuilder.set(request.key, request.value);
            try {
              // The request has already been removed, so a change that fails to apply here is not
              // retried.
              captureSession.setRepeatingRequest(requestBuilder.build(), captureCallback, cameraHandler);
            }
            catch ( CameraAccessException | IllegalStateException | NullPointerException ignored) {
            }
          }
        }
      }
    }

    @Override
    public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {
      Integer capturedSensitivity = result.get(CaptureResult.SENSOR_SENSITIVITY);

      if (capturedSensitivity != null) {
        sensitivity = capturedSensitivity;
        // The configurator sees every reported ISO, and the image listeners then test the same
        // value with isIsoWithinLimit.
        cameraSettings.raiseIsoLimit(sensitivity);
      }
      lastResult = result;
      updateFocusState(result);
    }

    @Override
    public void onCaptureProgressed(CameraCaptureSession session, CaptureRequest request, CaptureResult result) {
    }
  };

  private static final int CONTROL_AF_STATE_INACTIVE = 0;
  private static final int CONTROL_AF_STATE_PASSIVE_SCAN = 1;
  private static final int CONTROL_AF_STATE_PASSIVE_FOCUSED = 2;
  private static final int CONTROL_AF_STATE_ACTIVE_SCAN = 3;
  private static final int CONTROL_AF_STATE_FOCUSED_LOCKED = 4;
  private static final int CONTROL_AF_STATE_NOT_FOCUSED_LOCKED = 5;
  private static final int CONTROL_AF_STATE_PASSIVE_UNFOCUSED = 6;

  private void setupRawReader() {
    Size resolution = cameraSettings.getLargestOutputSize();
    // A camera without raw output gives 0x0: no raw reader is made, and the session runs on YUV.
    if (resolution.getWidth() == 0) {
      return;
    }
    // Holds up to two raw images; acquireLatestImage discards older queued ones, so frames left
    // unread while the listener is not ready are skipped on a later call.
    rawReader = ImageReader.newInstance(resolution.getWidth(), resolution.getHeight(), ImageFormat.RAW_SENSOR, 2);
    rawSurface = rawReader.getSurface();
    rawReader.setOnImageAvailableListener(new ImageReader.OnImageAvailableListener() {
      @Override
      public void onImageAvailable(ImageReader reader) {
        if (rawListener != null) {
          if (rawListener.isReady()) {
            try {
              Image image;
              image = reader.acquireLatestImage();
              if (image != null) {
                if (rawListener.isEnabled()) {
                  if (image.getHeight() > 0 && image.getWidth() > 0 && rawListener != null) {
                    if (cameraSettings.isIsoWithinLimit(sensitivity)) {
                      // The image is handed to onFrame with the latest capture result and is not
                      // closed here; frames whose ISO fails the limit are closed instead.
                      rawListener.onFrame(image, HelperCaptureFormat.SENSOR_RAW, lastResult);
                    }
                    else {
                      image.close();
                    }
                  }
                }
                else {
                  image.close();
                }
              }
            } catch (IllegalStateException ignored) { /* Catch pending close */ }
          }
          else {
            // Frame dropped
          }
        }
      }
    }, getCameraHandler());
  }

  /**
   * The checks short-circuit, so initCameras runs only on Lollipop or later, when the configurator
   * does not force the legacy API and the blacklist accepts this model and SDK level.
   */
  static boolean isCamera2Supported() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      if (isUnsupportedDevice()) {
        return false;
      }
      return Camera2Blacklist.isSupported(Build.MODEL, Build.VERSION.SDK_INT) && isSensorSupported();
    }
    return false;
  }

  // Checks whether the configurator classifies the device as unsupported.

  private static boolean isUnsupportedDevice() {
    // isLegacyApiForced returning true marks the device as unsupported for Camera2.
    return cameraSettings != null && cameraSettings.isLegacyApiForced();
  }

  private static boolean isSensorSupported() {
    return cameraSettings.initCameras();
  }

  private CameraDevice getCameraDevice() {
    return cameraDevice;
  }

  private Handler getCameraHandler() {
    return cameraHandler;
  }

  private CameraCaptureSession getCaptureSession() {
    return captureSession;
  }

  /**
   * Created by applyRepeatingRequest and changed by the capture callback when it applies queued
   * controls; null until the first repeating request.
   */
  private CaptureRequest.Builder requestBuilder;
  /**
   * Most recent completed capture, passed to frame listeners and used by getMetadata.
   */
  private CaptureResult lastResult;
  private int lastAfState;
  /**
   * Created lazily by openCamera and torn down by close; device, session and capture callbacks are
   * delivered on cameraHandler.
   */
  private HandlerThread cameraThread = null;
  private Handler cameraHandler = null;
  private CameraDevice cameraDevice = null;
  private CameraCaptureSession captureSession = null;
  /**
   * A concurrent queue, so callers can add from any thread while the capture callback removes on
   * the camera handler's thread.
   */
  private final ConcurrentLinkedQueue<ControlRequest> requestQueue = new ConcurrentLinkedQueue<>();

  /**
   * One pending change for the repeating request; only integer-valued keys fit.
   */
  private class ControlRequest {

    final CaptureRequest.Key<Integer> key;
    final int value;

    ControlRequest(CaptureRequest.Key<Integer> key, int value) {
      this.key = key;
      this.value = value;
    }
  }

  int getMaxFramesInFlight() {
    return maxFramesInFlight;
  }

  void setMaxFramesInFlight(int maxFramesInFlight) {
    this.maxFramesInFlight = maxFramesInFlight;
  }

  /**
   * All opening happens on the camera thread. The path is openCamera, then onOpened, then
   * createCaptureSession, then onConfigured, then onCameraReady; each failure after the device
   * opens reports an error and closes the device, whose onClosed then clears device and session.
   */
  private void openCamera(final String cameraId, final List<Surface> surfaces) {
    if (cameraThread == null) {
      cameraThread = new HandlerThread(LOG_TAG);
      cameraThread.start();
      cameraHandler = new Handler(cameraThread.getLooper());
    }

    cameraHandler.post(new Runnable() {
      @Override
      public void run() {
        final CameraManager cameraManager = (CameraManager) SdkInitProvider.getAppContext().getSystemService(Context.CAMERA_SERVICE);
        if (cameraManager == null) {
          onError(null, CameraHelper.CameraError.Error_Camera_Not_Available);
          return;
        }

        final CameraCaptureSession.StateCallback sessionStateCallback = new CameraCaptureSession.StateCallback() {

          @Override
          public void onConfigureFailed(CameraCaptureSession session) {
            // Failure handling is posted back to the handler rather than run inline, and is
            // skipped if close() has already cleared cameraHandler.
            if (cameraHandler != null) {
              cameraHandler.post(new Runnable() {
                @Override
                public void run() {
                  onError(null, CameraHelper.CameraError.Error_Configuration_Failed);
                  if (cameraDevice != null) {
                    cameraDevice.close();
                  }
                }
              });
            }
          }

          @Override
          public void onConfigured(CameraCaptureSession session) {
            captureSession = session;
            onCameraReady();
          }
        };

        final CameraDevice.StateCallback deviceStateCallback = new CameraDevice.StateCallback() {

          @Override
          public void onClosed(CameraDevice camera) {
            cameraDevice = null;
            captureSession = null;
            onCameraClosed();
          }

          @Override
          public void onDisconnected(CameraDevice camera) {
            if (cameraHandler != null) {
              cameraHandler.post(new Runnable() {
                @Override
                public void run() {
                  Camera2Wrapper.this.onError(null, CameraHelper.CameraError.Error_Camera_Disconnected);
                  if (cameraDevice != null) {
                    cameraDevice.close();
                  }
                }
              });
            }
          }

          @Override
          public void onError(CameraDevice camera, int error) {
            if (cameraHandler != null) {
              cameraHandler.post(new Runnable() {
                @Override
                public void run() {
                  Camera2Wrapper.this.onError(null, CameraHelper.CameraError.Error_IO_Exception);
                  if (cameraDevice != null) {
                    cameraDevice.close();
                  }
                }
              });
            }
          }

          @Override
          public void onOpened(CameraDevice camera) {
            cameraDevice = camera;

            // Sizes the preview texture to previewSize before the session is configured, so the
            // preview output uses the chosen resolution.
            if (previewTexture != null) {
              previewTexture.setDefaultBufferSize(previewSize.x, previewSize.y);
            }
            
            try {
              camera.createCaptureSession(surfaces, sessionStateCallback, cameraHandler);
            } catch (CameraAccessException | IllegalStateException | NullPointerException | IllegalArgumentException | UnsupportedOperationException e) {
              final Exception ex = e;

              if (cameraHandler != null) {
                cameraHandler.post(new Runnable() {
                  @Override
                  public void run() {
                    Camera2Wrapper.this.onError(ex, CameraHelper.CameraError.Error_Access_Exception);
                    if (cameraDevice != null) {
                      cameraDevice.close();
                    }
                  }
                });
              }
            }
          }
        };

        try {
          // A missing camera permission shows up here as a SecurityException and is reported as an
          // access error; no device exists to close.
          cameraManager.openCamera(cameraId, deviceStateCallback, cameraHandler);
        } catch (CameraAccessException | SecurityException e) {
            e.printStackTrace();
            onError(e, CameraHelper.CameraError.Error_Access_Exception);
        }
      }
    });
  }

  static {
    cameraSettings = new CameraConfigurator(previewSize, ImageFormat.YUV_420_888);
  }

  /**
   * Either listener may be null; the matching reader then neither acquires nor closes images.
   */
  void setFrameListeners(CaptureCallback yuvCallback, CaptureCallback rawCallback) {
    yuvListener = yuvCallback;
    rawListener = rawCallback;
  }

  private CaptureCallback yuvListener;
  private CaptureCallback rawListener;

  private void setupYuvReader() {
    // Holds up to four YUV images at the previewSize that startPreview assigned just before this
    // call.
    yuvReader = ImageReader.newInstance(previewSize.x, previewSize.y, ImageFormat.YUV_420_888, 4);
    yuvSurface = yuvReader.getSurface();
    // Each start begins with noise reduction off, whatever was set before.
    noiseReduction = false;
    yuvReader.setOnImageAvailableListener(new ImageReader.OnImageAvailableListener() {
      @Override
      public void onImageAvailable(ImageReader reader) {
        if (yuvListener != null) {
          if (yuvListener.isReady()) {
            try {
              Image image;
              image = reader.acquireLatestImage();
              if (image != null) {
                // Zero-sized images are closed; other images are forwarded only when the last
                // reported ISO is within the configurator's limit.
                if ((image.getHeight() > 0 && image.getWidth() > 0)) {
                  if (yuvListener != null) {
                    if (cameraSettings.isIsoWithinLimit(sensitivity)) {
                      yuvListener.onFrame(image, HelperCaptureFormat.YUV420P, lastResult);
                    }
                    else {
                      image.close();
                    }
                  }
                }
                else {
                  image.close();
                }
              }
            } catch (IllegalStateException ignored) { /* Catch pending close */ }
          }
          else {
            // Frame dropped
          }
        }
      }
    }, getCameraHandler());
  }

  /**
   * The configurator is run again with the raw surface when raw format was requested, otherwise
   * with the YUV surface. The session targets the preview and YUV surfaces, plus the raw surface
   * only when setupRawReader made a reader. Without a selected camera id nothing is opened and an
   * error is reported.
   */
  private void createSession() {
    cameraSettings.configure(rawFormat ? rawSurface : yuvSurface);

    String cameraId = cameraSettings.getSelectedCameraId();

    if (cameraId != null) {
      if (rawReader != null) {
        openCamera(cameraId, Arrays.asList(previewSurface, yuvReader.getSurface(), rawReader.getSurface()));
      }
      else {
        openCamera(cameraId, Arrays.asList(previewSurface, yuvReader.getSurface()));
      }
    } else {
      onError(null,  CameraHelper.CameraError.Error_Camera_Not_Available);
    }
  }

  /**
   * Pairs are split on ';' and key from value on '='. Example:
   * "sensitivityThreshold=100;imageFormat=raw" sets sensitivityThreshold and sensitivity to 100
   * and rawFormat to true. A pair without '=' is skipped and unknown keys are ignored. A
   * non-numeric threshold is logged and leaves both values unchanged, and an imageFormat other
   * than "raw" sets rawFormat false.
   */
  private void parseSettings(String settings) {
    if (settings == null) {
      return;
    }

    String[] keyValues = settings.split(";");
    for (String keyValue : keyValues) {
      String[] parsed = keyValue.split("=");
      if (parsed[0] != null && parsed.length > 1 && parsed[1] != null) {
        if (parsed[0].contentEquals("sensitivityThreshold")) {
          try {
            sensitivity = sensitivityThreshold = Integer.parseInt(parsed[1]);
          }
          catch (Exception ignored) {
            Log.e(LOG_TAG, "Failed to parse camera2 settings");
          }
        }
        else if (parsed[0].contentEquals("imageFormat")) {
          try {
              rawFormat = parsed[1].contentEquals("raw");
          }
          catch (Exception ignored) {
            Log.e(LOG_TAG, "Failed to parse camera2 settings");
          }
        }
      }
    }
  }

  /**
   * A null string from the helper leaves every setting as it was.
   */
  private void applySettings(CameraHelper helper) {
    String result = (String) helper.configureCamera(0, "");
    parseSettings(result);
  }

  /**
   * Starts a new builder from the preview template each time, so values applied earlier from the
   * control queue are not carried over. Targets every surface that exists, turns edge enhancement
   * off when the camera has edge modes, and sets AE on with continuous-picture AF. Does nothing
   * until both device and session exist; an access or state failure reports an error and closes
   * the camera.
   */
  private void applyRepeatingRequest(CameraDevice cameraDevice, CameraCaptureSession captureSession) {
    if (cameraDevice != null && captureSession != null) {
      try {
        requestBuilder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
        requestBuilder.addTarget(previewSurface);

        if (yuvReader != null) {
          requestBuilder.addTarget(yuvReader.getSurface());
        }

        if (rawReader != null) {
          requestBuilder.addTarget(rawReader.getSurface());
        }

        if (noiseReduction) {
          requestBuilder.set(CaptureRequest.NOISE_REDUCTION_MODE, CaptureRequest.NOISE_REDUCTION_MODE_HIGH_QUALITY);
        }
        else {
          requestBuilder.set(CaptureRequest.NOISE_REDUCTION_MODE, CaptureRequest.NOISE_REDUCTION_MODE_OFF);
        }

        if (cameraSettings.hasEdgeModes()) {
          requestBuilder.set(CaptureRequest.EDGE_MODE, CaptureRequest.EDGE_MODE_OFF);
        }
        requestBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON);
        requestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);

        captureSession.setRepeatingRequest(requestBuilder.build(), captureCallback, getCameraHandler());
      }
      catch (CameraAccessException | IllegalStateException e) {
        onError(e, CameraHelper.CameraError.Error_Access_Exception);
        close();
      }
    }
  }
}
