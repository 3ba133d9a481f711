/*
 * Plays a two-player party. Each player gets an intro box, launches, ends the flight and reads a
 * total from the score page. The standings text then names the winner, and fire starts a new
 * round. Afterwards the high-score list offers the second player's score for submission.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PartyTest {
    @Test
    public void twoPlayersTakeTurnsThenSeeTheStandingsAndANewRound() throws Exception {
        Phone.startToMainMenu(false);
        Phone.choose("Party");
        Phone.waitFor(() -> "Players".equals(MenuView.title) && MenuView.labels.length == 4, "the player counts");
        Phone.choose("Players: 2");
        // Sized 3 so players 1 and 2 index it directly; slot 0 stays unused.
        int[] scores = new int[3];
        for (int n = 1; n <= 2; n++) {
            Phone.waitFor(() -> Phone.num("screen") == 9 && MenuView.boxOpen, "the party intro");
            assertEquals("PARTY PLAYER " + n + ", get ready!", Phone.text());
            Phone.launch();
            Phone.waitFor(() -> Phone.num("screen") == 10, "the flight's end");
            Phone.press(Phone.FIRE);
            Phone.waitFor(() -> "Score".equals(MenuView.title) && Phone.num("screen") == 8, "the score page");
            // The last line reads "Total: " and the number, so the prefix is cut off before
            // parsing.
            String total = MenuView.lines[MenuView.lines.length - 1];
            scores[n] = Integer.parseInt(total.substring("Total: ".length()));
            Phone.press(Phone.FIRE);
            Phone.choose(n == 1 ? "Next player" : "Results");
        }
        Phone.waitFor(() -> "Standings".equals(MenuView.title), "the standings");
        // On a tie player 1 is taken as the winner, so with 450 against 450 the text names player
        // 1.
        int win = scores[2] > scores[1] ? 2 : 1;
        int other = 3 - win;
        assertEquals("RESULTS Player " + win + ": " + scores[win] + " Player " + other + ": " + scores[other]
                + " Player " + win + " wins with " + scores[win] + " points!", Phone.text());
        Phone.press(Phone.FIRE);
        Phone.waitFor(() -> Phone.num("screen") == 9 && Phone.text().contains("PLAYER 1,"), "a new round");

        // RIGHT leaves the new round for the menu that lists High scores.
        Phone.press(Phone.RIGHT);
        Phone.choose("High scores");
        // The score offered first is player 2's, the last total handed over.
        Phone.waitFor(() -> Phone.indexOf("Submit score: " + scores[2]) == 0, "the kept party score");
    }
}
