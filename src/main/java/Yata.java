/*
 * Entry point that stores itself in a static field, then on start shows a new GameCanvas and runs
 * it on its own thread. On destroy it only changes GameCanvas's static menu or screen fields.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class Yata extends MIDlet
{
    /**
     * The MIDlet instance.
     */
    static Yata instance;

    /**
     * Create a new MIDlet.
     */
    public Yata()
    {
        // Lets other code reach the running MIDlet through Yata.instance.
        instance = this;
    }

    /**
     * Start the MIDlet.
     */
    protected final void startApp() throws MIDletStateChangeException
    {
        GameCanvas canvas = new GameCanvas();
        Display.getDisplay(this).setCurrent(canvas);
        // The canvas is Runnable; its run method executes on this new thread, so startApp returns
        // at once.
        new Thread(canvas).start();
    }

    /**
     * Pause the MIDlet.
     */
    protected final void pauseApp()
    {
    }

    /**
     * Exit the MIDlet.
     */
    protected final void destroyApp(boolean unconditional) throws MIDletStateChangeException
    {
        if (unconditional)
        {
            // With a player present, an unconditional destroy opens the menu at index 0 and
            // returns; with no player it changes nothing.
            if (GameCanvas.player != null)
            {
                GameCanvas.menuOpen = true;
                GameCanvas.menuIndex = 0;
                return;
            }
        }
        else
        {
            // A conditional destroy only resets the canvas screen state to 0.
            GameCanvas.screenState = 0;
        }
    }
}
