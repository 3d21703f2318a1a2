package MACH;

import static MACH.Phone.call;
import static MACH.Phone.get;
import static MACH.Phone.intOf;
import static MACH.Phone.set;
import static org.junit.Assert.assertEquals;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

/** Job 15: settings and records persist in the record store "S0". */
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
            set(screen, "subState", 0);
            set(screen, "levelStage", 3);
            set(screen, "laneShift", 0);
            set(screen, "lastAction", 2);
            set(screen, "flashFlag", 3);
            ((int[])get(screen, "charWidths"))[4] = 1234;
            ((char[][])get(screen, "charPages"))[1][0] = 'Z';
            call(screen, "saveRecords");
            set(screen, "subState", 1);
            set(screen, "levelStage", 0);
            set(screen, "lastAction", 0);
            ((int[])get(screen, "charWidths"))[4] = 0;
            ((char[][])get(screen, "charPages"))[1][0] = 'A';
            set(screen, "lastMenuIndex", -1);
            call(screen, "loadRecords");
            assertEquals(0, intOf(screen, "subState"));
            assertEquals(3, intOf(screen, "levelStage"));
            assertEquals(0, intOf(screen, "laneShift"));
            assertEquals(2, intOf(screen, "lastAction"));
            assertEquals(3, intOf(screen, "flashFlag"));
            assertEquals(1234, ((int[])get(screen, "charWidths"))[4]);
            assertEquals('Z', ((char[][])get(screen, "charPages"))[1][0]);
            assertEquals(0, intOf(screen, "defaultFlag"));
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
            RecordStore.deleteRecordStore("S0");
            assertDefaults();
        }
    }

    static void assertDefaults() throws Exception
    {
        set(screen, "subState", 0);
        set(screen, "lastAction", 2);
        set(screen, "lastMenuIndex", -1);
        call(screen, "loadRecords");
        assertEquals(1, intOf(screen, "subState"));
        assertEquals(0, intOf(screen, "lastAction"));
        assertEquals(5400, ((int[])get(screen, "charWidths"))[0]);
        assertEquals(0, ((int[])get(screen, "charWidths"))[6]);
        assertEquals(1, intOf(screen, "defaultFlag"));
    }
}
