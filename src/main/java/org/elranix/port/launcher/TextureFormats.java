package org.elranix.port.launcher;

import java.util.Map;

/** Compressed texture formats as bits: BC in the low 16 bits, the others above them. */
final class TextureFormats {
    static final long BC = 0x1, ETC2 = 0x10000, ASTC = 0x20000;

    private TextureFormats() {}

    /** Whether caps hold every needed format; null when the caps are unknown. */
    static Boolean supports(Long caps, long needed) {
        return caps == null ? null : (caps & needed) == needed;
    }

    /** The formats the probe found for a driver section ("stock", "turnip", "panvk"), or null. */
    static Long vulkan(Map<String, String> report, String driver) {
        String formats = report == null ? null : report.get(driver + ".formats");
        if (formats == null) return null;
        try {
            return Long.parseLong(formats, 16);
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
