package com.talbemex.capture.camera;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.graphics.SurfaceTexture;
import android.os.Build;
import android.os.Handler;

import com.talbemex.dms.internal.SdkInitProvider;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Base class for camera wrappers that maintains common state across camera
 * versions (as well as provides some base-default implementations of methods
 * that aren't necessary for some camera versions).
 *
 */
public class CameraWrapperBase
{
	/**
	 * Exposes useful state of the focusing system of the camera.
	 */
	enum FocusState
	{
		Inactive, Focusing, Focused, Unfocused
	}

	FocusState focusState;
	Handler uiHandler = null;
	/**
	 * These are static, so whichever wrapper wrote them last defines the value for every caller.
	 */
	static int previewFormat;
	static Point previewSize;
	CameraHelper cameraHelper;
	SurfaceTexture previewTexture;
	/**
	 * This single current wrapper is read by get() and by both subclasses' create methods.
	 */
	static CameraWrapperBase instance;
	/**
	 * This list is already synchronized. The explicit locks around it are also needed so that
	 * iteration, as in openCamera, does not race with add or remove.
	 */
	final List<CameraNotifyListener> listeners = Collections.synchronizedList(new ArrayList<CameraNotifyListener>());

	/**
	 * Requires SdkInitProvider to have a context. Before API 23, the install-time grant is
	 * assumed.
	 */
	static boolean checkCameraPermission()
	{
		// If we're using a version of Android that's earlier than Marshmallow,
		// we can assume we have the camera permission already.
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.M ||
			SdkInitProvider.getAppContext().checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
	}

	public static CameraWrapperBase get()
	{
		return instance;
	}

	public static int getCameraOrientation()
	{
		CameraWrapperBase current = get();
		if (current != null)
		{
			return current.getOrientation();
		}

		// 90 is the default when no wrapper exists yet.
		return 90;
	}

	public static boolean isCamera2Available()
	{
		return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
				&& Camera2Wrapper.isCamera2Supported();
	}

	public static boolean useCamera2()
	{
		// Both must hold: the current instance is the Camera2 wrapper and the device supports
		// Camera2.
		return (CameraWrapperBase.get() instanceof Camera2Wrapper) && CameraWrapperBase.isCamera2Available();
	}

	public void addCameraListener(CameraNotifyListener listener)
	{
		synchronized (listeners)
		{
			listeners.add(listener);
		}
	}

	void setPreviewTexture(SurfaceTexture surfaceTexture)
	{
		this.previewTexture = surfaceTexture;
		return;
	}

	public CameraHelper getCameraObject()
	{
		return cameraHelper;
	}

	public Point getPreviewSizeAsPoint()
	{
		return previewSize;
	}

	public boolean isFocusing()
	{
		return (focusState == FocusState.Focusing);
	}

	public void removeCameraListener(CameraNotifyListener listener)
	{
		synchronized (listeners)
		{
			listeners.remove(listener);
		}
	}

	public void setCameraObject(CameraHelper cameraHelper)
	{
		this.cameraHelper = cameraHelper;
	}

	void setPreviewSize(Point size) { previewSize = size; }

	public void setUIHandler(Handler handler)
	{
		this.uiHandler = handler;
	}

	/**
	 * Reference comparison, so only the same texture object counts as current.
	 */
	boolean isPreviewTexture(SurfaceTexture producedTexture)
	{
		return (this.previewTexture == producedTexture);
	}

	boolean startPreview() { return false; }

	void stopPreview() {}

	/**
	 * Returns the angle in degrees (which will be one of {0, 90, 180, 270}) to
	 * rotate images by to correct for any orientation differences between the
	 * sensor and the screen.
	 */
	public int getAdjustedRotation()
	{
		return 0;
	}

	public Metadata getMetadata()
	{
		return null;
	}

	public int getOrientation()
	{
		return 0;
	}

	public int getPreviewFormat()
	{
		return -1;
	}

	/**
	 * Returns the rotation between the sensor and the device. The base
	 * implementation returns 0.
	 */
	public int getSensorToDeviceRotation(int rotation)
	{
		return 0;
	}

	boolean isCamera2WrapperObject()
	{
		return false;
	}

	public boolean isTorchOn()
	{
		return false;
	}

	public boolean isTorchSupported()
	{
		return false;
	}

	public void setTorch(boolean mode) {}

	protected void onCameraClosed() {}

	protected void onError(Throwable e, CameraHelper.CameraError error) {}

	public void triggerAutoFocus() {}

	public void triggerCenterFocus() {}

}
