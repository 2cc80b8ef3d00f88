/*
 * Derives product-code views (GTIN-14, UPC-A, UPC-E, EAN-8, EAN-13, GS1 strings, AI lookups) from
 * a CpmBase read result, and most getters return null when the read is obscured. GS1
 * application-identifier data is parsed lazily into dataBarInfos, first from the cpm path and
 * otherwise from a GS1 string built from the GTIN-14, then cached. The SGTIN-related getters
 * return null here; PayloadInfoBarcode overrides them and the path loader to serve watermark
 * payload data instead.
 */
package com.talbemex.dms.internal.payload;

import com.talbemex.dms.imported.CpmBase;
import com.talbemex.dms.internal.StringUtils;

import java.math.BigInteger;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BarcodePayload {

    /**
     * Cached parse result, null until a loader succeeds; while it stays null every loader call
     * tries again, and the subclass fills it from payload info.
     */
    List<DataBarInfo> dataBarInfos;
    final CpmBase cpmBase;

    BarcodePayload(final CpmBase cpmBase) {
        this.cpmBase = cpmBase;
    }

    private boolean loadDataBarFromGtin14() {
        if (dataBarInfos == null) {
            String gtin14 = getGtin14();
            if (gtin14 != null && gtin14.length() != 0) {
                // Prefixes AI 01, so a GTIN of "00012345678905" is parsed as "0100012345678905".
                dataBarInfos = DataBarInfo.getDataBarInfoForGs1String("01" + gtin14);
            }
        }
        return dataBarInfos != null;
    }

    /**
     * Protected hook: PayloadInfoBarcode overrides it, and base methods such as getAiMap and
     * getValueForAi reach the subclass data through it.
     */
    protected boolean loadDataBarFromPath() {
        if (dataBarInfos == null) {
            dataBarInfos = DataBarInfo.getDataBarInfoForBarcode(cpmBase.getCpmPath());
        }
        return dataBarInfos != null;
    }

    public String getCode128Value() {
        return !cpmBase.isCode128() || cpmBase.isObscured() ? null : cpmBase.getBarcodeValue();
    }

    public String getCode39Value() {
        return !cpmBase.isCode39() || cpmBase.isObscured() ? null : cpmBase.getBarcodeValue();
    }

    public String getCompanyPrefix() {
        return null;
    }

    public String getExtraData() {
        return null;
    }

    public String getFilterValue() {
        return null;
    }

    public String getFormattedSgtin() {
        return null;
    }

    public String getGs1String() {
        if (cpmBase.isObscured()) return null;
        // The path is tried first, and the GTIN fallback only runs when that fails; getGtin14 may
        // itself call loadDataBarFromPath again.
        return (loadDataBarFromPath() || loadDataBarFromGtin14()) ? DataBarInfo.getGs1StringForDataBarInfo(dataBarInfos, false) : null;
    }

    public String getEan13() {
        String result = getGtin14();
        if (result != null) {
            // EAN-13 is the GTIN-14 without a leading zero; a GTIN starting with any other digit
            // yields null.
            if (result.length() == 14 && result.substring(0, 1).equals("0")) {
                result = result.substring(1);
            } else {
                result = null;
            }
        }
        return result;
    }

    public String getEan8() {
        if (cpmBase.isObscured()) return null;
        // A watermark value drops its first six characters. Otherwise the barcode value is padded
        // to 8 with StringUtils.padLeft.
        return cpmBase.isValidEAN8() ?
                (cpmBase.isWatermarkWithGtin() ?
                        cpmBase.getBarcodeValue().substring(6) :
                        StringUtils.padLeft(cpmBase.getBarcodeValue(), 8)
                ) : null;
    }

    public String getSuffixDigits() {
        String value = getDecimalValue();
        // getDecimalValue is either null or exactly 17 characters, so the suffix is the last 9
        // digits and the prefix the first 8.
        return value != null ? value.substring(8) : value;
    }

    public String getPrefixDigits() {
        String value = getDecimalValue();
        return value != null ? value.substring(0, 8) : value;
    }

    public String getDecimalValue() {
        String value = cpmBase.getValueForVersionAndSubtype(8, 1);
        if (value != null) {
            // The value is read as hex and turned into decimal; "FF" becomes "255" and is then
            // padded to 17. A non-hex value makes BigInteger throw NumberFormatException.
            BigInteger bigInteger = new BigInteger(value, 16);
            String s = bigInteger.toString();
            value = s.length() > 17 ? null : StringUtils.padLeft(s, 17);
        }
        return value;
    }

    public String getIndicatorDigit() {
        return null;
    }

    public String getItemReference() {
        return null;
    }

    public Map<String, String> getAiMap() {
        Map<String, String> aiMap = new HashMap<String, String>();
        if (loadDataBarFromPath()) {
            for (DataBarInfo dataBarInfo : dataBarInfos) {
                // If an AI appears twice, the later value replaces the earlier one in the map,
                // while getValueForAi returns the first.
                aiMap.put(dataBarInfo.AI, dataBarInfo.Value);
            }
        }
        return aiMap;
    }

    public String getFormattedGs1String() {
        String s = getGs1String();
        // getGs1String runs for its obscured check and its loading side effect; the result is then
        // formatted from the cached list.
        return s != null ? DataBarInfo.getFormatted(dataBarInfos) : s;
    }

    public String getUnformattedGs1String() {
        String s = getGs1String();
        return s != null ? DataBarInfo.getUnformattedList(dataBarInfos) : s;
    }

    public String getGtin14() {
        if (cpmBase.isObscured()) return null;
        // Order matters: watermark, UPC-A, EAN-13 and image-recognition values are padded to 14,
        // UPC-E is expanded by native code, ITF is padded, and only then is AI 01 taken from
        // DataBar data.
        return cpmBase.isWatermarkWithGtin()
                || cpmBase.isValidUPCA()
                || cpmBase.isValidEAN13()
                || cpmBase.isImageRecognitionWithGtin() ? StringUtils.padLeft(cpmBase.getBarcodeValue(), 14)
                : (cpmBase.isValidUPCE() ? PayloadInfo.convertUpceToGtin14(cpmBase.getBarcodeValue())
                : (cpmBase.isCodeITF_GTIN() ? StringUtils.padLeft(cpmBase.getBarcodeValue(), 14)
                : (loadDataBarFromPath() ? getValueForAi("01") : null)));
    }

    public String getQrCodeValue() {
        return !cpmBase.isQRCode() || cpmBase.isObscured() ? null : cpmBase.getValue();
    }

    public String getSerialNumber() {
        return null;
    }

    public String getUpcA() {
        String result = getGtin14();
        if (result != null) {
            // UPC-A needs two leading zeros, so "00" followed by 12 digits gives those 12 digits.
            if (result.length() == 14 && result.substring(0, 2).equals("00")) {
                result = result.substring(2);
            } else {
                result = null;
            }
        }
        return result;
    }

    public String getUpcE() {
        if (cpmBase.isObscured()) return null;
        return cpmBase.isValidUPCE() ? StringUtils.padLeft(cpmBase.getBarcodeValue(), 8) : null;
    }

    public String getStrippedGtin() {
        String result = getGtin14();
        if (cpmBase.isObscured()) return null;
        if (result != null) {
            // Any GTIN that starts with neither "002" nor "02" yields null.
            if (result.startsWith("002")) {
                result = result.substring(3);
            } else if (result.startsWith("02")) {
                result = result.substring(3);
            } else {
                result = null;
            }
        }
        return result;
    }

    public String getValueForAi(String aiString) {
        if (cpmBase.isObscured()) return null;

        String s = null;

        // A linear search in list order, so the first entry with a matching AI wins.
        if (loadDataBarFromPath()) {
            for (DataBarInfo dataBarInfo : dataBarInfos) {
                if (dataBarInfo.getAI().equals(aiString)) {
                    s = dataBarInfo.getValue();
                    break;
                }
            }
        }

        return s;
    }
}
