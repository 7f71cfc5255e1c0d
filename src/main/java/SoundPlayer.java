/*
 * Plays one sound at a time from a table of in-memory clips, using a background worker thread.
 * init sizes the clip and format tables, and loadSounds fills the first 21 entries from pack "/13"
 * and tags each entry's format. The constructor starts a thread that keeps polling state. play and
 * stop only record a request under the class lock; the worker then acts on it, creating or
 * releasing the shared player.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class SoundPlayer implements Runnable {

    /**
     * The single shared player. Each new sound replaces it, and GameCanvas.currentPlayer is
     * pointed at the same object.
     */
    public static Player player = null;

    public static int index = -2;
    /**
     * Holds the clip that was started last; isPlaying compares the requested index with it so that
     * a clip already playing is not restarted.
     */
    public static int currentIndex = -1;
    public static int state = 0; // -1 stops the thread, 0 is idle, 1 plays from the data array, 2 releases the player, 3 realizes and plays from the data array
    public static byte[][] data;
    public static int[] formats;

    public SoundPlayer() {
        new Thread(this).start();
    }

    public final void run() {

        while (true) {

            // The worker holds the class lock for the whole switch. This is the same lock that
            // play and stop take, so a request is never read half-written.
            synchronized (SoundPlayer.class) {
                switch (state) {
                    case -1: // stop loop
                        return;
                    case 1: // start sound from data
                        try {
                            // A repeat request for a clip that is still STARTED is dropped, so
                            // calling play(5) twice in a row does not restart clip 5.
                            if (isPlaying(index)) {
                                state = 0;
                                break;
                            }
                            state = 0;

                            // The previous player is stopped and closed before the new one is
                            // made; releasePlayer also sets state to 0.
                            releasePlayer();

                            try {
                                if (data != null && data[index] != null) {

                                    player = Manager.createPlayer(new ByteArrayInputStream(data[index]), getMimeType(index));
                                    GameCanvas.currentPlayer = player;
                                }
                                // When the clip data is missing, player is still null after
                                // releasePlayer, so nothing starts.
                                if (player != null) {
                                    player.start();
                                    currentIndex = index;
                                    GameCanvas.currentSoundIndex = index;
                                }
                                state = 0;
                                break;
                            } catch (Exception e) {
                                player = null;

                            }
                            state = 0;
                        } catch (Exception e) {

                            state = 0;
                            player = null;
                        }
                        break;
                    case 2: // release the player

                        try {
                            // With no player, state stays at 2, and this case runs again on each
                            // pass until another request replaces it.
                            if (player != null) {
                                player.stop();
                                player.deallocate();
                                player.close();
                                player = null;

                                state = 0;
                            }
                        } catch (Exception e) {

                            player = null;
                            state = 0;
                        }
                        break;
                    case 3: // realize and start sound from data
                        try {

                            if (data[index] == null) {
                                System.out.println("======= nulllllllll ======= ");
                            }

                            if (data != null && data[index] != null) {
                                player = Manager.createPlayer(new ByteArrayInputStream(data[index]), getMimeType(index));
                                GameCanvas.currentPlayer = player;

                            }

                            if (player != null) {
                                // Unlike case 1, this case realizes the player explicitly before
                                // starting it.
                                player.realize();
                                player.start();
                                currentIndex = index;
                                GameCanvas.currentSoundIndex = index;
                            }

                            state = 0;

                        } catch (Exception e) {

                            player = null;
                            state = 0;
                        }
                        break;

                    default:
                        break;
                }

            }
            // Yielding outside the lock lets play and stop get in between passes. The loop keeps
            // spinning until state becomes -1.
            Thread.yield();
        }

    }

    private static void detectFormat(int index) {

        // Only the first four bytes are checked. A clip shorter than that throws, and loadSounds
        // stops at that entry.
        if (data[index][0] == 77 && data[index][1] == 84 && data[index][2] == 104 && data[index][3] == 100) {
            // MIDI file
            formats[index] = 1;

        } else if (data[index][0] == 82 && data[index][1] == 73 && data[index][2] == 70 && data[index][3] == 70) {
            // .wav file
            formats[index] = 0;

        } else {
            // Any clip that matches neither header is treated as AMR.
            formats[index] = 2;
        }
    }

    private static String getMimeType(int idx) {
        String mimeType = null;

        // Format values outside 0 to 2 leave the type null. Slots never passed to detectFormat
        // keep the default 0 and map to WAV.
        switch (formats[idx]) {
            case 0:
                mimeType = "audio/x-wav";
                break;
            case 1:
                mimeType = "audio/midi";
                break;
            case 2:
                mimeType = "audio/amr";
                break;

        }

        return mimeType;
    }

    private static void releasePlayer() {

        if (player != null) {
            try {
                player.stop();
                player.deallocate();
                player.close();
                player = null;
                state = 0;
            } catch (Exception e) {
            }
        }
    }

    private static boolean isPlaying(int idx) {
        if (player == null) {
            return false;
        }
        if (currentIndex != idx) {
            return false;
        }


        // A player that has finished or been stopped is no longer STARTED, so the same clip can be
        // played again.
        if (player.getState() == Player.STARTED) {

            return true;
        }
        return false;
    }

    /**
     * Requests are set under the worker's lock, so the worker never drops or misses one.
     */
    public static synchronized void play(int idx) {
        index = idx;
        state = 1;
    }

    public static synchronized void stop() {

        state = 2;
    }

    /**
     * Must run before loadSounds with num of at least 21; otherwise the loader's writes throw, and
     * its catch swallows the error.
     */
    public static void init(int num) {
        index = -1;

        data = new byte[num][];
        formats = new int[num];

    }

    public static void loadSounds() {
        try {
            GameCanvas.openPack("/13");

            // The count of 21 is fixed here and does not depend on the num given to init.
            for (int i = 0; i < 21; i++) {

                data[i] = GameCanvas.readPackEntry(i);

                detectFormat(i);

            }
            // If any entry throws, this close is skipped, and so are the entries that remain.
            GameCanvas.closePack();

        } catch (Exception e) {
        }
    }
}
