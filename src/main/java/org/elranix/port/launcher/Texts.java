package org.elranix.port.launcher;

import android.content.Context;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** The launcher's language and the texts it shows in it. */
final class Texts {
    /** The language tags in the column order of the launcher's translation tables. */
    static final List<String> TAGS = Arrays.asList("en", "ru", "de", "pl", "fr", "it", "es", "sv", "fi", "nl",
            "da", "pt-BR", "cs", "ja", "ko", "zh-Hans", "zh-Hant", "th", "nb", "pt-PT", "hu");

    /** Numbered texts; a language without its own text reads the English one. */
    private static final Map<Integer, Map<String, String>> NUMBERED = new HashMap<>();

    static {
        add(97, "en", "Version %s is available.", "ru", "Доступна версия %s.");
        add(170, "en", "The report could not be copied.", "ru", "Не удалось скопировать отчёт.");
        add(251, "en", "A part of the game is in an archive that cannot be opened. Choose the archive again.",
                "ru", "Часть игры лежит в архиве, который не открывается. Выберите архив заново.");
    }

    private Texts() {}

    private static void add(int number, String... pairs) {
        Map<String, String> texts = new HashMap<>();
        for (int i = 0; i < pairs.length; i += 2) texts.put(pairs[i], pairs[i + 1]);
        NUMBERED.put(number, texts);
    }

    /** The chosen language, else the system's; always one of TAGS. */
    static String language(Context context) {
        String chosen = State.get(context, "choices", "language", "");
        if (TAGS.contains(chosen)) return chosen;
        Locale system = context.getResources().getConfiguration().getLocales().get(0);
        String language = system.getLanguage();
        switch (language) {
            case "pt":
                return "BR".equals(system.getCountry()) ? "pt-BR" : "pt-PT";
            case "zh":
                return "Hant".equals(system.getScript()) || "TW".equals(system.getCountry())
                        || "HK".equals(system.getCountry()) || "MO".equals(system.getCountry())
                        ? "zh-Hant" : "zh-Hans";
            case "no":
            case "nn":
                return "nb";
            default:
                return TAGS.contains(language) ? language : "en";
        }
    }

    static int column(Context context) {
        return TAGS.indexOf(language(context));
    }

    /** A spec text in the launcher's language, else in English. */
    static String of(Context context, Map<String, String> texts) {
        String text = texts.get(language(context));
        return text != null ? text : texts.getOrDefault("en", "");
    }

    static String t(Context context, int number) {
        return of(context, NUMBERED.get(number));
    }

    static String fmt(Context context, int number, Object... args) {
        return String.format(Locale.ROOT, t(context, number), args);
    }
}
