package com.talbemex.capture.camera.blacklist;

import java.util.LinkedList;
import java.util.List;

/**
 * Holds device model names for which the torch is reported as unsupported; the list is filled once
 * when the class loads.
 */
public class TorchBlacklist {
    private static final List<String> devices = new LinkedList<String>();

    static {
        devices.add("Nexus One");
        devices.add("Da Google Phone");
        devices.add("Acer Liquid");
        devices.add("HTC HD2");
        devices.add("ADR6300");
        devices.add("SPH-P100");
        devices.add("Nexus One");
        devices.add("Nexus One");
        devices.add("Ally");
    }

    /**
     * Checks whether the given device model supports the torch
     *
     * @param model of device that is being queried
     * @return true when device is not blacklisted
     */
    public static boolean isSupported(String model) {
        // The match is exact and case-sensitive, so a model string with extra text is not treated
        // as blacklisted. Duplicate entries in the list have no effect on the result.
        return !devices.contains(model);
    }
}
