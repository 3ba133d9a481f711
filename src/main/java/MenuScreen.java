/*
 * The main menu, and the screen behind the lists, texts and edit fields that the game and the
 * engine build in MenuView: show says which one is up, and the keys move its highlight or scroll
 * it. A main-menu item is hidden while its counter is 1; a choice sets the values, the menu id and
 * the screen state that the game and the engine read. Choices made on the event thread are carried
 * out by tick on the loop thread.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;

public class MenuScreen implements GameScreen, CommandListener {
    private static final int CONTINUE = 0;
    private static final int RESTART = 1;
    private static final int PLAY = 2;
    private static final int PARTY = 3;
    private static final int HIGH_SCORES = 4;
    private static final int SOUND = 5;
    private static final int LANGUAGE = 6;
    private static final int RESET = 7;
    private static final int EXIT = 8;
    /**
     * Label string of each item (Sound shows the next one while sound is off), and the counter
     * that hides it, -1 for none.
     */
    private static final int[] LABELS = {20, 21, 22, 23, 24, 25, 27, 29, 30, 31};
    private static final int[] HIDDEN_BY = {6, 6, -1, -1, -1, -1, 2, 7, -1};
    private static final int PLAYERS_TITLE = 32;
    private static final int PLAYER_ROW = 33;
    private static final int LANGUAGE_TITLE = 34;
    private static final int RESET_QUESTION = 35;

    private GameView canvas;
    /**
     * Which of the menu's own views is up: -1 none (another screen's), 0 the main menu, 1 the
     * player count, 2 the languages, 3 the reset question.
     */
    private int menu = -1;
    /**
     * What show was last given: 0 a list of count rows, 1 a text, 3 an edit field.
     */
    private int type = -1;
    private int count;
    private int[] items;
    /**
     * 1 select, 2 back; set by keys and commands, cleared by update.
     */
    private int pending = 0;
    private Command selectCommand = null;
    private Command backCommand = null;
    private TextBox textBox = null;

    public MenuScreen(GameView canvas) {
        this.canvas = canvas;
    }

    /**
     * Background, text, highlight and greyed colours for MenuView.
     */
    public int[] getMenuData() {
        return new int[] {7169638, 16777215, 16771910, 11184810};
    }

    public void show(int type, int count, Command[] commands) {
        this.type = type;
        this.count = count;
        this.menu = -1;
        if (type == 3) {
            // The count picks the constraint: 1 is TextField.EMAILADDR, 0 TextField.ANY.
            textBox = new TextBox(MenuView.title, RecordStorage.getString(0), 64, count);
            textBox.setCommandListener(this);
        }
        for (int n = 0; commands != null && n < commands.length; n++) {
            if (commands[n] != null) {
                if (type == 3) {
                    textBox.addCommand(commands[n]);
                } else {
                    canvas.setSoftKey(commands[n], null);
                }
            }
        }
        if (type == 3) {
            canvas.setActive(false);
            Display.getDisplay(GameMIDlet.getInstance()).setCurrent(textBox);
        }
    }

    /**
     * The edit field's text is stored before its command reaches the current screen.
     */
    public void commandAction(Command command, Displayable displayable) {
        RecordStorage.setString(0, textBox.getString());
        canvas.setActive(true);
        GameMIDlet.getInstance().queueCommand(command);
    }

    // Shows one of the menu's own lists, or with no rows the reset question.
    private void open(int which, String[] rows, int titleId) {
        selectCommand = new Command(ResourceLoader.getString(rows == null ? 9 : 4), Command.OK, 1);
        backCommand = new Command(ResourceLoader.getString(rows == null ? 10 : 6), Command.BACK, 1);
        canvas.clearSoftKey(backCommand);
        if (rows == null) {
            MenuView.createText(null, titleId, 1, 0, 0, -1, -1, null);
            MenuView.setMessage(ResourceLoader.getString(RESET_QUESTION));
            show(1, 0, new Command[] {selectCommand, backCommand});
        } else {
            // The main menu leaves the bottom of the screen to the pause picture.
            MenuView.createList(rows.length, null, titleId, 1, 0, 0, -1,
                    which == 0 ? GameMIDlet.screenHeight * 2 / 3 : -1, null);
            for (int n = 0; n < rows.length; n++) {
                MenuView.setItem(n, null, rows[n], 0);
            }
            show(0, rows.length, new Command[] {selectCommand, which == 0 ? null : backCommand});
        }
        menu = which;
        RecordStorage.selectedIndex = 0;
        MenuView.scroll(0);
    }

    private void showMain() {
        items = new int[HIDDEN_BY.length];
        int visible = 0;
        for (int n = 0; n < HIDDEN_BY.length; n++) {
            if (HIDDEN_BY[n] == -1 || RecordStorage.getCounter(HIDDEN_BY[n]) != 1) {
                items[visible++] = n;
            }
        }
        String[] rows = new String[visible];
        for (int n = 0; n < visible; n++) {
            int label = LABELS[items[n]];
            if (items[n] == SOUND && RecordStorage.getValue(3) != 0) {
                label = LABELS[SOUND + 1];
            } else if (items[n] > SOUND) {
                label = LABELS[items[n] + 1];
            }
            rows[n] = ResourceLoader.getString(label);
        }
        open(0, rows, -1);
    }

    // Leaves the menu for the game (state 1), the engine (2) or quitting (4).
    private void leave(int menuId, int state) {
        MenuView.close();
        canvas.clearSoftKey(selectCommand);
        canvas.clearSoftKey(backCommand);
        menu = -1;
        RecordStorage.setMenuId(menuId);
        RecordStorage.setScreenState(state);
    }

    private void select() {
        int selected = RecordStorage.selectedIndex;
        switch (menu) {
        case 0:
            switch (items[selected]) {
            case CONTINUE:
                RecordStorage.setValue(10, 3);
                leave(15, 1);
                break;
            case RESTART:
                RecordStorage.setValue(10, 5);
                leave(15, 1);
                break;
            case PLAY:
                leave(13, 1);
                break;
            case PARTY:
                String[] players = new String[4];
                for (int n = 0; n < 4; n++) {
                    players[n] = ResourceLoader.getFormattedString(PLAYER_ROW, new String[] {"" + (n + 1)});
                }
                open(1, players, PLAYERS_TITLE);
                break;
            case HIGH_SCORES:
                RecordStorage.setValue(11, 1);
                leave(RecordStorage.getMenuId(), 2);
                break;
            case SOUND:
                RecordStorage.setValue(3, 1 - RecordStorage.getValue(3));
                showMain();
                RecordStorage.selectedIndex = selected;
                MenuView.scroll(0);
                break;
            case LANGUAGE:
                open(2, ResourceLoader.getNames(), LANGUAGE_TITLE);
                break;
            case RESET:
                open(3, null, LABELS[RESET + 1]);
                break;
            case EXIT:
                leave(RecordStorage.getMenuId(), 4);
                break;
            }
            break;
        case 1:
            RecordStorage.setValue(13, selected + 1);
            RecordStorage.setValue(12, 12);
            RecordStorage.setValue(10, 6);
            leave(15, 1);
            break;
        case 2:
            ResourceLoader.loadLocale(selected);
            RecordStorage.setValue(2, selected);
            showMain();
            break;
        case 3:
            leave(10, 1);
            break;
        }
    }

    public void setMenuId(int id) {
        RecordStorage.setMenuId(id);
    }

    /**
     * 2 (back) makes the main menu current; 1 (next) keeps the game current while a level is being
     * started (menu id 15) and goes back to the main menu otherwise.
     */
    public void dispatch(int action) {
        if (action == 2 || RecordStorage.getMenuId() != 15) {
            RecordStorage.setScreenState(0);
        }
    }

    /**
     * A choice that changes the screen state is made here, so the framework calls onEnter on the
     * screen chosen; the first pass after start-up shows the main menu.
     */
    public void tick() {
        if (menu == -1) {
            showMain();
        } else if (pending == 1) {
            select();
        } else if (pending == 2) {
            showMain();
        }
        pending = 0;
    }

    public void onEnter() {
        showMain();
    }

    public void update(int dt, int totalTime) {
    }

    public void render(Graphics dc, boolean forced) {
        if (!RecordStorage.resumed) {
            dc.setClip(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
            dc.setColor(getMenuData()[0]);
            dc.fillRect(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
        }
        MenuView.paint(dc);
    }

    public void onKeyDown(int keyCode, int gameAction) {
        int d = 0;
        if (keyCode == '2' || gameAction == Canvas.UP) {
            d = -1;
        } else if (keyCode == '8' || gameAction == Canvas.DOWN) {
            d = 1;
        } else if ((keyCode == '5' || gameAction == Canvas.FIRE) && menu != -1) {
            pending = 1;
        }
        if (type == 0 && d != 0 && RecordStorage.selectedIndex + d >= 0 && RecordStorage.selectedIndex + d < count) {
            RecordStorage.selectedIndex += d;
            MenuView.scroll(d);
        } else if (type == 1 && d != 0) {
            MenuView.scroll(d);
        }
    }

    public void onKeyRepeat(int keyCode, int gameAction) {
    }

    public void onKeyUp(int keyCode, int gameAction) {
    }

    public void onCommand(Command cmd) {
        if (menu != -1 && cmd == selectCommand) {
            pending = 1;
        } else if (menu > 0 && cmd == backCommand) {
            pending = 2;
        }
    }
}
