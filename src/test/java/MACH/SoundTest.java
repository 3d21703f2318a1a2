/*
 * Drives the game with keys from a first start and checks the sound for each part of the game. The
 * title, the main menu and a race each select their own sound group (0, 1 and 2), and that group's
 * clip must really play. Turning sound off in the pause menu must then stop the race's clip and
 * keep it stopped after the race resumes. The tests run in name order, and b_ goes on from the
 * race that a_ leaves running.
 */
package MACH;

import static MACH.Phone.CLEAR;
import static MACH.Phone.FIRE;
import static MACH.Phone.RIGHT;
import static MACH.Phone.get;
import static MACH.Phone.hold;
import static MACH.Phone.intOf;
import static MACH.Phone.press;
import static MACH.Phone.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.media.Player;
import javax.sound.midi.Sequencer;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * A sound group per part of the game, played while sound is on. The emulator plays MIDI
 * through Java's synthesizer, here into the stand-in sound output device of stubs/.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SoundTest
{

    static Object screen;

    @BeforeClass
    public static void start() throws Exception
    {
        screen = Phone.start();
    }

    /** Whether the clip of a sound has started and its sequencer runs. */
    static boolean playing(int sound) throws Exception
    {
        // A null slot or a player short of STARTED counts as not playing. Otherwise the sequencer
        // that the emulator's player keeps in its private field "sequencer", reached through
        // setAccessible, must also be running.
        Player player = ((Player[])get(screen, "players"))[sound];
        if(player == null || player.getState() != Player.STARTED)
        {
            return false;
        }
        Field field = player.getClass().getDeclaredField("sequencer");
        field.setAccessible(true);
        return ((Sequencer)field.get(player)).isRunning();
    }

    static void waitUntilPlaying(int sound) throws Exception
    {
        // Polls every 50 ms for up to 5 seconds before failing with the sound's number.
        long end = System.currentTimeMillis() + 5000;
        while(!playing(sound) && System.currentTimeMillis() < end)
        {
            Thread.sleep(50);
        }
        assertTrue("sound " + sound + " plays", playing(sound));
    }

    @Test
    public void a_soundOnEachPartPlaysItsGroup() throws Exception
    {
        waitFor(13);
        press(FIRE);
        waitFor(15);
        press(FIRE);
        waitFor(2);
        assertEquals(0, intOf(screen, "currentSoundGroup"));
        waitUntilPlaying(0);
        press('7');
        waitFor(3);
        assertEquals(1, intOf(screen, "currentSoundGroup"));
        waitUntilPlaying(1);
        Phone.firstPlay();
        press(RIGHT);
        press(FIRE);
        waitFor(9);
        press(FIRE);
        waitFor(19);
        press(FIRE);
        Phone.startRace();
        assertEquals(2, intOf(screen, "currentSoundGroup"));
        waitUntilPlaying(2);
    }

    @Test
    public void b_soundOffStopsTheClip() throws Exception
    {
        // Holding CLEAR opens the pause menu (screen 18). Three RIGHTs and FIRE lead to screen 15,
        // which the first start also shows, and there RIGHT then FIRE turns sound off and returns
        // to the pause menu.
        hold(CLEAR, 400);
        waitFor(18);
        press(RIGHT);
        press(RIGHT);
        press(RIGHT);
        press(FIRE);
        waitFor(15);
        press(RIGHT);
        press(FIRE);
        waitFor(18);
        assertEquals(0, intOf(screen, "soundEnabled"));
        assertFalse(playing(2));
        press(FIRE);
        Thread.sleep(2000);
        assertEquals(0, intOf(screen, "currentScreen"));
        assertFalse(playing(2));
    }
}
