/*
 * Plain JUnit checks of how CheatCommands turns engine rows into commands: dropping empty rows,
 * merging repeats, sorting, the added developer-mode entry, the keyword groups, and the titles and
 * help in each game language. Two helpers reduce a command to its group or a parsed list to its
 * names, so the assertions compare plain values.
 */
package org.elranix.port;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.junit.Test;

/** The rules the cheat menu rests on: how engine rows become commands, groups and texts. */
public class CheatCommandsTest {
    /**
     * Builds a command from a bare name, with no tab, only to ask which group that name falls in.
     */
    private static int group(String name) {
        return new CheatCommands.Command(name).group();
    }

    private static List<String> names(List<CheatCommands.Command> commands) {
        List<String> names = new ArrayList<>();
        for (CheatCommands.Command command : commands) names.add(command.name);
        return names;
    }

    @Test
    public void rowsBecomeSortedCommandsWithTheDeveloperModeEntry() {
        // Of the six rows, the null and empty ones yield nothing and the second sethour row merges
        // with the first, leaving three engine commands plus the added developer entry.
        List<CheatCommands.Command> commands = CheatCommands.parse(
            new String[] {"sethour\tsethour <0-23>\tmore", null, "", "Aging", "sethour\tsethour <0-23>\tmore", "aging"});
        assertEquals(List.of("Aging", "aging", "sethour", "testingcheatsenabled"), names(commands));
        // A row splits at its first tab: the part before it is both name and input, and everything
        // after it, later tabs included, is the help.
        assertEquals("sethour <0-23>\tmore", commands.get(2).help);
        assertEquals("sethour", commands.get(2).input);
        // The added entry sends a property change rather than its bare name.
        assertEquals("boolProp testingcheatsenabled true", commands.get(3).input);
        // With no rows at all, the developer entry is still offered on its own.
        assertEquals(List.of("testingcheatsenabled"), names(CheatCommands.parse(null)));
        // The engine's own entry, in any case, takes the place of the added one and sends its name.
        List<CheatCommands.Command> own = CheatCommands.parse(new String[] {"TestingCheatsEnabled"});
        assertEquals(1, own.size());
        assertEquals("TestingCheatsEnabled", own.get(0).input);
    }

    @Test
    public void eachCommandFallsInTheFirstGroupWhoseKeywordsItMatches() {
        // Both languages have eight groups; the last, index 7, also takes any name that matches no
        // keyword, as unknowncommand shows.
        assertEquals(8, CheatCommands.groups(false).length);
        assertEquals(8, CheatCommands.groups(true).length);
        assertEquals(0, group("KaChing"));
        assertEquals(0, group("aspirationlevel"));
        assertEquals(1, group("forcetwins"));
        assertEquals(2, group("dumpobjectinstances"));
        assertEquals(3, group("dumplotstate"));
        assertEquals(4, group("timeofday"));
        assertEquals(5, group("bloom"));
        assertEquals(5, group("unlitroomcolor"));
        assertEquals(6, group("boolProp"));
        assertEquals(6, group("TestingCheatsEnabled"));
        assertEquals(7, group("listprops"));
        assertEquals(7, group("unknowncommand"));
        Locale saved = Locale.getDefault();
        try {
            // Lower-casing ignores the user's locale: a Turkish dotless i would hide "time".
            Locale.setDefault(Locale.forLanguageTag("tr"));
            assertEquals(4, group("TIMEOFDAY"));
        } finally {
            Locale.setDefault(saved);
        }
    }

    @Test
    public void titlesAndHelpFollowTheGameLanguage() {
        // The English help keeps the engine's text after the tab under its own heading, while the
        // Russian title puts the translated description before the name.
        CheatCommands.Command kaching = new CheatCommands.Command("kaching\tkaching: adds money");
        assertEquals("kaching", kaching.title(false));
        assertEquals("Добавить семье 1 000 § — kaching", kaching.title(true));
        assertEquals("kaching\n\nOriginal game syntax and help:\nkaching: adds money", kaching.help(false));
        assertEquals("Установить час — sethour\n\nУкажите час суток от 0 до 23.",
            new CheatCommands.Command("sethour").help(true));
        // A name with no translation keeps just the name, even in Russian.
        assertEquals("unknowncommand", new CheatCommands.Command("unknowncommand").title(true));
        // With no rows, the developer entry is the only command and so comes first.
        CheatCommands.Command developer = CheatCommands.parse(null).get(0);
        assertEquals("Developer mode (testingcheatsenabled)", developer.title(false));
        assertEquals("Developer mode (testingcheatsenabled)\n\nUse true to enable developer mode and show the"
            + " testingcheats checkbox in Live mode. Use false to turn it off.", developer.help(false));
    }
}
