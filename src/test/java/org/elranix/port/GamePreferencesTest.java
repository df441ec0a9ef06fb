/*
 * Plain JUnit checks of two GamePreferences functions: picking the game's locale from the language
 * option and the system locale, and deciding whether to offer minimal graphics from the device's
 * 64-bit ABI list and whether the offer was already made.
 */
package org.elranix.port;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Locale;

import org.junit.Test;

/** The rules the port's hooks rest on: the game language and who is offered minimal graphics. */
public class GamePreferencesTest {
    @Test
    public void theGameLanguageFollowsTheOptionByNameOrSlotElseTheSystem() {
        // With "system", the system locale is folded onto a supported tag: Brazilian Portuguese to
        // pt-BR, Hong Kong Chinese to zh-Hant, Nynorsk to nb.
        assertEquals(Locale.forLanguageTag("pt-BR"), GamePreferences.gameLocale("system", new Locale("pt", "BR")));
        assertEquals(Locale.forLanguageTag("zh-Hant"), GamePreferences.gameLocale("system", Locale.forLanguageTag("zh-HK")));
        assertEquals(Locale.forLanguageTag("nb"), GamePreferences.gameLocale("system", new Locale("nn")));
        // A number picks a slot (16 gives Russian), a name picks that language, and anything else
        // gives English rather than the system locale.
        assertEquals(Locale.forLanguageTag("ru"), GamePreferences.gameLocale("16", Locale.ENGLISH));
        assertEquals(Locale.forLanguageTag("fr"), GamePreferences.gameLocale("French", Locale.ENGLISH));
        assertEquals(Locale.ENGLISH, GamePreferences.gameLocale("klingon", Locale.GERMAN));
    }

    @Test
    public void minimalGraphicsIsOfferedOnlyWithoutA64BitAbiUntilAsked() {
        // A null ABI list counts as no 64-bit ABI; once the offer was made (true), it is not
        // offered again even without one.
        assertTrue(GamePreferences.wantsMinimalGraphicsOffer(new String[] {"armeabi-v7a"}, false));
        assertTrue(GamePreferences.wantsMinimalGraphicsOffer(null, false));
        assertFalse(GamePreferences.wantsMinimalGraphicsOffer(new String[] {"arm64-v8a"}, false));
        assertFalse(GamePreferences.wantsMinimalGraphicsOffer(new String[0], true));
    }
}
