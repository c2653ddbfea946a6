import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: creates the game canvas on the first start and hands it the later life-cycle calls.
 */
public final class GloftGILG extends MIDlet {
    public static GloftGILG instance;
    private GameCanvas canvas;

    public GloftGILG() {
        instance = this;
    }

    public final void startApp() {
        // startApp runs again after pauseApp, so only the first call builds the canvas; later
        // calls resume it.
        if (canvas == null) {
            canvas = new GameCanvas();
        } else {
            canvas.resumeDisplay();
        }
    }

    public final void pauseApp() {
        GameCanvas.pausePainting();
    }

    public final void destroyApp(boolean unconditional) {
        canvas.stopAndSave();
        notifyDestroyed();
    }
}
