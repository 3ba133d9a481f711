/*
 * Starts with sound on and chooses the sound item; setting 3 becomes 1 and the row, relabelled
 * Sound: off, keeps the highlight.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MainMenuTest {
    @Test
    public void soundItemFlipsValueThreeAndItsLabel() throws Exception {
        Phone.startToMainMenu(true);
        Phone.choose("Sound: on");
        Phone.waitFor(() -> Phone.indexOf("Sound: off") >= 0, "the label Sound: off");
        assertEquals(1, RecordStorage.getValue(3));
        assertEquals(Phone.indexOf("Sound: off"), RecordStorage.selectedIndex);
    }
}
