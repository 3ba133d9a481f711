import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.DataInputStream;

import org.junit.Test;

public class LanguageTest {
    @Test
    public void theStartUpChoiceIsStoredAndOneFileHidesTheMenuItem() throws Exception {
        Phone.start();
        Phone.waitFor(() -> Phone.game.state == 1 && MenuView.labels != null, "the language list");
        DataInputStream file = new DataInputStream(LanguageTest.class.getResourceAsStream("l0"));
        file.readUTF();
        assertArrayEquals(new String[] {file.readUTF()}, MenuView.labels);
        int chosen = RecordStorage.selectedIndex;
        Phone.press(Phone.LEFT);
        Phone.waitFor(() -> Phone.game.state == 2, "the sound question");
        assertEquals(chosen, RecordStorage.getValue(2));
        Phone.press(Phone.RIGHT);
        while (RecordStorage.getScreenState() != 0) {
            Phone.press(Phone.SKIP);
        }
        Phone.waitFor(() -> Phone.indexOf("Play") == 0, "the main menu");
        assertEquals(1, RecordStorage.getCounter(2));
        assertEquals(-1, Phone.indexOf("Language"));
    }
}
