/*
 * Classifies a payload by parsing its payload string into a CpmBase and builds a ResolvedContent
 * whose URL depends on the code kind. Code 39, Code 128, ITF, DataBar, non-web QR text and the v9
 * subtype-2 watermark get a shopping search URL, while web QR codes and any other kind keep the
 * parsed value as the URL. The two hex helpers rewrite only the last dot-separated segment, and
 * only for 1D barcode strings that are not one of those four named barcode kinds.
 */
package com.talbemex.dms.internal.resolve;

import com.talbemex.dms.R;
import com.talbemex.dms.imported.CpmBase;
import com.talbemex.dms.imported.utils.QRCodeResolver;
import com.talbemex.dms.internal.SdkInitProvider;
import com.talbemex.dms.payload.Payload;
import com.talbemex.dms.resolver.ResolvedContent;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class ContentResolver {
    /**
     * True only when the payload is none of the listed code kinds, is not obscured, and is not the
     * v9 subtype-2 image watermark that resolveContent maps to a GTIN search.
     */
    public static boolean isPlainTextPayload(Payload payload) {
        CpmBase pbase = new CpmBase(payload.getPayloadString());

        return !pbase.isQRCode() &&
                !pbase.isCode39() &&
                !pbase.isCode128() &&
                !pbase.isDataBar() &&
                !pbase.isObscured() &&
                !pbase.isCodeITF() &&
                !(pbase.isImageWatermark() && pbase.getVersion().equals("v9") && pbase.getSubType() == 2);
    }

    public static String hexEncodeLastSegment(String str) {
        String result = str;
        CpmBase pbase = new CpmBase(str);
        // Any other string comes back unchanged. Each character of the last segment becomes at
        // least two uppercase hex digits of its char value, so "x.y.12" becomes "x.y.3132".
        if (pbase.is1DBarCode() && !pbase.isCode39() && !pbase.isCode128() && !pbase.isDataBar() && !pbase.isCodeITF()) {
            String[] segments = str.split("[.]");
            StringBuilder builder = new StringBuilder();
            for (int i = 0; i < segments.length; i++) {
                if (i == segments.length - 1) {
                    String lastSegment = segments[segments.length - 1];
                    StringBuilder stringBuilder = new StringBuilder();
                    for (int j = 0; j < lastSegment.length(); j++) {
                        stringBuilder.append(String.format("%02X", (int)lastSegment.charAt(j)));
                    }
                    builder.append(stringBuilder.toString());
                } else {
                    builder.append(segments[i]);
                    builder.append(".");
                }
            }
            result = builder.toString();
        }
        return result;
    }

    public static String hexDecodeLastSegment(String str) {
        String result = str;
        CpmBase pbase = new CpmBase(str);
        if (pbase.is1DBarCode() && !pbase.isCode39() && !pbase.isCode128() && !pbase.isDataBar() && !pbase.isCodeITF()) {
            String[] segments = str.split("[.]");
            StringBuilder builder = new StringBuilder();
            for (int i = 0; i < segments.length; i++) {
                if (i == segments.length - 1) {
                    String lastSegment = segments[segments.length - 1];
                    StringBuilder stringBuilder = new StringBuilder();
                    // The last segment must have an even length and hold only hex digits, or
                    // substring or parseInt throws. Subtracting 48, the code of '0', turns encoded
                    // digit characters back into digits: "3132" gives 49-48=1 and 50-48=2, so
                    // "x.y.3132" becomes "x.y.12".
                    for (int j = 0; j < lastSegment.length(); j += 2) {
                        int charVal = Integer.parseInt(lastSegment.substring(j, j + 2), 16);
                        charVal -= 48;
                        stringBuilder.append(Integer.toString(charVal));
                    }
                    builder.append(stringBuilder.toString());
                } else {
                    builder.append(segments[i]);
                    builder.append(".");
                }
            }
            result = builder.toString();
        }
        return result;
    }

    static ResolvedContent resolveContent(String queryDetails, Payload payload) {
        ResolvedContent content = null;

        String decodedText = null;
        String searchText = "";
        String backImageUrl = "";

        CpmBase pbase = new CpmBase(payload.getPayloadString());
        String contentUrl = pbase.getValue();

        // The first matching branch wins, so the v9 subtype-2 case is reached only by payloads
        // that are none of the barcode or QR kinds tested before it.
        if (pbase.isCode39() || pbase.isCode128() || pbase.isCodeITF()) {
            decodedText = pbase.getValue();
            contentUrl = buildShopUrl(decodedText);
        } else if (pbase.isDataBar()) {
            // Prefer UPC-A, then EAN-13, then GTIN-14, then the raw value
            String barcode = (String)payload.getRepresentation(Payload.BasicRepresentation.UPC_A);
            if (null == barcode) {
                barcode = (String) payload.getRepresentation(Payload.BasicRepresentation.EAN_13);
                if (null == barcode) {
                    barcode = (String) payload.getRepresentation(Payload.BasicRepresentation.GTIN_14);
                    if (null == barcode) {
                        barcode = pbase.getValue();
                    }
                }
            }

            decodedText = barcode;
            contentUrl = buildShopUrl(barcode);

        } else if (pbase.isQRCode()) {
            decodedText = pbase.getValue();
            // Web URIs keep the raw value; any other QR text becomes a shopping search
            QRCodeResolver qrResolver = new QRCodeResolver(decodedText);
            if (!qrResolver.isWebUri) {
                contentUrl = buildShopUrl(decodedText);
            }
        } else if (pbase.getVersion().equals("v9") && pbase.getSubType() == 2) {
            // In this case the DataBar representation becomes the search text, a string resource
            // becomes the displayed text, and the URL searches for the GTIN-14.
            searchText = (String) payload.getRepresentation(Payload.BasicRepresentation.DataBar);
            String gtin = (String) payload.getRepresentation(Payload.BasicRepresentation.GTIN_14);
            decodedText = SdkInitProvider.getAppContext().getResources().getString(R.string.title_expanded_fresh);
            contentUrl = buildShopUrl(gtin);
        }

        // A null URL, which comes from a null search text, yields no content, and null is
        // returned.
        if (contentUrl != null) {
            content = new ResolvedContent(payload, decodedText, searchText, backImageUrl, contentUrl, pbase.getCpmPath(), true);
        }
        return content;
    }

    /**
     * Encodes the text as UTF-8 form data, so "ab 12" gives q=ab+12. A null text makes URLEncoder
     * throw NullPointerException, which is caught, so the method returns null.
     */
    private static String buildShopUrl(String searchText) {
        String url = null;
        try {
            String format = "https://www.google.com/search?q=%s&tbm=shop";
            url = String.format(format, URLEncoder.encode(searchText, "UTF-8"));
        } catch (UnsupportedEncodingException ignored) {}
        catch (NullPointerException ignored) {
        }
        return url;
    }
}
