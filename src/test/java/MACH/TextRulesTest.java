/*
 * Measures text through drawWrappedText with null graphics, which still returns the height the
 * text takes; lines are 21 high here.
 */
package MACH;

import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

/** The text rules that every page rests on: '@' breaks a line, "&N" splices a label, paging. */
public class TextRulesTest
{

    @BeforeClass
    public static void start() throws Exception
    {
        // fonts come from the emulator's device
        Phone.start();
    }

    static int height(String text, int options, int maxHeight)
    {
        return GameScreen.drawWrappedText(new StringBuffer(text), null, 0, 0, 20, 0, 0, 0, 21, 232, maxHeight, 0,
                options, 0, 0);
    }

    @Test
    public void lineBreaksAndLabels()
    {
        assertEquals(3 * 21, height("one@ two@ three", 0, 0));
        GameScreen.labels = new StringBuffer[] {new StringBuffer("left@ right")};
        assertEquals(2 * 21, height("&1 ", 0, 0));
    }

    @Test
    public void pagesFollowOneAnother()
    {
        // textScroll is static, so it is reset first. With a 21-high page only one line fits: the
        // first call leaves textScroll at "two", and the fourth call, past "four", wraps it back
        // to 0.
        GameScreen.textScroll = 0;
        String text = "one@ two@ three@ four";
        height(text, 4, 21);
        int second = GameScreen.textScroll;
        assertEquals("two@ three@ four", text.substring(second).trim());
        height(text, 4, 21);
        height(text, 4, 21);
        height(text, 4, 21);
        assertEquals(0, GameScreen.textScroll);
    }
}
