/*
 * Drives the game through Phone from the main menu into Play and then Trophies, and checks that
 * the first rank page reports zero stars, that DOWN walks through every rank page and trophy page
 * and stops at the last one, that UP walks back and stops at the first, and that RIGHT leaves for
 * the menu labelled Trophies.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TrophiesTest {
    /**
     * Group 0 holds the rank pages and group 1 the trophy pages.
     */
    static boolean on(int group, int page) {
        return Phone.num("pageGroup") == group && Phone.num("page") == page;
    }

    @Test
    public void rankPagesThenTrophyPagesUpDownPageAndBackReturns() throws Exception {
        Phone.startToMainMenu(false);
        Phone.choose("Play");
        Phone.waitForMenu(13);
        Phone.choose("Trophies");
        Phone.waitFor(() -> Phone.num("screen") == 7 && on(0, 0), "the rank page");
        String[][] ranks = (String[][]) Phone.get("rankPages");
        String rank = String.join(" ", ranks[0]);
        assertTrue(rank, rank.startsWith("You have 0 stars.") && rank.contains("Cannon Fodder"));
        assertEquals(false, Phone.get("canScrollUp"));

        int pages = Phone.num("pageCount");
        // The pages hold ranks.length + pages entries, so reaching the last takes one press fewer
        // than this loop makes; the extra press checks that scrolling stops there.
        for (int n = 1; n <= ranks.length + pages; n++) {
            Phone.press(Phone.DOWN);
        }
        Phone.waitFor(() -> on(1, pages - 1), "the last trophy page");
        assertEquals(5, ((int[]) Phone.get("pageLastItem"))[pages - 1]);
        assertEquals(false, Phone.get("canScrollDown"));
        Phone.press(Phone.UP);
        // With a single trophy page, UP leaves group 1 for the last rank page.
        Phone.waitFor(() -> on(pages > 1 ? 1 : 0, pages > 1 ? pages - 2 : ranks.length - 1), "the page before");
        // After the UP above this is again one press more than needed, so scrolling must also stop
        // at the first rank page.
        for (int n = 1; n < ranks.length + pages; n++) {
            Phone.press(Phone.UP);
        }
        Phone.waitFor(() -> on(0, 0), "the rank page again");

        Phone.press(Phone.RIGHT);
        Phone.waitForMenu(13);
        assertEquals("Trophies", MenuView.labels[0]);
    }
}
