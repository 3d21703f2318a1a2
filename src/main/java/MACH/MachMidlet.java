package MACH;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: it creates the game screen once, loads its resources, shows it and starts its
 * thread. The game thread runs while runState is not 0, then ends the MIDlet.
 */
public class MachMidlet extends MIDlet
{

    public int runState = 0;
    public GameScreen screen;

    public void startApp()
    {
        // A second start after a pause shows the same screen again and starts nothing new.
        if(screen == null)
        {
            runState = 1;
            screen = new GameScreen(this);
            screen.loadResources();
            Display.getDisplay(this).setCurrent(screen);
            new Thread(screen).start();
            return;
        }
        Display.getDisplay(this).setCurrent(screen);
    }

    public void pauseApp()
    {
    }

    public void destroyApp(boolean unconditional)
    {
    }
}
