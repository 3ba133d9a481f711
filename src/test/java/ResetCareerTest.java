/*
 * Loads a career with a trophy, five stars and three open levels, then answers the reset question
 * twice. RIGHT answers No and leaves three levels open. LEFT answers Yes, clears the first trophy,
 * greys every level but the first and zeroes the saved bytes.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.DataInputStream;

import org.junit.Test;

public class ResetCareerTest {
    /**
     * The main menu with no text lines and Play, not Continue, first.
     */
    static boolean mainMenu() {
        return RecordStorage.getScreenState() == 0 && MenuView.lines.length == 0 && Phone.indexOf("Play") == 0;
    }

    @Test
    public void resetAsksThenLocksTheLevelsAndTakesTheTrophies() throws Exception {
        Phone.startToMainMenu(false);
        // A career no short scripted flight earns: a trophy, stars, three levels open.
        Phone.loadCareer(1, 5, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 3, 0, 0);
        // The game's own array, so the wait after Yes sees the trophy cleared.
        boolean[] trophies = (boolean[]) Phone.get("trophiesEarned");

        Phone.choose("Reset career");
        Phone.waitFor(() -> Phone.text().startsWith("Reset your career?"), "the question");
        Phone.press(Phone.RIGHT);
        Phone.waitFor(ResetCareerTest::mainMenu, "the main menu after No");
        assertEquals(3, Phone.num("unlockedLevels"));

        Phone.choose("Reset career");
        Phone.waitFor(() -> Phone.text().startsWith("Reset your career?"), "the question");
        Phone.press(Phone.LEFT);
        Phone.waitFor(() -> mainMenu() && !trophies[0], "the main menu after Yes");
        Phone.choose("Play");
        Phone.waitFor(() -> "Levels".equals(MenuView.title), "the level list");
        // After the reset, only Trophies and the first level have style 0.
        assertArrayEquals(new int[] {0, 0, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2}, MenuView.styles);
        DataInputStream career = RecordStorage.openReader("career");
        assertEquals(0, career.read());
        assertEquals(0, career.read());
        // Skipping 11 bytes puts the next read on byte 13, which held 3 before.
        career.skip(11);
        assertEquals(0, career.read());
    }
}
