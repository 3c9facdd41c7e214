import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.junit.BeforeClass;
import org.junit.Test;

// The MIDlet runs in the emulator's headless runner, loaded by the test's own class loader.
public class SocketRelayTest {

    @BeforeClass
    public static void startMidlet() throws Exception {
        org.microemu.app.Headless.main(new String[]{"--usesystemclassloader", "MainMidlet"});
        for (int i = 0; i < 100 && current() == null; i++) {
            Thread.sleep(100);
        }
    }

    @Test
    public void bluetoothWarnsThatThePhoneHasNone() {
        new SocketRelay(1, 1);
        assertTrue(current() instanceof Alert);
        assertEquals("Your phone not support Bluetooth", ((Alert) current()).getString());
    }

    private static Displayable current() {
        return MainMidlet.midlet == null ? null : Display.getDisplay(MainMidlet.midlet).getCurrent();
    }
}
