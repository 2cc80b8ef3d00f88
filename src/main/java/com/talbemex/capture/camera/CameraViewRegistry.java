/*
 * Process-wide holder, created on the first getInstance, for the active camera view and a surface
 * texture listener. Whichever of setView or setListener is called second attaches the listener to
 * the view, so the two can be set in either order.
 */
package com.talbemex.capture.camera;

import android.view.TextureView;

// Holds the current camera view and the surface texture listener to attach to it
class CameraViewRegistry
{
    private static CameraViewRegistry instance = null;

    private CameraSurfaceView view;
    private TextureView.SurfaceTextureListener listener;

    private CameraViewRegistry()
    {
    }

    static CameraViewRegistry getInstance()
    {
        if (null == instance)
        {
            instance = new CameraViewRegistry();
        }
        return instance;
    }

    void setView(CameraSurfaceView view)
    {
        this.view = view;
        if (view != null)
        {
            view.addSurfaceTextureListener(listener);
        }
    }

    CameraSurfaceView getView()
    {
        return view;
    }

    void setListener(TextureView.SurfaceTextureListener listener)
    {
        this.listener = listener;
        if (view != null)
        {
            view.addSurfaceTextureListener(listener);
        }
    }
}
