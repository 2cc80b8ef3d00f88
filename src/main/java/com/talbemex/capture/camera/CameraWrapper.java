/*
 * Drives the legacy android.hardware.Camera from one background HandlerThread. Each public call
 * builds a Message and posts it to the worker's handler, or parks it in a queue until the looper
 * is ready. The handler maps the message to a command, and a three-state machine (closed, opened,
 * previewing) decides whether that command runs. Most camera work then happens in private methods
 * on that thread, which share the camera, the parameter cache and the torch and focus flags.
 * close() blocks its caller on a semaphore that the worker releases. Failures go to Android
 * handlers as integer messages, and listeners are told when the camera opens.
 */
package com.talbemex.capture.camera;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;
import android.view.ViewGroup;

import com.talbemex.capture.camera.blacklist.TorchBlacklist;
import com.talbemex.dms.internal.SdkInitProvider;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Semaphore;

/**
 * Implements AutoFocusCallback so that camera.autoFocus(this) delivers its result to onAutoFocus,
 * which can restore a saved focus mode.
 */
public class CameraWrapper extends CameraWrapperBase implements Camera.AutoFocusCallback
{
	private static final String LOG_TAG = "CameraWrapper";

	/**
	 * These strings match the values the Camera.Parameters focus-mode API uses for auto and
	 * continuous-picture focus.
	 */
	private final static String FOCUS_AUTO = "auto";
	private final static String FOCUS_CONTINUOUS = "continuous-picture";

	/**
	 * Message identifiers used for various Camera thread work requests.
	 */
	private static final int MSG_START_PREVIEW = 1;
	/**
	 * These values are only Message.what codes. handleMessage turns each one into a CMD_* value
	 * before the state machine sees it.
	 */
	private static final int MSG_STOP_PREVIEW = 2;
	private static final int MSG_SET_DISPLAY_ORIENTATION = 3;
	private static final int MSG_OPEN_CAMERA = 4;
	private static final int MSG_CLOSE_CAMERA = 7;
	private static final int MSG_CONFIGURE_BUFFERS = 8;
	private static final int MSG_START_AUTO_FOCUS = 9;
	private static final int MSG_START_CENTER_FOCUS = 10;
	private static final int MSG_SET_TORCH = 11;

	/**
	 * Commands handled by the worker thread's state machine.
	 */
	private static final int CMD_OPEN_CAMERA = 0;
	/**
	 * CMD_* values are only read inside dispatchCommand, which decides by commandState whether
	 * each one runs.
	 */
	private static final int CMD_START_PREVIEW = 1;
	private static final int CMD_SET_DISPLAY_ORIENTATION = 2;
	private static final int CMD_CONFIGURE_BUFFERS = 3;
	private static final int CMD_START_AUTO_FOCUS = 4;
	private static final int CMD_START_AUTO_FOCUS_WITH_AUTO_MODE = 5;
	private static final int CMD_SET_TORCH = 6;
	private static final int CMD_STOP_PREVIEW = 7;
	private static final int CMD_CLOSE_CAMERA = 8;

	/**
	 * Thread that performs Camera operations in the background.
	 */
	private class WorkerThread extends HandlerThread
	{
		/**
		 * The wrapper whose private camera methods the state machine calls, so every such call
		 * runs on this thread.
		 */
		private final CameraWrapper owner;

		/**
		 * Stays null until onLooperPrepared creates it. enqueueMessage tests it under startLock to
		 * choose between sending and queueing.
		 */
		private Handler handler;

		// 0 = closed, 1 = opened, 2 = previewing
		private int commandState;

		/**
		 * With a single permit this works as a mutex between enqueueMessage and the flush in
		 * onLooperPrepared. Without it, a message could enter pendingQueue after the flush and
		 * never be sent.
		 */
		private final Semaphore startLock;

		/**
		 * Holds requests made before the handler exists, in arrival order.
		 */
		private final ConcurrentLinkedQueue<PendingMessage> pendingQueue;

		/**
		 * Runs on the worker thread only. State 0 accepts open and torch; state 1 accepts start
		 * preview, close, orientation and torch; state 2 accepts stop preview, close, torch, focus,
		 * buffers and orientation. Any other command is dropped without effect.
		 */
		private void dispatchCommand(int command, Object payload)
		{
			// This becomes true only when an open succeeds or a close releases the camera. The
			// check after the switch uses it to free the caller of an unhandled close.
			boolean consumed = false;

			switch (commandState)
			{
				case 1:
				{
					switch (command)
					{
						case CMD_START_PREVIEW:
						{
							// Start the camera preview.
							owner.startCameraPreview();
							// The state advances without checking previewRunning. In state 2 a
							// second start command is dropped.
							commandState = 2;
							break;
						}
						case CMD_CLOSE_CAMERA:
						{
							// The payload is the Semaphore created by close(). releaseCamera
							// releases it once the camera is freed.
							if (payload != null)
							{
								owner.releaseCamera((Semaphore) payload);
								commandState = 0;
								consumed = true;
							}
							break;
						}
						case CMD_SET_DISPLAY_ORIENTATION:
						{
							if (payload != null)
							{
								owner.updateDisplayOrientation();
							}
							break;
						}
						case CMD_SET_TORCH:
						{
							// The payload is the Boolean that requestTorch autoboxed into msg.obj.
							if (payload != null)
							{
								owner.setTorchState((Boolean) payload);
							}
							break;
						}
					}
					break;
				}
				case 0:
				{
					switch (command)
					{
						case CMD_OPEN_CAMERA:
						{
							// Open the requested camera.
							if (payload != null)
							{
								OpenRequest request = (OpenRequest) payload;
								// openCamera also returns true when the camera is already open. On
								// false the state stays 0, so a later open request tries again.
								consumed = owner.openCamera(request.texture, request.container, request.handler);
								if (consumed)
								{
									commandState = 1;
								}
							}
							break;
						}
						case CMD_SET_TORCH:
						{
							if (payload != null)
							{
								// With no camera, applyTorchMode does nothing and torchPending
								// stays true. For example, setTorch(true) before open is applied
								// by startCameraPreview once the preview starts.
								owner.setTorchState((Boolean) payload);
							}
							break;
						}
					}
					break;
				}
				// A close while previewing stops the preview first and then releases the camera, as
				// in state 1.
				case 2:
				{
					switch (command)
					{
						case CMD_STOP_PREVIEW:
						{
							// Stop the camera preview.
							owner.stopCameraPreview();
							// Returning to state 1 keeps the camera open, so the preview can
							// restart without reopening.
							commandState = 1;
							break;
						}
						case CMD_CLOSE_CAMERA:
						{
							if (payload != null)
							{
								// The preview is stopped before release, so closing from state 2
								// runs the same teardown as a stop followed by a close.
								owner.stopCameraPreview();
								owner.releaseCamera((Semaphore) payload);
								commandState = 0;
								consumed = true;
							}
							break;
						}
						case CMD_SET_TORCH:
						{
							if (payload != null)
							{
								owner.setTorchState((Boolean) payload);
							}
							break;
						}
						case CMD_START_AUTO_FOCUS:
						{
							// Focus requests are acted on only while previewing. In states 0 and 1
							// they are dropped.
							owner.startAutoFocus();
							break;
						}
						case CMD_START_AUTO_FOCUS_WITH_AUTO_MODE:
						{
							owner.startAutoFocusWithAutoMode();
							break;
						}
						case CMD_CONFIGURE_BUFFERS:
						{
							// Set up the preview callback buffers.
							owner.enablePreviewCallback();
							break;
						}
						case CMD_SET_DISPLAY_ORIENTATION:
						{
							if (payload != null)
							{
								owner.updateDisplayOrientation();
							}
							break;
						}
					}
					break;
				}
			}

			// A close the state machine did not consume, for example one arriving in state 0,
			// still releases its semaphore so close() does not wait forever.
			if (!consumed && command == CMD_CLOSE_CAMERA)
			{
				Semaphore semaphore = (Semaphore) payload;
				if (semaphore != null)
				{
					semaphore.release();
				}
			}
		}

		WorkerThread(CameraWrapper owner)
		{
			super("CameraWorkerThread");
			this.owner = owner;
			commandState = 0;
			// One permit, so acquire and release bracket a critical section.
			startLock = new Semaphore(1);
			pendingQueue = new ConcurrentLinkedQueue<>();
		}

		private void enqueueMessage(int what, Object payload)
		{
			try
			{
				// If the wait is interrupted, the message is neither sent nor queued.
				startLock.acquire();

				if (handler != null)
				{
					handler.obtainMessage(what, payload).sendToTarget();
				}
				else
				{
					// The looper is not prepared yet, so the request waits here for
					// onLooperPrepared to send it.
					pendingQueue.add(new PendingMessage(what, payload));
				}
			}
			catch (InterruptedException e)
			{
				e.printStackTrace();
			}
			finally
			{
				startLock.release();
			}
		}

		/**
		 * Worker Thread Lifecycle & Messaging
		 */
		@Override
		protected void onLooperPrepared()
		{
			super.onLooperPrepared();

			try
			{
				// The lock is held while the handler is created and the queue is flushed, so any
				// concurrent enqueueMessage waits. Queued requests therefore reach the looper
				// before newer ones.
				startLock.acquire();

				// Bound to this thread's looper, so handleMessage and every camera call it makes
				// run on the worker thread.
				handler = new Handler(getLooper())
				{
					@Override
					public void handleMessage(Message msg)
					{
						switch (msg.what)
						{
							case MSG_CLOSE_CAMERA:
							{
								dispatchCommand(CMD_CLOSE_CAMERA, msg.obj);
								break;
							}
							case MSG_START_PREVIEW:
							{
								dispatchCommand(CMD_START_PREVIEW, null);
								break;
							}
							case MSG_STOP_PREVIEW:
							{
								dispatchCommand(CMD_STOP_PREVIEW, null);
								break;
							}
							case MSG_CONFIGURE_BUFFERS:
							{
								dispatchCommand(CMD_CONFIGURE_BUFFERS, null);
								break;
							}
							case MSG_START_AUTO_FOCUS:
							{
								dispatchCommand(CMD_START_AUTO_FOCUS, null);
								break;
							}
							case MSG_START_CENTER_FOCUS:
							{
								dispatchCommand(CMD_START_AUTO_FOCUS_WITH_AUTO_MODE, null);
								break;
							}
							case MSG_OPEN_CAMERA:
							{
								OpenRequest request = (OpenRequest) msg.obj;
								dispatchCommand(CMD_OPEN_CAMERA, request);
								break;
							}
							case MSG_SET_TORCH:
							{
								dispatchCommand(CMD_SET_TORCH, msg.obj);
								break;
							}
							case MSG_SET_DISPLAY_ORIENTATION:
							{
								dispatchCommand(CMD_SET_DISPLAY_ORIENTATION, null);
								break;
							}
							default:
								super.dispatchMessage(msg);
						}
					}
				};

				PendingMessage pending;

				// Drains in FIFO order, keeping the order the requests were made in.
				while ((pending = pendingQueue.poll()) != null)
				{
					handler.obtainMessage(pending.what, pending.payload).sendToTarget();
				}
			}
			catch (InterruptedException e)
			{
				e.printStackTrace();
			}
			finally
			{
				startLock.release();
			}
		}

		/**
		 * Methods used by clients for messaging
		 */
		void requestStartPreview()
		{
			enqueueMessage(MSG_START_PREVIEW, null);
		}

		void requestTorch(boolean state)
		{
			// The boolean is boxed into msg.obj and cast back to Boolean in dispatchCommand.
			enqueueMessage(MSG_SET_TORCH, state);
		}

		void requestOpen(OpenRequest request)
		{
			enqueueMessage(MSG_OPEN_CAMERA, request);
		}

		void requestPreviewCallback()
		{
			enqueueMessage(MSG_CONFIGURE_BUFFERS, null);
		}

		/**
		 * The semaphore travels as the message payload and is released on the worker once the
		 * close is handled or dropped.
		 */
		void requestClose(Semaphore semaphore)
		{
			try
			{
				// Drops start and open messages still waiting in the handler queue, so they cannot
				// run after the close. Messages still in pendingQueue are not touched.
				handler.removeMessages(MSG_START_PREVIEW);
				handler.removeMessages(MSG_OPEN_CAMERA);
			}
			catch (NullPointerException e)
			{
				// Before onLooperPrepared the handler is null. The NullPointerException is logged,
				// and the close is then queued like any other request.
				e.printStackTrace();
			}

			enqueueMessage(MSG_CLOSE_CAMERA, semaphore);
		}

		void requestStopPreview()
		{
			enqueueMessage(MSG_STOP_PREVIEW, null);
		}

		void requestAutoFocus()
		{
			enqueueMessage(MSG_START_AUTO_FOCUS, null);
		}

		void requestCenterFocus()
		{
			enqueueMessage(MSG_START_CENTER_FOCUS, null);
		}
	}

	/**
	 * Bundles the three open arguments into one object, because a Message carries a single obj.
	 */
	private class OpenRequest
	{
		SurfaceTexture texture;
		ViewGroup container;
		android.os.Handler handler;

		OpenRequest()
		{
		}
	}

	/**
	 * Probes by opening the default camera and releasing it at once. Camera.open throws
	 * RuntimeException when it cannot connect, and that maps to false.
	 */
	private static boolean isCameraAvailable()
	{
		try
		{
			Camera c = Camera.open();

			if (c != null)
			{
				c.release();
				return true;
			}
		}
		catch (RuntimeException e)
		{
			// Fall through to return false.
		}
		return false;
	}

	/***
	 * Checks if the specified Android device has a camera feature. This doesn't mean that we have
	 * permission to access the camera, just that it's expected that the camera exists and can be
	 * used.
	 *
	 * @param context
	 * Context to use when fetching system features.
	 * @return {@code true} if the device is expected to have a camera.
	 */
	static boolean hasCameraFeature(Context context)
	{
		// FEATURE_CAMERA_ANY exists from API 17 (JELLY_BEAN_MR1). Older devices fall back to the
		// open-and-release probe.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
		{
			return context.getPackageManager()
				.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY);
		}

		return isCameraAvailable();
	}

	//region Singleton creation

	private static int displayOrientation = -1;
	/**
	 * Taken from the parameters at open and used by enablePreviewCallback to size the frame
	 * buffers.
	 */
	private Camera.Size cameraPreviewSize;
	private boolean torchSupported;
	/**
	 * Torch state
	 */
	private boolean torchPending = false;
	/**
	 * The requested torch state. torchPending marks it as not yet written to the camera.
	 */
	private boolean torchOn = false;
	/**
	 * The focus mode in effect before startAutoFocusWithAutoMode switched to auto. onAutoFocus
	 * puts it back.
	 */
	private String savedFocusMode;
	private boolean focusRestorePending = false;
	private boolean autoFocusSupported = false;
	/**
	 * Set once an open has computed torchSupported. Until then, isTorchSupported checks the cached
	 * parameters itself.
	 */
	private boolean torchChecked = false;
	/**
	 * The last parameters read from or written to the camera. It is cleared on release, and the
	 * public getters read it from other threads.
	 */
	private Camera.Parameters cachedParameters;
	private PixelFormat previewPixelFormat = null;
	private Camera camera = null;
	private boolean previewRunning = false;
	private final PreviewFrameCallback previewCallback = new PreviewFrameCallback();
	private WorkerThread workerThread;

	private CameraWrapper()
	{
		focusState = FocusState.Focused;

		// The thread starts here, but its handler appears only when onLooperPrepared runs.
		// Requests made before that go through pendingQueue.
		workerThread = new WorkerThread(this);
		workerThread.start();
	}

	public static CameraWrapper create()
	{
		if (instance == null)
		{
			instance = new CameraWrapper();
		}
		return (CameraWrapper) instance;
	}

	public static CameraWrapper get()
	{
		return (CameraWrapper) instance;
	}
	//endregion

	//region Camera operations

	private void startCameraPreview()
	{
		// A no-op with no camera or while already previewing, so a repeated start does not restart
		// the preview.
		if (camera == null || previewRunning)
		{
			return;
		}

		try
		{
			camera.startPreview();
			previewRunning = true;
			// Applies a torch request that arrived before the preview was running.
			if (torchPending)
			{
				applyTorchMode();
			}
		}
		catch (RuntimeException e)
		{
			// The field is read once into a local, so it cannot change between the null check and
			// the send. Code 103 is also the one openCamera sends when configuration fails.
			Handler localHandler = uiHandler;
			if (localHandler != null)
			{
				localHandler.obtainMessage(103)
					.sendToTarget();
			}

			e.printStackTrace();
		}
	}

	private void stopCameraPreview()
	{
		if (camera == null || !previewRunning) return;

		try
		{
			// Any autofocus in progress is cancelled first. Errors are ignored, so teardown always
			// reaches stopPreview.
			camera.cancelAutoFocus();
		}
		catch (Exception exception)
		{
			// Ignored.
		}
		camera.stopPreview();
		// Clears the frame callback, so previewCallback gets no more frames until
		// enablePreviewCallback runs again.
		camera.setPreviewCallback(null);

		previewRunning = false;
		// The torch flags are reset, so after a restart the torch must be requested again.
		torchOn = false;
		torchPending = false;
	}

	private void startAutoFocus()
	{
		try
		{
			if ((autoFocusSupported) && (camera != null))
			{
				// Cancels any earlier cycle so that only the new one reports to onAutoFocus.
				camera.cancelAutoFocus();
				camera.autoFocus(this);
			}
		}
		catch (Exception e)
		{
			Log.e(LOG_TAG, "CameraWrapper.TriggerAutoFocus", e);
		}
	}

	private void startAutoFocusWithAutoMode()
	{
		try
		{
			if ((autoFocusSupported) && (camera != null))
			{
				camera.cancelAutoFocus();

				// Mark that focus mode needs to be restored after autofocus.
				focusRestorePending = true;

				// Save current focus mode.
				cachedParameters = camera.getParameters();
				savedFocusMode = cachedParameters.getFocusMode();

				// Set focus to auto.
				setFocusMode(FOCUS_AUTO);

				// Tigger autofocus.
				camera.autoFocus(this);
			}
		}
		catch (Exception e)
		{
			Log.e(LOG_TAG, "CameraWrapper.TriggerAutoFocus", e);
		}
	}

	private boolean isAutoFocusSupported()
	{
		return isFocusModeSupported(FOCUS_AUTO);
	}

	/**
	 * Blocks until the worker handles the close. Calling it on the worker thread would wait on a
	 * permit that only that thread can release.
	 */
	public void close()
	{
		// Release camera
		Semaphore semaphore = new Semaphore(0);

		workerThread.requestClose(semaphore);

		try
		{
			semaphore.acquire();
		}
		catch (InterruptedException e)
		{
			e.printStackTrace();
		}
	}

	public void configureCameraBuffers()
	{
		workerThread.requestPreviewCallback();
	}

	public Camera.Parameters getCachedParameters()
	{
		return cachedParameters;
	}

	@Override
	public Metadata getMetadata()
	{
		// Null while the camera is closed, because releaseCamera clears cachedParameters.
		if (cachedParameters != null)
		{
			return new Metadata(cachedParameters);
		}
		return null;
	}

	@Override
	public int getOrientation()
	{
		// This is -1 until updateDisplayOrientation first runs, and again after a release or a
		// failed texture attach.
		return displayOrientation;
	}

	@Override
	public int getPreviewFormat()
	{
		// Queries the live camera rather than cachedParameters.
		return camera.getParameters().getPreviewFormat();
	}

	@Override
	public Point getPreviewSizeAsPoint()
	{
		if (cachedParameters == null)
		{
			return null;
		}
		else
		{
			return new Point(cachedParameters.getPreviewSize().width, cachedParameters.getPreviewSize().height);
		}
	}

	@Override
	public boolean isTorchOn()
	{
		try
		{
			if (cachedParameters != null)
			{
				// Reads the cached parameters, so this reports the last applied flash mode. A
				// pending request does not count until applyTorchMode succeeds.
				String flashString = cachedParameters.getFlashMode();

				if ((flashString != null) && !flashString.isEmpty())
				{
					return (flashString.compareToIgnoreCase(Camera.Parameters.FLASH_MODE_TORCH) == 0);
				}
			}
		}
		catch (Exception e)
		{
			Log.e(LOG_TAG, "CameraWrapper.IsTorchOn", e);
		}
		return false;
	}

	@Override
	public boolean isTorchSupported()
	{
		boolean result = torchSupported;

		// If the check at open time hasn't run yet, check using the cached parameters.
		if (!torchChecked && cachedParameters != null)
		{
			result = supportsTorch(cachedParameters);
		}

		return result;
	}

	/***
	 * Callback from autofocus.
	 *
	 * @param success
	 * Did the camera autofocus.
	 * @param camera
	 * Camera that is focusing.
	 */
	@Override
	public void onAutoFocus(boolean success,
							Camera camera)
	{
		try
		{
			// Uses the wrapper's own camera field rather than the callback argument.
			if ((this.camera != null))
			{
				this.camera.cancelAutoFocus();

				// The flag is cleared before a second autoFocus runs in the restored mode, so that
				// second callback does not restore again.
				if (focusRestorePending)
				{
					// Restore previous mode.
					focusRestorePending = false;
					setFocusMode(savedFocusMode);
					this.camera.autoFocus(this);
				}
			}
		}
		catch (Exception e)
		{
			Log.e(LOG_TAG, "CameraWrapper.onAutoFocus", e);
		}
	}

	public void open(SurfaceTexture texture,
						ViewGroup container,
						android.os.Handler handler)
	{
		OpenRequest request = new OpenRequest();

		request.texture = texture;
		request.container = container;
		request.handler = handler;

		workerThread.requestOpen(request);
	}

	@Override
	public void setTorch(boolean on)
	{
		workerThread.requestTorch(on);
	}

	@Override
	public boolean startPreview()
	{
		workerThread.requestStartPreview();
		// This returns true once the request is queued. The preview starts later on the worker,
		// and a failure there is sent to uiHandler.
		return true;
	}

	@Override
	public void stopPreview()
	{
		workerThread.requestStopPreview();
	}

	@Override
	public void triggerAutoFocus()
	{
		workerThread.requestAutoFocus();
	}

	@Override
	public void triggerCenterFocus()
	{
		workerThread.requestCenterFocus();
	}


	private void applyTorchMode()
	{
		if (torchPending)
		{
			try
			{
				if (camera != null)
				{
					// fetchParameters also refreshes cachedParameters as it reads.
					Camera.Parameters params = fetchParameters();
					if (params != null)
					{
						if (torchOn)
						{
							params.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
						}
						else
						{
							params.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
						}

						// Autofocus is cancelled before the flash mode is written.
						camera.cancelAutoFocus();
						camera.setParameters(params);

						if (uiHandler != null)
						{
							uiHandler.sendEmptyMessage(100);
						}

						// torchPending clears only after setParameters succeeds. After a
						// RuntimeException the request stays pending, and the next preview start
						// retries it.
						torchPending = false;

						// Cache latest parameters.
						cachedParameters = params;
					}
				}
			}
			catch (RuntimeException e)
			{
				Log.e(LOG_TAG, "Failed to set camera parameters");
				e.printStackTrace();
			}
		}
	}

	private void enablePreviewCallback()
	{
		if (camera != null && previewRunning)
		{
			// Uses the static previewFormat and the size recorded by openCamera.
			previewCallback.storeFrameInfo(previewFormat, cameraPreviewSize);

			// The buffer holds width times height pixels at bitsPerPixel bits each. For example, a
			// 640x480 preview at 12 bits per pixel gives 640*480*12/8 = 460800 bytes.
			int bufferSize = ((cameraPreviewSize.width * cameraPreviewSize.height) * previewPixelFormat.bitsPerPixel) / 8;
			byte[] buffer;
			int numBuffersSubmitted = 0;
			int numBuffersTotal = 3;

			for (int count = 0; count < numBuffersTotal; count++)
			{
				buffer = null;
				try
				{
					buffer = new byte[bufferSize];
				}
				catch (OutOfMemoryError exception)
				{
					// If allocation runs out of memory, that buffer is skipped after a GC request,
					// and the loop still tries the remaining ones.
					System.gc();
				}

				if (buffer != null)
				{
					camera.addCallbackBuffer(buffer);
					++numBuffersSubmitted;
				}
			}

			// Any buffer at all enables the buffered callback. Zero buffers fall back to the
			// callback that allocates per frame.
			if (numBuffersSubmitted != 0)
			{
				// If we managed to add at least one buffer, then use the buffer callback.
				camera.setPreviewCallbackWithBuffer(previewCallback);
			}
			else
			{
				// If we didn't manage to add any buffers, set the callback without buffer.
				camera.setPreviewCallback(previewCallback);
			}
		}
	}

	/**
	 * Has a side effect: a successful read replaces cachedParameters. It returns null with no
	 * camera or when getParameters throws.
	 */
	private Camera.Parameters fetchParameters()
	{
		try
		{
			if (camera != null)
			{
				cachedParameters = camera.getParameters();
				return cachedParameters;
			}
		}
		catch (Exception exception)
		{
			// Ignored.
		}

		return null;
	}

	private void updateDisplayOrientation()
	{
		//
        // Sanity check.
        //
        if (camera == null)
        {
            return;
        }

        //
        // Calculate display rotation.
        //
        Camera.CameraInfo info = new Camera.CameraInfo();
        // CAMERA_FACING_BACK is used as the camera id here. Its value is 0, the same id openCamera
        // opens.
        Camera.getCameraInfo(Camera.CameraInfo.CAMERA_FACING_BACK, info);

        // Start with the sensor orientation.
        int degrees = info.orientation;

        // The screen rotation is fixed at 0, so the result equals the sensor orientation. For
        // example, a sensor at 90 gives (90 - 0 + 360) % 360 = 90.
        int screenRotation = 0;

		degrees = (degrees - screenRotation + 360) % 360;

		// The -1 sentinel forces the first call after open to set the orientation. Later calls
		// skip setDisplayOrientation when the value is unchanged.
		if ((displayOrientation == -1) || (degrees != displayOrientation))
		{
			camera.setDisplayOrientation(degrees);

			displayOrientation = degrees;
		}
	}

	private boolean supportsTorch(Camera.Parameters params)
	{
		boolean modelSupported;
		try
		{
			// getSupportedFlashModes returns null when the camera reports no flash modes.
			List<String> flashModes = params.getSupportedFlashModes();
			if (flashModes == null)
			{
				return false;
			}

			modelSupported = flashModes.contains(Camera.Parameters.FLASH_MODE_TORCH);
		}
		catch (Exception exception)
		{
			return false;
		}

		if (!modelSupported)
		{
			return false;
		}

		// Torch support needs both the flash mode and a model check.
		return TorchBlacklist.isSupported(Build.MODEL);
	}

	private boolean isFocusModeSupported(String focusMode)
	{
		try
		{
			if (camera != null)
			{
				Camera.Parameters params = fetchParameters();

				if (params != null)
				{
					List<String> supportedFocusModes = params.getSupportedFocusModes();

					// A null or empty list means no mode is supported.
					if (supportedFocusModes != null && supportedFocusModes.size() > 0)
					{
						return supportedFocusModes.contains(focusMode);
					}
					else
					{
						return false;
					}
				}
			}
		}
		catch (Exception e)
		{
			Log.e(LOG_TAG, "CameraWrapper.isFocusModeSupported", e);
		}

		return false;
	}

	/**
	 * Opens a connection to the camera and sets it up as required.
	 *
	 * @param texture
	 * SurfaceTexture to show a preview in.
	 * @param container
	 * Parent view of the texture view.
	 * @param handler
	 * Recipient of error messages from us.
	 * @return True if the camera was opened and configured successfully. False
	 * if we were unable to connect to the camera.
	 */
	private boolean openCamera(SurfaceTexture texture,
								ViewGroup container,
								android.os.Handler handler)
	{
		// A second open leaves the existing camera in place and counts as success, so the state
		// machine still moves to opened.
		if (camera != null)
		{
			Log.e(LOG_TAG, "Attempting to open camera that is already open.");
			return true;
		}

		// Clears any UI handler set earlier. Open errors go to the handler argument, and uiHandler
		// stays null until setUIHandler is called again.
		this.uiHandler = null;

		// Acquire the Camera.
		boolean connected = false;
		if (hasCameraFeature(SdkInitProvider.getAppContext()))
		{
			// Up to three attempts, each failure followed by a one-second sleep. Three failures
			// therefore hold the worker for about three seconds before reporting 101.
			for (int i = 0; i < 3; ++i)
			{
				try
				{
					camera = Camera.open(0);
				}
				catch (Exception e)
				{
					// Ignore and retry.
					camera = null;
				}

				if (camera != null)
				{
					connected = true;
					break;
				}
				else
				{
					try
					{
						Thread.sleep(1000);
					}
					catch (java.lang.InterruptedException ex)
					{
						// Ignore
					}
				}
			}
		}

		//
		// Couldn't acquire camera.
		//
		if (!connected)
		{
			Log.e(LOG_TAG, "Couldn't acquire camera");

			torchSupported = false;

			handler.obtainMessage(101).sendToTarget();
			return false;
		}

		Camera.Parameters parameters;

		try
		{
			// Configure the camera through the CameraHelper.
			parameters = (Camera.Parameters) cameraHelper.configureCamera(Camera.CameraInfo.CAMERA_FACING_BACK, camera.getParameters());
		}
		catch (Exception ex)
		{
			Log.e(LOG_TAG, "Error getting camera parameters");

			// The camera is released, so a later open request opens it again.
			camera.release();
			camera = null;
			handler.obtainMessage(103).sendToTarget();
			return false;
		}

		// Use continuous focus if supported.
		if (isFocusModeSupported(FOCUS_CONTINUOUS))
		{
			parameters.setFocusMode(FOCUS_CONTINUOUS);
		}

		previewPixelFormat = new PixelFormat();
		// Fills previewPixelFormat with the format's bit depth, which enablePreviewCallback uses
		// to size buffers.
		PixelFormat.getPixelFormatInfo(parameters.getPreviewFormat(), previewPixelFormat);

		// The base configuration is applied first, so an exception from the extra key below does
		// not undo it.
		camera.setParameters(parameters);
		try
		{
			parameters.set("denoise","denoise-off");
			camera.setParameters(parameters);
		}
		catch(Throwable exception)
		{
			Log.e(LOG_TAG, "Exception while setting denoise parameter, ignoring the exception & continuing",
					exception);
		}

		// Set the display orientation of the camera.
		updateDisplayOrientation();

		try
		{
			// The preview is stopped before the texture is attached.
			camera.stopPreview();
			camera.setPreviewTexture(texture);
		}
		catch (IOException e)
		{
			// Only report the error if the texture is still the current preview texture.
			if (isPreviewTexture(texture))
			{
				// Fire message that the camera couldn't connect to the surfaceTexture window.
				handler.obtainMessage(102).sendToTarget();

				// Report the error to the cameraHelper.
				CameraHelper helper = cameraHelper;
				if (helper != null)
				{
					helper.reportError(CameraHelper.CameraError.Error_IO_Exception);
				}

				e.printStackTrace();
			}

			// Releases the camera and returns false, the same as the configuration failure above;
			// the next open sets the display orientation again.
			camera.release();
			camera = null;
			displayOrientation = -1;
			return false;
		}

		// Parameters are re-read after every set, so format, size and support checks reflect what
		// the camera accepted.
		parameters = fetchParameters();

		previewFormat = parameters.getPreviewFormat();
		cameraPreviewSize = parameters.getPreviewSize();

		autoFocusSupported = isAutoFocusSupported();
		torchSupported = supportsTorch(parameters);
		torchChecked = true;

		cachedParameters = parameters;

		// Notify all listeners.
		synchronized (listeners)
		{
			for (CameraNotifyListener listener : listeners)
			{
				try
				{
					// A listener exception is swallowed, so one listener cannot stop the rest or
					// fail the open.
					listener.onCameraAvailable();
				}
				catch (Exception exception)
				{
					// Ignore all exceptions.
				}
			}
		}

		return true;
	}

	private void releaseCamera(Semaphore semaphore)
	{
		// With no camera this does nothing, including leaving the semaphore unreleased.
		if (camera != null)
		{
			try
			{
				camera.cancelAutoFocus();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}

			camera.release();
			camera = null;
			// These are reset so the next open sets the orientation again, and the getters return
			// null while the camera is closed.
			displayOrientation = -1;
			cachedParameters = null;

			// Unblocks the close() caller waiting on this semaphore.
			semaphore.release();
		}
	}

	private void setTorchState(boolean on)
	{
		torchOn = on;
		// Marks the request as pending so that, if applying fails or no camera is open yet,
		// startCameraPreview applies it later.
		torchPending = true;
		applyTorchMode();
	}

	private void setFocusMode(String mode)
	{
		try
		{
			// The support check itself refreshes cachedParameters. An unsupported mode leaves the
			// camera unchanged.
			if (isFocusModeSupported(mode) && (camera != null))
			{
				Camera.Parameters params = fetchParameters();
				if (params != null)
				{
					params.setFocusMode(mode);
					camera.setParameters(params);

					// Saved the last set parameters.
					cachedParameters = params;
				}
			}
		}
		catch (Exception e)
		{
			Log.e(LOG_TAG, "CameraWrapper.SetFocusMode", e);
		}
	}

	@Override
	public int getSensorToDeviceRotation(int rotation)
	{
		return 0;
	}

	@Override
	protected boolean isCamera2WrapperObject()
	{
		return false;
	}
	//endregion

	private class PendingMessage
	{
		/**
		 * The what code and payload saved for a request made before the handler existed.
		 */
		final int what;
		final Object payload;

		PendingMessage(int what, Object payload)
		{
			this.what = what;
			this.payload = payload;
		}
	}
}
