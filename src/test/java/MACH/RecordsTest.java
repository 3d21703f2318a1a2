package MACH;

import static org.junit.Assert.assertEquals;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

/** Job 15: settings and records persist in the record store "S0". */
public class RecordsTest
{

    static GameScreen screen;

    @BeforeClass
    public static void start() throws Exception
    {
        screen = Phone.start().screen;
    }

    @Test
    public void savedSettingsComeBack()
    {
        synchronized(screen)
        {
            screen.subState = 0;
            screen.levelStage = 3;
            screen.laneShift = 0;
            screen.lastAction = 2;
            screen.flashFlag = 3;
            screen.charWidths[4] = 1234;
            screen.charPages[1][0] = 'Z';
            screen.saveRecords();
            screen.subState = 1;
            screen.levelStage = 0;
            screen.lastAction = 0;
            screen.charWidths[4] = 0;
            screen.charPages[1][0] = 'A';
            screen.lastMenuIndex = -1;
            screen.loadRecords();
            assertEquals(0, screen.subState);
            assertEquals(3, screen.levelStage);
            assertEquals(0, screen.laneShift);
            assertEquals(2, screen.lastAction);
            assertEquals(3, screen.flashFlag);
            assertEquals(1234, screen.charWidths[4]);
            assertEquals('Z', screen.charPages[1][0]);
            assertEquals(0, screen.defaultFlag);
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

    static void assertDefaults()
    {
        screen.subState = 0;
        screen.lastAction = 2;
        screen.lastMenuIndex = -1;
        screen.loadRecords();
        assertEquals(1, screen.subState);
        assertEquals(0, screen.lastAction);
        assertEquals(5400, screen.charWidths[0]);
        assertEquals(0, screen.charWidths[6]);
        assertEquals(1, screen.defaultFlag);
    }
}
