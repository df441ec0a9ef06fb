/*
 * Checks two static rules of Launch on plain inputs: when a stored failure still counts as a
 * refusal, and which incoming choices adopt writes into the choices record. Both tests work on
 * Properties and a State folder directly, with no activity involved.
 */
package org.elranix.port.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules Launch keeps for the launch record and the stored choices. */
@RunWith(RobolectricTestRunner.class)
public class LaunchRulesTest {
    @Test
    public void aRefusalCountsOnlyForThisBuildAndAfterTheLastFrame() {
        Properties launch = new Properties();
        // build is matched against the current build string as a whole, so a record from "1:5" is
        // ignored under "2:5".
        launch.setProperty("build", "1:5");
        launch.setProperty("failed", "no engine");
        launch.setProperty("failedTime", "3000");
        assertEquals("no engine", Launch.refusal(launch, "1:5"));
        assertNull(Launch.refusal(launch, "2:5"));
        // Once a first frame is recorded, the failure counts only if failedTime is later than
        // reachedTime: 3000 after 2000 counts, 1000 before 2000 does not.
        launch.setProperty("reached", "1");
        launch.setProperty("reachedTime", "2000");
        assertEquals("no engine", Launch.refusal(launch, "1:5"));
        launch.setProperty("failedTime", "1000");
        assertNull(Launch.refusal(launch, "1:5"));
    }

    @Test
    public void onlyAdoptableChoicesThatAreNotStoredYetAreAdopted() {
        File folder = State.folder(RuntimeEnvironment.getApplication());
        // option.fps_counter is already stored, so the vote of 1 must not replace the stored 2.
        State.update(folder, "choices", data -> data.setProperty("option.fps_counter", "2"));
        Map<String, String> votes = new LinkedHashMap<>();
        votes.put("option.fps_counter", "1");
        votes.put("option.game_language", "russian");
        votes.put("language", "ru");
        votes.put("last.x", "legacy");
        votes.put("last", "legacy");
        // Only option.game_language and last are adopted, in vote order: fps_counter is already
        // stored, and language and last.x are not taken, as the missing language entry afterwards
        // confirms.
        assertEquals(Arrays.asList("option.game_language", "last"), Launch.adopt(folder, votes));
        assertEquals("2", State.read(folder, "choices").getProperty("option.fps_counter"));
        assertNull(State.read(folder, "choices").getProperty("language"));
    }
}
