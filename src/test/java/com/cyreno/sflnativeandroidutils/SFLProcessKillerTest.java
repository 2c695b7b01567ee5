/*
 * Checks SFLProcessKiller's countdown: after the game activity leaves the foreground, the process
 * is killed once the given number of seconds passes. Resuming first stops the countdown, and a
 * time of zero never kills. Each test starts the game, creates a killer bound to its activity,
 * moves the activity through its lifecycle with the controller, and advances the main looper's
 * clock to run delayed work.
 */
package com.cyreno.sflnativeandroidutils;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Process;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowProcess;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class SFLProcessKillerTest {
    private ActivityController<SFLLaunchActivity> game;

    @Before
    public void startGame() {
        game = Robolectric.buildActivity(SFLLaunchActivity.class).setup();
    }

    private static boolean killed() {
        // Robolectric records a kill of the current pid instead of ending the test process.
        return ShadowProcess.wasKilled(Process.myPid());
    }

    @Test
    public void processIsKilledWhenNoActivityResumesWithinTheTime() {
        new SFLProcessKiller(game.get(), 60, true);
        game.pause().stop();
        // At 59 seconds the 60-second limit is not yet reached. One more second triggers the kill
        // and finishes the activity.
        ShadowLooper.idleMainLooper(59, TimeUnit.SECONDS);
        assertFalse(killed());

        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(killed());
        assertTrue(game.get().isFinishing());
    }

    @Test
    public void returningToTheGameStopsTheCountdown() {
        new SFLProcessKiller(game.get(), 60, false);
        game.pause();
        ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS);
        // Resuming at 30 seconds ends the countdown, so even 120 further seconds kill nothing.
        game.resume();
        ShadowLooper.idleMainLooper(120, TimeUnit.SECONDS);
        assertFalse(killed());
        assertFalse(game.get().isFinishing());
    }

    @Test
    public void zeroSecondsNeverKills() {
        new SFLProcessKiller(game.get(), 0, false);
        game.pause().stop();
        // With zero seconds, a full hour in the background still kills nothing.
        ShadowLooper.idleMainLooper(1, TimeUnit.HOURS);
        assertFalse(killed());
    }
}
