/*
 * Test helper: the MIDlet started in the headless emulator with the score board stand-in on
 * loopback, keys sent to its canvas as a player presses them, and waits on what the game shows.
 * Each test class runs in a JVM of its own, so each starts one phone.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Objects;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;

import com.sun.net.httpserver.HttpServer;
import org.microemu.app.Headless;

class Phone {
    static final int LEFT = -6;
    static final int RIGHT = -7;
    static final int UP = '2';
    static final int FIRE = '5';
    static final int DOWN = '8';
    static final int SKIP = '1';

    static HttpServer board;
    static TextBox box;
    static Cannonball game;
    static GameCanvas canvas;

    static void start() throws Exception {
        board = ScoreServer.start(0);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", "" + board.getAddress().getPort());
        System.setProperty("microedition.configuration", "CLDC-1.1");
        System.setProperty("microedition.profiles", "MIDP-2.0");
        System.setProperty("microedition.locale", "en-GB");
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "Cannonball"});
        waitFor(() -> GameMIDlet.getInstance() != null, "the MIDlet");
        game = (Cannonball) GameMIDlet.getInstance();
        canvas = (GameCanvas) game.canvas;
    }

    // Starts the phone and goes through start-up as a player does: language, sound, skip the intro.
    static void startToMainMenu(boolean sound) throws Exception {
        start();
        waitFor(() -> game.state == 1 && MenuView.labels != null, "the language list");
        press(LEFT);
        waitFor(() -> game.state == 2 && MenuView.lines.length > 0, "the sound question");
        press(sound ? LEFT : RIGHT);
        while (RecordStorage.getScreenState() != 0) {
            press(SKIP);
        }
        waitFor(() -> MenuView.labels != null && MenuView.labels[0].equals("Play")
                || MenuView.labels[0].equals("Continue"), "the main menu");
    }

    static void press(int... keys) throws Exception {
        for (int key : keys) {
            canvas.keyPressed(key);
            Thread.sleep(60);
            canvas.keyReleased(key);
            Thread.sleep(100);
        }
    }

    // Moves the highlight of the list shown to the row with that label, then presses fire.
    static void choose(String label) throws Exception {
        waitFor(() -> indexOf(label) >= 0, label);
        for (int n = 0; n < 30 && RecordStorage.selectedIndex != indexOf(label); n++) {
            press(RecordStorage.selectedIndex < indexOf(label) ? DOWN : UP);
        }
        press(FIRE);
    }

    // Waits for the list with that title (null: the main menu) to show the label, then chooses it.
    static void choose(String title, String label) throws Exception {
        waitFor(() -> Objects.equals(title, MenuView.title) && indexOf(label) >= 0, title + ": " + label);
        choose(label);
    }

    // Waits for a text with that title whose lines, joined by spaces, match the pattern; returns them.
    static String page(String title, String pattern) throws Exception {
        try {
            waitFor(() -> title.equals(MenuView.title) && text().matches(pattern), title + ": " + pattern);
        } catch (AssertionError e) {
            throw new AssertionError(e.getMessage() + ", shown " + MenuView.title + ": " + text());
        }
        return text();
    }

    static String text() {
        return String.join(" ", MenuView.lines).replaceAll("\\s+", " ").trim();
    }

    // Waits for a new edit field, types the text and presses its OK command; returns what it held.
    static String enter(String text) throws Exception {
        waitFor(() -> Display.getDisplay(game).getCurrent() instanceof TextBox
                && Display.getDisplay(game).getCurrent() != box, "an edit field");
        box = (TextBox) Display.getDisplay(game).getCurrent();
        String held = box.getString();
        box.setString(text);
        Method commands = Displayable.class.getDeclaredMethod("getCommands");
        commands.setAccessible(true);
        for (Object command : (Vector<?>) commands.invoke(box)) {
            if (((Command) command).getCommandType() == Command.OK) {
                game.menuScreen.commandAction((Command) command, box);
            }
        }
        return held;
    }

    static int indexOf(String label) {
        String[] labels = MenuView.labels;
        for (int n = 0; labels != null && n < labels.length; n++) {
            if (label.equals(labels[n])) {
                return n;
            }
        }
        return -1;
    }

    // Play, then the level with that name, then its intro box.
    static void openLevel(String name) throws Exception {
        choose("Play");
        choose(name);
        waitFor(() -> num("screen") == 9 && MenuView.boxOpen, "the intro of " + name);
    }

    // Closes the intro box, then fires the cannon once it swings.
    static void launch() throws Exception {
        press(FIRE);
        waitFor(() -> num("screen") == 1, "the cannon");
        press(FIRE);
        waitFor(() -> num("screen") == 3, "the flight");
    }

    static Object get(String name) throws Exception {
        Field field = Cannonball.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(game);
    }

    // Reads an int field of the game; usable inside waitFor.
    static int num(String name) {
        try {
            return (Integer) get(name);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    // Waits until the game's list or text with that menu id is shown and takes keys.
    static void waitForMenu(int id) throws Exception {
        waitFor(() -> RecordStorage.getMenuId() == id && num("screen") == 8 && num("nextScreen") == 8, "menu " + id);
    }

    // Fires the cannon once it points between the two angles (1024 is flat, 64512 straight up).
    static void fireBetween(int low, int high) throws Exception {
        waitFor(() -> num("screen") == 1 && num("cannonAngle") > low && num("cannonAngle") < high, "the cannon");
        press(FIRE);
    }

    // Writes the career record as the game writes it, then has the game read it.
    static void loadCareer(int... bytes) throws Exception {
        DataOutputStream out = RecordStorage.openWriter("career");
        for (int b : bytes) {
            out.write(b);
        }
        RecordStorage.flushAndClose();
        game.loadResources();
    }

    static int[] record(String name) throws Exception {
        DataInputStream in = RecordStorage.openReader(name);
        int[] bytes = new int[in == null ? 0 : in.available()];
        for (int n = 0; n < bytes.length; n++) {
            bytes[n] = in.read();
        }
        RecordStorage.flushAndClose();
        return in == null ? null : bytes;
    }

    static void waitFor(BooleanSupplier condition, String what) throws Exception {
        long end = System.currentTimeMillis() + 60000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(50);
        }
    }
}
