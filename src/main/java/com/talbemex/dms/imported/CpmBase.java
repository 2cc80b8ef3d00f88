package com.talbemex.dms.imported;

import com.talbemex.dms.internal.resolve.ContentResolver;
import com.talbemex.dms.payload.Payload;

import java.math.BigInteger;
import java.util.Locale;

/** Parses a dot-separated CPM path into its fields. */
public class CpmBase {

    private static final char[] HEX_DIGITS = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9',
                                               'A', 'B', 'C', 'D',                  'E', 'F'
                                             };

    private static final char[] SCRAMBLE_TABLE = { '1', 'C', '6', 'A',
                                                   '9', 'D', '2', '5',
                                                   '7', '4', 'B', 'E',
                                                   '0', '3', 'F', '8'
                                                 };

    private final String cpmPath;

    private String protocol = "";

    private String grid = "";

    private String typeString = "";

    private String version = "";

    private String value = "";

    public CpmBase(final String cpmPath) {

        this.cpmPath = cpmPath;
        parseFields();
    }

    /** Returns whether the UPC/GTIN is present based on the version and subtype. */
    private boolean hasGtinVersion() {

        if (version.contains("v7")) {
            return true;

        } else if (version.contains("v9")) {
            return true;

        } else if (version.contains("v8")) {
            // v8 carries a GTIN only when the bits above bit 58 (the subtype) are zero
            final BigInteger values = new BigInteger(getValue(), 16);
            // Bits 58 and up are the v8 subtype, the same bits getSubType reads.
            final BigInteger shifted = values.shiftRight(58);
            final int number = shifted.intValue();

            return 0 == number;
        }

        return false;
    }

    /** Splits the CPM into fields. */
    private void parseFields() {

        if ((null != cpmPath) && !cpmPath.isEmpty()) {

            // The limit of 5 keeps any further dots inside the value field. For example,
            // "A.B.C.v8.12.34" gives value "12.34".
            final String[] splitString = cpmPath.split("[.]", 5);

            // With fewer than five fields, the array index throws and is caught. Fields assigned
            // before that keep their parts and the rest stay "". A null or empty path leaves all
            // five as "".
            try {

                grid = splitString[0];
                protocol = splitString[1];
                typeString = splitString[2];
                version = splitString[3];
                value = splitString[4];

            } catch (final Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Returns the barcode value of the detected Talbemex data:
     * For 1D barcodes, this is the payload data;
     * For v7 and v8 subtype 0 image payloads, this is the encoded UPC/GTIN value.
     *
     * @return the barcode value, or {@code ""} if not present
     */
    public String getBarcodeValue() {

        if (is1DBarCode()) {
            return getValue();

        } else if (isImage()
                && ((getVersion().equalsIgnoreCase("v7"))
                || ((getVersion().equalsIgnoreCase("v8")
                && (0 == getSubType()))))) {
            // The mask keeps the low 47 bits, and 0x7fffffffffff is 140737488355327, so a masked
            // value can exceed 10^14.
            final BigInteger bitMask = new BigInteger("00007fffffffffff", 16);
            final BigInteger digitRange = new BigInteger("100000000000000", 10);
            BigInteger upcaValue = new BigInteger(getValue(), 16);
            upcaValue = upcaValue.and(bitMask);
            // Values above 10^14 (the UPC-E marker tested in isEncodedUPCE) are reduced by 10^14.
            // For example, 100000000000123 becomes 123 and is printed as "00000000000123".
            if (upcaValue.compareTo(digitRange) > 0) {
                upcaValue = upcaValue.subtract(digitRange);
            }
            // Zero padding to 14 digits is what the isValid* checks rely on when they test the
            // length and the leading zeros.
            return String.format(Locale.US, "%014d", upcaValue.longValue());
        }

        return "";
    }

    /**
     * Returns the full CPM path string.
     * @return the CPM path string
     */
    public String getCpmPath() {
        return cpmPath;
    }

    /**
     * Returns the grid, the first field of the CPM path.
     *
     * @return the grid
     */
    public String getGrid() {
        return grid;
    }

    /** Returns the CPM path with its value obscured or revealed. */
    public String getObscuredCpmPath(final boolean obscured) {

        final Payload p = new Payload(cpmPath);

        // Payloads that are not plain text come back unchanged, with neither the value nor the
        // version touched.
        if (!ContentResolver.isPlainTextPayload(p)) {
            return cpmPath;
        }

        final StringBuilder cpm = new StringBuilder();
        final String valueString = obscureValueString(obscured);
        String newVersion = "";

        // Obscuring appends "R" to the version, and isObscured tests for that suffix.
        if (obscured) {
            newVersion = version + "R";

        } else {
            /* Strip out the "R" before returning the value. */
            newVersion = version.substring(0, version.length() - 1);
        }

        cpm.append(grid);
        cpm.append(".");
        cpm.append(protocol);
        cpm.append(".");
        cpm.append(typeString);
        cpm.append(".");
        cpm.append(newVersion);
        cpm.append(".");
        cpm.append(valueString);

        return cpm.toString();
    }

    /**
     * Returns the protocol, the second field of the CPM path.
     *
     * @return the protocol
     */
    public String getProtocol() {
        return protocol;
    }

    /**
     * Returns the extracted Talbemex Data Subtype, or -1 if not present
     * <p>
     * - v5, v6, v7: will always return 0
     * - v8: will return the bits of the value above bit 58
     * - v9: will return the low two bits of the first byte of the value
     * - all other versions: will return -1
     *
     * @return int
     */
    public int getSubType() {

        if ((null != version) && isImageWatermark()) {

            // Expects the version to be "v" followed by decimal digits. Versions other than 5 to 9
            // fall through to -1.
            switch (Integer.parseInt(version.substring(1))) {

                case 5:
                case 6:
                case 7:
                    return 0;

                case 8: {
                    // The v8 value's top bits above bit 58 form a 6-bit subtype (0 to 63),
                    // matching getBitsForVersion.
                    final BigInteger values = new BigInteger(getValue(), 16);
                    final BigInteger shifted = values.shiftRight(58);
                    return shifted.intValue();
                }

                case 9: {
                    final String value = getValue();
                    // The first two hex characters are the first byte, and only its low two bits
                    // (0 to 3) are the v9 subtype.
                    final int number = Integer.parseInt(value.substring(0, 2), 16);
                    return number & 0x3;
                }
            }
        }
        return -1;
    }

    /** Returns the TypeString of a CPM. */
    public String getTypeString() {
        return typeString;
    }

    /**
     * Returns the value field of the CPM.
     *
     * @return the value
     */
    public String getValue() {
        return value;
    }

    /**
     * Returns the value based on the version and subtype.
     *
     * @param versionNumber the version
     * @param subtype the expected subtype
     * @return the hexadecimal string, or {@code null}
     */
    public String getValueForVersionAndSubtype(final int versionNumber, final int subtype) {
        String result = null;

        if (isImageWatermark()) {
            /* Validate the subtype is valid for the version. */
            final int bitCount = getBitsForVersion(versionNumber);
            final int subtypeCount = (int) Math.pow(2, bitCount);
            
            // Checked after subtypeCount is computed, since for -1 the cast of 0.5 gives 0 and the
            // result is unused.
            if (bitCount < 0) {
                /* Fail, non-applicable version detected. */
                return null;
            }
            else if (subtype >= subtypeCount) {
                /* Fail, subtype is not applicable to the version. */
                return null;
            }

            String versionStr = String.format(Locale.US, "v%d", versionNumber);
            // This is a substring match, so the requested version must appear in the parsed
            // version field.
            if (version.contains(versionStr)) {
                final int extractedSubtype = getSubType();

                switch (versionNumber) {

                    case 5:
                    case 6:
                    case 7:
                        result = getValue();
                        break;

                    case 8:
                        // Clears the six subtype bits and keeps the low 58 bits. The result is
                        // printed as 16 uppercase hex digits, zero padded.
                        final BigInteger categoryMask = new BigInteger("03ffffffffffffff", 16);
                        BigInteger values = new BigInteger(getValue(), 16);

                        // A subtype mismatch leaves the result null, and isGiai uses that null as
                        // its test.
                        if (extractedSubtype == subtype) {
                            values = values.and(categoryMask);
                            result = String.format(Locale.US, "%016X", values);
                        }
                        break;

                    case 9: {
                        if (extractedSubtype == subtype) {
                            /* Drop the first byte, which holds the subtype bits. */
                            result = getValue().substring(2);
                        }
                        break;
                    }
                }
            }
        }
        return result;
    }

    /**
     * Returns the version number for the detected Talbemex data.
     *
     * @return the version number if present, otherwise {@code ""}
     */
    public String getVersion() {
        return version;
    }

    /** Returns whether the detected Talbemex data is a 1D barcode. */
    public boolean is1DBarCode() {
        // This covers any barcode grid except QR codes, so ITF_GTIN14 also satisfies isCodeITF.
        return grid.contains("Barcode") && !protocol.contains("QRCODE");
    }

    /** Returns whether the detected Talbemex data is an audio watermark. */
    public boolean isAudio() {
        return grid.contains("Audio") || grid.contains("AUDIO");
    }

    /** Returns whether the detected Talbemex data is a Code128 barcode. */
    public boolean isCode128() {
        return grid.contains("Barcode") && protocol.contains("CODE128");
    }

    /** Returns whether the detected Talbemex data is a Code39 barcode. */
    public boolean isCode39() {
        return grid.contains("Barcode") && protocol.contains("CODE39");
    }

    /** Returns whether the detected Talbemex data is an ITF barcode. */
    public boolean isCodeITF() {
        return grid.contains("Barcode") && protocol.contains("ITF");
    }

    /** Returns whether the detected Talbemex data is an ITF _ GTIN barcode. */
    public boolean isCodeITF_GTIN() {
        return grid.contains("Barcode") && protocol.contains("ITF_GTIN14");
    }

    /** Returns whether the detected Talbemex data is a Databar barcode. */
    public boolean isDataBar() {
        return grid.contains("Barcode") && protocol.contains("DATABAR");
    }

    /**
     * Returns whether the detected Talbemex data contains a UPC-E encoded GTIN-14.
     *
     * @return {@code true} iff present
     */
    public boolean isEncodedUPCE() {

        // Only v7 and v8 subtype 0 carry the masked GTIN field, the same condition getBarcodeValue
        // uses.
        if (isImageWatermark() && (version.contains("v7") || (version.contains("v8") && (getSubType() == 0)))) {
            // a masked value above 10^14 marks a UPC-E encoding
            final BigInteger bitMask = new BigInteger("00007fffffffffff", 16);
            final BigInteger digitRange = new BigInteger("100000000000000", 10);
            BigInteger upcaValue = new BigInteger(getValue(), 16);
            upcaValue = upcaValue.and(bitMask);
            return upcaValue.compareTo(digitRange) > 0;
        }

        return false;
    }

    /**
     * Returns whether the detected Talbemex data contains a GIAI.
     *
     * @return {@code true} iff present
     */
    public boolean isGiai() {
        return isImageWatermark() && version.contains("v8") && (getValueForVersionAndSubtype(8, 1) != null);
    }

    /** Returns whether the detected Talbemex data is an image code. */
    public boolean isImage() {
        // Anything that is not audio, a 1D barcode or a QR code counts as an image, including
        // grids that are not GC41.
        return !isAudio() && !is1DBarCode() && !isQRCode();
    }

    /** Returns whether the detected Talbemex data is an image Talbemex data model. */
    public boolean isImageTalbemex() {
        return grid.contains("GC41") && protocol.contains("KE") && typeString.contains("WOM1");
    }

    /** Returns whether the detected Talbemex data is an image recognition payload. */
    public boolean isImageRecognition() {
        return grid.equals("IR") && protocol.contains("KE") && typeString.contains("WOM1");
    }

    /** Returns whether the detected Talbemex data contains a UPC or GTIN. */
    public boolean isImageRecognitionWithGtin() {
        return isImageRecognition() && hasGtinVersion();
    }

    /** Returns whether the detected Talbemex data is an image watermark. */
    public boolean isImageWatermark() {
        return grid.contains("GC41") && protocol.contains("KE");
    }

    /** Returns whether the detected Talbemex data is a mobile Talbemex Data version 5 or 6. */
    public boolean isMobileWatermark() {
        return isImageWatermark() && (version.contains("v5") || version.contains("v6"));
    }

    /** Returns whether the detected Talbemex data has been obscured. */
    public boolean isObscured() {
        return version != null && version.endsWith("R");
    }

    /** Detect the detected Talbemex data is a product code. */
    public boolean isProductWatermark() {
        return isImageWatermark() && (version.contains("v7") || version.contains("v8") || version.contains("v9"));
    }

    /** Returns whether the detected Talbemex data is a QR code. */
    public boolean isQRCode() {
        return grid.contains("Barcode") && protocol.contains("QRCODE");
    }

    /**
     * Returns whether the detected Talbemex data contains an EAN-13 or equivalent value.
     *
     * @return {@code true} iff present
     */
    public boolean isValidEAN13() {

        if (is1DBarCode() && (protocol.contains("EAN13") || protocol.contains("EAN8") || protocol.contains("UPCA"))) {
            return true;

        } else if (isWatermarkWithGtin() || isImageRecognitionWithGtin() || isCodeITF_GTIN()) {

            if (isEncodedUPCE()) {
                return false;
            }

            final String actualValue = getBarcodeValue();

            /* Check to see if the first digit is a leading zero. */

            if ((actualValue.length() == 14) && actualValue.substring(0, 1).equals("0")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns whether the detected Talbemex data contains an EAN-8 or equivalent value.
     *
     * @return {@code true} iff present
     */
    public boolean isValidEAN8() {
        if (is1DBarCode() && protocol.contains("EAN8")) {
            return true;

        } else if (isWatermarkWithGtin() || isImageRecognitionWithGtin() || isCodeITF_GTIN()) {

            if (isEncodedUPCE()) {
                return false;
            }

            final String actualValue = getBarcodeValue();

            /* Check to see if the first 6 digits are leading zeroes. */
            if ((actualValue.length() == 14) && actualValue.substring(0, 6).equals("000000")) {
                return true;
            }
        }

        return false;
    }

    /**
     * Returns whether the detected Talbemex data contains a UPC-A or equivalent value.
     *
     * @return {@code true} if present
     */
    public boolean isValidUPCA() {
        // Computed before the barcode branch because the EAN13 case inspects its first digit.
        final String actualValue = getBarcodeValue();

        if (is1DBarCode() && (protocol.contains("UPCA") || protocol.contains("EAN8") || (protocol.contains("EAN13") && actualValue.substring(0, 1).equals("0")))) {
            return true;

        } else if (isWatermarkWithGtin() || isImageRecognitionWithGtin() || isCodeITF_GTIN()) {

            if (isEncodedUPCE()) {
                return false;
            }

            /* Check to see if the first two digits are leading zeroes. */
            if ((actualValue.length() == 14) && actualValue.substring(0, 2).equals("00")) {
                return true;
            }
        }

        return false;
    }

    /**
     * Returns whether the detected Talbemex data contains a UPC-E or equivalent value.
     *
     * @return {@code true} if present
     */
    public boolean isValidUPCE() {
        return (is1DBarCode() && protocol.contains("UPCE")) || isEncodedUPCE();
    }

    /**
     * Returns whether the detected Talbemex data is an image watermark containing a UPC or GTIN.
     *
     * @return {@code true} iff present
     */
    public boolean isWatermarkWithGtin() {
        return isImageWatermark() && hasGtinVersion();
    }

    /** Obscures or reveals the value field of the CPM. */
    public String obscureValueString(final boolean obscured) {

        final StringBuilder buffer = new StringBuilder();

        /**
         * N.B.
         *
         * The following code is a bit confusing but works.
         *
         * Regardless of obscured or not, we always want to get
         * the hex values obscured or deobscured.
         *
         * The way we do this is by doing lookups in the tables.
         *
         * When a payload is obscured, we need to take the values
         * found in the first table and look them up in the second
         * table, and push the obscured value to the output.
         *
         * Conversely, when a payload is deobscured, we need to take
         * the values found in the second table, and look them up in
         * the first table.
         *
         */
        final String initialValue = value.toUpperCase(Locale.US);

        final char[] firstLookupTable;
        final char[] secondLookupTable;

        // Obscuring maps a hex digit's position in HEX_DIGITS to SCRAMBLE_TABLE, and revealing
        // applies the reverse lookup. Applying one direction and then the other returns the
        // original digits.
        if (obscured) {
            firstLookupTable = HEX_DIGITS;
            secondLookupTable = SCRAMBLE_TABLE;

        } else {
            firstLookupTable = SCRAMBLE_TABLE;
            secondLookupTable = HEX_DIGITS;
        }

        for (int index = 0; index < initialValue.length(); index++) {
            final char nextValue = initialValue.charAt(index);

            // A character missing from the table gives -1, and the next line then throws
            // ArrayIndexOutOfBoundsException, so the value must contain only hex digits.
            final int foundIndex = indexOfChar(nextValue, firstLookupTable);

            final char result = secondLookupTable[foundIndex];

            buffer.append(result);
        }

        return buffer.toString();
    }

    /** Returns the array index of the character in the lookup table, or -1 if absent. */
    private int indexOfChar(final char find, final char[] table) {
        int index;

        for (index = 0; index < table.length; index++) {
            if (table[index] == find) {
                return index;
            }
        }

        return -1;
    }

    /** Returns a mapping of version number to the number of subtype bits. */
    private int getBitsForVersion(int versionNumber) {
        int bitCount;
        // Subtype bit width per version, and -1 marks a version that getValueForVersionAndSubtype
        // rejects.
        switch (versionNumber) {
            case 5:
            case 6:
            case 7: bitCount = 0; break;
            case 8: bitCount = 6; break;
            case 9: bitCount = 2; break;
            default: bitCount = -1; break;
        }
        return bitCount;
    }
}
