/*
 * Starts the MIDlet with no settings and checks that the first screen lists one language, named by
 * the second UTF string of resource l0, and that choosing it stores its index in value slot 2.
 * After the start-up screens, counter 2 is 1, so the main menu hides its Language item. It then
 * calls destroyApp on the event thread while the loop thread waits in serviceRepaints, and checks
 * that the call returns, the loop ends and the settings record holds the chosen index.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.DataInputStream;
import java.util.Arrays;

import javax.microedition.lcdui.Display;

import org.junit.Test;

public class LanguageTest {
    @Test
    public void theStartUpChoiceIsStoredAndOneFileHidesTheMenuItem() throws Exception {
        Phone.start();
        Phone.waitFor(() -> Phone.game.state == 1 && MenuView.labels != null, "the language list");
        DataInputStream file = new DataInputStream(LanguageTest.class.getResourceAsStream("l0"));
        // The first UTF string is skipped; the second is the row's label.
        file.readUTF();
        assertArrayEquals(new String[] {file.readUTF()}, MenuView.labels);
        int chosen = RecordStorage.selectedIndex;
        Phone.press(Phone.LEFT);
        Phone.waitFor(() -> Phone.game.state == 2, "the sound question");
        assertEquals(chosen, RecordStorage.getValue(2));
        Phone.press(Phone.RIGHT);
        // SKIP is pressed until the start-up screens give way to the main menu.
        while (RecordStorage.getScreenState() != 0) {
            Phone.press(Phone.SKIP);
        }
        Phone.waitFor(() -> Phone.indexOf("Play") == 0, "the main menu");
        assertEquals(1, RecordStorage.getCounter(2));
        assertEquals(-1, Phone.indexOf("Language"));

        // the platform's destroy on the event thread, which the loop waits for in serviceRepaints,
        // returns, and the choice is saved as the settings record
        Thread loop = Thread.getAllStackTraces().keySet().stream()
                .filter(t -> Arrays.toString(t.getStackTrace()).contains("GameMIDlet.run")).findFirst().get();
        boolean[] returned = {false};
        Display.getDisplay(Phone.game).callSerially(() -> {
            try {
                // Waiting inside callSerially makes the destroy run on the event thread at a
                // moment when the loop is blocked on a paint.
                Phone.waitFor(() -> Arrays.toString(loop.getStackTrace()).contains("serviceRepaints"), "a paint");
                Phone.game.destroyApp(true);
                returned[0] = true;
            } catch (Exception e) {
            }
        });
        Phone.waitFor(() -> returned[0] && !loop.isAlive(), "destroyApp and the teardown");
        assertEquals(chosen, RecordStorage.openReader("settings").readInt());
    }
}
