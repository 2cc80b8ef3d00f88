package com.talbemex.dms.readers;

import android.graphics.RectF;

import java.util.concurrent.locks.ReentrantLock;

/**
 * Common state of the readers: the symbology mask, the options and the lock that orders their
 * actions. Subclasses call initialize() or createDetectors() once their own fields are set.
 */
public abstract class BaseReader {

    public interface Symbology {
        boolean withinMask(int mask);
    }

    /**
     * Each value owns one bit, so a mask is the OR of its symbologies; 0x50 holds UPCA (0x10) and
     * EAN13 (0x40).
     */
    public enum ImageSymbology implements Symbology {
        Image_Talbemex(0x1),
        Image_1D_UPCA(0x10),
        Image_1D_UPCE(0x20),
        Image_1D_EAN13(0x40),
        Image_1D_EAN8(0x80),
        Image_1D_Code39(0x100),
        Image_1D_Code128(0x200),
        Image_1D_DataBar(0x400),
        Image_1D_DataBar_Expanded(0x800),
        Image_QRCode(0x10000),
        Image_1D_ITF_GTIN_14(0x80000),
        Image_1D_ITF_Variable(0x100000);

        private final int bit;

        ImageSymbology(int bit) {
            this.bit = bit;
        }

        @Override
        public boolean withinMask(int mask) {
            return (mask & bit) != 0;
        }

        /**
         * Returns the widened mask; the argument is not changed.
         */
        public int addSymbology(int mask) {
            return mask | bit;
        }
    }

    public enum AudioSymbology implements Symbology {
        Audio_Talbemex(0x1000000);

        private final int bit;

        AudioSymbology(int bit) {
            this.bit = bit;
        }

        @Override
        public boolean withinMask(int mask) {
            return (mask & bit) != 0;
        }
    }

    /**
     * Undefined lies within no mask, not even one with every bit set.
     */
    public enum UndefinedSymbology implements Symbology {
        Undefined;

        @Override
        public boolean withinMask(int mask) {
            return false;
        }
    }

    public enum ReaderType {
        /**
         * 0x190FF1 is the OR of every ImageSymbology bit and 0x1000000 the audio bit; a new
         * symbology needs its bit added here too.
         */
        ImageReader(0x190FF1),
        AudioReader(0x1000000);

        private final int mask;

        ReaderType(int mask) {
            this.mask = mask;
        }
    }

    public enum ResultType {
        Image, Audio
    }

    public enum ImageDetectionType {
        Default
    }

    public enum ReaderError {
        None,
        Error_Invalid_License_Key,
        Error_No_Valid_Symbology,
        Error_Invalid_Symbology,
        Error_Unsupported_Audio_Format,
        Error_Unsupported_Bitmap_Format,
        Error_Unsupported_Read_Type,
        Error_Allocation_Failed,
        Error_Missing_Module,
        Error_Invalid_Image_Region,
        Error_Not_Initialized
    }

    protected int mSymbologyMask;
    protected ReaderOptions mOptions;
    protected boolean mAllowScheduling;
    protected final ReentrantLock mActionLock = new ReentrantLock();

    /**
     * Non-null options go to the Manager instance while the reader is built, before any subclass
     * field is set.
     */
    protected BaseReader(int symbologyMask, ReaderOptions options) {
        mSymbologyMask = symbologyMask;
        mOptions = options;
        if (options != null) {
            Manager.getInstance().applyOptions(options);
        }
    }

    /**
     * These hooks do nothing here; subclasses override the ones they need.
     */
    public void clearCache() {
    }

    protected void createDetectors() throws ReaderException {
    }

    protected void initialize() throws ReaderException {
    }

    public void release() {
    }

    protected void releaseDetectors() {
    }

    public void setAllowPerformanceScheduling(boolean allow) {
        mAllowScheduling = allow;
    }

    public int getSymbologies() {
        return mSymbologyMask;
    }

    /** True when the mask holds at least one symbology of the given reader type. */
    protected boolean validateSymbologies(int mask, ReaderType type) {
        // For mask 0x40: 0x40 & 0x190FF1 is 0x40, true for ImageReader; 0x40 & 0x1000000 is 0,
        // false for AudioReader.
        return (mask & type.mask) != 0;
    }

    /**
     * A region is a non-empty rectangle in fractions of the frame. Strictly it must lie inside the
     * unit square; otherwise it is clipped in place to the unit square and must overlap it.
     */
    protected boolean isValidRegion(RectF region, boolean nonStrict) {
        // The negated comparisons also reject NaN edges, since any comparison with NaN is false.
        if (region == null || !(region.left < region.right) || !(region.top < region.bottom)) {
            return false;
        }
        if (nonStrict) {
            // RectF.intersect clips the caller's rectangle in place: (-0.2, 0.1, 0.5, 0.6) becomes
            // (0, 0.1, 0.5, 0.6). Touching only an edge of the unit square counts as no overlap.
            return region.intersect(0, 0, 1, 1);
        }
        // In strict mode edges may lie exactly on 0 or 1.
        return region.left >= 0 && region.top >= 0 && region.right <= 1 && region.bottom <= 1;
    }
}
