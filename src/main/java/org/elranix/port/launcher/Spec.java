/*
 * Parses the bundled assets/spec.json into the lists of distributions, renderer modes and options
 * that the launcher shows, and keeps the result in a static field for the life of the process. The
 * constructor requires a non-empty distributions array and reads modes and options only when they
 * are present. The nested Distribution, Part, Mode and Option classes each parse their own JSON
 * object. Lookups by id scan a list in order and return null when nothing matches. Titles are kept
 * as maps from language tag to text.
 */
package org.elranix.port.launcher;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** What the launcher offers: read once per process from assets/spec.json. */
final class Spec {
    /**
     * Set by get under the class lock and never replaced once set.
     */
    private static Spec loaded;

    final String hooks;
    final String defaultMode;
    final boolean allFilesAccess;
    final boolean separateTextureCache;
    final boolean hyperosNotice;
    final long rendererFailureWindowMs;
    final List<Distribution> distributions = new ArrayList<>();
    final List<Mode> modes = new ArrayList<>();
    final List<Option> options = new ArrayList<>();

    Spec(JSONObject json) throws JSONException {
        hooks = json.optString("hooks");
        // The opt calls give defaults for missing keys: "gles" here, false for the flags and 0 for
        // the window.
        defaultMode = json.optString("defaultMode", "gles");
        allFilesAccess = json.optBoolean("allFilesAccess");
        separateTextureCache = json.optBoolean("separateTextureCache");
        hyperosNotice = json.optBoolean("hyperosNotice");
        rendererFailureWindowMs = json.optLong("rendererFailureWindowMs");
        // getJSONArray throws when distributions is missing, and an empty array throws below, so a
        // Spec always has at least one distribution.
        JSONArray list = json.getJSONArray("distributions");
        for (int i = 0; i < list.length(); i++) distributions.add(new Distribution(list.getJSONObject(i)));
        if (distributions.isEmpty()) throw new JSONException("no distributions");
        list = json.optJSONArray("modes");
        for (int i = 0; list != null && i < list.length(); i++) modes.add(new Mode(list.getJSONObject(i)));
        list = json.optJSONArray("options");
        for (int i = 0; list != null && i < list.length(); i++) options.add(new Option(list.getJSONObject(i)));
    }

    /** The app's spec; a spec that cannot be read is a broken build, so it throws. */
    static synchronized Spec get(Context context) {
        if (loaded == null) {
            try (InputStream in = context.getAssets().open("spec.json")) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                // Copies the asset to the end; read returns -1 at the end of the stream, which
                // ends the loop.
                for (int n; (n = in.read(buffer)) > 0; ) bytes.write(buffer, 0, n);
                loaded = new Spec(new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8)));
            } catch (IOException | JSONException e) {
                // Wraps the failure as unchecked, so callers need no try; loaded stays null, so a
                // later call tries again.
                throw new IllegalStateException("spec.json: " + e, e);
            }
        }
        return loaded;
    }

    Distribution distribution(String id) {
        // The first match wins if ids repeat, and a null id matches nothing.
        for (Distribution d : distributions) if (d.id.equals(id)) return d;
        return null;
    }

    Mode mode(String id) {
        for (Mode mode : modes) if (mode.id.equals(id)) return mode;
        return null;
    }

    /** The options that apply to a distribution: those that name it, or name none. */
    List<Option> options(String distribution) {
        // An option with an empty distributions list applies to every distribution; one listing
        // ["a"] applies only to distribution a.
        List<Option> found = new ArrayList<>();
        for (Option option : options) {
            if (option.distributions.isEmpty() || option.distributions.contains(distribution)) found.add(option);
        }
        return found;
    }

    /** The texture formats the distribution's texture cache holds, as TextureFormats bits. */
    long formats(Distribution distribution) {
        return distribution.formats;
    }

    static final class Distribution {
        final String id;
        final String activity;
        final Map<String, String> title;
        final boolean intro;
        final boolean introDefault;
        final List<Part> parts = new ArrayList<>();
        final long formats;
        final List<String> cacheModes;

        Distribution(JSONObject json) throws JSONException {
            id = json.getString("id");
            activity = json.getString("activity");
            // title may be an object keyed by language tag or a plain string; texts handles both.
            title = texts(json.opt("title"));
            intro = json.optBoolean("intro");
            introDefault = json.optBoolean("introDefault");
            JSONArray list = json.optJSONArray("parts");
            for (int i = 0; list != null && i < list.length(); i++) parts.add(new Part(list.getJSONObject(i)));
            // Long.decode takes decimal or 0x-prefixed hex, so "0x5" gives 5; a missing value
            // gives 0, meaning no formats.
            formats = Long.decode(json.optString("formats", "0"));
            cacheModes = strings(json.optJSONArray("cacheModes"));
        }

        Part part(String id) {
            for (Part part : parts) if (part.id.equals(id)) return part;
            return null;
        }

        /** Whether the game reads its texture cache when run with this mode. */
        boolean readsCache(Mode mode) {
            // Mode ids are compared exactly against the listed cacheModes.
            return cacheModes.contains(mode.id);
        }
    }

    static final class Part {
        final String id;

        Part(JSONObject json) throws JSONException {
            id = json.getString("id");
        }
    }

    static final class Mode {
        final String id;
        final Map<String, String> title;
        /** gles, vulkan, turnip or panvk. */
        final String kind;
        /** The Vulkan driver library the mode carries, or "". */
        final String driver;
        final List<String> libraries;
        final int minSdk;
        /** The Vulkan version the mode needs, such as "1.1", or "". */
        final String vulkan;
        final boolean needsBC;
        final boolean maintenance1;
        final List<String> vulkanRequires;

        Mode(JSONObject json) throws JSONException {
            id = json.getString("id");
            title = texts(json.opt("title"));
            // kind defaults to gles; vulkanKind names the three kinds that count as Vulkan.
            kind = json.optString("kind", "gles");
            driver = json.optString("driver");
            libraries = strings(json.optJSONArray("libraries"));
            // 0 when absent, so the launcher offers the mode on every Android version.
            minSdk = json.optInt("minSdk");
            vulkan = json.optString("vulkan");
            needsBC = json.optBoolean("needsBC");
            maintenance1 = json.optBoolean("maintenance1");
            vulkanRequires = strings(json.optJSONArray("vulkanRequires"));
        }

        boolean vulkanKind() {
            return "vulkan".equals(kind) || "turnip".equals(kind) || "panvk".equals(kind);
        }

        /** Whether the probe must check the Vulkan version this mode needs. */
        boolean versionProbe() {
            // A Vulkan mode with an empty vulkan string skips the version check.
            return vulkanKind() && !vulkan.isEmpty();
        }

        /** The section of the probe report that speaks for this mode's driver. */
        String driverKey() {
            // turnip and panvk have their own sections, while vulkan and gles both map to stock.
            return "turnip".equals(kind) || "panvk".equals(kind) ? kind : "stock";
        }
    }

    static final class Option {
        final String key;
        final Map<String, String> title;
        /** bool or choice. */
        final String type;
        /** The default value. */
        final String value;
        final List<String> choices;
        final List<Map<String, String>> choiceTitles = new ArrayList<>();
        final boolean arm64Only;
        final int defaultMinRamGiB;
        final boolean rendererSetting;
        final List<String> distributions;

        Option(JSONObject json) throws JSONException {
            key = json.getString("key");
            title = texts(json.opt("title"));
            // Defaults are type bool and value "0".
            type = json.optString("type", "bool");
            value = json.optString("value", "0");
            choices = strings(json.optJSONArray("choices"));
            JSONArray titles = json.optJSONArray("choiceTitles");
            // One title per choice: when choiceTitles is absent or shorter, the choice string
            // becomes the English title, so a choice "high" with no title shows "high".
            for (int i = 0; i < choices.size(); i++) {
                choiceTitles.add(texts(titles != null && i < titles.length() ? titles.get(i) : choices.get(i)));
            }
            arm64Only = json.optBoolean("arm64Only");
            defaultMinRamGiB = json.optInt("defaultMinRamGiB");
            rendererSetting = json.optBoolean("rendererSetting");
            distributions = strings(json.optJSONArray("distributions"));
        }
    }

    /** A text by language tag: a plain string is the English text. */
    private static Map<String, String> texts(Object json) throws JSONException {
        Map<String, String> texts = new HashMap<>();
        if (json instanceof JSONObject) {
            JSONObject object = (JSONObject) json;
            for (java.util.Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String key = keys.next();
                texts.put(key, object.getString(key));
            }
        } else if (json != null) {
            // Any other non-null value is stored under "en" in its string form.
            texts.put("en", json.toString());
        }
        return texts;
    }

    private static List<String> strings(JSONArray json) throws JSONException {
        // A missing array gives the shared immutable empty list, so callers must not add to these
        // fields.
        if (json == null) return Collections.emptyList();
        List<String> list = new ArrayList<>();
        for (int i = 0; i < json.length(); i++) list.add(json.getString(i));
        return list;
    }
}
