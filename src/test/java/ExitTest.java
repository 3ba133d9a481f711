/*
 * Checks that choosing Exit from the menu after a level's results quits the MIDlet and leaves both
 * records written. The settings record must start with value slot 2, and the career record must
 * hold, after its first byte, the twelve level stars and then the unlocked-level count, one byte
 * each.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.io.DataInputStream;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {
    @Test
    public void exitQuitsAndSavesTheSettingsAndTheCareer() throws Exception {
        Phone.startToMainMenu(false);
        Phone.openLevel("First Flight");
        Phone.launch();
        Phone.waitFor(() -> Phone.num("screen") == 10, "the results");
        Phone.press(Phone.RIGHT);
        Phone.choose("Exit");
        Phone.waitFor(() -> MIDletBridge.getCurrentMIDlet() != Phone.game, "the MIDlet to quit");
        assertEquals(RecordStorage.getValue(2), RecordStorage.openReader("settings").readInt());
        DataInputStream career = RecordStorage.openReader("career");
        assertNotNull("the career record", career);
        career.read();
        int[] stars = (int[]) Phone.get("levelStars");
        for (int n = 0; n < 12; n++) {
            assertEquals(stars[n], career.read());
        }
        assertEquals(Phone.get("unlockedLevels"), career.read());
    }
}
