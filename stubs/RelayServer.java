// Stand-in for the game's relay server, which can't be had here.
// Run: java stubs/RelayServer.java [httpPort] [relayPort]   (defaults 8080 and 5555)
// HTTP port: any GET answers the relay's address, "localhost:<relayPort>" padded to 21 bytes.
// Relay port: frames of two length bytes, low byte first, then the data; 0xFFFF is a
// keep-alive, 0xFFFE a disconnect. Pairs two phones that send the same address
// ([1][n][address]), answers [1] to the first and [2] to the second, sends each one more
// frame once both have answered, then forwards every data frame to the other phone.

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class RelayServer {

    static final int KEEP_ALIVE = 0xFFFF;
    static final int DISCONNECT = 0xFFFE;

    // phones that wait for a second one, by address
    static final Map<String, Phone> waiting = new HashMap<>();
    static final List<Phone> phones = new CopyOnWriteArrayList<>();

    public static void main(String[] args) throws Exception {
        int httpPort = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        int relayPort = args.length > 1 ? Integer.parseInt(args[1]) : 5555;
        ServerSocket http = new ServerSocket(httpPort);
        ServerSocket relay = new ServerSocket(relayPort);
        byte[] body = String.format("%-21s", "localhost:" + relayPort).getBytes(StandardCharsets.US_ASCII);
        System.out.println("relay: http on " + httpPort + ", phones on " + relayPort);

        start(() -> {
            while (true) {
                try (Socket s = http.accept()) {
                    InputStream in = s.getInputStream();
                    // the request ends with an empty line
                    for (int last = 0, n = 0; n != -1 && last != 0x0d0a0d0a; ) {
                        n = in.read();
                        last = (last << 8) | (n & 0xff);
                    }
                    OutputStream out = s.getOutputStream();
                    out.write(("HTTP/1.0 200 OK\r\nContent-Type: text/plain\r\nContent-Length: "
                            + body.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
                    out.write(body);
                    out.flush();
                } catch (IOException e) {
                    System.out.println("http: " + e);
                }
            }
        });
        start(() -> {
            while (true) {
                for (Phone p : phones) {
                    p.write(KEEP_ALIVE, new byte[0]);
                }
                sleep(100);
            }
        });
        while (true) {
            Phone p = new Phone(relay.accept());
            phones.add(p);
            start(p::run);
        }
    }

    static class Phone {
        final Socket socket;
        final DataInputStream in;
        final OutputStream out;
        String address;
        Phone peer;
        boolean answered;
        boolean closed;

        Phone(Socket socket) throws IOException {
            this.socket = socket;
            in = new DataInputStream(socket.getInputStream());
            out = socket.getOutputStream();
        }

        void run() {
            try {
                byte[] join = read();
                if (join == null) {
                    return;
                }
                address = new String(join, 2, join[1] & 0xff, StandardCharsets.UTF_8);
                int place;
                synchronized (waiting) {
                    peer = waiting.remove(address);
                    if (peer == null) {
                        waiting.put(address, this);
                        place = 1;
                    } else {
                        peer.peer = this;
                        place = 2;
                    }
                }
                System.out.println("join " + address + " as " + place);
                write(new byte[]{(byte) place});
                if (read() == null) {
                    return;
                }
                synchronized (waiting) {
                    answered = true;
                    if (peer != null && peer.answered) {
                        System.out.println("paired " + address);
                        peer.write(new byte[]{0});
                        write(new byte[]{0});
                    }
                }
                byte[] frame;
                while ((frame = read()) != null) {
                    // the phone may send before the other one is there: nobody to hand it to
                    Phone to = peer;
                    if (to != null) {
                        to.write(frame);
                    }
                }
            } catch (Exception e) {
                // closed socket or broken frame: the phone leaves
            } finally {
                leave();
            }
        }

        // the next data frame; null on a disconnect or a closed socket
        byte[] read() throws IOException {
            while (true) {
                int size = in.readUnsignedByte() | (in.readUnsignedByte() << 8);
                if (size == DISCONNECT) {
                    return null;
                }
                if (size != KEEP_ALIVE) {
                    byte[] b = new byte[size];
                    in.readFully(b);
                    return b;
                }
            }
        }

        // a data frame: its length, then the data
        void write(byte[] data) {
            write(data.length, data);
        }

        synchronized void write(int size, byte[] data) {
            if (closed) {
                return;
            }
            try {
                out.write(new byte[]{(byte) size, (byte) (size >> 8)});
                out.write(data);
                out.flush();
            } catch (IOException e) {
                close();
            }
        }

        void leave() {
            Phone other;
            synchronized (waiting) {
                if (address != null && waiting.get(address) == this) {
                    waiting.remove(address);
                }
                other = peer;
            }
            if (!closed) {
                System.out.println("disconnect " + (address == null ? socket.getRemoteSocketAddress() : address));
            }
            close();
            if (other != null) {
                other.write(DISCONNECT, new byte[0]);
                other.close();
            }
        }

        synchronized void close() {
            closed = true;
            phones.remove(this);
            try {
                socket.close();
            } catch (IOException e) {
            }
        }
    }

    static void start(Runnable r) {
        new Thread(r).start();
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
        }
    }
}
