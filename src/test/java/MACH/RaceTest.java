package MACH;

import static MACH.Phone.CLEAR;
import static MACH.Phone.FIRE;
import static MACH.Phone.LEFT;
import static MACH.Phone.RIGHT;
import static MACH.Phone.get;
import static MACH.Phone.hold;
import static MACH.Phone.intOf;
import static MACH.Phone.press;
import static MACH.Phone.call;
import static MACH.Phone.set;
import static MACH.Phone.startRace;
import static MACH.Phone.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Single and championship races, the pause menu, and the rules of a race. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RaceTest
{

    static Object screen;

    @BeforeClass
    public static void start() throws Exception
    {
        screen = Phone.start();
        Phone.toMainMenu();
        Phone.firstPlay();
    }

    /** Starts the race and waits, the car driving itself, until it has ended. */
    static void raceToItsEnd() throws Exception
    {
        startRace();
        long end = System.currentTimeMillis() + 240000;
        while(intOf(screen, "currentScreen") == 0 && System.currentTimeMillis() < end)
        {
            Thread.sleep(200);
        }
    }

    /** A time trial driven to its finish gives a best result, stored with the name. */
    @Test
    public void a_singleRaceStoresABestResult() throws Exception
    {
        press(RIGHT);
        press(FIRE);
        waitFor(9);
        press(FIRE);
        waitFor(19);
        press(FIRE);
        raceToItsEnd();
        waitFor(20);
        press('2');
        press('2');
        Thread.sleep(1500);
        press(FIRE);
        waitFor(10);
        assertEquals("BAA", new String(((char[][])get(screen, "recordNames"))[0]));
        int time = ((int[])get(screen, "recordValues"))[0];
        assertTrue("a time under the default record: " + time, time > 0 && time < 5400);
        assertEquals(time, GameScreen.readInt(GameScreen.loadRecord("S0", 0), 10));
    }

    /** The pause menu resumes, restarts and quits the race. */
    @Test
    public void b_pauseMenu() throws Exception
    {
        press(FIRE);
        waitFor(9);
        press(FIRE);
        waitFor(19);
        press(FIRE);
        startRace();
        Thread.sleep(3000);
        hold(CLEAR, 400);
        waitFor(18);
        press(FIRE);
        Thread.sleep(1000);
        assertEquals("resumed", 0, intOf(screen, "currentScreen"));
        int frame = intOf(screen, "raceTick");
        hold(CLEAR, 400);
        waitFor(18);
        press(RIGHT);
        press(FIRE);
        // the race loads again from its start
        startRace();
        assertTrue(intOf(screen, "raceTick") < frame);
        hold(CLEAR, 400);
        waitFor(18);
        press(LEFT);
        press(LEFT);
        press(FIRE);
        waitFor(16);
        press(FIRE);
        waitFor(3);
    }

    /** The first race of a cup gives points and the standings. */
    @Test
    public void c_championshipRace() throws Exception
    {
        press(FIRE);
        waitFor(4);
        press(FIRE);
        waitFor(8);
        press(FIRE);
        waitFor(19);
        press(FIRE);
        waitFor(20);
        press(FIRE);
        waitFor(24);
        press(FIRE);
        raceToItsEnd();
        waitFor(21);
        press(FIRE);
        waitFor(22);
        int[] points = (int[])get(screen, "cupPoints");
        int sum = 0;
        for(int car = 0; car < 8; car++)
        {
            sum += points[car];
        }
        assertEquals(10 + 8 + 6 + 4 + 2 + 1, sum);
        int[] order = (int[])get(screen, "standingsOrder");
        for(int place = 1; place < 8; place++)
        {
            assertTrue(points[order[place - 1]] >= points[order[place]]);
        }
        assertEquals(0, intOf(screen, "raceNumber"));
    }

    /** Starts the next race of the cup and hides the game, so that only the test runs it. */
    static int[] hiddenRace() throws Exception
    {
        press(FIRE);
        waitFor(24);
        press(FIRE);
        startRace();
        Thread.sleep(2000);
        Display.getDisplay((MIDlet)Phone.midlet).setCurrent(new Form("call"));
        Thread.sleep(500);
        return (int[])get(screen, "carData");
    }

    /** A rival with item 7 fires one shot at the player every 20 calls, not one a call. */
    @Test
    public void d_rivalShotsAreSpaced() throws Exception
    {
        int[] cars = hiddenRace();
        int rival = intOf(screen, "currentSection") + 1;
        int base = rival * 27;
        // the rival out of sight, the player first, the others behind
        cars[base + 18] &= ~0x80c0;
        cars[21] = 0;
        cars[18] &= ~0x20010;
        cars[base + 19] = 7;
        cars[base + 12] = 20;
        Method update = screen.getClass().getMethod("updateCar", int.class);
        update.invoke(screen, rival);
        assertEquals("one shot", 6, cars[base + 19]);
        update.invoke(screen, rival);
        assertEquals("the next shot waits", 6, cars[base + 19]);
    }

    /** A stub nearer than an object is drawn over it. */
    @Test
    public void e_nearStubIsDrawnOverFarObject() throws Exception
    {
        int[] cars = (int[])get(screen, "carData");
        int[] stubs = (int[])get(screen, "stubData");
        int scroll = intOf(screen, "cameraTrackPos");
        for(int car = 0; car < 16; car++)
        {
            cars[car * 27 + 5] = -1;
        }
        for(int stub = 0; stub < 12; stub++)
        {
            stubs[stub * 2] = Integer.MAX_VALUE;
        }
        // object 8 far ahead, a nearer stub of kind 100, the white line that mode 0x40 draws
        cars[8 * 27 + 2] = 0;
        cars[8 * 27 + 3] = 10240;
        cars[8 * 27 + 5] = scroll + 60 * 256;
        cars[8 * 27 + 4] = cars[8 * 27 + 5] % 131072;
        stubs[0] = scroll + 20 * 256;
        stubs[1] = 100 << 16 | 40 << 8;
        ((int[])get(screen, "stubShowTimes"))[0] = 0;
        set(screen, "raceFlags", intOf(screen, "raceFlags") | 0x40);
        Recorder recorder = new Recorder();
        set(screen, "graphics", recorder);
        set(screen, "backGraphics", recorder);
        call(screen, "renderSprites");
        int object = recorder.drawn.indexOf("sprite");
        int stub = recorder.drawn.indexOf("rect ffffff");
        assertTrue(recorder.drawn.toString(), object >= 0 && stub > object);
    }

    /** Writes down what is drawn, in order. */
    static class Recorder extends Graphics
    {
        List<String> drawn = new ArrayList<String>();
        int color;

        public void setColor(int rgb)
        {
            color = rgb & 0xffffff;
        }

        public void fillRect(int x, int y, int width, int height)
        {
            drawn.add("rect " + Integer.toHexString(color));
        }

        public void drawRegion(Image image, int x, int y, int width, int height, int transform, int toX, int toY, int anchor)
        {
            drawn.add("sprite");
        }
    }
}
