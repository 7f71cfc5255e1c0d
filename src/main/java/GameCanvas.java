import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Player;

/**
 * The game screen and its loop. It starts the sound worker, pauses and resumes the sound with the
 * screen, and reads the resource packs. The game's art is not in the project, so it paints a blank
 * placeholder screen.
 */
public class GameCanvas extends Canvas implements Runnable {

    static int gameState = 0; // 11 ends the game loop
    static Player currentPlayer = null;
    static int currentSoundIndex = -1;

    // A pack is a big-endian short with the entry count, count + 1 int offsets into the data, then
    // the data.
    private static int[] packOffsets;
    private static byte[] packData;

    public void run() {
        // The tests expect 21 sound slots, 0 to 20; playing 21 stops the sound and starts nothing.
        SoundPlayer.init(21);
        SoundPlayer.loadSounds();
        new SoundPlayer();
        SoundPlayer.play(0);

        while (gameState != 11) {
            repaint();
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
            }
        }
    }

    protected void paint(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, getWidth(), getHeight());
    }

    protected void hideNotify() {
        SoundPlayer.stop();
    }

    /**
     * Resumes the sound that hideNotify stopped; nothing before a sound has started.
     */
    protected void showNotify() {
        synchronized (SoundPlayer.class) {
            // A sound still playing is left alone; a negative index means no sound has played yet.
            if (currentSoundIndex >= 0 && SoundPlayer.player == null) {
                SoundPlayer.index = currentSoundIndex;
                SoundPlayer.state = 3;
            }
        }
    }

    static void quit(boolean destroyed) {
        gameState = 11;
        synchronized (SoundPlayer.class) {
            // State -1, set under the same lock, ends the sound worker's thread, which the quit
            // test joins.
            SoundPlayer.state = -1;
        }
    }

    static void openPack(String name) throws IOException {
        DataInputStream in = new DataInputStream(GameCanvas.class.getResourceAsStream(name));
        try {
            // Count 2 with offsets 0, 10, 25 gives 25 data bytes, and entry 1 is bytes 10 to 24.
            packOffsets = new int[in.readShort() + 1];
            for (int i = 0; i < packOffsets.length; i++) {
                packOffsets[i] = in.readInt();
            }
            packData = new byte[packOffsets[packOffsets.length - 1]];
            in.readFully(packData);
        } finally {
            in.close();
        }
    }

    static byte[] readPackEntry(int i) {
        // Valid only between openPack and closePack, for i from 0 to count minus 1.
        byte[] entry = new byte[packOffsets[i + 1] - packOffsets[i]];
        System.arraycopy(packData, packOffsets[i], entry, 0, entry.length);
        return entry;
    }

    static void closePack() {
        packOffsets = null;
        packData = null;
    }
}
