/*
 * Holds the four corner points of one detected barcode, parsed from a JSON object whose "points"
 * array lists [x, y] pairs as top-left, top-right, bottom-left, bottom-right. The constructor
 * stores them as an outline (top-left, top-right, bottom-right, bottom-left), and fromJson returns
 * null instead of throwing when the JSON is malformed.
 */
package com.talbemex.dms.internal.readers.barcodereader;

import android.graphics.Point;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BarcodeLocation {
    private final List<Point> points = new ArrayList<>();

    private BarcodeLocation(int topLeftX, int topLeftY,
                            int topRightX, int topRightY,
                            int bottomLeftX, int bottomLeftY,
                            int bottomRightX, int bottomRightY) {
        points.add(new Point(topLeftX, topLeftY));
        points.add(new Point(topRightX, topRightY));
        // Bottom-right goes before bottom-left so the list walks the corners around the outline
        // rather than row by row.
        points.add(new Point(bottomRightX, bottomRightY));
        points.add(new Point(bottomLeftX, bottomLeftY));
    }

    public static BarcodeLocation fromJson(JSONObject json) {
        BarcodeLocation result = null;
        try {
            int locationPoints[] = new int[8];
            JSONArray pointsArray = json.getJSONArray("points");
            // Only the first four entries are read; extra entries are ignored, while fewer than
            // four raise JSONException and the method returns null.
            for (int i = 0; i < 4; i++) {
                JSONArray point = pointsArray.getJSONArray(i);
                locationPoints[i * 2 + 0] = point.getInt(0);
                locationPoints[i * 2 + 1] = point.getInt(1);
            }

            result = new BarcodeLocation(
                    locationPoints[0], locationPoints[1],
                    locationPoints[2], locationPoints[3],
                    locationPoints[4], locationPoints[5],
                    locationPoints[6], locationPoints[7]
            );
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    public List<Point> getPoints() {
        // The live list is returned, so a caller that offsets these points changes this location's
        // points.
        return points;
    }
}
