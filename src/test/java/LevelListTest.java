/*
 * Starts with sound off, loads a career record and opens the level list, then checks the labels,
 * styles and medal icons of its rows. It then chooses a locked level, and the same list (menu 13)
 * stays on screen with that row still highlighted.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class LevelListTest {
    @Test
    public void playListsTheLevelsGreysLockedOnesAndShowsTheMedal() throws Exception {
        Phone.startToMainMenu(false);
        // a career with levels 0-2 open and all five stars of the first level
        Phone.loadCareer(0, 5, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 2, 0, 0);
        Phone.choose("Play");
        Phone.waitFor(() -> Phone.indexOf("Grand Finale") == 12, "the level list");
        assertEquals("Levels", MenuView.title);
        assertArrayEquals(new String[] {"Trophies", "First Flight", "Thunder Road", "Bird Strike", "Timber!",
            "Kite Day", "Hot Air", "Air Show", "Safety Net", "Long Haul", "Air Drop", "Hay Ride", "Grand Finale"},
                MenuView.labels);
        // Trophies and the three open levels have style 0, and every later level has style 2.
        assertArrayEquals(new int[] {0, 0, 0, 0, 2, 2, 2, 2, 2, 2, 2, 2, 2}, MenuView.styles);
        // Only First Flight, whose five stars the career holds, carries an icon.
        assertNotNull(MenuView.icons[1]);
        assertNull(MenuView.icons[2]);

        Phone.choose("Timber!");
        Thread.sleep(500);
        assertEquals(13, RecordStorage.getMenuId());
        assertEquals(8, Phone.num("screen"));
        assertEquals("Timber!", MenuView.labels[RecordStorage.selectedIndex]);
    }
}
