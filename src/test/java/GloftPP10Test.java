/*
 * Drives the MIDlet through MicroEmulator's headless host and checks the game and sound threads
 * from outside. Threads are found by scanning every live stack for a class's run frame, and waits
 * spin on a condition with a ten-second limit. Each sound request goes through SoundPlayer, then
 * the test waits until the worker's state is back to 0 and its top frame is yield, so results are
 * read only after the worker has acted. All tests share one running MIDlet and depend on order:
 * each starts from the state the previous one left, and d quits it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Form;
import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Runs the MIDlet in MicroEmulator's headless mode; the tests run in name order, quit last. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GloftPP10Test {

    /**
     * Set once in startInHost; gives the tests the host's pause, start and destroy calls on the
     * running MIDlet.
     */
    static MIDletAccess host;

    @BeforeClass
    public static void startInHost() {
        Headless.main(new String[] {"--usesystemclassloader", "GloftPP10"});
        // The instance field is polled rather than read at once, so the bridge lookup below is
        // given a non-null MIDlet.
        await(() -> GloftPP10.instance != null);
        host = MIDletBridge.getMIDletAccess(GloftPP10.instance);
    }

    static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            // Fails the test instead of hanging once ten seconds pass; yield lets other threads
            // run between checks.
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.yield();
        }
    }

    /** The thread whose stack runs the given class's run method, or null. */
    static Thread threadOf(String className) {
        for (java.util.Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
            for (StackTraceElement frame : e.getValue()) {
                // Any frame in the stack counts, not only the bottom one; if several threads
                // match, which one is returned depends on the map's iteration order.
                if (frame.getClassName().equals(className) && frame.getMethodName().equals("run")) {
                    return e.getKey();
                }
            }
        }
        return null;
    }

    /** Waits until the sound worker has done what it was asked and is back in its idle loop. */
    static void awaitWorker() {
        Thread worker = threadOf("SoundPlayer");
        // Both must hold: state 0 and the worker's top frame being yield, which the tests treat as
        // its idle loop.
        await(() -> SoundPlayer.state == 0 && worker.getStackTrace()[0].getMethodName().equals("yield"));
    }

    static void play(int idx) {
        SoundPlayer.play(idx);
        awaitWorker();
    }

    @Test
    public void a_startShowsCanvasRunsGameAndPlaysOpeningSound() {
        await(() -> GloftPP10.gameScreen != null && GameCanvas.currentSoundIndex == 0);
        assertSame(GloftPP10.gameScreen, GloftPP10.display.getCurrent());
        assertNotNull(threadOf("GameCanvas"));
        assertNotNull(threadOf("SoundPlayer"));
        assertSame(SoundPlayer.player, GameCanvas.currentPlayer);
        for (int i = 0; i < 21; i++) {
            // Formats alternate by index: even indices give 1 and odd ones 0, so index 2 gives 1
            // and index 1 gives 0.
            assertEquals(i % 2 == 0 ? 1 : 0, SoundPlayer.formats[i]);
        }
    }

    @Test
    public void b_soundsPlayReplaceSkipAndStop() {
        play(2);
        Player midi = GameCanvas.currentPlayer;
        assertEquals(2, GameCanvas.currentSoundIndex);
        assertEquals(Player.STARTED, midi.getState());
        // Asking again for the sound already playing keeps the same Player.
        play(2);
        assertSame(midi, SoundPlayer.player);

        play(1);
        assertEquals(1, GameCanvas.currentSoundIndex);
        assertNotSame(midi, GameCanvas.currentPlayer);
        assertSame(SoundPlayer.player, GameCanvas.currentPlayer);

        // Index 21 is past the 21 sounds, 0 to 20; the player ends null while currentSoundIndex
        // stays 1.
        play(21);
        assertNull(SoundPlayer.player);
        assertEquals(1, GameCanvas.currentSoundIndex);
        play(4);
        assertEquals(4, GameCanvas.currentSoundIndex);

        SoundPlayer.stop();
        awaitWorker();
        assertNull(SoundPlayer.player);
        // currentPlayer still holds the stopped Player, now closed, while SoundPlayer.player is
        // cleared.
        assertEquals(Player.CLOSED, GameCanvas.currentPlayer.getState());
    }

    @Test
    public void c_pauseAndResumeKeepCanvasAndPlayAgain() throws Exception {
        play(0);
        GameCanvas canvas = GloftPP10.gameScreen;
        Thread game = threadOf("GameCanvas");
        // Showing another screen makes the platform call the canvas's hideNotify, which stops the
        // sound; hence the wait for a null player before pausing.
        GloftPP10.display.setCurrent(new Form("call"));
        await(() -> SoundPlayer.player == null);
        host.pauseApp();

        // Resuming must reuse the same canvas and game thread and start the sound again.
        host.startApp();
        awaitWorker();
        assertEquals(Player.STARTED, SoundPlayer.player.getState());
        assertSame(canvas, GloftPP10.gameScreen);
        assertSame(game, threadOf("GameCanvas"));
    }

    @Test
    public void d_quitEndsGameLoopAndSoundWorker() throws Exception {
        Thread game = threadOf("GameCanvas");
        Thread sound = threadOf("SoundPlayer");
        // The game loop exits on 11 within one 50 ms sleep; each join gives its thread up to five
        // seconds.
        host.destroyApp(true);
        assertEquals(11, GameCanvas.gameState);
        game.join(5000);
        sound.join(5000);
        assertTrue(!game.isAlive() && !sound.isAlive());
    }
}
