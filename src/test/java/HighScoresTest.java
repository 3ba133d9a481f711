/*
 * Walks the board's actions menu against a ScoreServer on a local port. It gets a score from a
 * one-player party, reads the empty top list, then makes a first submit that creates an account,
 * asks for an e-mail and drops the submit item. It then checks the position, logs in with the
 * account's name and key, and stops the server, checking that Cancel during a submit keeps the
 * score offered and that a failed request shows the failure text. A server restarted on the same
 * port then answers again.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class HighScoresTest {
    static final String ACTIONS = "Party scores";

    @Test
    public void boardActionsShowTheStandInsAnswersAndSurviveCancelAndFailure() throws Exception {
        Phone.startToMainMenu(false);
        // a one-player party keeps its score for the board
        Phone.choose("Party");
        Phone.choose("Players: 1");
        // FIRE is pressed, up to 500 times, until the party's Score page is shown.
        for (int n = 0; n < 500 && !"Score".equals(MenuView.title); n++) {
            Phone.press(Phone.FIRE);
        }
        // Row 3 of the Score page holds the total that the submit item then offers.
        String score = MenuView.lines[3].replace("Total: ", "");
        Phone.press(Phone.RIGHT);
        Phone.choose(null, "High scores");
        Phone.waitFor(() -> ACTIONS.equals(MenuView.title), "the board's actions");
        assertArrayEquals(new String[] {"Submit score: " + score, "Top list", "My position", "Log in"},
                MenuView.labels);
        Phone.choose("Top list");
        Phone.page("Score server", "No scores on this board yet.");
        Phone.press(Phone.FIRE);

        // the first submit makes an account and asks for an e-mail, in pages; Later goes on
        Phone.choose(ACTIONS, "Submit score: " + score);
        // The matched text gives the name as its fifth word and the key as the digits after "key".
        String account = Phone.page("Message", "Your new account is player\\d+ with key \\d+.");
        String name = account.split(" ")[4];
        String key = account.replaceAll(".* key |\\.", "");
        Phone.press(Phone.RIGHT);
        Phone.page("Message", "Give an e-mail address for " + name + " .*");
        Phone.press(Phone.RIGHT);
        Phone.page("High scores", "1. " + name + " " + score);
        Phone.press(Phone.RIGHT);
        Phone.waitFor(() -> ACTIONS.equals(MenuView.title), "the board's actions");
        // After a successful submit the list no longer offers the submit item.
        assertArrayEquals(new String[] {"Top list", "My position", "Log in"}, MenuView.labels);
        Phone.choose("My position");
        Phone.page("High scores", "1. " + name + " " + score);
        Phone.press(Phone.RIGHT);

        // log in: the name field holds the account's name, the key field is empty
        Phone.choose(ACTIONS, "Log in");
        Phone.page("Score server", "Log in with your name and key.");
        Phone.press(Phone.FIRE);
        assertEquals(name, Phone.enter(name));
        assertEquals("", Phone.enter(key));
        Phone.page("Score server", "Logged in as " + name + ".");
        // A new stored result of 77 gives the submit item a score again for the failure cases.
        Phone.game.gameEngine.storeResult(0, new int[] {77}, null);
        Phone.press(Phone.FIRE);

        // stand-in stopped: Cancel while submitting keeps the score, then the failure text, then a retry
        int port = Phone.board.getAddress().getPort();
        Phone.board.stop(0);
        Phone.choose(ACTIONS, "Submit score: 77");
        Phone.page("Connecting", "Connecting to the score server...");
        // RIGHT while connecting cancels the request.
        Phone.press(Phone.RIGHT);
        Phone.page("Connection", "Connection ended.");
        Phone.press(Phone.RIGHT);
        Phone.choose(null, "High scores");
        Phone.waitFor(() -> ACTIONS.equals(MenuView.title), "the board's actions");
        assertEquals("Submit score: 77", MenuView.labels[0]);
        Phone.choose(ACTIONS, "Top list");
        Phone.page("Connection", "Connection ended. Could not reach the score server. Please try again later.");
        Phone.board = ScoreServer.start(port);
        Phone.press(Phone.RIGHT);
        Phone.choose(null, "High scores");
        Phone.choose(ACTIONS, "Top list");
        Phone.page("Score server", "No scores on this board yet.");
    }
}
