/*
 * Shows a one-field form whose commands open a relay link over the internet or by Bluetooth, send
 * the field's text and append the link state, all through SocketRelay's static methods. Opening an
 * internet link also starts a receiver thread. That thread waits for the link to come up, then
 * appends each received message to the form until an exception ends the loop.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

public class MainMidlet extends MIDlet implements CommandListener, Runnable {

    //Ссылка на мидлет для SocketRelay
    static MainMidlet midlet;

    private Form form;

    //Адрес до соединения, текст сообщения после
    private TextField text;

    private Command internet, bluetooth, send, ping, exit;

    //--< Конструкторы класса >-------------------------------------------------
    public MainMidlet() {
        // Set before anything else so the instance is reachable statically as soon as it exists;
        // the test's current() reads it.
        midlet = this;
        text = new TextField("Text", "", 64, TextField.ANY);
        form = new Form("Program");
        form.append(text);
        internet = new Command("Internet", Command.SCREEN, 1);
        bluetooth = new Command("Bluetooth", Command.SCREEN, 2);
        send = new Command("Send", Command.SCREEN, 3);
        ping = new Command("Ping", Command.SCREEN, 4);
        exit = new Command("Exit", Command.EXIT, 5);
        form.addCommand(internet);
        form.addCommand(bluetooth);
        form.addCommand(send);
        form.addCommand(ping);
        form.addCommand(exit);
        form.setCommandListener(this);
    }

    //--< Жизненный цикл мидлета >----------------------------------------------
    protected void startApp() {
        Display.getDisplay(this).setCurrent(form);
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        SocketRelay.reset();
    }

    //--< Обработка команд >----------------------------------------------------
    public void commandAction(Command c, Displayable d) {
        if (c == internet) {
            // Here the field holds the address, and a new thread runs run() to receive on the new
            // link.
            new SocketRelay(0, text.getString());
            new Thread(this).start();
        } else if (c == bluetooth) {
            new SocketRelay(0, 1);
        } else if (c == send) {
            SocketRelay.send(text.getString().getBytes());
        } else if (c == ping) {
            form.append("Ping: " + SocketRelay.waitForPingSent());
        } else if (c == exit) {
            // MIDP does not call destroyApp after notifyDestroyed, so the link is reset here as
            // well.
            SocketRelay.reset();
            notifyDestroyed();
        }
    }

    //--< Прием сообщений >-----------------------------------------------------
    public void run() {
        try {
            //Ждем соединения
            while (!SocketRelay.waitForPingSent()) {
                // Polls every 500 ms until waitForPingSent reports true.
                Thread.sleep(500);
            }
            form.append("First: " + SocketRelay.isFirstAttempt());
            while (true) {
                // Null means nothing arrived within 1000 ms and the loop keeps waiting; only an
                // exception, caught below, ends it.
                byte[] b = SocketRelay.receiveWithTimeout(1000);
                if (b != null) {
                    form.append(new String(b));
                }
            }
        } catch (Exception e) {
            form.append("Link closed");
        }
    }
}
