package MACH;

import static MACH.Phone.CLEAR;
import static MACH.Phone.FIRE;
import static MACH.Phone.LEFT;
import static MACH.Phone.RIGHT;
import static MACH.Phone.get;
import static MACH.Phone.hold;
import static MACH.Phone.intOf;
import static MACH.Phone.press;
import static MACH.Phone.startRace;
import static MACH.Phone.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Jobs 6, 7 and 8: a single race, the pause menu and a championship race, with the keys. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RaceJobsTest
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
        while(intOf(screen, "difficulty") == 0 && System.currentTimeMillis() < end)
        {
            Thread.sleep(200);
        }
    }

    /** Job 7: a time trial driven to its finish gives a best result, stored with the name. */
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
        assertEquals("BAA", new String(((char[][])get(screen, "charPages"))[0]));
        int time = ((int[])get(screen, "charWidths"))[0];
        assertTrue("a time under the default record: " + time, time > 0 && time < 5400);
        assertEquals(time, GameScreen.readInt(GameScreen.loadRecord("S0", 0), 10));
    }

    /** Job 8: the pause menu resumes, restarts and quits the race. */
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
        assertEquals("resumed", 0, intOf(screen, "difficulty"));
        int frame = intOf(screen, "animFrame");
        hold(CLEAR, 400);
        waitFor(18);
        press(RIGHT);
        press(FIRE);
        // the race loads again from its start
        startRace();
        assertTrue(intOf(screen, "animFrame") < frame);
        hold(CLEAR, 400);
        waitFor(18);
        press(LEFT);
        press(LEFT);
        press(FIRE);
        waitFor(16);
        press(FIRE);
        waitFor(3);
    }

    /** Job 6: the first race of a cup gives points and the standings. */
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
        int[] points = (int[])get(screen, "roadWidth");
        int sum = 0;
        for(int car = 0; car < 8; car++)
        {
            sum += points[car];
        }
        assertEquals(10 + 8 + 6 + 4 + 2 + 1, sum);
        int[] order = (int[])get(screen, "markTable");
        for(int place = 1; place < 8; place++)
        {
            assertTrue(points[order[place - 1]] >= points[order[place]]);
        }
        assertEquals(0, intOf(screen, "attemptCount"));
    }
}
