/*
 * Exercises MenuView's text layout with the small system font: wrapping keeps every line within
 * 100 pixels and loses no word, and pagination splits the same lines into pages of three. A text
 * box built by createText then scrolls one line at a time until it reports its end.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Font;
import org.junit.Test;

public class MenuViewTest {
    static final String TEXT = "Hold fire to boost upwards while your fuel lasts, and fly through birds and kites.";

    @Test
    public void textBreaksWrapsPaginatesAndScrollsToItsEnd() throws Exception {
        Phone.start();
        Phone.waitFor(() -> Phone.game.state == 1 && MenuView.labels != null, "the language list");
        Font font = Font.getFont(0, 0, 8);
        // The two-character sequence backslash-n breaks a line, so two in a row give an empty line
        // between.
        assertArrayEquals(new String[] {"one", "", "two"}, MenuView.wrap("one\\n\\ntwo", 100, font));
        String[] lines = MenuView.wrap(TEXT, 100, font);
        // Joining with single spaces gives the text back, so wrap breaks only at spaces and drops
        // none.
        assertEquals(TEXT, String.join(" ", lines));
        for (String line : lines) {
            assertTrue(line, font.stringWidth(line) <= 100);
        }
        assertTrue(lines.length > 4);
        int n = 0;
        for (String[] page : MenuView.paginate(TEXT, 3, 100, font)) {
            // n counts the lines seen so far, so a page shorter than three must be the last one.
            assertTrue(page.length == 3 || n + page.length == lines.length);
            for (String line : page) {
                assertEquals(lines[n++], line);
            }
        }
        assertEquals(lines.length, n);

        MenuView.createText(null, -1, 1, 0, 0, 100, 60, null);
        MenuView.setMessage(TEXT);
        int scrolls = 0;
        while (!MenuView.isAtEnd()) {
            MenuView.scroll(1);
            scrolls++;
        }
        // The end comes after at least one scroll but before one scroll per line, so the box shows
        // several lines at once.
        assertTrue(scrolls > 0 && scrolls < MenuView.lines.length);
        // One step back from wherever scroll(10) stopped leaves the box off its end.
        MenuView.scroll(10);
        MenuView.scroll(-1);
        assertFalse(MenuView.isAtEnd());
        // A message short enough to fit counts as at its end at once.
        MenuView.setMessage("Goal: hit a balloon.");
        assertTrue(MenuView.isAtEnd());
    }
}
