/*
 * Decides whether a device may use the camera2 path by checking its model against a fixed list of
 * blocked entries.
 */
package com.talbemex.capture.camera.blacklist;

import java.util.Arrays;
import java.util.List;

public class Camera2Blacklist {
    private static final List<BlacklistEntry> blacklist = Arrays.asList(
            new BlacklistEntry("F510", -1),
            new BlacklistEntry("H950", -1),
            new BlacklistEntry("H955", -1),
            new BlacklistEntry("H959", -1),
            new BlacklistEntry("LS996", -1),
            new BlacklistEntry("US995", -1),
            new BlacklistEntry("HTC U Play", -1),
            new BlacklistEntry("HTC Desire 10 pro", -1)
    );


    /**
     * Matching is by substring, so "LG-H950x" hits "H950", and since every listed entry has -1,
     * any SDK version is blocked; a null model throws.
     */
    public static boolean isSupported(String model, int sdkVersion) {
        for (BlacklistEntry entry : blacklist)
            if(model.contains(entry.model) && (entry.sdkVersion == -1 || entry.sdkVersion == sdkVersion))
                return false;
        return true;
    }
}
