/*
 * Wraps the one active camera wrapper returned by CameraWrapperBase.get() behind an instance API.
 * The private constructor, reached only through Builder.build, creates either the Camera1
 * (CameraWrapper) or the Camera2 implementation, links that wrapper back to this helper, and
 * prepares the registered surface view. Public instance methods forward to whichever wrapper is
 * current and return neutral defaults when there is none. Package-private methods send
 * configuration requests, preview frames and errors to the caller's listeners, and fall back to
 * Manager's recommendations or an error dialog when no listener is set. Static helpers check for a
 * camera feature and permission, and map error codes to localized text.
 */
package com.talbemex.capture.camera;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.graphics.RectF;
import android.os.Build;
import android.os.Handler;
import android.view.TextureView;

import com.talbemex.dms.R;
import com.talbemex.dms.internal.SdkInitProvider;
import com.talbemex.dms.readers.Manager;

public class CameraHelper {

    /**
     * Fluent builder whose setters each return the same instance. Every listener defaults to null
     * and the level defaults to Camera2. It is created only through the static Builder() factory
     * because its constructor is private.
     */
    public static class Builder {

        private CameraDataListener dataListener;
        private CameraConfigurationListener configurationListener;
        private CameraErrorListener errorListener;
        private TextureView.SurfaceTextureListener surfaceTextureListener;
        private CameraNotifyListener notifyListener;
        /**
         * Camera2 is a request, not a guarantee: the CameraHelper constructor still falls back to
         * Camera1 when Camera2 is unavailable.
         */
        private CameraLevel cameraLevel = CameraLevel.Camera2;

        private Builder ( ) {
        }

        public CameraHelper build ( ) {
            // Each call constructs a new CameraHelper, so each call also creates a new camera
            // wrapper through the constructor's side effects.
            return new CameraHelper ( cameraLevel, dataListener, configurationListener, errorListener, notifyListener, surfaceTextureListener );
        }

        public Builder setCameraLevel ( CameraLevel level ) {
            cameraLevel = level;
            return this;
        }

        public Builder setConfigurationListener ( CameraConfigurationListener listener ) {
            configurationListener = listener;
            return this;
        }

        public Builder setDataListener ( CameraDataListener listener ) {
            dataListener = listener;
            return this;
        }

        public Builder setErrorListener ( CameraErrorListener listener ) {
            errorListener = listener;
            return this;
        }

        public Builder setNotifyListener ( CameraNotifyListener listener ) {
            notifyListener = listener;
            return this;
        }

        public Builder setSurfaceTextureListener ( TextureView.SurfaceTextureListener listener ) {
            surfaceTextureListener = listener;
            return this;
        }
    }

    public enum CameraError {
        None,
        Error_IO_Exception,
        Error_Camera_Not_Available,
        Error_Access_Exception,
        Error_No_Cameras_Available,
        Error_Camera_Already_Open,
        Error_Camera_Disconnected,
        Error_Configuration_Failed
    }

    public enum CameraLevel {
        Camera1,
        Camera2,
        Camera2_Raw,
    }

    /**
     * A static method may share its name with the nested Builder type, because Java keeps method
     * and type names in separate namespaces.
     */
    public static Builder Builder ( ) {
        return new Builder ( );
    }

    public static boolean deviceHasCamera ( ) {
        boolean hasCam;
        try {
            // A SecurityException from the feature check is turned into false, so callers never
            // see it.
            hasCam = CameraWrapper.hasCameraFeature ( SdkInitProvider.getAppContext ( ) );
        } catch ( SecurityException se ) {
            hasCam = false;
        }

        return hasCam;
    }

    /**
     * Every string comes from the application context held by SdkInitProvider, which must already
     * be set. Camera_Not_Available and No_Cameras_Available share one message. A null code throws
     * NullPointerException from the enum switch.
     */
    public static String getDescriptionForErrorCode ( CameraError code ) {
        switch ( code ) {

            case Error_Access_Exception:
                return SdkInitProvider.getAppContext ( ).getString ( R.string.error_camera_text_permission_error );

            case Error_Camera_Already_Open:
                return SdkInitProvider.getAppContext ( ).getString ( R.string.error_camera_text_already_open );

            case Error_Camera_Disconnected:
                return SdkInitProvider.getAppContext ( ).getString ( R.string.error_camera_text_disconnected );

            case Error_Camera_Not_Available:
            case Error_No_Cameras_Available:
                return SdkInitProvider.getAppContext ( ).getString ( R.string.error_camera_text_no_camera );

            case Error_Configuration_Failed:
                return SdkInitProvider.getAppContext ( ).getString ( R.string.error_camera_text_configuration_failed );

            case Error_IO_Exception:
                return SdkInitProvider.getAppContext ( ).getString ( R.string.error_camera_text_io_error );

            case None:
                return SdkInitProvider.getAppContext ( ).getString ( R.string.error_success );

            default:
                return SdkInitProvider.getAppContext ( ).getString ( R.string.error_camera_text_unknown );
        }
    }

    public static boolean haveCameraPermission ( ) {
        // Before API 23 (M), permissions are granted at install time, so the result is true
        // without a check. From M onward the runtime grant state decides.
        return ( Build.VERSION.SDK_INT < Build.VERSION_CODES.M || SdkInitProvider.getAppContext ( ).checkSelfPermission ( Manifest.permission.CAMERA ) == PackageManager.PERMISSION_GRANTED );
    }

    /**
     * dataListener and errorListener can be replaced later through setters. configurationListener
     * stays fixed after construction.
     */
    private CameraDataListener dataListener;
    private CameraConfigurationListener configurationListener;
    private CameraErrorListener errorListener;
    private final CameraLevel cameraLevel;
    /**
     * Read only by the constructor; the later setSurfaceTextureListener goes straight to the
     * registry and leaves this field unchanged.
     */
    private TextureView.SurfaceTextureListener surfaceTextureListener;

    /**
     * A configuration listener fully replaces Manager's recommendation. numAttempts and
     * currentParameters are passed through unchanged, and the returned object is handed back as
     * is.
     */
    Object configureCamera ( int numAttempts, Object currentParameters ) {
        if ( configurationListener != null ) {
            return configurationListener.onConfigureCamera ( numAttempts, currentParameters );
        }

        return Manager.getInstance ( ).getRecommendedCameraParameters ( numAttempts, currentParameters );
    }

    public int getCameraRotation ( ) {
        CameraWrapperBase camera = CameraWrapperBase.get ( );

        if ( camera != null ) {
            return camera.getOrientation ( );
        }

        // default to 90
        return 90;
    }

    /**
     * Returns null when no camera wrapper is active.
     */
    public Metadata getMetadata ( ) {
        Metadata rv = null;
        CameraWrapperBase camera = CameraWrapperBase.get ( );
        if ( camera != null ) {
            rv = camera.getMetadata ( );
        }
        return rv;
    }

    public RectF getRectForVisibleSurface ( ) {
        // When there is no registry or no registered view, the result is the unit rectangle from
        // (0,0) to (1,1).
        RectF region = new RectF ( 0.0f, 0.0f, 1.0f, 1.0f );
        CameraViewRegistry registry = CameraViewRegistry.getInstance ( );
        if ( registry != null ) {
            CameraSurfaceView view = registry.getView ( );
            if ( view != null ) {
                region = view.getVisibleRegion ( );
            }
        }
        return region;
    }

    /**
     * This method and the two torch queries return false whenever no wrapper is active.
     */
    public boolean isCameraFocusing ( ) {
        boolean focusing = false;

        CameraWrapperBase camera = CameraWrapperBase.get ( );
        if ( camera != null ) {
            focusing = camera.isFocusing ( );
        }

        return focusing;
    }

    public boolean isTorchOn ( ) {
        boolean torch = false;

        CameraWrapperBase camera = CameraWrapperBase.get ( );
        if ( camera != null ) {
            torch = camera.isTorchOn ( );
        }

        return torch;
    }

    public boolean isTorchSupported ( ) {
        boolean supported = false;

        CameraWrapperBase camera = CameraWrapperBase.get ( );
        if ( camera != null ) {
            supported = camera.isTorchSupported ( );
        }

        return supported;
    }
    /**
     * Takes effect only when the active wrapper is a Camera2Wrapper. With a Camera1 wrapper or no
     * wrapper, the count is ignored without notice.
     */
    public void setCamera2ImageBufferCount ( int count ) {
        CameraWrapperBase camera = CameraWrapperBase.get ( );
        if ( camera instanceof Camera2Wrapper ) {
            ((Camera2Wrapper) camera).setMaxFramesInFlight ( count );
        }
    }

    public void setDataListener ( CameraDataListener dataListener ) {
        this.dataListener = dataListener;
    }

    public void setErrorListener ( CameraErrorListener errorListener ) {
        this.errorListener = errorListener;
    }

    /**
     * Replaces the listener on the registry only; it has no effect when
     * CameraViewRegistry.getInstance() returns null.
     */
    public void setSurfaceTextureListener ( TextureView.SurfaceTextureListener surfaceListener ) {
        CameraViewRegistry registry = CameraViewRegistry.getInstance ( );
        if ( registry != null ) {
            registry.setListener ( surfaceListener );
        }
    }

    /**
     * Like the other forwarding methods below, this does nothing when no wrapper is active.
     */
    public void setTorch ( boolean torchState ) {
        CameraWrapperBase camera = CameraWrapperBase.get ( );
        if ( camera != null ) {
            camera.setTorch ( torchState );
        }
    }

    public void setUIHandler ( Handler handler ) {
        CameraWrapperBase camera = CameraWrapperBase.get ( );
        if ( camera != null ) {
            camera.setUIHandler ( handler );
        }
    }

    public void startPreview ( ) {
        CameraWrapperBase camera = CameraWrapperBase.get ( );
        if ( camera != null ) {
            camera.startPreview ( );
        }
    }

    public void stopPreview ( ) {
        CameraWrapperBase camera = CameraWrapperBase.get ( );
        if ( camera != null ) {
            camera.stopPreview ( );
        }
    }

    public void triggerCenterFocus ( ) {
        CameraWrapperBase camera = CameraWrapperBase.get ( );
        if ( camera != null ) {
            camera.triggerCenterFocus ( );
        }
    }

    private CameraHelper (
            CameraLevel level,
            CameraDataListener dataListener,
            CameraConfigurationListener configurationListener,
            CameraErrorListener errorListener,
            CameraNotifyListener notifyListener,
            TextureView.SurfaceTextureListener surfaceTextureListener ) {

        cameraLevel = level;
        this.dataListener = dataListener;
        this.configurationListener = configurationListener;
        this.errorListener = errorListener;
        this.surfaceTextureListener = surfaceTextureListener;

        CameraWrapperBase camera = null;

        // Camera1 is used when it is requested or when Camera2 is unavailable. For example,
        // Camera2_Raw on a device without Camera2 gets a CameraWrapper. Any other level on a
        // Camera2-capable device gets a Camera2Wrapper.
        if ( level == CameraLevel.Camera1 || ! CameraWrapperBase.isCamera2Available ( ) ) {
            camera = CameraWrapper.create ( );
        } else {
            camera = Camera2Wrapper.create ( );
        }

        // Links the new wrapper to this helper before listeners and the surface are set up.
        camera.setCameraObject ( this );

        if ( notifyListener != null ) {
            camera.addCameraListener ( notifyListener );
        }


        CameraViewRegistry registry = CameraViewRegistry.getInstance ( );
        if ( registry != null ) {
            CameraSurfaceView view = registry.getView ( );
            // The surface is initialized only once, even if several helpers are built against the
            // same registered view.
            if ( view != null && ! view.isSurfaceInitialized ( ) ) {
                view.initializeSurface ( );
            }

            // A null listener leaves any listener already on the registry in place.
            if ( this.surfaceTextureListener != null ) {
                registry.setListener ( this.surfaceTextureListener );
            }
        }
    }

    /**
     * Returns the requested level, not the implementation actually created: a Camera2 request that
     * fell back to CameraWrapper still reports Camera2.
     */
    CameraLevel getCameraLevel ( ) {
        return cameraLevel;
    }

    /**
     * Without an error listener, the error is shown as a dialog built on the camera view's
     * context (its Activity; the application context only when there is no view), using the same
     * text that getDescriptionForErrorCode gives.
     */
    void reportError ( CameraError code ) {
        if ( errorListener != null ) {
            errorListener.onError ( code );
        } else {
            CameraSurfaceView view = CameraViewRegistry.getInstance ( ).getView ( );
            // The dialog has a single OK button, which only dismisses it; nothing else follows the
            // user's response.
            new AlertDialog.Builder ( view != null ? view.getContext ( ) : SdkInitProvider.getAppContext ( ) )
                    .setTitle ( R.string.error_camera_title_general_error )
                    .setMessage ( getDescriptionForErrorCode ( code ) )
                    .setPositiveButton ( "OK",
                            new DialogInterface.OnClickListener ( ) {
                                @Override
                                public void onClick ( DialogInterface dialog, int which ) {
                                    dialog.dismiss ( );
                                }
                            } ).create ( ).show ( );
        }
    }

    void dispatchPreviewFrame ( ImageData frame ) {
        // With no data listener, frames are dropped here.
        if ( dataListener != null ) {
            dataListener.onPreviewFrame ( frame );
        }
    }

    Point configureResolution ( int rotation ) {
        // Same precedence as configureCamera: a listener replaces
        // Manager.getRecommendedResolution, and rotation is passed through unchanged.
        if ( configurationListener != null ) {
            return configurationListener.onConfigureResolution ( rotation );
        }

        return Manager.getInstance ( ).getRecommendedResolution ( rotation );
    }
}
