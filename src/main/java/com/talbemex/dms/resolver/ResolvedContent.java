/*
 * Turns a resolver's JSON reply, or one hand-built item, into a list of ContentItem objects plus
 * payload, correlation key, raw JSON and optional product detail. The JSON constructors run
 * parseJson, which reads the payload path, service id and payoffs. It then builds one ContentItem
 * per payoff with SmartLabel items moved to the front, and finally tries to read ProductDetails.
 * The other constructors skip parsing and add exactly one item.
 */
package com.talbemex.dms.resolver;

import com.talbemex.dms.internal.resolve.ContentResolver;
import com.talbemex.dms.payload.Payload;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ResolvedContent {

    //Our member variables
    private final List<ContentItem> contentItems = new ArrayList<>();
    private ProductDetail productDetail;
    private String rawJson;
    private Payload payload;
    private String correlationKey;

    /**
     * A null json leaves every field unset and the list empty without throwing. Malformed JSON, a
     * missing Result, PayloadPath or Payoffs, or an empty Payoffs array raises
     * ResolvedContentException.
     */
    private void parseJson(String json) throws ResolvedContentException {
        //Make sure we have valid raw json
        if (json != null) {
            //First parse the raw json to a JSONObject
            JSONObject dataObj;
            try {
                dataObj = new JSONObject(json);
            } catch (JSONException e) {
                e.printStackTrace();
                throw new ResolvedContentException("Error parsing JSON");
            }
            //Make sure it has the proper data and then get the payoffs

            String resultCode = dataObj.optString("Result", "");

            //Store our PayloadPath
            String payloadPath = dataObj.optString("PayloadPath", "");
            // Set before the loop because each ContentItem built below is given this payload.
            this.payload = new Payload(ContentResolver.hexDecodeLastSegment(payloadPath));

            //Store our service id
            String serviceId = dataObj.optString("ServiceId", "");
            if (com.talbemex.dms.internal.StringUtils.isNullOrEmpty(serviceId))
                serviceId = "";
            this.correlationKey = serviceId;

            //Store the raw json
            this.rawJson = json;

            //Parse the payoffs
            JSONArray payoffs = dataObj.optJSONArray("Payoffs");
            // All four checks must pass: a reply with Result set and one payoff but an empty
            // PayloadPath is still rejected.
            if(resultCode.isEmpty() || payoffs == null || payloadPath.isEmpty() || payoffs.length() == 0) {
                //Invalid response, should be handled
                throw new ResolvedContentException("No json or payoffs");
            }

            //Iterate through our payoffs
            for (int i=0; i<payoffs.length(); i++){
                 //Get the payoff (can throw JSONException)
                JSONObject payoff;
                try {
                    payoff = (JSONObject) payoffs.get(i);
                } catch (JSONException exception) {
                    exception.printStackTrace();
                    throw new ResolvedContentException("Error getting payoff");
                }

                //Create a ContentItem and add to our local collection, SmartLabel items first
                ContentItem aContentItem = new ContentItem(payoff, this.payload);
                boolean isSmartLabel = aContentItem.getCategory() == ContentItem.Category.SmartLabel;
                // Each SmartLabel item is inserted at index 0, so SmartLabel items end up ahead of
                // the others in reverse JSON order, while the rest keep JSON order. Payoffs [A,
                // S1, B, S2] give [S2, S1, A, B].
                if (isSmartLabel)
                    contentItems.add(0, aContentItem);
                else {
                    contentItems.add(aContentItem);
                }
            }

            try {
                //Get the ProductDetails and create a ProductDetail object
                JSONObject productDetailsJson = dataObj.getJSONObject("ProductDetails");
                this.productDetail = new ProductDetail(productDetailsJson);
            } catch (JSONException e) {
                //There isn't any product details, so no harm no foul
            }

        }
    }

    public List<ContentItem> getContentItems(){
        // Returns the live list, so changes made by callers alter this object.
        return this.contentItems;
    }

    public List<ContentItem> getContentItemsForCategory(ContentItem.Category category){
        // Returns null, not an empty list, when no item matches; the list is only created on the
        // first match.
        List<ContentItem> contentItems = null;
        for (ContentItem item : this.contentItems){
            if (item.getCategory() == category){
                if (contentItems == null)
                    contentItems = new ArrayList<ContentItem>();

                contentItems.add(item);
            }
        }
        return contentItems;
    }

    public String getCorrelationKey(){
        return this.correlationKey;
    }

    public boolean getIsProductDetailAvailable(){
        return this.productDetail != null;
    }

    public Payload getPayload(){return this.payload;}

    public ProductDetail getProductDetail(){
        return this.productDetail;
    }

    public String getRawJson(){
        return this.rawJson;
    }

    public ResolvedContent(String json) throws ResolvedContentException {
        this.parseJson(json);
    }

    public ResolvedContent(Payload payload, String json) throws ResolvedContentException {
        this.parseJson(json);
        // The given payload replaces the one parsed from PayloadPath, but items built during
        // parsing keep the parsed payload.
        this.payload = payload;
    }

    /**
     * Nothing is parsed here, so correlation key, raw JSON and product detail stay null.
     */
    public ResolvedContent(Payload payload, String title, String subTitle, String thumbnailUrl, String content) {
        this.payload = payload;
        contentItems.add(new ContentItem(title, subTitle, thumbnailUrl, content, payload));
    }

    public ResolvedContent(Payload payload, String title, String subTitle, String thumbnailUrl, String content, String serviceId, boolean synthesized){
        this.payload = payload;
        this.correlationKey = serviceId;
        contentItems.add(new ContentItem(title, subTitle, thumbnailUrl, content, synthesized, payload));
    }
}
