package MACH;

import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Starts the MIDlet in the emulator without a display, and presses its keys. */
public class Phone
{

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
}
