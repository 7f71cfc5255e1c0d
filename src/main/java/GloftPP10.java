/*
 * Acts as the MIDlet entry point. The first startApp gets the Display, creates one GameCanvas,
 * shows it and runs it on its own thread. Later startApp calls only call showNotify on that same
 * canvas.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GloftPP10 extends MIDlet {

    static GloftPP10 instance;
    static GameCanvas gameScreen = null;
    static Display display = null;

    public GloftPP10() {
        // Makes the running MIDlet reachable through a static field.
        instance = this;
    }

    @Override
    public void startApp() {
        if (display == null) {
            display = Display.getDisplay(this);
        }

        if (gameScreen == null) {
            gameScreen = new GameCanvas();
            display.setCurrent(gameScreen);
            new Thread(gameScreen).start();

        } else {
            gameScreen.showNotify();
        }

    }

    @Override
    public void pauseApp() {
    }

    @Override
    public void destroyApp(boolean unconditional) {
        if (gameScreen != null) {
            if (GameCanvas.gameState != 11) {
                GameCanvas.gameState = 11;
            }

            GameCanvas.quit(true);
        }

        // notifyDestroyed runs even when no canvas was ever created.
        notifyDestroyed();
    }
}
