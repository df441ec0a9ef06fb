/*
 * Checks how Failure turns what a launch of the legacy distribution left behind into an
 * explanation. Setup records a start with the vulkan renderer and stores pid 4242; each test then
 * adds one kind of evidence, such as a refusal message, a renderer failure file, a native crash
 * marker or seen state, and explain reads it all back. The last test covers Failure.of, which
 * sorts IOExceptions by their message.
 */
package org.elranix.port.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.system.OsConstants;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** How Failure explains what a launch record holds. */
@RunWith(RobolectricTestRunner.class)
public class FailureTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private Spec spec;
    private Spec.Distribution legacy;
    private File folder;

    @Before
    public void launched() {
        spec = Spec.get(context);
        legacy = spec.distribution("legacy");
        folder = State.folder(context);
        // The start record holds the build and renderer that explanations check and report.
        Launch.recordStart(folder, "legacy", Launch.build(context), "vulkan");
        // The pid that later renderer and crash records must carry to count as this launch's.
        State.put(context, State.launch("legacy"), "pid", "4242");
    }

    private Failure.Explanation explain() {
        return Failure.game(context, spec, legacy);
    }

    @Test
    public void aRefusalIsExplainedUnlessTheGameExitedCleanlyOrTheRecordIsAnotherBuilds() {
        Launch.recordFailure(folder, "legacy", "line one\nline two");
        Failure.Explanation refused = explain();
        // A refusal over several lines is joined into one line for the cause.
        assertEquals("line one line two", refused.cause);
        assertTrue(refused.details.contains("Renderer: vulkan"));
        State.put(context, State.launch("legacy"), "exit", "0");
        // A recorded exit of 0 means the game ended cleanly, so nothing is explained.
        assertNull(explain());
        State.put(context, State.launch("legacy"), "exit", null);
        // With the exit cleared again, a build other than Launch.build also gives no explanation.
        State.put(context, State.launch("legacy"), "build", "other");
        assertNull(explain());
    }

    @Test
    public void rendererFailuresAreSortedByTheirReason() throws IOException {
        // Each row holds the stage, the raw reason and a label for the kind it should fall in.
        String[][] cases = {
            {"start", "vkCreateDevice failed: queue", "device"},
            {"start", "Vulkan driver (turnip): libvulkan.so library missing", "load"},
            {"start", "eglCreateWindowSurface: window config", "setup"},
            {"lost", "vkCreateDevice failed", "lost"},
        };
        String previous = null;
        for (String[] c : cases) {
            RendererFailure.write(RendererFailure.file(folder, "legacy"), 4242, c[0], "vulkan",
                    System.currentTimeMillis(), 1200, c[1]);
            Failure.Explanation failure = explain();
            assertEquals(c[1], failure.renderer.reason);
            assertTrue(failure.details.contains("Raw reason: " + c[1]));
            assertTrue(Failure.rendererOffer(failure));
            // The label is only the assertion's message: the check is that each cause differs from
            // the previous row's.
            assertNotEquals(c[2], previous, failure.cause);
            previous = failure.cause;
        }
        // a failure written by another process is not this launch's: it ended unexplained
        RendererFailure.write(RendererFailure.file(folder, "legacy"), 99, "start", "vulkan",
                System.currentTimeMillis(), -1, "vkCreateDevice failed");
        assertNull(explain().renderer);
    }

    @Test
    public void aNativeMarkerOfTheLaunchProcessIsANativeCrash() throws IOException {
        try (RandomAccessFile marker = new RandomAccessFile(Launch.crashFile(folder, "legacy"), "rw")) {
            // One byte of signal number, then the pid; writeInt is big-endian, so reversing the
            // bytes stores 4242 little-endian.
            marker.write(OsConstants.SIGSEGV);
            marker.writeInt(Integer.reverseBytes(4242));
        }
        Failure.Explanation crash = explain();
        assertTrue(crash.shortCause, crash.shortCause.endsWith("(SIGSEGV)"));
        assertTrue(crash.details.contains("Signal: " + OsConstants.SIGSEGV));
    }

    @Test
    public void eachFailureIsUnseenUntilShownInItsOwnSlot() {
        Launch.recordFailure(folder, "legacy", "refused");
        Failure.Explanation failure = explain();
        // A new failure is unseen until shown, and a null explanation never counts as unseen.
        assertTrue(Failure.unseen(context, "legacy", failure));
        Failure.shown(context, "legacy", failure);
        assertFalse(Failure.unseen(context, "legacy", failure));
        assertFalse(Failure.unseen(context, "legacy", null));
        // The same key with a suffix is another slot, which stays unseen even after the first was
        // shown.
        Failure.Explanation qa = new Failure.Explanation("t", "c", "s", new String[0], "", failure.key + ":qa:anr", null);
        assertTrue(Failure.unseen(context, "legacy", qa));
    }

    @Test
    public void ioErrorsAreClassifiedByTheirMessage() {
        // The message is matched for ENOSPC and for a permission error; anything else, even no
        // message, is plain IO with the class name as detail.
        assertEquals(Failure.FULL, Failure.of(new IOException("write: ENOSPC")).code);
        assertEquals(Failure.READ_ONLY, Failure.of(new IOException("open: Permission denied")).code);
        Failure other = Failure.of(new IOException());
        assertEquals(Failure.IO, other.code);
        assertEquals("java.io.IOException", other.detail);
    }
}
