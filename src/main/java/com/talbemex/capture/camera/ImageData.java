package com.talbemex.capture.camera;

import android.hardware.camera2.CaptureResult;
import android.media.Image;

/**
 * Wrapper around image data depending on the capture mode / camera version in
 * use.
 *
 */
public class ImageData
{
	/**
	 * Actual image data. Depending on camera version and capture state this can
	 * be of one of the following forms:
	 * <p/>
	 * i) byte[] -> raw image data
	 * <p/>
	 * ii) ImagePlane[] -> buffers shared from the planes of an Image.
	 */
	public final Object mImageData;

	/**
	 * Width of the data in pixels.
	 */
	public final int mWidth;

	/**
	 * Height of the data in pixels.
	 */
	public final int mHeight;

	/**
	 * Number of bytes for a row of the image data.
	 */
	public final int mRowBytes;

	/**
	 * The pixel format for the data.
	 */
	public final HelperCaptureFormat mImageFormat;

	/**
	 * Whether the image data is a bitmap.
	 */
	public final boolean mIsBitmap;

	public float[] mGains;

	public float[] mTransform;

	public CaptureResult mCaptureMeta;

	public ImageData(Object imageData,
					 int width,
					 int height,
					 int rowBytes,
					 HelperCaptureFormat imageFormat,
					 boolean isBitmap)
	{
		this.mImageData = imageData;
		this.mWidth = width;
		this.mHeight = height;
		this.mRowBytes = rowBytes;
		this.mImageFormat = imageFormat;
		this.mIsBitmap = isBitmap;
	}

	/**
	 * Wraps each plane without copying. The row-byte count is taken from the image width, not from
	 * the planes' row stride, and the format is always YUV420P.
	 */
	public static ImageData attachToImage(Image image)
	{
		ImagePlane[] planes;
		int index;
		Image.Plane[] imagePlanes = image.getPlanes();

		planes = new ImagePlane[imagePlanes.length];
		for (index = 0; index < imagePlanes.length; ++index)
		{
			planes[index] = ImagePlane.attachToPlane(imagePlanes[index]);
		}

		return new ImageData(planes, image.getWidth(), image.getHeight(),
				image.getWidth(), HelperCaptureFormat.YUV420P, false);
	}

	/**
	 * For plane data this is only the first plane's capacity. It is 0 for any other data type, and
	 * a zero-length plane array would throw.
	 */
	public int getImageBufferSize()
	{
		int imageDataArrayLength = 0;
		if (mImageData instanceof byte[])
		{
			imageDataArrayLength = ((byte[]) mImageData).length;
		}
		else if (mImageData instanceof ImagePlane[])
		{
			imageDataArrayLength = ((ImagePlane[]) mImageData)[0].capacity();
		}

		return imageDataArrayLength;
	}

	/**
	 * Raw byte arrays always need repackaging. Plane data needs it only if some buffer is not
	 * direct, and planes with a null buffer are skipped.
	 */
	public boolean isRepackageRequired()
	{
		boolean repackageRequired = false;

		if (mImageData instanceof byte[])
		{
			repackageRequired = true;
		}
		else
		{
			if (mImageData instanceof ImagePlane[])
			{
				for (ImagePlane plane : (ImagePlane[]) mImageData)
				{
					// Repackage if any plane's buffer is not direct.
					if (plane.mPlane != null && !plane.mPlane.isDirect())
					{
						repackageRequired = true;
						break;
					}
				}
			}
		}

		return repackageRequired;
	}

	/**
	 * Replaces only the data. The dimensions, format and capture extras are shared with toCopy,
	 * and the arrays are shared by reference.
	 */
	public ImageData(Object imageData, ImageData toCopy)
	{
		this.mImageData = imageData;
		this.mWidth = toCopy.mWidth;
		this.mHeight = toCopy.mHeight;
		this.mRowBytes = toCopy.mRowBytes;
		this.mImageFormat = toCopy.mImageFormat;
		this.mIsBitmap = toCopy.mIsBitmap;

		this.mGains = toCopy.mGains;
		this.mTransform = toCopy.mTransform;
		this.mCaptureMeta = toCopy.mCaptureMeta;
	}
}
