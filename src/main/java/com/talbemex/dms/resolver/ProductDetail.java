package com.talbemex.dms.resolver;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The optional ProductDetails object of a resolver response, kept as sent.
 */
public class ProductDetail {
    private final JSONObject json;

    public ProductDetail(JSONObject json) throws JSONException {
        // Stores the object as given, without reading any field.
        this.json = json;
    }
}
