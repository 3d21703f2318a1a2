package MACH;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the MIDlet in the emulator without a display, as the start command does, and presses its
 * keys. The emulator loads the game's classes with its own class loader, so the game is read
 * through reflection.
 */
public class Phone
{

    public static final int UP = -1;
    public static final int DOWN = -2;
    public static final int LEFT = -3;
    public static final int RIGHT = -4;
    public static final int FIRE = -5;
    public static final int LEFT_SOFT = -6;
    public static final int RIGHT_SOFT = -7;
    public static final int CLEAR = -8;

    public static Object midlet;
    public static Object screen;

    /** Starts the MIDlet; returns its game screen. */
    public static Object start() throws Exception
    {
        Headless.main(new String[] {"--resizableDevice", "240", "320", "MACH.MachMidlet"});
        long end = System.currentTimeMillis() + 20000;
        while(System.currentTimeMillis() < end)
        {
            midlet = MIDletBridge.getCurrentMIDlet();
            if(midlet != null && get(midlet, "screen") != null)
            {
                screen = get(midlet, "screen");
                return screen;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("the MIDlet did not start");
    }

    public static Object get(Object target, String name) throws Exception
    {
        return field(target, name).get(target);
    }

    public static int intOf(Object target, String name) throws Exception
    {
        return ((Number)get(target, name)).intValue();
    }

    public static void set(Object target, String name, Object value) throws Exception
    {
        Field field = field(target, name);
        if(field.getType() == byte.class)
        {
            value = Byte.valueOf(((Number)value).byteValue());
        }
        field.set(target, value);
    }

    public static Object call(Object target, String name) throws Exception
    {
        Method method = target.getClass().getMethod(name);
        return method.invoke(target);
    }

    static Field field(Object target, String name) throws Exception
    {
        return target.getClass().getField(name);
    }

    public static DisplayAccess display()
    {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    /** Presses and releases a key as a player does. */
    public static void press(int keyCode) throws InterruptedException
    {
        hold(keyCode, 100);
    }

    /** Holds a key down for a while: the race reads the keys held in each of its frames. */
    public static void hold(int keyCode, long millis) throws InterruptedException
    {
        display().keyPressed(keyCode);
        Thread.sleep(millis);
        display().keyReleased(keyCode);
        Thread.sleep(150);
    }

    /** Waits until the game shows the screen and takes keys there. */
    public static void waitFor(int number) throws Exception
    {
        long end = System.currentTimeMillis() + 30000;
        while(System.currentTimeMillis() < end)
        {
            if(intOf(screen, "currentScreen") == number && intOf(screen, "screenPhase") != 2 && intOf(screen, "frameCounter") > 5)
            {
                Thread.sleep(100);
                return;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("screen " + number + " not reached; the game is on screen " + intOf(screen, "currentScreen"));
    }

    /** From a first start, answers the language and sound questions and leaves the title. */
    public static void toMainMenu() throws Exception
    {
        waitFor(13);
        press(FIRE);
        waitFor(15);
        press(FIRE);
        waitFor(2);
        press('7');
        waitFor(3);
    }

    /** The first Play of a new player: the help pages on the way to the play menu. */
    public static void firstPlay() throws Exception
    {
        press(FIRE);
        waitFor(12);
        while(intOf(screen, "currentScreen") != 4)
        {
            press(FIRE);
            Thread.sleep(400);
        }
        waitFor(4);
    }

    /** Starts the race that is loading, as a player does with any key. */
    public static void startRace() throws Exception
    {
        long end = System.currentTimeMillis() + 30000;
        while(intOf(screen, "currentScreen") != 0 && System.currentTimeMillis() < end)
        {
            Thread.sleep(50);
        }
        // the key counts once the track has loaded
        while(intOf(screen, "racePhase") != 1 && System.currentTimeMillis() < end)
        {
            press('7');
            Thread.sleep(300);
        }
        if(intOf(screen, "currentScreen") != 0 || intOf(screen, "racePhase") != 1)
        {
            throw new AssertionError("the race did not start");
        }
    }
}
