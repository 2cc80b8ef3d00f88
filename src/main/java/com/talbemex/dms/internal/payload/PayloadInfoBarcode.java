/*
 * A BarcodePayload variant whose fields come from decoded watermark payload info rather than the
 * barcode value. loadPayloadInfo fetches PayloadInfo once and, when it carries a non-empty DataBar
 * string, fills the inherited dataBarInfos cache. Because loadDataBarFromPath is overridden,
 * inherited methods such as getAiMap and getValueForAi use that data. A failed fetch leaves
 * payloadInfo null, and every later call tries again.
 */
package com.talbemex.dms.internal.payload;

import com.talbemex.dms.imported.CpmBase;

public class PayloadInfoBarcode extends BarcodePayload {

    private PayloadInfo payloadInfo;

    PayloadInfoBarcode(CpmBase cpmBase){
        super(cpmBase);
    }

    private boolean loadPayloadInfo() {
        if(payloadInfo == null){
            payloadInfo = PayloadInfo.fromCpmBase(cpmBase.getCpmPath());

            if(payloadInfo != null){
                String gs1String = payloadInfo.getDataBar();
                // dataBarInfos is filled only when a non-empty DataBar string is present;
                // otherwise it keeps whatever it held before.
                if (gs1String != null && gs1String.length() != 0) {
                    dataBarInfos = DataBarInfo.getDataBarInfoForGs1String(gs1String);
                }
            }

        }
        return payloadInfo != null;
    }

    @Override
    protected boolean loadDataBarFromPath() {
        // Success here means payload info was found, whether or not any DataBar data was parsed
        // from it.
        return loadPayloadInfo();
    }

    @Override
    public String getCompanyPrefix() {
        return loadPayloadInfo() ? payloadInfo.getCompanyPrefix() : null;
    }

    @Override
    public String getGs1String() {
        if (cpmBase.isObscured()) return null;
        // Returns the DataBar string exactly as the payload info holds it, while the inherited
        // formatted and unformatted getters rebuild the string from dataBarInfos.
        return loadPayloadInfo() ? payloadInfo.getDataBar() : null;
    }

    @Override
    public String getExtraData() {
        return loadPayloadInfo() ? payloadInfo.getExtraData() : null;
    }

    @Override
    public String getFilterValue() {
        return loadPayloadInfo() ? payloadInfo.getFilterValue() : null;
    }

    @Override
    public String getGtin14() {
        if (cpmBase.isObscured()) return null;
        return loadPayloadInfo() ? payloadInfo.getGtin14() : null;
    }

    @Override
    public String getIndicatorDigit() {
        return loadPayloadInfo() ? payloadInfo.getIndicatorDigit() : null;
    }

    @Override
    public String getItemReference() {
        return loadPayloadInfo() ? payloadInfo.getItemReference() : null;
    }
    @Override
    public String getSerialNumber() {
        return loadPayloadInfo() ? payloadInfo.getSerialNumber() : null;
    }

    @Override
    public String getFormattedSgtin() {
        return loadPayloadInfo() ? payloadInfo.getFormattedSgtin() : null;
    }

    @Override
    public String getUpcE() {
        if (cpmBase.isObscured()) return null;
        return loadPayloadInfo() ? payloadInfo.getUpce() : null;
    }

    @Override
    public String getValueForAi(String aiString) {
        return loadPayloadInfo() ? super.getValueForAi(aiString) : null;
    }
}
