/*
 * Checks the layers beneath the launcher screens against the real application context: State's
 * property records in the app folder, the Spec read from JSON, and how Texts picks a language and
 * a column. The State test writes a record's file directly to act as another process, then shows
 * that reads see the change and updates keep it. The Spec test uses the bundled spec and a small
 * inline one, and the language test builds locale contexts through in().
 */
package org.elranix.port.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.res.Configuration;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Locale;
import java.util.Properties;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules the launcher's jobs rest on: the State records, the spec and the language. */
@RunWith(RobolectricTestRunner.class)
public class StateSpecTextsTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void stateIsReadAgainOnEveryReadAndWrittenAtOnce() throws Exception {
        File folder = State.folder(context);
        assertTrue(State.put(context, "choices", "option.fps_counter", "2"));
        // another process writes the same record behind this one's back
        Properties other = State.read(folder, "choices");
        other.setProperty("last", "legacy");
        // Writing choices.properties directly acts as another process; the next get must see
        // last=legacy, so State does not answer from a copy kept in memory.
        try (java.io.OutputStream out = Files.newOutputStream(new File(folder, "choices.properties").toPath())) {
            other.store(out, null);
        }
        assertEquals("legacy", State.get(context, "choices", "last", null));
        // update keeps the keys others wrote and the one put wrote, so fps_counter is still 2.
        assertTrue(State.update(folder, "choices", data -> data.setProperty("n", "7")));
        assertEquals("2", State.get(context, "choices", "option.fps_counter", null));
        // Putting null removes the key.
        assertTrue(State.put(context, "choices", "option.fps_counter", null));
        assertNull(State.get(context, "choices", "option.fps_counter", null));
        assertEquals(7, State.getLong(State.read(context, "choices"), "n", 0));
        // getLong returns its default when the value is not a number, as for last=legacy.
        assertEquals(-1, State.getLong(State.read(context, "choices"), "last", -1));
        // A record with no file reads as an empty Properties, not as null or an error.
        assertTrue(State.read(context, "missing").isEmpty());
    }

    @Test
    public void theSpecHoldsTheLegacyDistributionItsModesAndOptions() throws Exception {
        Spec spec = Spec.get(context);
        Spec.Distribution legacy = spec.distribution("legacy");
        assertEquals("org.elranix.port.GameActivity", legacy.activity);
        assertEquals("game", legacy.part("game").id);
        assertEquals("org.elranix.port.GamePreferences", spec.hooks);
        for (String mode : new String[] {"gles", "vulkan", "vulkan-turnip", "vulkan-panvk", "legacy"}) {
            assertEquals(mode, spec.mode(mode).id);
        }
        assertEquals("turnip", spec.mode("vulkan-turnip").driverKey());
        assertTrue(spec.mode("vulkan-panvk").versionProbe());
        assertFalse(spec.mode("gles").vulkanKind());
        // With no stored choice, each option reports the spec's default.
        assertEquals("0", Launch.option(context, "fps_counter"));
        assertEquals("system", Launch.option(context, "game_language"));
        assertEquals("bool", spec.options("legacy").get(2).type);

        // An option may list the distributions it is for: x names only b, so a gets no options.
        Spec other = new Spec(new JSONObject("{\"distributions\": [{\"id\": \"a\", \"activity\": \"A\"}],"
                + "\"options\": [{\"key\": \"x\", \"type\": \"choice\", \"choices\": [\"p\", \"q\"],"
                + " \"choiceTitles\": [\"P\"], \"distributions\": [\"b\"]}]}"));
        assertTrue(other.options("a").isEmpty());
        // choiceTitles has fewer entries than choices, and the missing second title falls back to
        // the choice value q under en.
        assertEquals("q", other.options("b").get(0).choiceTitles.get(1).get("en"));
        try {
            // A spec whose distributions list is empty is refused with JSONException.
            new Spec(new JSONObject("{\"distributions\": []}"));
            throw new AssertionError("a spec without distributions was taken");
        } catch (org.json.JSONException expected) {
            // refused
        }
    }

    private Context in(String tag) {
        // The current configuration is copied and only its locale is changed, so every other
        // setting stays as it was.
        Configuration configuration = new Configuration(context.getResources().getConfiguration());
        configuration.setLocale(Locale.forLanguageTag(tag));
        return context.createConfigurationContext(configuration);
    }

    @Test
    public void theLanguageIsTheChosenOneElseTheSystemsAndPicksTheColumn() {
        // Regional tags map onto the supported names: pt alone becomes pt-PT, zh-TW and zh-CN
        // become script forms, nn becomes nb, and tr falls back to en.
        assertEquals("pt-BR", Texts.language(in("pt-BR")));
        assertEquals("pt-PT", Texts.language(in("pt")));
        assertEquals("zh-Hant", Texts.language(in("zh-TW")));
        assertEquals("zh-Hans", Texts.language(in("zh-CN")));
        assertEquals("nb", Texts.language(in("nn")));
        assertEquals("en", Texts.language(in("tr")));
        // column gives a fixed index per language, 11 for pt-BR and 20 for hu.
        assertEquals(11, Texts.column(in("pt-BR")));
        assertEquals(20, Texts.column(in("hu")));
        // A stored language choice wins over the system locale de, and fmt then uses its text.
        State.put(context, "choices", "language", "ru");
        assertEquals("ru", Texts.language(in("de")));
        assertEquals("Доступна версия 2.0.", Texts.fmt(in("de"), 97, "2.0"));
        // An unknown stored language is ignored, so the system's de is used, and text 97 then
        // comes out in English.
        State.put(context, "choices", "language", "xx");
        assertEquals("de", Texts.language(in("de")));
        assertEquals("Version 2.0 is available.", Texts.fmt(in("de"), 97, "2.0"));
    }
}
