/*
 * Holds decoded watermark payload fields (UPC-E, GTIN-14, SGTIN parts, extra data and a GS1
 * DataBar string) fetched from the native Utils library. fromCpmBase builds a CpmBase from a path,
 * and only for image reads with protocol "KE" and type "WOM1" does it ask native getPayloadInfo
 * for an id made of version and value. The JSON answer is parsed into an instance whose fields are
 * set once in the constructor. Sections flagged absent leave their fields null and filterValue -1.
 * The class also exposes the native UPC-E to GTIN-14 conversion used by BarcodePayload.
 */
package com.talbemex.dms.internal.payload;

import com.talbemex.dms.imported.CpmBase;

import org.json.JSONException;
import org.json.JSONObject;

class PayloadInfo {

    static {
        System.loadLibrary("Utils");
    }

    /**
     * -1 marks a payload without an SGTIN section; getFilterValue turns it into null.
     */
    private int filterValue;
    private String companyPrefix;
    private String dataBar;
    private String extraData;
    private String gtin14;
    private String indicatorDigit;
    private String itemReference;
    private String serialNumber;
    private String upce;

    private PayloadInfo(
            String upce,
            String gtin14,
            String serialNumber,
            String companyPrefix,
            String itemReference,
            String indicatorDigit,
            int filterValue,
            String extraData,
            String extraDataType,
            String dataBar,
            String sellBy,
            String count,
            String weightInLbRange1,
            String weightInLbRange2,
            String weightInKgRange1,
            String weightInKgRange2,
            String price
    ) {
        this.upce = upce;
        this.gtin14 = gtin14;
        this.serialNumber = serialNumber;
        this.companyPrefix = companyPrefix;
        this.itemReference = itemReference;
        this.indicatorDigit = indicatorDigit;
        this.filterValue = filterValue;
        this.extraData = extraData;
        this.dataBar = dataBar;
    }

    String getCompanyPrefix() {
        return companyPrefix;
    }

    public String getDataBar() {
        return dataBar;
    }

    String getExtraData() {
        return extraData;
    }

    String getFilterValue() {
        // A filter value of 3 gives "3", and -1 gives null.
        if (filterValue == -1) return null;
        return String.valueOf(filterValue);
    }

    String getGtin14() {
        return gtin14;
    }

    String getIndicatorDigit() {
        return indicatorDigit;
    }

    String getItemReference() {
        return itemReference;
    }

    String getSerialNumber() {
        return serialNumber;
    }

    String getFormattedSgtin() {
        // An SGTIN needs a company prefix, an indicator digit and a serial number.
        if (companyPrefix == null || indicatorDigit == null || serialNumber == null) {
            return null;
        }

        // Company prefix "0614141", indicator "1", item reference "12345" and serial "400" give
        // "0614141.112345.400".
        return String.format("%s.%s%s.%s", companyPrefix, indicatorDigit, itemReference, serialNumber);
    }

    public String getUpce() {
        return upce;
    }

    static String convertUpceToGtin14(String upce) {
        return upceToGtin14(upce);
    }

    static PayloadInfo fromCpmBase(String cpmPath){

        CpmBase cpmBase = new CpmBase(cpmPath);

        // Other read types never reach the native lookup and return null.
        if (cpmBase.isImage() && cpmBase.getProtocol().equals("KE") && cpmBase.getTypeString().equals("WOM1")) {

            String version = cpmBase.getVersion();
            String key = cpmBase.getValue();

            // Version "v8" and value "12AB" give the id "v8.12AB".
            String watermarkId = String.format("%s.%s", version, key);
            String payloadInfoJson = getPayloadInfo(watermarkId);

            if (payloadInfoJson != null) {
                return parseJson(payloadInfoJson);
            }
        }

        return null;
    }

    private static PayloadInfo parseJson(String jsonData) {
        try {
            JSONObject json = new JSONObject(jsonData);

            String upce = json.getString("upce");
            // Empty strings become null, so getters report an absent field the same way whether
            // the key was empty or its section was missing.
            if (upce.isEmpty()) upce = null;

            String gtin14 = json.getString("gtin14");
            if (gtin14.isEmpty()) gtin14 = null;

            String serialNumber = null;
            String companyPrefix = null;
            String itemReference = null;
            String indicatorDigit = null;
            int filterValue = -1;
            String dataBar = json.getString("databar");
            if (dataBar.isEmpty()) dataBar = null;

            // A section is read only when its flag equals exactly 1. A missing flag key, or a
            // missing key inside a flagged section, throws and fails the whole parse.
            if (json.getInt("has_sgtin") == 1) {
                JSONObject sgtin = json.getJSONObject("sgtin");
                serialNumber = sgtin.getString("serial_number");
                companyPrefix = sgtin.getString("company_prefix");
                itemReference = sgtin.getString("item_reference");
                indicatorDigit = sgtin.getString("indicator_digit");
                filterValue = sgtin.getInt("filter_value");
            }

            String extraData = null;
            String extraDataType = null;
            if (json.getInt("has_extra_data") == 1) {
                JSONObject spid = json.getJSONObject("spid");
                extraData = spid.getString("extra_data");
                extraDataType = spid.getString("extra_data_type");
            }

            String sellBy = null;
            String count = null;
            String weightInLbRange1 = null;
            String weightInLbRange2 = null;
            String weightInKgRange1 = null;
            String weightInKgRange2 = null;
            String price = null;

            if (json.getInt("has_expanded_fresh") == 1) {
                JSONObject efi = json.getJSONObject("expanded_fresh");
                sellBy = efi.getString("sell_by");
                count = efi.getString("count");
                weightInLbRange1 = efi.getString("weight_in_lb_range_1");
                weightInLbRange2 = efi.getString("weight_in_lb_range_2");
                weightInKgRange1 = efi.getString("weight_in_kg_range_1");
                weightInKgRange2 = efi.getString("weight_in_kg_range_2");
                price = efi.getString("price");
            }

            return new PayloadInfo(
                    upce,
                    gtin14,
                    serialNumber,
                    companyPrefix,
                    itemReference,
                    indicatorDigit,
                    filterValue,
                    extraData,
                    extraDataType,
                    dataBar,
                    sellBy,
                    count,
                    weightInLbRange1,
                    weightInLbRange2,
                    weightInKgRange1,
                    weightInKgRange2,
                    price
            );
        }
        catch (JSONException ignored) {
        }

        // Reached when the read type does not match or any JSON step threw; callers treat null as
        // no payload info.
        return null;
    }

    private static native String getPayloadInfo(String watermarkId);
    private static native String upceToGtin14(String upce);
}
