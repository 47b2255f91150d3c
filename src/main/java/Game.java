/*
 * MIDlet entry point. The first startApp gets the display and creates one GameCanvas, and later
 * calls only make that canvas current again. destroyApp reports the end to the platform.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class Game extends MIDlet
{
    private Display display;
    private boolean started = false;
    private GameCanvas canvas;


    public final void startApp() throws MIDletStateChangeException
    {
        if(!started)
        {
            display = Display.getDisplay(this);
            canvas = new GameCanvas( display, this);
            started = true;
        }
        display.setCurrent(canvas);
    }

    public final void pauseApp() {}

    public final void destroyApp(boolean unconditional)
    {
        notifyDestroyed();
    }

}
