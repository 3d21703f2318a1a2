package MACH;

import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Starts the MIDlet in the emulator without a display, and presses its keys. */
public class Phone
{

    public static final int UP = -1;
    public static final int DOWN = -2;
    public static final int LEFT = -3;
    public static final int RIGHT = -4;
    public static final int FIRE = -5;
    public static final int LEFT_SOFT = -6;
    public static final int RIGHT_SOFT = -7;

    public static MachMidlet start() throws Exception
    {
        Headless.main(new String[] {"--appclassloader", "system", "MACH.MachMidlet"});
        long end = System.currentTimeMillis() + 20000;
        while(System.currentTimeMillis() < end)
        {
            MIDlet midlet = MIDletBridge.getCurrentMIDlet();
            if(midlet instanceof MachMidlet && ((MachMidlet)midlet).screen != null)
            {
                return (MachMidlet)midlet;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("the MIDlet did not start");
    }

    public static DisplayAccess display()
    {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    /** Presses and releases a key as a player does. */
    public static void press(int keyCode) throws InterruptedException
    {
        display().keyPressed(keyCode);
        Thread.sleep(100);
        display().keyReleased(keyCode);
        Thread.sleep(150);
    }

    /** Waits until the game shows the screen and takes keys there. */
    public static void waitFor(GameScreen screen, int number) throws InterruptedException
    {
        long end = System.currentTimeMillis() + 30000;
        while(System.currentTimeMillis() < end)
        {
            if(screen.difficulty == number && screen.pauseFlag == 1)
            {
                Thread.sleep(100);
                return;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("screen " + number + " not reached; the game is on screen " + screen.difficulty);
    }
}
