import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.Test;

// One phone for all: each test starts and ends at the main menu and uses accounts of its own.
public class ScoreBoardRulesTest {
    static final String ACTIONS = "Party scores";

    @BeforeClass
    public static void start() throws Exception {
        Phone.startToMainMenu(false);
    }

    static void logIn(String name, String key) throws Exception {
        Phone.choose(ACTIONS, "Log in");
        Phone.page("Score server", "Log in with your name and key.");
        Phone.press(Phone.FIRE);
        Phone.enter(name);
        Phone.enter(key);
    }

    // From the board's actions back to the main menu.
    static void back() throws Exception {
        Phone.waitFor(() -> ACTIONS.equals(MenuView.title), "the board's actions");
        Phone.press(Phone.RIGHT);
    }

    // Hands a score over as the party does (Cannonball.finishLevel), then, from the log-in's
    // answer, submits it; the account has no e-mail yet.
    static void submit(String name, int score) throws Exception {
        Phone.game.gameEngine.storeResult(0, new int[] {score}, null);
        Phone.press(Phone.FIRE);
        Phone.choose(ACTIONS, "Submit score: " + score);
        Phone.page("Message", "Give an e-mail address for " + name + " .*");
    }

    @Test
    public void wrongKeyIsRefusedShownAndNotKept() throws Exception {
        // a name and key of one-, two- and three-byte characters: the stand-in echoes what it decoded
        String name = "Zoë Ñandú €ÿ";
        Phone.choose(null, "High scores");
        logIn(name, "ключ");
        Phone.page("Score server", "Registered " + name + ".");
        Phone.press(Phone.FIRE);
        logIn(name, "key");
        // refused: shown, and the account keeps its key
        Phone.page("Connection", "Connection ended. Wrong key for " + name + ".");
        Phone.press(Phone.RIGHT);
        Phone.choose(null, "High scores");
        Phone.choose(ACTIONS, "My position");
        Phone.page("Score server", name + " has no score on this board yet.");
        Phone.press(Phone.FIRE);
        back();
    }

    @Test
    public void aPhoneWithNoLocaleReachesTheBoard() throws Exception {
        System.clearProperty("microedition.locale");
        try {
            Phone.choose(null, "High scores");
            logIn("nolocale", "k");
            Phone.page("Score server", "Registered nolocale.");
        } finally {
            System.setProperty("microedition.locale", "en-GB");
        }
        Phone.press(Phone.FIRE);
        back();
    }

    @Test
    public void badEmailIsAskedAgain() throws Exception {
        Phone.choose(null, "High scores");
        logIn("bea", "k");
        Phone.page("Score server", "Registered bea.");
        submit("bea", 900);
        Phone.press(Phone.FIRE);
        assertEquals("", Phone.enter("bea.example.org"));
        assertEquals(TextField.EMAILADDR, Phone.box.getConstraints());
        Phone.page("Score server", "'bea.example.org' is not an e-mail address.");
        Phone.press(Phone.FIRE);
        assertEquals("", Phone.enter("bea@example.org"));
        assertEquals(TextField.EMAILADDR, Phone.box.getConstraints());
        Phone.page("Score server", "E-mail bea@example.org saved for bea.");
        Phone.press(Phone.FIRE);
        back();
    }

    @Test
    public void myPositionShowsTheRowsAroundTheAccount() throws Exception {
        Phone.choose(null, "High scores");
        String top = "";
        for (int n = 1; n <= 6; n++) {
            logIn("pos" + n, "k");
            Phone.page("Score server", "Registered pos" + n + ".");
            submit("pos" + n, 70 - 10 * n);
            Phone.press(Phone.RIGHT);
            top = Phone.page("High scores", ".* pos" + n + " " + (70 - 10 * n) + ".*");
            Phone.press(Phone.RIGHT);
        }
        // pos6 has the lowest score: the last five rows of the top list (ScoreFetcher numbers
        // the rows of my position from 1 itself)
        String[] rows = top.split(" (?=\\d+\\. )");
        Phone.choose(ACTIONS, "My position");
        assertEquals(String.join(" ", Arrays.copyOfRange(rows, rows.length - 5, rows.length)).replaceAll("\\d+\\. ", ""),
                Phone.page("High scores", ".* pos6 10").replaceAll("\\d+\\. ", ""));
        Phone.press(Phone.RIGHT);
        back();
    }
}
