import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class cMIDlet extends MIDlet {
    static cMIDlet instance;
    static GameCanvas game = null;
    static Display display = null;

    public cMIDlet() {
        instance = this;
    }

    /**
     * startApp can run again after pauseApp. The game and its thread are created only on the first
     * call, while showNotify runs every time.
     */
    public final void startApp() {
        if (display == null) {
            display = Display.getDisplay(this);
        }
        if (game == null) {
            game = new GameCanvas();
            display.setCurrent(game);
            new Thread(game).start();
        }
        game.showNotify();
    }

    public final void pauseApp() {
        game.hideNotify();
    }

    public final void destroyApp(boolean unconditional) {
        // State -1 ends the game thread's loop; it then frees the music and images and comes back
        // here once more.
        GameCanvas.gameState = -1;
        notifyDestroyed();
    }
}
