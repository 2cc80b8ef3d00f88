/*
 * A TextureView subclass that, when built with the one- or two-argument constructor, registers
 * itself in CameraViewRegistry and becomes its own surface texture listener. When a surface
 * becomes available and the camera is not busy, it gives the texture to the current camera
 * wrapper, clears it to black, runs the parent's handling, and then calls one optional user
 * listener. If the camera is busy, the parent queues the event instead. On destruction it detaches
 * the preview texture first. The other callbacks go to the parent, then to the user listener.
 */
package com.talbemex.capture.camera;

import android.content.Context;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.opengl.EGL14;
import android.opengl.GLES20;
import android.util.AttributeSet;
import android.view.TextureView;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

public class CameraSurfaceView extends CameraTextureView2 implements TextureView.SurfaceTextureListener {

    /**
     * Holds at most one user listener; addSurfaceTextureListener replaces it rather than adding to
     * it.
     */
    private TextureView.SurfaceTextureListener userSurfaceListener;

    public CameraSurfaceView ( Context context ) {
        super ( context );
        init( null );
    }

    public CameraSurfaceView ( Context context, AttributeSet attrs ) {
        super ( context, attrs );
        init ( null );
    }

    /**
     * The non-null flag means init skips registration, so CameraHelper cannot find this view and
     * the callbacks below are not attached by this class.
     */
    public CameraSurfaceView ( Context context, AttributeSet attrs, boolean hasVideoSurface ) {
        super ( context, attrs );
        init( hasVideoSurface );
    }

    private void init ( Boolean hasVideoSurface ) {

        if ( hasVideoSurface != null ) {
            hasVideoSurface.booleanValue ( );
        } else {

            CameraWrapperBase camera = CameraWrapperBase.get(); // camera is allowed to be null

            if ( camera != null ) {
                camera.isCamera2WrapperObject();
            }

            CameraViewRegistry registry = CameraViewRegistry.getInstance();
            if ( registry != null ) {
                registry.setView ( this );
                // Makes this view receive its own callbacks, so the overrides below run. This
                // happens only when a registry exists.
                setSurfaceTextureListener ( this );
            }
        }
    }

    public void addSurfaceTextureListener ( TextureView.SurfaceTextureListener listener ) {
        userSurfaceListener = listener;
    }

    @Override
    public RectF getVisibleRegion ( ) {
        return super.getVisibleRegion ( );
    }

    @Override
    public boolean isCameraRunning ( ) {
        return super.isCameraRunning ( );
    }

    /**
     * Reports availability right away, but the callback runs later on the parent's handler, using
     * the texture and size at that moment. Calling this for a surface that is already available
     * repeats the full setup, including the clear.
     */
    public boolean notifySurfaceTextureAvailable ( ) {
        if ( isAvailable ( ) ) {
            handler.post ( new Runnable ( ) {
                @Override
                public void run ( ) {
                    onSurfaceTextureAvailable ( getSurfaceTexture ( ), getWidth ( ), getHeight ( ) );
                }
            } );
        }

        return isAvailable ( );
    }

    @Override
    public void onSurfaceTextureAvailable ( SurfaceTexture surface, int width, int height ) {
        // While the camera is busy, the event is handed to the parent's queue. No preview texture
        // is set, nothing is cleared and the user listener is not called now.
        if ( isCameraBusy ( ) ) {
            queueSurfaceAvailable ( this, surface, width, height );
        } else {
            CameraWrapperBase camera = CameraWrapperBase.get ( );
            if ( camera != null ) {
                // The texture goes to the wrapper before the clear and before the parent and user
                // listener learn of it.
                camera.setPreviewTexture ( surface );
            }

            clearSurface ( surface );
            super.onSurfaceTextureAvailable ( surface, width, height );

            if ( userSurfaceListener != null ) {
                userSurfaceListener.onSurfaceTextureAvailable ( surface, width, height );
            }
        }
    }

    @Override
    public boolean onSurfaceTextureDestroyed ( SurfaceTexture surface ) {
        CameraWrapperBase camera = CameraWrapperBase.get ( );
        if ( camera != null ) {
            // Detaches the preview from the wrapper before the parent or user listener handle the
            // destroyed texture.
            camera.setPreviewTexture ( null );
        }

        boolean destroyed = super.onSurfaceTextureDestroyed( surface );

        if ( userSurfaceListener != null ) {
            // The result is true if either side returns true. For example, parent false and user
            // true gives true, which tells TextureView to release the SurfaceTexture.
            destroyed |= userSurfaceListener.onSurfaceTextureDestroyed ( surface );
        }

        return destroyed;
    }

    @Override
    public void onSurfaceTextureSizeChanged ( SurfaceTexture surface, int width, int height ) {
        super.onSurfaceTextureSizeChanged ( surface, width, height );

        if ( userSurfaceListener != null ) {
            userSurfaceListener.onSurfaceTextureSizeChanged ( surface, width, height );
        }
    }

    @Override
    public void onSurfaceTextureUpdated ( SurfaceTexture surface ) {
        super.onSurfaceTextureUpdated ( surface );

        if ( userSurfaceListener != null ) {
            userSurfaceListener.onSurfaceTextureUpdated ( surface );
        }
    }

    /**
     * Synchronized on the view, so startCamera and stopCamera on the same view never overlap.
     */
    @Override
    public synchronized boolean startCamera ( ) {
        return super.startCamera ( );
    }

    @Override
    public synchronized void stopCamera ( ) {
        super.stopCamera ( );
    }

    // Clears the surface to opaque black using a temporary EGL context.
    private void clearSurface ( SurfaceTexture surface ) {
        if ( surface == null ) {
            return;
        }

        EGL10 egl = (EGL10) EGLContext.getEGL ( );
        EGLDisplay display = egl.eglGetDisplay ( EGL10.EGL_DEFAULT_DISPLAY );
        // A null version array is accepted by eglInitialize; the EGL version is not needed here.
        egl.eglInitialize ( display, null );

        int[] configAttribs = {
                EGL10.EGL_RED_SIZE, 8,
                EGL10.EGL_GREEN_SIZE, 8,
                EGL10.EGL_BLUE_SIZE, 8,
                EGL10.EGL_ALPHA_SIZE, 8,
                EGL10.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                EGL10.EGL_NONE, 0,
                EGL10.EGL_NONE };

        EGLConfig[] configs = new EGLConfig[1];
        // Takes the first matching RGBA8888, ES2-capable config, and creates a client version 2
        // context to match it.
        egl.eglChooseConfig ( display, configAttribs, configs, 1, new int[1] );
        EGLConfig config = configs[0];

        int[] contextAttribs = { EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL10.EGL_NONE };
        EGLContext context = egl.eglCreateContext ( display, config, EGL10.EGL_NO_CONTEXT, contextAttribs );

        EGLSurface eglSurface = egl.eglCreateWindowSurface ( display, config, surface, new int[] { EGL10.EGL_NONE } );
        egl.eglMakeCurrent ( display, eglSurface, eglSurface, context );

        GLES20.glClearColor ( 0.0f, 0.0f, 0.0f, 1.0f );
        GLES20.glClear ( GLES20.GL_COLOR_BUFFER_BIT );
        egl.eglSwapBuffers ( display, eglSurface );

        // Teardown is done in reverse: destroy the surface, unbind the context from this thread,
        // destroy the context, then terminate the display. Nothing is left current on the calling
        // thread.
        egl.eglDestroySurface ( display, eglSurface );
        egl.eglMakeCurrent ( display, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT );
        egl.eglDestroyContext ( display, context );
        egl.eglTerminate ( display );
    }
}
