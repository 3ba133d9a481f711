/*
 * The one list or text shown at a time, drawn by paint. A list highlights the row at
 * RecordStorage.selectedIndex; a text scrolls by lines; a text box is a text drawn over the game
 * at given bounds, whose arguments stay in the box fields so it can be rebuilt after a pause.
 * Text breaks a line at the two characters backslash and n, and wraps to the width.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Holds its whole state in static fields, so only one view exists at a time, and opening a new one
 * replaces the old one.
 */
public final class MenuView {
    /**
     * These fields are written only by createTextBox, apart from boxText, which setMessage stores
     * while the box is the view; close leaves all of them as they are.
     */
    public static int boxX;
    public static int boxY;
    public static int boxWidth;
    public static int boxHeight;
    public static int boxColor;
    public static int boxStyle;
    public static Image boxExtra;
    public static String boxText;
    /**
     * Set by createTextBox and cleared only by a close made while the box is still the view, so
     * opening a list or text over the box leaves it true.
     */
    public static boolean boxOpen = false;

    /**
     * Background, text, highlight and greyed colours, from setup.
     */
    private static int[] colors;
    /**
     * Row and line text use this small plain font and the title uses the bold one below; their
     * heights drive titleHeight, rowHeight and visibleRows.
     */
    private static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    private static Font titleFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
    /**
     * While false, paint draws nothing; open sets it and close clears it.
     */
    private static boolean shown = false;
    /**
     * Picks labels or lines in paint and scroll; open clears it, so createList sets it after
     * calling open.
     */
    private static boolean isList;
    /**
     * The text box is the view shown; other views leave the box fields as they are.
     */
    private static boolean isBox;
    /**
     * Flag 1 centres the rows and lines; 0 puts them at the left.
     */
    private static boolean centred;
    /**
     * Package-visible: MenuScreen uses it as the title of its edit field.
     */
    static String title;
    /**
     * The view's bounds, with a width or height of -1 already replaced by the screen size.
     */
    private static int x;
    private static int y;
    private static int width;
    private static int height;
    /**
     * Parallel arrays sized by createList and filled by setItem; a label left null is drawn as
     * empty text, and style 2 draws the row greyed.
     */
    static String[] labels;
    static Image[] icons;
    static int[] styles;
    /**
     * Starts empty, so paint and isAtEnd work before any setMessage.
     */
    static String[] lines = new String[0];
    /**
     * First row or line shown.
     */
    private static int top;

    /**
     * Must run before the first paint, which reads colors[0] to colors[3] in the order
     * MenuScreen.getMenuData gives them.
     */
    public static void setup(int[] menuData) {
        colors = menuData;
    }

    /**
     * The rows start with no label, icon or style until setItem fills each index below count.
     */
    public static void createList(int count, String title, int titleId, int flag, int x, int y,
            int width, int height, Image extra) {
        open(title, titleId, flag, x, y, width, height);
        isList = true;
        labels = new String[count];
        icons = new Image[count];
        styles = new int[count];
    }

    /**
     * The text stays empty until setMessage wraps one into lines.
     */
    public static void createText(String title, int titleId, int flag, int x, int y, int width,
            int height, Image extra) {
        open(title, titleId, flag, x, y, width, height);
    }

    /**
     * The style also goes to open as the flag, so a style of 1 centres the lines; isBox is set
     * after open because open clears it.
     */
    public static void createTextBox(int x, int y, int width, int height, int color, int style,
            Image extra) {
        open(null, -1, style, x, y, width, height);
        boxX = x;
        boxY = y;
        boxWidth = width;
        boxHeight = height;
        boxColor = color;
        boxStyle = style;
        boxExtra = extra;
        boxOpen = true;
        isBox = true;
    }

    // A width or height of -1 is the whole screen.
    private static void open(String text, int titleId, int flag, int left, int upper, int w, int h) {
        // A given string wins; otherwise titleId is looked up, and a titleId of -1 leaves no
        // title.
        title = (text == null && titleId != -1) ? ResourceLoader.getString(titleId) : text;
        centred = flag == 1;
        x = left;
        y = upper;
        width = (w == -1) ? GameMIDlet.screenWidth : w;
        height = (h == -1) ? GameMIDlet.screenHeight : h;
        isList = false;
        isBox = false;
        lines = new String[0];
        // Each new view starts scrolled to its first row.
        top = 0;
        shown = true;
    }

    /**
     * The index must be below the count given to the last createList.
     */
    public static void setItem(int index, Image icon, String label, int style) {
        icons[index] = icon;
        labels[index] = label;
        styles[index] = style;
    }

    public static void setMessage(String text) {
        if (isBox) {
            boxText = text;
        }
        // Wraps to width - 8, leaving 4 px on each side to match the left margin in paint; for
        // example, a width of 176 allows lines up to 168 px wide.
        lines = wrap(text, width - 8, font);
        top = 0;
    }

    /**
     * A list brings RecordStorage.selectedIndex into view; a text moves d lines within its ends.
     */
    public static void scroll(int d) {
        // A list ignores d: the window moves only as far as it must to hold the selected row. With
        // 5 rows visible, a top of 0 and a selected row of 5, top becomes 5 - 5 + 1 = 1.
        if (isList) {
            int selected = RecordStorage.selectedIndex;
            if (selected < top) {
                top = selected;
            } else if (selected >= top + visibleRows()) {
                top = selected - visibleRows() + 1;
            }
        } else {
            // The new top is clamped between 0 and the last full window. With 12 lines and 5
            // visible, top can reach at most 7; when the lines fit on one screen the upper bound
            // is negative and max keeps top at 0.
            top = Math.max(0, Math.min(top + d, lines.length - visibleRows()));
        }
    }

    /**
     * Counts lines even while a list is shown; an empty text is always at its end.
     */
    public static boolean isAtEnd() {
        return top + visibleRows() >= lines.length;
    }

    public static void close() {
        shown = false;
        // Only a box that is still the view is marked closed.
        if (isBox) {
            boxOpen = false;
        }
    }

    private static int titleHeight() {
        // With no title the rows start 4 px down; with one, they start after the bold font's
        // height plus 4 px above and 4 px below it.
        return (title == null) ? 4 : titleFont.getHeight() + 8;
    }

    private static int rowHeight() {
        // List rows are 4 px taller, making room for the highlight bar, and their text is drawn 2
        // px down inside it.
        return isList ? font.getHeight() + 4 : font.getHeight();
    }

    // Rows that reach the bottom of the screen leave the soft-key strip free.
    private static int visibleRows() {
        // Only a view that reaches the screen bottom gives up a strip one font height plus 6 px
        // tall; the main menu, at two thirds of the screen, keeps all its height.
        int strip = (y + height >= GameMIDlet.screenHeight) ? font.getHeight() + 6 : 0;
        // At least one row always fits. For a full 208 px screen with no title and a font height
        // of 14: (208 - 4 - 4 - 20) / 18 = 10 list rows.
        return Math.max(1, (height - titleHeight() - 4 - strip) / rowHeight());
    }

    public static void paint(Graphics g) {
        if (!shown) {
            return;
        }
        // The clip keeps the fill and the rows inside the view's bounds.
        g.setClip(x, y, width, height);
        g.setColor(colors[0]);
        g.fillRect(x, y, width, height);
        g.setColor(colors[1]);
        g.drawRect(x, y, width - 1, height - 1);
        if (title != null) {
            g.setFont(titleFont);
            g.drawString(title, x + width / 2, y + 4, Graphics.HCENTER | Graphics.TOP);
        }
        g.setFont(font);
        int rowY = y + titleHeight();
        int count = isList ? labels.length : lines.length;
        // Draws only the rows from top that fit the window and exist.
        for (int n = top; n < count && n < top + visibleRows(); n++) {
            int textX = centred ? x + width / 2 : x + 4;
            int anchor = centred ? Graphics.HCENTER | Graphics.TOP : Graphics.TOP | Graphics.LEFT;
            if (isList) {
                // The highlight bar follows RecordStorage.selectedIndex directly, so it moves
                // without a new create.
                if (n == RecordStorage.selectedIndex) {
                    g.setColor(colors[2]);
                    g.fillRect(x + 2, rowY, width - 4, rowHeight());
                }
                if (icons[n] != null) {
                    g.drawImage(icons[n], x + width - 4, rowY + rowHeight() / 2, Graphics.VCENTER | Graphics.RIGHT);
                }
                // A greyed row keeps the greyed colour even when highlighted; otherwise the
                // highlighted row takes the background colour so it reads on the highlight.
                g.setColor(styles[n] == 2 ? colors[3] : (n == RecordStorage.selectedIndex ? colors[0] : colors[1]));
                g.drawString(labels[n] == null ? "" : labels[n], textX, rowY + 2, anchor);
            } else {
                g.setColor(colors[1]);
                g.drawString(lines[n], textX, rowY, anchor);
            }
            rowY += rowHeight();
        }
    }

    /**
     * A line is split at each backslash-n pair, then word by word: each word keeps its trailing
     * space, and a line is emitted when adding the next word would make its trimmed width exceed
     * width. A single word wider than width stays unbroken on its own line.
     */
    public static String[] wrap(String text, int width, Font font) {
        Vector out = new Vector();
        int start = 0;
        // The loop runs while start is at most the length, so an empty text gives one empty line
        // and a text ending in backslash-n gives a final empty line.
        while (start <= text.length()) {
            int end = text.indexOf("\\n", start);
            if (end == -1) {
                end = text.length();
            }
            String line = "";
            String rest = text.substring(start, end);
            while (rest.length() > 0) {
                int space = rest.indexOf(' ');
                String word = (space == -1) ? rest : rest.substring(0, space + 1);
                rest = rest.substring(word.length());
                if (line.length() > 0 && font.stringWidth((line + word).trim()) > width) {
                    out.addElement(line.trim());
                    line = "";
                }
                line += word;
            }
            out.addElement(line.trim());
            // Skips the two characters of the break pair.
            start = end + 2;
        }
        String[] result = new String[out.size()];
        out.copyInto(result);
        return result;
    }

    /**
     * Splits the wrapped lines into pages of lineCount lines, with a shorter last page: 7 lines at
     * 3 per page give pages of 3, 3 and 1 lines.
     */
    public static String[][] paginate(String text, int lineCount, int width, Font font) {
        String[] all = wrap(text, width, font);
        String[][] pages = new String[(all.length + lineCount - 1) / lineCount][];
        for (int n = 0; n < pages.length; n++) {
            pages[n] = new String[Math.min(lineCount, all.length - n * lineCount)];
            System.arraycopy(all, n * lineCount, pages[n], 0, pages[n].length);
        }
        return pages;
    }
}
