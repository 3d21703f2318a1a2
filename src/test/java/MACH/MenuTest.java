package MACH;

import static MACH.Phone.FIRE;
import static MACH.Phone.LEFT;
import static MACH.Phone.RIGHT;
import static MACH.Phone.RIGHT_SOFT;
import static MACH.Phone.call;
import static MACH.Phone.get;
import static MACH.Phone.intOf;
import static MACH.Phone.press;
import static MACH.Phone.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;

import org.junit.BeforeClass;
import org.microemu.MIDletBridge;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The menus, options, help, about, records, total time, the unlock code and pausing, played
 * with the keys from a first start, in this order.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest
{

    static Object screen;

    @BeforeClass
    public static void start() throws Exception
    {
        screen = Phone.start();
    }

    /** Loading, intro, the language and sound questions, the title, the main menu. */
    @Test
    public void a_startReachesTheMainMenu() throws Exception
    {
        Phone.toMainMenu();
        assertEquals(1, intOf(screen, "soundEnabled"));
    }

    /** Options, the language changed and stored. */
    @Test
    public void b_languageChangeIsStored() throws Exception
    {
        press(RIGHT);
        press(FIRE);
        waitFor(5);
        press(FIRE);
        waitFor(13);
        press(RIGHT);
        press(FIRE);
        waitFor(5);
        assertEquals(1, intOf(screen, "language"));
        assertEquals(1, GameScreen.loadRecord("S0", 0)[6]);
        press(RIGHT_SOFT);
        waitFor(3);
    }

    /** A help topic's pages, one after the other, back to the topics. */
    @Test
    public void c_helpTopicPages() throws Exception
    {
        press(RIGHT);
        press(RIGHT);
        press(FIRE);
        waitFor(6);
        press(RIGHT);
        press(FIRE);
        waitFor(12);
        press(FIRE);
        waitFor(6);
        press(RIGHT_SOFT);
        waitFor(3);
    }

    /** The version page. */
    @Test
    public void d_aboutPage() throws Exception
    {
        press(LEFT);
        press(LEFT);
        press(FIRE);
        waitFor(7);
        assertEquals("MACH", ((StringBuffer[])get(screen, "labels"))[0].toString());
        assertEquals("0.4.3", ((StringBuffer[])get(screen, "labels"))[1].toString());
        press(FIRE);
        waitFor(3);
    }

    /** Records browsed, then the total time. */
    @Test
    public void e_recordsAndTotalTime() throws Exception
    {
        Phone.firstPlay();
        press(RIGHT);
        press(RIGHT);
        press(FIRE);
        waitFor(10);
        // a page turns once its slide has ended
        Thread.sleep(800);
        int first = intOf(screen, "selectedIndex");
        press(RIGHT);
        assertEquals(first + 1, intOf(screen, "selectedIndex"));
        press(RIGHT_SOFT);
        waitFor(4);
        press(LEFT);
        press(FIRE);
        waitFor(11);
        press(RIGHT_SOFT);
        waitFor(4);
        press(RIGHT_SOFT);
        waitFor(3);
    }

    /** The unlock code typed on the main menu opens every cup and car. */
    @Test
    public void f_unlockCode() throws Exception
    {
        for(char key : "84836316".toCharArray())
        {
            press(key);
            Thread.sleep(100);
        }
        assertEquals(2, intOf(screen, "lastUnlockedCup"));
        assertEquals(3, intOf(screen, "cupsWon"));
        assertEquals(2, GameScreen.loadRecord("S0", 0)[8]);
    }

    /** The game pauses while hidden and goes on when shown again. */
    @Test
    public void g_suspendAndResume() throws Exception
    {
        Display.getDisplay((MIDlet)Phone.midlet).setCurrent(new Form("call"));
        Thread.sleep(300);
        assertTrue((Boolean)get(screen, "paused"));
        assertTrue((Boolean)get(screen, "wasHidden"));
        call(Phone.midlet, "startApp");
        Thread.sleep(300);
        assertFalse((Boolean)get(screen, "paused"));
        waitFor(3);
        press(RIGHT);
        assertEquals(1, intOf(screen, "selectedIndex"));
    }

    /** Exit confirmed, the goodbye page, then the MIDlet ends. */
    @Test
    public void z_exitEndsTheMIDlet() throws Exception
    {
        press(LEFT);
        press(LEFT);
        press(FIRE);
        waitFor(16);
        press(FIRE);
        waitFor(29);
        Thread.sleep(2200);
        press(RIGHT_SOFT);
        Thread.sleep(500);
        assertEquals(0, intOf(Phone.midlet, "runState"));
        // the emulator is back at its launcher
        assertNotSame(Phone.midlet, MIDletBridge.getCurrentMIDlet());
    }
}
