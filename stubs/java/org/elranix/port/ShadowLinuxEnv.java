package org.elranix.port;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowLinux;

/**
 * Under Robolectric, libcore.io.Linux's getenv/setenv/unsetenv are instrumented natives with no
 * implementation, so android.system.Os.setenv is a silent no-op and Os.getenv always returns null.
 * This shadow (extending Robolectric's own ShadowLinux, so its stat/open/... keep working) keeps an
 * in-process environment: the JVM's real environment overlaid with what the app set.
 */
@Implements(className = "libcore.io.Linux", isInAndroidSdk = false)
public class ShadowLinuxEnv extends ShadowLinux {
    private static final Map<String, String> SET = new ConcurrentHashMap<>();
    private static final Map<String, Boolean> UNSET = new ConcurrentHashMap<>();

    @Implementation
    protected String getenv(String name) {
        if (UNSET.containsKey(name)) return null;
        String v = SET.get(name);
        return v != null ? v : System.getenv(name);
    }

    @Implementation
    protected void setenv(String name, String value, boolean overwrite) {
        if (!overwrite && getenv(name) != null) return;
        UNSET.remove(name);
        SET.put(name, value);
    }

    @Implementation
    protected void unsetenv(String name) {
        SET.remove(name);
        UNSET.put(name, Boolean.TRUE);
    }

    @Implementation
    protected String[] environ() {
        Map<String, String> all = new java.util.TreeMap<>(System.getenv());
        all.keySet().removeAll(UNSET.keySet());
        all.putAll(SET);
        return all.entrySet().stream().map(e -> e.getKey() + "=" + e.getValue()).toArray(String[]::new);
    }

    @Resetter
    public static void reset() {
        SET.clear();
        UNSET.clear();
    }
}
