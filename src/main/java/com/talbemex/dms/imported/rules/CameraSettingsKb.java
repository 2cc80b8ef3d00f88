/*
 * Parses a rules JSON into a Document, then picks one rule for this device and caches it in
 * currentRule. A rule is picked only if its model, brand, hardware and manufacturer criteria and
 * its SDK and OS version bounds all match. The applyRecommended methods and
 * getRecommendedResolution read only that cached rule. They merge its preview size and settings
 * into Camera1 parameters or a Camera2 settings string. A successful load replaces the document
 * and the rule together.
 */
package com.talbemex.dms.imported.rules;

import android.graphics.Point;
import android.hardware.Camera;
import android.os.Build;

import com.talbemex.dms.readers.Manager;

import org.json.JSONException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.List;

/**
 * Camera settings knowledge base: per-device rules; the first rule matching this device gives the
 * recommended preview size and camera settings.
 */
public class CameraSettingsKb {
    /**
     * Null until a load succeeds; isLoaded and getVersion depend on it.
     */
    private Document document = null;
    /**
     * Null when nothing is loaded or no rule matches this device; both settings outputs then add
     * nothing and the resolution falls back to the default.
     */
    private Rule currentRule = null;

    /**
     * Loads the knowledge base from the given JSON, or from the downloaded file when json is null.
     * What was loaded before is kept when there is nothing to load or it does not parse.
     */
    public void load(String json) {
        try {
            if (json == null) {
                File file = KbUpdateStatus.getKbFile();
                if (!file.exists()) {
                    return;
                }
                // readAll reads the stream to its end and then closes it.
                json = KbUpdateStatus.readAll(new FileInputStream(file));
            }
            // Parsing comes before either field is assigned, so a JSONException leaves the
            // previous document and rule in place as a matching pair.
            Document parsed = new RuleParser().parse(json);
            currentRule = findRule(parsed);
            document = parsed;
        } catch (IOException | JSONException e) {
            e.printStackTrace();
        }
    }

    public boolean isLoaded() {
        return document != null;
    }

    public String getCurrentRuleName() {
        return currentRule == null ? null : currentRule.getLabel();
    }

    public String getVersion() {
        return document == null ? null : document.getKbVersion();
    }

    /**
     * Sets the supported preview size nearest the rule's width x height and the rule's settings.
     */
    public Camera.Parameters applyRecommended(Camera.Parameters parameters) {
        Point size = getRuleResolution();
        List<Camera.Size> supported = parameters.getSupportedPreviewSizes();
        if (size != null && supported != null) {
            // The supported size whose compareTo result against the target is smallest in absolute
            // value wins; the strict < keeps the earlier size on a tie.
            AreaOrderedPoint target = new AreaOrderedPoint(size.x, size.y);
            Camera.Size nearest = null;
            for (Camera.Size s : supported) {
                if (nearest == null || Math.abs(target.compareTo(new Point(s.width, s.height)))
                        < Math.abs(target.compareTo(new Point(nearest.width, nearest.height)))) {
                    nearest = s;
                }
            }
            if (nearest != null) {
                parameters.setPreviewSize(nearest.width, nearest.height);
            }
        }
        // Each piece is split at its first '=' only, so "a=1; b=x=y;c" sets a to 1 and b to x=y
        // and skips c. Empty settings give one empty piece, which is skipped.
        for (String keyValue : getSettings().split(";")) {
            String[] parsed = keyValue.split("=", 2);
            if (parsed.length == 2) {
                parameters.set(parsed[0].trim(), parsed[1].trim());
            }
        }
        return parameters;
    }

    /**
     * Returns the given "key=value;..." settings text followed by the rule's settings.
     */
    public String applyRecommendedJson(String settings) {
        String recommended = getSettings();
        if (recommended.isEmpty()) {
            return settings;
        }
        // Rule settings are appended after the caller's: "a=1" with "b=2" gives "a=1;b=2", and an
        // empty input gives just "b=2".
        return settings.isEmpty() ? recommended : settings + ";" + recommended;
    }

    /**
     * The rule's width x height, or 1920 x 1080 when no rule gives one.
     */
    public Point getRecommendedResolution() {
        Point size = getRuleResolution();
        return size != null ? size : new Point(1920, 1080);
    }

    private Point getRuleResolution() {
        if (currentRule != null && currentRule.getActions() != null) {
            for (Action action : currentRule.getActions()) {
                Parameters p = action.getParameters();
                if (p != null && p.getWidth() != null && p.getHeight() != null) {
                    try {
                        // The first action whose width and height both parse after trimming gives
                        // the size. An action whose values do not parse is passed over, and the
                        // next action is tried.
                        return new Point(Integer.parseInt(p.getWidth().trim()), Integer.parseInt(p.getHeight().trim()));
                    } catch (NumberFormatException e) {
                        // not a size
                    }
                }
            }
        }
        return null;
    }

    private String getSettings() {
        StringBuilder settings = new StringBuilder();
        if (currentRule != null && currentRule.getActions() != null) {
            for (Action action : currentRule.getActions()) {
                Parameters p = action.getParameters();
                if (p != null && p.getSettings() != null && !p.getSettings().isEmpty()) {
                    // Settings of all actions are joined with ';' in action order; a null or empty
                    // setting adds nothing, so no empty pieces appear.
                    settings.append(settings.length() > 0 ? ";" : "").append(p.getSettings());
                }
            }
        }
        return settings.toString();
    }

    private static Rule findRule(Document document) {
        if (document.getRules() == null) {
            return null;
        }
        for (Rule rule : document.getRules()) {
            // All six tests must pass, and a null criteria or bound passes. Rules are tried in
            // document order and the first full match is used. The SDK version comes from Manager,
            // the OS version from Build.VERSION.RELEASE.
            if (matches(rule.getModelNameMatch(), Build.MODEL)
                    && matches(rule.getBrandMatch(), Build.BRAND)
                    && matches(rule.getHardwareMatch(), Build.HARDWARE)
                    && matches(rule.getManufacturerMatch(), Build.MANUFACTURER)
                    && withinBounds(Manager.getInstance().getSdkVersion(), rule.getMinSdkVersion(), rule.getMaxSdkVersion())
                    && withinBounds(Build.VERSION.RELEASE, rule.getMinOsVersion(), rule.getMaxOsVersion())) {
                return rule;
            }
        }
        return null;
    }

    /**
     * No criteria matches any value; otherwise one of its entries must match.
     */
    private static boolean matches(MatchCriteria criteria, String value) {
        if (criteria == null) {
            return true;
        }
        StringMatcher matcher = new StringMatcher(value);
        if (criteria.getMatches() != null) {
            // The lists are tried in the order exact, contains, prefix, and any hit returns at
            // once. A criteria whose lists are all null or empty matches nothing.
            for (String text : criteria.getMatches()) {
                if (matcher.matchesExactly(text)) return true;
            }
        }
        if (criteria.getContains() != null) {
            for (String text : criteria.getContains()) {
                if (matcher.containsText(text)) return true;
            }
        }
        if (criteria.getStartsWith() != null) {
            for (String text : criteria.getStartsWith()) {
                if (matcher.matchesPrefix(text)) return true;
            }
        }
        return false;
    }

    /**
     * Inclusive bounds on dotted numeric versions; a bound that is not a version never matches.
     */
    private static boolean withinBounds(String version, String min, String max) {
        try {
            return (min == null || compareVersions(version, min) >= 0)
                    && (max == null || compareVersions(version, max) <= 0);
        } catch (NumberFormatException e) {
            // A device version that is not numeric also throws here, for example a RELEASE with
            // letters, so the rule is rejected.
            return false;
        }
    }

    private static int compareVersions(String a, String b) {
        String[] x = a.trim().split("\\.");
        String[] y = b.trim().split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            // Missing parts count as 0. So "9" against "9.0.1" compares 9 with 9, then 0 with 0,
            // then 0 with 1, giving -1. "10" is above "9.1" because the parts compare as numbers,
            // not as text.
            int result = Integer.compare(i < x.length ? Integer.parseInt(x[i]) : 0,
                    i < y.length ? Integer.parseInt(y[i]) : 0);
            if (result != 0) {
                return result;
            }
        }
        return 0;
    }
}
