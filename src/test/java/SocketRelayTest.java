/*
 * Drives SocketRelay end to end: the MIDlet is launched once, and each test opens a link through a
 * stub relay process while playing the second phone itself over its own socket. The relay process,
 * that socket and its streams are static and shared across tests. hangUp resets the link and
 * closes the socket after each test, and it restarts the relay when a test stopped it.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.DataInputStream;
import java.io.File;
import java.io.OutputStream;
import java.lang.ProcessBuilder.Redirect;
import java.net.ServerSocket;
import java.net.Socket;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

// The MIDlet's phone runs in the emulator's headless runner; the other phone is this test's
// own socket, and the relay is stubs/RelayServer.java in a child process.
public class SocketRelayTest {

    private static int httpPort, relayPort;
    private static Process relay;
    private static Socket other;
    private static DataInputStream in;
    private static OutputStream out;

    @BeforeClass
    public static void startMidlet() throws Exception {
        httpPort = freePort();
        relayPort = freePort();
        // Points the JVM's HTTP proxy at the stub's HTTP port, which answers any GET with the
        // relay's address.
        System.setProperty("http.proxyHost", "localhost");
        System.setProperty("http.proxyPort", "" + httpPort);
        startRelay();
        org.microemu.app.Headless.main(new String[]{"--usesystemclassloader", "MainMidlet"});
        // Waits up to 10 s (100 × 100 ms) for the MIDlet's form to become the current screen.
        for (int i = 0; i < 100 && current() == null; i++) {
            Thread.sleep(100);
        }
    }

    @After
    public void hangUp() throws Exception {
        SocketRelay.reset();
        if (other != null) {
            other.close();
        }
        if (relay == null) {
            startRelay();
        }
    }

    @AfterClass
    public static void stopRelay() {
        relay.destroy();
    }

    @Test
    public void bluetoothWarnsThatThePhoneHasNone() {
        new SocketRelay(1, 1);
        assertTrue(current() instanceof Alert);
        assertEquals("Your phone not support Bluetooth", ((Alert) current()).getString());
    }

    @Test(timeout = 30000)
    public void connectsFirstThroughTheRelay() throws Exception {
        new SocketRelay(1, "connect");
        assertFalse(SocketRelay.waitForPingSent());
        assertEquals(2, join("connect"));
        assertTrue(linkIs(true));
        assertTrue(SocketRelay.isFirstAttempt());
    }

    @Test(timeout = 30000)
    public void sendsAndReceivesFrames() throws Exception {
        connect("messages");
        SocketRelay.send("hello".getBytes());
        assertArrayEquals("hello".getBytes(), read());
        write("hi".getBytes());
        assertArrayEquals("hi".getBytes(), SocketRelay.receiveWithTimeout(5000));
    }

    @Test(timeout = 30000)
    public void resetTellsTheOtherPhone() throws Exception {
        connect("reset");
        SocketRelay.reset();
        assertNull(read());
        try {
            SocketRelay.receive();
            fail();
        } catch (Exception expected) {
        }
    }

    @Test(timeout = 30000)
    public void dropsTheLinkWhenTheOtherPhoneLeaves() throws Exception {
        connect("leave");
        // Bytes FE FF make the length 0xFFFE, the disconnect marker; the relay then ends this
        // phone and sends a disconnect to the MIDlet's phone.
        out.write(new byte[]{(byte) 0xFE, (byte) 0xFF});
        out.flush();
        assertFalse(linkIs(false));
    }

    @Test(timeout = 30000)
    public void dropsTheLinkWhenTheRelayCloses() throws Exception {
        connect("gone");
        // With the relay process gone, polling in 100 ms steps must end in an exception rather
        // than return null forever.
        stopTheRelay();
        try {
            while (SocketRelay.receiveWithTimeout(100) == null) {
            }
            fail();
        } catch (Exception expected) {
        }
    }

    @Test(timeout = 40000)
    public void pingFailsOnASilentLink() throws Exception {
        connect("silent");
        SocketRelay.reset();
        stopTheRelay();
        // the test is now a relay that answers the handshake, then says nothing
        ServerSocket silent = new ServerSocket(relayPort);
        new SocketRelay(1, "silent");
        // The test replays the relay's side of the handshake: read the join frame, answer place 1,
        // read the phone's answer and send the pairing frame. After that it sends nothing, not
        // even keep-alives.
        attach(silent.accept());
        silent.close();
        read();
        write(new byte[]{1});
        read();
        write(new byte[]{0});
        Thread.sleep(1000);
        assertFalse(SocketRelay.waitForPingSent());
    }

    @Test(timeout = 30000)
    public void retriesUntilTheRelayIsUp() throws Exception {
        stopTheRelay();
        // each attempt starts a thread: a few of them while the relay is down
        long first = new Thread().getId();
        new SocketRelay(1, "retry");
        Thread.sleep(1500);
        assertTrue(new Thread().getId() - first < 10);
        startRelay();
        assertEquals(2, join("retry"));
        assertTrue(linkIs(true));
    }

    //--< Другой телефон >------------------------------------------------------
    private static void connect(String address) throws Exception {
        new SocketRelay(1, address);
        assertEquals(2, join(address));
        assertTrue(linkIs(true));
    }

    // the test's phone joins after the MIDlet's one; returns the relay's answer
    private static int join(String address) throws Exception {
        // Waits up to 10 s for SocketRelay.ready to turn nonzero, then 500 ms more so the MIDlet's
        // phone reaches the relay first.
        for (int i = 0; i < 100 && SocketRelay.ready == 0; i++) {
            Thread.sleep(100);
        }
        Thread.sleep(500);
        attach(new Socket("localhost", relayPort));
        // The join frame is [1][n][address]: for "reset" it is 1, 5 and the five bytes, sent
        // behind the length prefix 7, 0.
        byte[] frame = new byte[address.length() + 2];
        frame[0] = 1;
        frame[1] = (byte) address.length();
        System.arraycopy(address.getBytes(), 0, frame, 2, address.length());
        write(frame);
        int place = read()[0];
        // Answers the place with a two-byte zero data frame, then reads the frame the relay sends
        // once both phones have answered.
        write(new byte[2]);
        read();
        return place;
    }

    private static void attach(Socket socket) throws Exception {
        other = socket;
        // A 20 s read timeout makes a stalled read throw within the tests' time limits instead of
        // hanging.
        other.setSoTimeout(20000);
        in = new DataInputStream(other.getInputStream());
        out = other.getOutputStream();
    }

    private static boolean linkIs(boolean up) throws Exception {
        // Polls for up to 10 s until the link state equals up, then returns the latest state.
        for (int i = 0; i < 100 && SocketRelay.waitForPingSent() != up; i++) {
            Thread.sleep(100);
        }
        return SocketRelay.waitForPingSent();
    }

    private static void write(byte[] data) throws Exception {
        // Length goes low byte first: 300 bytes become 0x2C, 0x01.
        out.write(new byte[]{(byte) data.length, (byte) (data.length >> 8)});
        out.write(data);
        out.flush();
    }

    // the next data frame, skipping keep-alives; null on a disconnect
    private static byte[] read() throws Exception {
        while (true) {
            int size = in.readUnsignedByte() | (in.readUnsignedByte() << 8);
            if (size == 0xFFFE) {
                return null;
            }
            if (size != 0xFFFF) {
                byte[] b = new byte[size];
                in.readFully(b);
                return b;
            }
        }
    }

    //--< Среда >---------------------------------------------------------------
    private static void startRelay() throws Exception {
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        relay = new ProcessBuilder(java, "stubs/RelayServer.java", "" + httpPort, "" + relayPort)
                .redirectErrorStream(true).redirectOutput(Redirect.appendTo(new File("target/relay.log"))).start();
        // Polls the relay port for up to 10 s until a connection succeeds; if none does, it
        // returns without error.
        for (int i = 0; i < 100; i++) {
            try {
                new Socket("localhost", relayPort).close();
                return;
            } catch (Exception e) {
                Thread.sleep(100);
            }
        }
    }

    private static void stopTheRelay() throws Exception {
        relay.destroy();
        // Waiting for the exit frees the relay port before a test binds it itself, and the null
        // tells hangUp to restart the relay.
        relay.waitFor();
        relay = null;
    }

    private static int freePort() throws Exception {
        // Port 0 lets the system pick a free port, which is released at once for the relay to
        // bind.
        ServerSocket s = new ServerSocket(0);
        int port = s.getLocalPort();
        s.close();
        return port;
    }

    private static Displayable current() {
        return MainMidlet.midlet == null ? null : Display.getDisplay(MainMidlet.midlet).getCurrent();
    }
}
