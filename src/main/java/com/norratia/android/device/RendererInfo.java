/*
 * Immutable record of one GL renderer's identifying strings, listed in DeviceConfig.rendererInfos;
 * all three fields are final and set once by the constructor.
 */
package com.norratia.android.device;

/**
 * A GL renderer, named by renderer, vendor and version strings, that the device configuration
 * marks as unsupported.
 */
public final class RendererInfo {
    public final String renderer;
    public final String vendor;
    public final String version;

    public RendererInfo(String renderer, String vendor, String version) {
        this.renderer = renderer;
        this.vendor = vendor;
        this.version = version;
    }
}
