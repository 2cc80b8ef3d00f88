/*
 * Holds one piece of resolved content (title, subtitle, image URL, content string and the payload
 * it came from), built from explicit values or from one JSON payoff object. A title equal to
 * "SmartLabel" sets the category to SmartLabel and makes getTitle return a localized string
 * resource instead. On the JSON path it may also swap the payload for an obscured copy.
 */
package com.talbemex.dms.resolver;

import com.talbemex.dms.R;
import com.talbemex.dms.imported.CpmBase;
import com.talbemex.dms.internal.SdkInitProvider;
import com.talbemex.dms.internal.StringUtils;
import com.talbemex.dms.payload.Payload;

import org.json.JSONObject;

public class ContentItem {
    private final String title;
    private final String subTitle;
    private final String content;
    private final String thumbnailUrl;
    private final boolean synthesized;
    private Payload payload;
    private final Category category;

    public ContentItem(String title, String subTitle, String thumbnailUrl, String content, Payload payload) {
        this.title = title;
        this.subTitle = subTitle;
        this.thumbnailUrl = thumbnailUrl;
        this.content = content;
        this.synthesized = false;
        this.payload = payload;
        // resolveCategory reads this.title, so it must run after title is assigned.
        this.category = resolveCategory();
    }

    public ContentItem(String title, String subTitle, String thumbnailUrl, String content, boolean synthesized, Payload payload) {
        this.title = title;
        this.subTitle = subTitle;
        this.thumbnailUrl = thumbnailUrl;
        this.content = content;
        this.synthesized = synthesized;
        this.payload = payload;
        this.category = resolveCategory();
    }

    ContentItem(JSONObject aPayoff, Payload payload){

        //Some resolvers use the "Description" key for the title so lets first see if we have a non-empty Title, else use the Description
        String aTitleDescriptor = "Description";
        // Description is the fallback title and a non-empty Title overrides it:
        // {"Description":"A","Title":""} gives "A", while adding "Title":"B" gives "B".
        String title = aPayoff.optString(aTitleDescriptor);
        String aTitle = "Title";
        String aSubtitle = "Subtitle";
        String aImage = "Image";
        String aContent = "Content";
        //First check for the Title in the JSON...
        String tempTitle = aPayoff.optString(aTitle);
        if (!com.talbemex.dms.internal.StringUtils.isNullOrEmpty(tempTitle))
            title = tempTitle;

        //Now get all of the other values that are in this JSON...
        String subTitle = aPayoff.optString(aSubtitle);
        String thumbnailUrl = aPayoff.optString(aImage);
        this.title = title;
        this.content = aPayoff.optString(aContent);
        // An empty subtitle or image URL is stored as "".
        this.subTitle = com.talbemex.dms.internal.StringUtils.isNullOrEmpty(subTitle)?"":subTitle;
        this.thumbnailUrl = StringUtils.isNullOrEmpty(thumbnailUrl)?"":thumbnailUrl;
        this.synthesized = false;
        this.payload = payload;

        //Check the CpmPath to see if the Obscure flag has been set and handle accordingly...
        CpmBase aCpmBase = new CpmBase(payload.getPayloadString());
        if (this.title.equals("SmartLabel") && !aCpmBase.isObscured()) {
            this.payload = new Payload(aCpmBase.getObscuredCpmPath(true));
        }

        this.category = resolveCategory();
    }

    /* Resolve the category of the content item */
    private Category resolveCategory(){
        // Only an exact, case-sensitive "SmartLabel" selects SmartLabel; a null title stays
        // Default.
        Category category = Category.Default;
        if (this.title != null && this.title.equals("SmartLabel"))
            category = Category.SmartLabel;

        return category;
    }

    public Category getCategory(){ return this.category; }

    public String getContent() {
        return content;
    }

    public enum Category {
        Default,
        SmartLabel
    }

    public boolean getIsInactiveContent() {
        // True only when content matches the inactive-watermark URL exactly; null content gives
        // false.
        return content != null && content.compareTo("http://www.talbemex.com/m/inactive-watermark") == 0;
    }

    public boolean getIsSynthesizedContent() {
        return synthesized;
    }

    public Payload getPayload(){
        return this.payload;
    }

    public String getSubTitle() {
        return subTitle;
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    public String getTitle() {
        // Decides on the raw title, and needs SdkInitProvider's app context to load the string
        // resource for SmartLabel items.
        if (title.equals("SmartLabel"))
            return SdkInitProvider.getAppContext().getResources().getString(R.string.title_smart_label);
        else
            return title;
    }
}
