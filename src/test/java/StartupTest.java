/*
 * Runs a first start. The language list offers only English and LEFT picks it, then LEFT answers
 * the sound question with yes. game.state moves through 1, 2 and 3 to a six-row main menu. A
 * one-byte settings record is then written, and a second Cannonball is built to see that its
 * engine is still set up.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

public class StartupTest {
    @Test
    public void firstStartAsksLanguageAndSoundThenShowsTheMainMenu() throws Exception {
        Phone.start();
        Phone.waitFor(() -> Phone.game.state == 1 && MenuView.labels != null, "the language list");
        assertArrayEquals(new String[] {"English"}, MenuView.labels);
        Phone.press(Phone.LEFT);
        Phone.waitFor(() -> Phone.game.state == 2 && MenuView.lines.length > 0, "the sound question");
        assertEquals("Enable sound?", MenuView.lines[0]);
        Phone.press(Phone.LEFT);
        Phone.waitFor(() -> Phone.game.state == 3, "the splash");
        Phone.waitFor(() -> RecordStorage.getScreenState() == 0 && MenuView.labels.length == 6, "the main menu");
        assertArrayEquals(new String[] {"Play", "Party", "High scores", "Sound: on", "Reset career", "Exit"},
                MenuView.labels);

        // a settings record too short to read counts as none, and the rest of a start is built
        RecordStorage.openWriter("settings").write(1);
        // flushAndClose stores the single byte as the whole settings record before the new
        // Cannonball reads it.
        RecordStorage.flushAndClose();
        assertNotNull(new Cannonball().gameEngine);
    }
}
