/*
 * Checks that, with a career record in which every level is open and starred, finishing a level
 * first shows the all-levels screen and then the perfect screen, each as a text page and then a
 * picture. After both have been seen, the record's last two slots turn to 1, and a second finish
 * goes to the level-end menu with Next level at the top.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

public class CareerScreensTest {
    // trophies, the stars of levels 0-11 (all of them), 12 levels open, neither screen shown yet
    static final int[] CAREER = {63, 5, 8, 9, 10, 10, 10, 10, 10, 9, 8, 7, 4, 12, 0, 0};

    /**
     * Flies First Flight from the main menu: FIRE leaves the level text (screen 9), then the
     * results (screen 10), then menu 16.
     */
    static void flyFirstLevelToItsScore() throws Exception {
        Phone.choose("Play");
        Phone.waitForMenu(13);
        Phone.choose("First Flight");
        Phone.waitFor(() -> Phone.num("screen") == 9, "the level text");
        Phone.press(Phone.FIRE);
        Phone.fireBetween(1024, 5000);
        Phone.waitFor(() -> Phone.num("screen") == 10, "the results");
        Phone.press(Phone.FIRE);
        Phone.waitForMenu(16);
        Phone.press(Phone.FIRE);
    }

    @Test
    public void allLevelsAndPerfectScreensShowOnceAndTheRecordKeepsThem() throws Exception {
        Phone.startToMainMenu(false);
        Phone.loadCareer(CAREER);
        flyFirstLevelToItsScore();
        // The record is still unchanged here, before either screen has been shown.
        assertArrayEquals(CAREER, Phone.record("career"));

        Phone.waitForMenu(19);
        assertEquals("All levels open", MenuView.title);
        assertEquals("You have opened every level. Well done!", String.join(" ", MenuView.lines));
        Phone.press(Phone.LEFT);
        Phone.waitFor(() -> String.join("", MenuView.lines).isEmpty(), "the picture");
        assertNotNull(Phone.get("allLevelsImage"));
        Phone.press(Phone.LEFT);
        Phone.waitForMenu(20);
        assertEquals("Perfect!", MenuView.title);
        Phone.press(Phone.LEFT);
        Phone.waitFor(() -> String.join("", MenuView.lines).isEmpty(), "the picture");
        assertNotNull(Phone.get("perfectImage"));
        Phone.press(Phone.LEFT);
        Phone.waitFor(() -> RecordStorage.getScreenState() == 0 && Phone.indexOf("Play") == 0, "the main menu");

        flyFirstLevelToItsScore();
        Phone.waitForMenu(17);
        assertEquals("Next level", MenuView.labels[0]);
        // Only the two shown-once slots differ from the loaded career.
        int[] shown = CAREER.clone();
        shown[14] = 1;
        shown[15] = 1;
        assertArrayEquals(shown, Phone.record("career"));
    }
}
