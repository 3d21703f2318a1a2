/*
 * Checks that loadRecords brings back what saveRecords wrote to the record store "S0", and that a
 * 4-byte record or a deleted store gives the defaults. The game runs in the emulator, so every
 * field is set and read through Phone's reflection. Each test runs inside a block synchronized on
 * the screen, so any code that synchronizes on the same object waits until the test is over.
 */
package MACH;

import static MACH.Phone.call;
import static MACH.Phone.get;
import static MACH.Phone.intOf;
import static MACH.Phone.set;
import static org.junit.Assert.assertEquals;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

/** Settings and records persist in the record store "S0". */
public class RecordsTest
{

    static Object screen;

    @BeforeClass
    public static void start() throws Exception
    {
        screen = Phone.start();
    }

    @Test
    public void savedSettingsComeBack() throws Exception
    {
        synchronized(screen)
        {
            set(screen, "soundEnabled", 0);
            set(screen, "language", 3);
            set(screen, "controlMode", 0);
            set(screen, "lastUnlockedCup", 2);
            set(screen, "cupsWon", 3);
            ((int[])get(screen, "recordValues"))[4] = 1234;
            ((char[][])get(screen, "recordNames"))[1][0] = 'Z';
            // After the save, most fields checked below get other values, so each assertion after
            // the load shows a value that came back from the store and not one left in memory.
            call(screen, "saveRecords");
            set(screen, "soundEnabled", 1);
            set(screen, "language", 0);
            set(screen, "lastUnlockedCup", 0);
            ((int[])get(screen, "recordValues"))[4] = 0;
            ((char[][])get(screen, "recordNames"))[1][0] = 'A';
            set(screen, "recordsLoaded", -1);
            call(screen, "loadRecords");
            assertEquals(0, intOf(screen, "soundEnabled"));
            assertEquals(3, intOf(screen, "language"));
            assertEquals(0, intOf(screen, "controlMode"));
            assertEquals(2, intOf(screen, "lastUnlockedCup"));
            assertEquals(3, intOf(screen, "cupsWon"));
            assertEquals(1234, ((int[])get(screen, "recordValues"))[4]);
            assertEquals('Z', ((char[][])get(screen, "recordNames"))[1][0]);
            assertEquals(0, intOf(screen, "firstStart"));
        }
    }

    @Test
    public void shortOrMissingRecordGivesDefaults() throws Exception
    {
        synchronized(screen)
        {
            // the 4-byte record that saveRecords leaves after a short write
            GameScreen.saveRecord("S0", 0, 4, new byte[4]);
            assertDefaults();
            // Deleting the store leaves loadRecords no record at all, the second case in the
            // test's name.
            RecordStore.deleteRecordStore("S0");
            assertDefaults();
        }
    }

    /**
     * The non-default values are set first, so the expected soundEnabled 1 and lastUnlockedCup 0
     * can only have come from the load.
     */
    static void assertDefaults() throws Exception
    {
        set(screen, "soundEnabled", 0);
        set(screen, "lastUnlockedCup", 2);
        set(screen, "recordsLoaded", -1);
        call(screen, "loadRecords");
        assertEquals(1, intOf(screen, "soundEnabled"));
        assertEquals(0, intOf(screen, "lastUnlockedCup"));
        assertEquals(5400, ((int[])get(screen, "recordValues"))[0]);
        assertEquals(0, ((int[])get(screen, "recordValues"))[6]);
        assertEquals(1, intOf(screen, "firstStart"));
    }
}
