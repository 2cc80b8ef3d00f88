package com.talbemex.dms.internal.readers;

/**
 * One watermark read by the native image reader, which creates it and fills its fields.
 */
public class NativeTalbemexResult {
    /**
     * Field names and types must stay unchanged, because native code sets them by name and
     * signature.
     */
    public int mIsPrivate;
    public String mPayloadPath;
    public double mFineScale;
    public double mRotation;
    public int mCenterX;
    public int mCenterY;
    public int mCoarseScale;
    public int mFineLocationX;
    public int mFineLocationY;
    public String mDecoderName;
}
