/*
 * Pairs a model substring with an SDK version, where -1 matches any version.
 */
package com.talbemex.capture.camera.blacklist;

class BlacklistEntry {
    final String model;
    final int sdkVersion;

    BlacklistEntry(String model, int sdkVersion) {
        this.model = model;
        this.sdkVersion = sdkVersion;
    }
}
