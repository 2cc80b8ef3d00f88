/*
 * Builds test input for the reader tests. It makes readers through their private constructors,
 * reader options from key-value pairs, and strings from resources. It also draws synthetic EAN-13
 * images as grey bytes, which can be turned into an ARGB Bitmap or a YUV420 frame, and writes a
 * text marker into such bytes. The only state is the two constant tables that ean13 reads.
 */
package com.talbemex.dms.readers;

import android.graphics.Bitmap;

import com.talbemex.capture.camera.HelperCaptureFormat;
import com.talbemex.capture.camera.ImageData;
import com.talbemex.capture.camera.ImagePlane;
import com.talbemex.dms.internal.SdkInitProvider;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/** Input the reader tests make for themselves, and the way in behind the licence check. */
public final class ReaderTestSupport {
    /**
     * Indexed by digit; each entry is used as a seven-bit module pattern.
     */
    private static final int[] L_CODES = {0x0D, 0x19, 0x13, 0x3D, 0x23, 0x31, 0x2F, 0x3B, 0x37, 0x0B};
    /**
     * Indexed by the first digit; for left-half position i, bit 6 - i chooses whether that digit
     * uses the reversed complement of its pattern.
     */
    private static final int[] PARITY = {0x00, 0x0B, 0x0D, 0x0E, 0x13, 0x19, 0x1C, 0x15, 0x16, 0x1A};

    /** Every key is refused, so readers are made through their private constructor. */
    public static <T> T build(Class<T> type, Object... args) throws ReaderException {
        // Matching is by parameter count alone, so the first declared constructor of that arity is
        // the one tried.
        for (Constructor<?> c : type.getDeclaredConstructors()) {
            if (c.getParameterCount() != args.length) continue;
            c.setAccessible(true);
            try {
                return type.cast(c.newInstance(args));
            } catch (InvocationTargetException e) {
                // A ReaderException from the constructor is rethrown unwrapped, so tests can catch
                // it as the constructor's own failure; anything else fails the test.
                if (e.getCause() instanceof ReaderException) throw (ReaderException) e.getCause();
                throw new AssertionError(e.getCause());
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("no constructor");
    }

    public static ReaderOptions options(String... pairs) {
        ReaderOptions options = new ReaderOptions();
        for (int i = 0; i < pairs.length; i += 2) options.setValue(pairs[i], pairs[i + 1]);
        return options;
    }

    public static String text(int resId) {
        return SdkInitProvider.getAppContext().getString(resId);
    }

    /** Grey pixels (0 black, 255 white) of an EAN-13 drawn 3 px a module, centred on white. */
    public static byte[] ean13(String digits, int width, int height) {
        StringBuilder m = new StringBuilder("101");
        int parity = PARITY[digits.charAt(0) - '0'];
        for (int i = 1; i < 13; i++) {
            int l = L_CODES[digits.charAt(i) - '0'];
            // Right-half digits use the complemented pattern, and a left digit whose parity bit is
            // set uses that complement reversed. For example, 0000111 becomes 1111000, then
            // 0001111.
            int code = i > 6 ? ~l & 0x7F : ((parity >> (6 - i)) & 1) == 1 ? Integer.reverse(~l & 0x7F) >>> 25 : l;
            m.append(String.format("%7s", Integer.toBinaryString(code)).replace(' ', '0'));
            // Inserts the middle guard after the sixth digit, giving 3 + 42 + 5 + 42 + 3 = 95
            // modules.
            if (i == 6) m.append("01010");
        }
        m.append("101");
        byte[] grey = new byte[width * height];
        // Centres the 285 px pattern: at width 400, left is 57 and the bars end before x 342. A
        // width under 285 makes left negative and crops modules on both sides.
        int left = (width - 3 * m.length()) / 2;
        for (int y = 0; y < height; y++)
            for (int x = 0; x < width; x++) {
                int module = (x - left) / 3;
                boolean bar = x >= left && module < m.length() && m.charAt(module) == '1';
                grey[y * width + x] = (byte) (bar ? 0 : 255);
            }
        return grey;
    }

    public static Bitmap bitmap(byte[] grey, int width, int height) {
        int[] colors = new int[grey.length];
        // The mask turns a signed byte such as -1 back into 255, and multiplying by 0x010101
        // copies it into red, green and blue, so 128 becomes 0xFF808080.
        for (int i = 0; i < grey.length; i++) colors[i] = 0xFF000000 | (grey[i] & 0xFF) * 0x010101;
        return Bitmap.createBitmap(colors, width, height, Bitmap.Config.ARGB_8888);
    }

    /** A YUV420 camera frame whose luma is the grey image and whose chroma is neutral. */
    public static ImageData yuvFrame(byte[] grey, int width, int height) {
        // The buffer holds a full luma plane followed by half as many chroma bytes, all set to
        // 128; for 4 × 2 pixels that is 8 luma bytes and 4 chroma bytes.
        ByteBuffer plane = ByteBuffer.allocateDirect(width * height * 3 / 2);
        plane.put(grey);
        while (plane.hasRemaining()) plane.put((byte) 128);
        plane.rewind();
        return new ImageData(new ImagePlane[]{new ImagePlane(plane, 1, width)}, width, height, width,
                HelperCaptureFormat.YUV420, false);
    }

    /** Writes the plain-text marker the watermark stand-ins report: "WM:" + path + NUL. */
    public static void mark(byte[] data, int offset, String cpmPath) {
        // The marker takes the path length plus four bytes and must fit in data from offset
        // onward.
        byte[] marker = ("WM:" + cpmPath + "\0").getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(marker, 0, data, offset, marker.length);
    }
}
