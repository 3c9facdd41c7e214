/*
 * Relays length-prefixed byte messages over a socket, using static state shared by one background
 * thread and its callers. The socket-mode constructor stores an address and starts run() on a new
 * thread. If no URL is cached, that thread first reads a 21-byte host string over HTTP. It then
 * opens the socket, sends the address, completes a two-message handshake and sets state to 1.
 * While state stays 1 it loops in readFrame(), which writes one pending ping or outgoing frame and
 * then reads one incoming frame into a four-slot ring. Callers use send() and receive() on the two
 * rings, and reset() sets state to 0, waits for the thread to notify, then closes and clears the
 * connection.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.SocketConnection;
import javax.microedition.io.StreamConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

final class SocketRelay implements Runnable {

    /**
     * In this mode an alert is shown, no thread starts and send() drops messages.
     */
    private static final int MODE_ERROR = 1;

    private static final int MODE_SOCKET = 2;

    //Переменные для хранения статуса и ошибки класса 
    private static int attempt;

    /**
     * Connection phase read across threads: 4 while connecting, 1 after the handshake and 0 after
     * reset(); the catch in run() also branches on 2 and 3.
     */
    private static volatile int state;

    private static int mode;

    /**
     * Cleared by reset(), but passed again when a failed connect is retried.
     */
    private static String address;

    /**
     * Not cleared by reset(), so later connections skip the HTTP lookup.
     */
    private static String resolvedUrl;

    /**
     * Set to 1 once the address frame is queued, and back to 0 by reset().
     */
    public static int ready = 0;

    //Статические переменные для хранения ссылок на обекты классы
    private static SocketRelay instance;

    private static SocketConnection socket;

    private static InputStream input;

    private static OutputStream output;

    //Статические переменные для хранения параметров приема данных
    private static byte header[];

    /**
     * Indices into inputQueue, wrapped with & 3; readPointer is the last slot consumed, so the
     * ring is empty when readPointer + 1 equals writePointer and full when they are equal, holding
     * at most three frames.
     */
    private static volatile int readPointer, writePointer;

    /**
     * Holds received payloads without their two-byte length prefix.
     */
    private static byte[][] inputQueue;

    //Статические переменные для хранения параметров передачи данных
    private static volatile boolean ping;

    /**
     * Entries from outputReadPointer up to outputWritePointer are pending and equal pointers mean
     * empty; send() waits while advancing the write pointer would reach the read pointer, so at
     * most three frames wait.
     */
    private static volatile int outputWritePointer, outputReadPointer;

    /**
     * Each slot holds a whole frame including its length prefix.
     */
    private static byte[][] outputQueue;

    /**
     * reset() waits on this monitor and run() notifies it after writing the disconnect marker.
     */
    private static Object lock = new Object();

    //--< Конструкторы класса >-------------------------------------------------
    //Конструктор класса
    public SocketRelay(int errorMode, int attempt) {
        // The errorMode argument is ignored; the mode is always MODE_ERROR.
        this(MODE_ERROR, attempt, null);
    }

    public SocketRelay(int socketMode, String address) {
        // The socketMode argument is ignored; the mode is always MODE_SOCKET.
        this(MODE_SOCKET, 0, address);
    }

    private SocketRelay(int mode, int attempt, String address) {
        try {
            // Clears any previous connection first; with a socket open this can block for up to
            // five seconds.
            reset();
            instance = this;
            String platform = System.getProperty("microedition.platform");
            if (platform != null) {
                if (platform.indexOf("Nokia6600") != -1) {
                }
            }
            SocketRelay.mode = mode;
            SocketRelay.attempt = attempt;

            switch (mode) {
                case MODE_ERROR:
                    Alert al = new Alert(null, "Your phone not support Bluetooth", null,
                            AlertType.WARNING);
                    Display.getDisplay(MainMidlet.midlet).setCurrent(al,
                            Display.getDisplay(MainMidlet.midlet).getCurrent());
                    break;

                case MODE_SOCKET:
                    SocketRelay.address = address;
                    // State 4 selects the connect branch when the new thread enters run().
                    state = 4;
                    new Thread(instance).start();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only while connected: raises the ping flag and polls every 100 ms until flushOutgoing()
     * sends the 0xFF 0xFF marker and clears it, calling reset() after 7000 ms. Returns true only
     * if state is still 1 afterwards, so a timeout or an exception gives false.
     */
    public static boolean waitForPingSent() {
        if (state == 1) {
            try {
                switch (mode) {
                    case MODE_SOCKET:
                        ping = true;
                        long t = System.currentTimeMillis() + 7000;
                        while (ping) {
                            Thread.sleep(100);
                            if (t < System.currentTimeMillis()) {
                                reset();
                                break;
                            }
                        }
                        break;
                }
            } catch (Exception e) {
                reset();
                return false;
            }
        }
        if (state == 1) {
            return true;
        }
        return false;
    }

    /**
     * attempt is the first byte of the server's first reply, or the constructor argument in error
     * mode.
     */
    public static boolean isFirstAttempt() {
        if (attempt == 1) {
            return true;
        }
        return false;
    }

    /**
     * Setting state to 0 first ends the loop in run(); the wait gives that thread up to 5000 ms to
     * send its disconnect marker before the streams close under it. Close failures are ignored and
     * the fields are nulled, so repeated calls are harmless; resolvedUrl, mode and attempt are
     * kept.
     */
    public static void reset() {
        state = 0;
        if (socket != null) {
            try {
                synchronized (lock) {
                    lock.wait(5000);
                }
            } catch (Exception e) {
            }
        }
        if (input != null) {
            try {
                input.close();
            } catch (Exception e) {
            }
        }
        if (output != null) {
            try {
                output.close();
            } catch (Exception e) {
            }
        }
        if (socket != null) {
            try {
                socket.close();
            } catch (Exception e) {
            }
        }
        input = null;
        output = null;
        socket = null;
        inputQueue = null;
        outputQueue = null;
        header = null;
        instance = null;
        address = null;
        ready = 0;
        System.gc();

    }

    //--< Реализация интерфейса Runable >---------------------------------------
    public final void run() {
        try {
            // Only state 4 does work; the other states return at once.
            switch (state) {
                case 1:
                    break;
                case 2:
                    break;
                case 3:
                    break;
                case 4:
                    if (resolvedUrl == null) {
                        int i = 0;
                        long t;
                        // Exactly 21 bytes are read, then trimmed and prefixed with the socket
                        // scheme.
                        byte[] b = new byte[21];
                        Displayable jmeDisplay = Display.getDisplay(MainMidlet.midlet).getCurrent();
                        Display.getDisplay(MainMidlet.midlet).setCurrent(null);

                        StreamConnection conn = (StreamConnection) Connector.open("http://relay.example/aaip.php");
                        Display.getDisplay(MainMidlet.midlet).setCurrent(jmeDisplay);

                        input = conn.openInputStream();
                        // A read that returns zero or end of stream sleeps 100 ms and retries
                        // until this ten-second deadline, then leaves resolvedUrl null.
                        t = System.currentTimeMillis() + 10000;
                        // The labelled do-while(false) lets a timeout skip building the URL.
                        resolved:
                        do {
                            while (i < 21) {
                                int n = 0;
                                if ((n = input.read(b, i, 21 - i)) > 0) {
                                    i += n;
                                } else {
                                    if (System.currentTimeMillis() <= t) {
                                        Thread.sleep(100);
                                    } else {
                                        resolvedUrl = null;
                                        break resolved;
                                    }
                                }
                            }
                            resolvedUrl = "socket://" + new String(b).trim();
                        } while (false);
                        input.close();
                        conn.close();
                    }
                    System.out.println("url=" + resolvedUrl);
                    Displayable jmeDisplay = Display.getDisplay(MainMidlet.midlet).getCurrent();
                    Display.getDisplay(MainMidlet.midlet).setCurrent(null);
                    //Открываем сокет
                    socket = (SocketConnection) Connector.open(resolvedUrl);

                    Display.getDisplay(MainMidlet.midlet).setCurrent(jmeDisplay);

                    //Нужно ускорить отправку данных
                    socket.setSocketOption(SocketConnection.DELAY, 0);
                    //Можно использовать Теплый обмен
                    socket.setSocketOption(SocketConnection.KEEPALIVE, 1);
                    socket.setSocketOption(SocketConnection.LINGER, 5);

                    input = socket.openInputStream();
                    output = socket.openOutputStream();
                    // буффер приема сообщений
                    inputQueue = new byte[4][];
                    // буфер передачи сообщения
                    outputQueue = new byte[4][];

                    header = new byte[2];
                    // With readPointer 3 and writePointer 0, (3 + 1) & 3 equals 0, which is the
                    // empty state for the input ring.
                    readPointer = 3;
                    writePointer = 0;
                    outputReadPointer = 0;
                    outputWritePointer = 0;

                    ping = false;
                    // Address payload is type byte 1, a one-byte length, then the bytes: "AB"
                    // gives 1, 2, 'A', 'B', which send() frames as 4, 0, 1, 2, 'A', 'B'.
                    byte[] pack = address.getBytes();
                    byte[] addressPack = new byte[pack.length + 2];
                    addressPack[0] = 1;
                    addressPack[1] = (byte) pack.length;
                    System.arraycopy(pack, 0, addressPack, 2, pack.length);

                    send(addressPack);
                    ready = 1;

                    // Blocks until one frame sits in the input ring.
                    while (((readPointer + 1) & 3) == writePointer) {
                        readFrame();
                    }
                    attempt = receive()[0];
                    // header still holds the length prefix of the reply just read, so a 3-byte
                    // reply echoes the payload 3, 0.
                    send(header);
                    while (((readPointer + 1) & 3) == writePointer) {
                        readFrame();
                    }

                    // The second reply is read and discarded.
                    receive();
                    state = 1;

                    // Each pass writes at most one pending item and then waits for a whole
                    // incoming frame, until another thread changes state.
                    while (state == 1) {
                        Thread.sleep(30);
                        readFrame();
                    }

                    // 0xFE 0xFF is length 65534, the disconnect marker that readFrame() also
                    // checks for.
                    output.write(new byte[]{(byte) 0xFE, (byte) 0xFF});
                    output.flush();

                    // Wakes reset(), which closes the streams only after this point or its
                    // timeout.
                    synchronized (lock) {
                        lock.notifyAll();
                    }
            }
        } catch (Exception e) {
            e.printStackTrace();
            // A failure while connecting retries after one second unless reset() changed state
            // meanwhile; states 0 and 1 reach default and reset.
            switch (state) {
                case 2:
                    //Произошел разрыв соединения
                    new SocketRelay(MODE_ERROR, 2, null);
                    break;
                case 3:
                    //Произошел разрыв соединения
                    new SocketRelay(MODE_ERROR, 1, null);
                    break;
                case 4:
                    // производим еще одну попытку через секунду, если связь не сброшена
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException ie) {
                    }
                    if (state == 4) {
                        // The address argument is read before the new constructor's reset() clears
                        // the field.
                        new SocketRelay(MODE_SOCKET, 0, address);
                    }
                    break;
                default:
                    reset();
            }
        }
    }

    //--< Стандартные методы передачи принятия данных >-------------------------
    public static void send(byte[] msg) {
        // Prefixes a 16-bit little-endian length: a 300-byte message gets 0x2C, 0x01. In socket
        // mode it waits in 100 ms steps while the ring is full and throws once socket is null; the
        // frame is only queued, and the relay thread writes it.
        try {
            byte[] b = new byte[msg.length + 2];
            System.arraycopy(msg, 0, b, 2, msg.length);
            b[0] = (byte) msg.length;
            b[1] = (byte) (msg.length >> 8);
            switch (mode) {
                case MODE_ERROR:
                    break;
                case MODE_SOCKET:
                    int i = (outputWritePointer + 1) & 3;
                    while (i == outputReadPointer) {
                        if (socket == null) {
                            throw new Exception();
                        }
                        Thread.sleep(100);
                    }
                    outputQueue[outputWritePointer] = b;
                    outputWritePointer = i;
            }
        } catch (Throwable e) {
            // rethrow() throws the original throwable itself, so checked exceptions reach the
            // caller undeclared and the throw here is never reached.
            throw rethrow(e);
        }
    }

    /**
     * Does not block: returns the next payload, or null if the ring is empty while connected; an
     * empty ring in any other state throws.
     */
    public static byte[] receive() {
        byte[] msg = null;
        try {
            switch (mode) {
                case MODE_ERROR:
                case MODE_SOCKET:
                    int i = (readPointer + 1) & 3;
                    if (i == writePointer) {
                        if ((state == 1)) {
                            Thread.yield();
                            return null;
                        }
                        throw new Exception();
                    }
                    msg = inputQueue[i];
                    readPointer = i;
            }
        } catch (Throwable e) {
            throw rethrow(e);
        }
        return msg;
    }

    /**
     * timeout is in milliseconds; polls every 30 ms and returns null if no frame arrives in time.
     */
    public static byte[] receiveWithTimeout(long timeout) throws InterruptedException {
        byte[] b;
        timeout += System.currentTimeMillis();
        while ((b = receive()) == null && timeout > System.currentTimeMillis()) {
            Thread.sleep(30);
        }
        return b;
    }

    /**
     * Runs on the relay thread, and writing one outgoing item before the read lets sending and
     * receiving share that thread.
     */
    private static void readFrame() {
        try {
            byte[] msg = null;
            flushOutgoing();
            // считываем блок с заголовком
            int i = 0;
            int n = 0;

            while (i < 2) {
                // A read of zero sleeps 30 ms and retries, and end of stream throws.
                if ((n = input.read(header, i, 2 - i)) <= 0) {
                    if (n < 0) {
                        throw new IOException("End of stream");
                    }
                    Thread.sleep(30);
                } else {
                    i += n;
                }
            }
            // Little-endian length: 65534 means the server disconnected, and 65535 is the ping
            // marker, which is skipped without being queued.
            int size = (header[0] & 0xff) | ((header[1] & 0xff) << 8);
            if (size == 65534) {
                throw new Exception("Server disconect");
            }
            if (size == 65535) {
                return;
            }
            //Вычисленного размера блока считываем блок данных
            i = 0;

            msg = new byte[size];
            while (i < size) {
                if ((n = input.read(msg, i, size - i)) <= 0) {
                    if (n < 0) {
                        throw new IOException("End of stream");
                    }
                    Thread.sleep(30);
                } else {
                    i += n;
                }
            }
            //Ожидаем пока освободится место в очереди
            while ((input != null) && (writePointer == readPointer)) {
                Thread.sleep(30);
                flushOutgoing();
            }
            //Помещаем в очередь
            inputQueue[writePointer] = msg;
            // вычисляем новое значение указателя записи в очередь
            writePointer = writePointer + 1 & 3;
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }

    private static void flushOutgoing() throws IOException {
        // A pending ping goes out first, then at most one queued frame per call.
        if (ping) {
            output.write(new byte[]{(byte) 0xFF, (byte) 0xFF});
            output.flush();
            ping = false;
        }
        if (outputReadPointer != outputWritePointer) {
            output.write(outputQueue[outputReadPointer]);
            output.flush();
            outputReadPointer = outputReadPointer + 1 & 3;
        }
    }

    //Пробрасывает исключение дальше без объявления в throws
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased, so the throwable is rethrown unchanged whatever
        // its type.
        throw (T) thrown;
    }
}
