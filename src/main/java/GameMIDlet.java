/*
 * Base MIDlet that owns the game loop thread, frame timing and screen switching, and runs a
 * built-in start-up sequence before handing control to screens. While running is true, the loop
 * drives updateState through an optional list choice, a two-option prompt that sets sound, and a
 * scene phase supplied by subclasses. After that, RecordStorage's screen state picks the menu,
 * this object or the engine each pass. The canvas forwards paints, keys and soft-key commands
 * here, and they are routed to the current screen or to the start-up handlers. A settings record
 * holding one int is read at construction and written back on quit.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public abstract class GameMIDlet extends MIDlet implements Runnable, GameScreen {
    /**
     * Milliseconds summed from raw, uncapped frame deltas since the last timing reset; passed to
     * screens as their running time.
     */
    private int frameTime = -1;
    private long lastTickMillis = -1L;
    /**
     * Ring buffer of the last eight capped frame durations: frameSum is kept equal to their total,
     * and sampleIndex points at the oldest slot, which is overwritten next.
     */
    private int sampleIndex = -1;
    private int[] frameSamples = null;
    private int frameSum = -1;
    /**
     * Screen chosen by the loop each pass; null during the start-up sequence, when paints and keys
     * go to the start-up handlers instead.
     */
    private GameScreen currentScreen = null;
    protected GameView canvas = null;
    protected AudioController audioPlayer = null;
    protected SumeaVibra vibrator = null;
    protected MenuScreen menuScreen = null;
    protected GameEngine gameEngine = null;

    /**
     * quitRequested ends the loop and triggers teardown; paused ends it without teardown so
     * resumeGame can start a fresh thread.
     */
    private boolean quitRequested = false;
    private boolean started = false;
    /**
     * Set by destroyApp so teardown skips notifyDestroyed while the platform is already destroying
     * the MIDlet.
     */
    private boolean destroying = false;
    private boolean paused = false;
    private boolean cleanedUp = false;
    private boolean forceRedraw = false;
    /**
     * True only inside requestRepaint; paint ignores calls made while it is false, so only
     * loop-driven repaints draw anything.
     */
    private boolean repainting = false;
    private boolean active = false;
    /**
     * Cleared when no settings record exists, which adds the list-choice phase to start-up.
     */
    private boolean hasSettings = true;
    private static Thread sharedThread = null;
    private static int instanceCount = 0;
    private static boolean debugMode = false;
    /**
     * True during the start-up sequence; selectScreen returns null while it is set.
     */
    private boolean running = false;
    /**
     * Start-up phase: -1 not started or finished, 1 list choice, 2 prompt, 3 subclass scene.
     */
    public int state = -1;
    /**
     * Command handed from the event thread to the loop thread during start-up; updateState
     * consumes and clears it.
     */
    private Command pendingCommand = null;
    private boolean commandsBuilt = false;
    private Command selectCommand = null;
    private Command backCommand = null;
    /**
     * Kept in step with RecordStorage.selectedIndex and the MenuView scroll position while the
     * list is shown.
     */
    private int selectedIndex;
    private int itemCount;
    String[] itemLabels = null;
    private boolean listReady = false;
    private Thread loopThread = null;

    public static int screenWidth;
    public static int screenHeight;
    private static GameMIDlet instance;

    /**
     * Sets the static instance before anything else, so getInstance returns this object even to
     * code called during construction.
     */
    public GameMIDlet() {
        instance = this;
        try {
            // Eight slots match the & 7 wrap and the >> 3 average in measureFrameDelta.
            frameSamples = new int[8];
            resetFrameTiming();

            canvas = GameFactory.createCanvas();
            // Screen size is cached in statics that the canvas and the start-up list and text
            // screens read.
            screenWidth = ((Canvas) canvas).getWidth();
            screenHeight = ((Canvas) canvas).getHeight();
            audioPlayer = GameFactory.createAudio();
            menuScreen = new MenuScreen(this.canvas);

            // The record holds a single int, restored into value slot 2 and written back from that
            // slot on quit; a null reader means no record exists yet, and so does one too short to
            // read.
            DataInputStream settings = RecordStorage.openReader("settings");
            if (settings != null) {
                try {
                    RecordStorage.setValue(2, settings.readInt());
                } catch (Exception e) {
                    this.hasSettings = false;
                }
                settings.close();
            } else {
                this.hasSettings = false;
            }
            // No writer has been opened at this point, so this only closes the reader that
            // RecordStorage keeps.
            RecordStorage.flushAndClose();
            
            ResourceLoader.init();

            String[] names = ResourceLoader.getNames();
            if (names.length == 1) {
                RecordStorage.setCounter(2, 1);
            }

            MenuView.setup(this.menuScreen.getMenuData());
            RecordStorage.setCounter(4, 1);

            gameEngine = GameFactory.createEngine();
            gameEngine.attach(this, this.menuScreen, this.canvas);
        } catch (Throwable e) {
        }
    }

    public static GameMIDlet getInstance() {
        return instance;
    }

    private void cleanup() {
        if (!this.cleanedUp) {
            releaseResources();
            ResourceLoader.close();
            this.cleanedUp = true;
        }
    }

    protected void startApp() {
        try {
            if (this.started) {
                resumeGame();
            } else {
                this.running = true;
                loadResources();
                onStart();
                this.canvas.setGame(this);
                // setActive(true) arms the canvas to ignore the show event it triggers, so that
                // event does not also call resumeGame while the loop thread is being started here.
                this.canvas.setActive(true);
                this.loopThread = new Thread(this);
                this.loopThread.start();
                this.started = true;
            }
        } catch (Throwable e) {
        }
    }

    /**
     * Setting paused makes the loop leave at its next check without teardown; dropping loopThread
     * lets resumeGame start a new thread.
     */
    protected void pauseApp() {
        try {
            this.audioPlayer.pause();
            this.paused = true;
            this.loopThread = null;
            
            onPause();
        } catch (Throwable e) {
        }
    }

    protected void resumeGame() {
        try {
            // State -1 means start-up has not begun or has finished, and onResume runs then.
            // Otherwise, when value slot 3 is 0, audio is paused, the slot is set to 1 and sound
            // is turned off.
            if (this.state == -1) {
                onResume();
            } else if (RecordStorage.getValue(3) == 0) {
                this.audioPlayer.pause();
                RecordStorage.setValue(3, 1);
                if (this.audioPlayer != null) {
                    this.audioPlayer.setSoundOn(false);
                }
            }

            // Once set, paint also draws the overlay beneath any current screen other than this
            // object.
            RecordStorage.resumed = true;
            // Restarting the tick clock keeps the time spent paused out of the next frame delta.
            this.lastTickMillis = System.currentTimeMillis();
            this.paused = false;
            // A thread is still recorded only if the loop was not stopped by pauseApp.
            if (this.loopThread == null) {
                this.loopThread = new Thread(this);
                this.loopThread.start();
            }

            if (this.state != -1) {
                MenuView.scroll(0);
            }
        } catch (Throwable e) {
        }
    }

    /**
     * Joining waits for the loop thread to finish its own teardown, so settings are saved and
     * resources released on that thread before this returns; while paused no loop runs, so one is
     * started for the teardown alone. The wait is bounded: this may be the event thread, which a
     * loop inside serviceRepaints waits for, and that loop tears down once its paint is done.
     */
    protected void destroyApp(boolean unconditional) {
        try {
            this.destroying = true;
            this.quitRequested = true;
            if (this.loopThread == null) {
                this.loopThread = new Thread(this);
                this.loopThread.start();
            }
            this.loopThread.join(1000);
            this.loopThread = null;
        } catch (Throwable e) {
        }
    }

    /**
     * Each pass measures the frame, then either ticks, possibly switches, updates and repaints the
     * current screen, or, during start-up, advances updateState. The loop ends when quit is
     * requested, the app is paused or a newer loop thread has replaced this one; only quit leads
     * to teardown.
     */
    public void run() {
        try {
            while ((!this.quitRequested) && (!this.paused) && (this.loopThread == Thread.currentThread())) {
                // Measured before any branch so every pass contributes to the average.
                int frameDelta = measureFrameDelta();

                if ((this.currentScreen = selectScreen()) != null) {
                    this.currentScreen.tick();
                    // A tick may change RecordStorage's screen state, so selecting again detects a
                    // switch within the same pass.
                    GameScreen nextScreen = selectScreen();
                    if (this.currentScreen != nextScreen) {
                        // onEnter is called on the newly chosen screen, and timing restarts so its
                        // first deltas average from 40 ms. A null choice comes from screen state
                        // 4, which also sets quitRequested, so the guard below skips the update.
                        if (nextScreen != null) {
                            nextScreen.onEnter();
                            resetFrameTiming();
                        }

                        this.currentScreen = nextScreen;
                    } else if (this.currentScreen == this.menuScreen) {
                        refreshMenu();
                    }

                    if ((!this.quitRequested) && (!this.paused)) {
                        // updateGame runs before the screen's own update whenever the current
                        // screen is not this object.
                        if (this.currentScreen != this) {
                            updateGame(frameDelta, this.frameTime);
                        }

                        this.currentScreen.update(frameDelta, this.frameTime);
                        requestRepaint();
                    }
                } else if (this.running) {
                    boolean shouldRepaint = updateState(frameDelta, this.frameTime);
                    if ((!this.quitRequested) && (!this.paused) && (shouldRepaint)) {
                        requestRepaint();
                    }
                }

                // Sleeping between passes gives the event thread time to deliver keys and paints,
                // and keeps a pass from ending within the same millisecond, where the averaged
                // delta would round to 0 and the game would stand still.
                try {
                    Thread.sleep(20);
                } catch (Exception e) {
                }
            }

            // Teardown order: stop audio, save value slot 2 to the settings record, run the
            // subclass hooks, shut down the engine, then clean up.
            if (this.quitRequested) {
                this.audioPlayer.pause();
                DataOutputStream out = RecordStorage.openWriter("settings");
                out.writeInt(RecordStorage.getValue(2));
                out.close();
                RecordStorage.flushAndClose();
                onDestroy();
                releaseAll();
                gameEngine.shutdown();

                cleanup();

                if (!this.destroying) {
                    notifyDestroyed();
                }
            }
        } catch (Throwable e) {
        }
    }

    /**
     * serviceRepaints blocks until the paint finishes, so the repainting flag brackets exactly
     * this paint; when another displayable is current, nothing is drawn.
     */
    public void requestRepaint() {
        this.repainting = true;
        Canvas view = (Canvas)this.canvas;
        if (Display.getDisplay(this).getCurrent() == view) {
            view.repaint();
            view.serviceRepaints();
        }

        this.repainting = false;
    }

    /**
     * forceRedraw reaches render as its forced argument for this one synchronous repaint only.
     */
    public void redrawOverlay() {
        this.forceRedraw = true;
        requestRepaint();
        this.forceRedraw = false;
    }

    /**
     * Repaints the platform requests on its own arrive with repainting false and draw nothing.
     */
    public void paint(Graphics graphics) {
        if (!this.repainting) {
            return;
        }
        
        if (currentScreen != null) {
            // The overlay is painted first, so the screen renders over it; it is skipped when this
            // object is the screen and before resumeGame has ever run.
            if (currentScreen != this && RecordStorage.resumed) {
                paintOverlay(graphics);
            }
            
            currentScreen.render(graphics, forceRedraw);
            return;
        }

        // During start-up, what is drawn follows the start-up phase.
        if (running) {
            paintState(graphics);
        }
    }

    public void onKeyPressed(int keyCode) {
        int gameAction = 0;

        try {
            // getGameAction throws for invalid key codes; gameAction then stays 0.
            gameAction = canvas.getGameAction(keyCode);
        } catch (Exception e) {
        }

        if (this.currentScreen != null) {
            this.currentScreen.onKeyDown(keyCode, gameAction);
        } else if (this.running) {
            handleStartupKey(keyCode, gameAction);
        }
    }

    public void onKeyRepeated(int keyCode) {
        int gameAction = 0;
        try {
            gameAction = canvas.getGameAction(keyCode);
        } catch (Exception e) {
        }
        if (this.currentScreen != null) {
            this.currentScreen.onKeyRepeat(keyCode, gameAction);
        }
    }

    public void onKeyReleased(int keyCode) {
        int gameAction = 0;
        try {
            gameAction = canvas.getGameAction(keyCode);
        } catch (Exception e) {
        }
        if (this.currentScreen != null) {
            this.currentScreen.onKeyUp(keyCode, gameAction);
        }
    }

    /**
     * Soft-key commands go to the current screen at once; during start-up they are stored for the
     * loop thread, replacing any command not yet consumed.
     */
    public void queueCommand(Command command) {
        if (this.currentScreen != null) {
            this.currentScreen.onCommand(command);
        } else if (this.running) {
            this.pendingCommand = command;
        }
    }

    protected abstract void releaseResources();

    protected abstract void loadResources();

    protected abstract void onResume();

    protected abstract void onPause();

    protected abstract void releaseAll();

    protected abstract void onStart();

    protected abstract void onDestroy();

    protected abstract void onStartupBegin();

    protected abstract void onStartupEnd();

    /**
     * Called on every start-up pass in phase 3 with the averaged delta and running time; returning
     * false ends start-up.
     */
    protected abstract boolean isSceneActive(int dt, int totalTime);

    protected abstract void paintScene(Graphics gfx);

    /**
     * Drawn beneath the current screen once resumed, except when this object is the screen.
     */
    protected abstract void paintOverlay(Graphics gfx);

    /**
     * Receives the averaged delta and running time on each pass where a screen other than this
     * object is current.
     */
    protected abstract void updateGame(int dt, int totalTime);

    protected abstract void refreshMenu();

    public abstract int[][] getBoards();

    public abstract String formatScore(int board, int index, int score);

    public abstract void onKeyDown(int keyCode, int gameAction);

    private void beginStartup() {
        onStartupBegin();
    }

    private void endStartup() {
        onStartupEnd();
    }

    /**
     * Only phases 1 and 3 react to keys; phase 2 waits for soft-key commands.
     */
    private void handleStartupKey(int keyCode, int gameAction) {
        switch (this.state) {
        case 1:
            // Key '8' or DOWN moves to the next entry
            if ((keyCode == '8') || (gameAction == Canvas.DOWN)) {
                // Movement stops at the last entry, and the global index, the list scroll and the
                // local index all move together so they never drift apart.
                if (this.selectedIndex < this.itemCount - 1) {
                    RecordStorage.selectedIndex++;
                    MenuView.scroll(1);
                    this.selectedIndex += 1;
                    // Replacing the OK-type command keeps the left soft key labelled with the
                    // highlighted entry, and updateState compares pendingCommand against this new
                    // instance.
                    this.canvas.clearSoftKey(this.selectCommand);
                    this.selectCommand = new Command(this.itemLabels[this.selectedIndex], Command.OK, 1);
                    this.canvas.setSoftKey(this.selectCommand, null);
                }
                break;
            }

            // Key '2' or UP moves back; key '5' or FIRE confirms
            if ((keyCode != '2') && (gameAction != Canvas.UP)) {
                if ((keyCode != '5') && (gameAction != Canvas.FIRE)) {
                    break;
                }
                // Fire hands the current select command to updateState, exactly as pressing the
                // left soft key would.
                this.pendingCommand = this.selectCommand;
                break;
            }

            // Movement stops at index 0.
            if (this.selectedIndex > 0) {
                RecordStorage.selectedIndex--;
                MenuView.scroll(-1);
                this.selectedIndex -= 1;
                this.canvas.clearSoftKey(this.selectCommand);
                this.selectCommand = new Command(this.itemLabels[this.selectedIndex], Command.OK, 1);
                this.canvas.setSoftKey(this.selectCommand, null);
            }
            break;
        case 3:
            onKeyDown(keyCode, gameAction);
            break;
        }
    }

    /**
     * Advances the start-up phase once per loop pass. The return value says whether to repaint and
     * is false only on the pass that ends start-up.
     */
    private boolean updateState(int dt, int totalTime) {
        boolean result = true;
        switch (this.state) {
        case -1:
            // Phase -1 moves straight to phase 1 and runs it in the same pass, so the recursion is
            // one level deep.
            beginStartup();
            this.state = 1;
            result = updateState(dt, totalTime);
            break;
        case 1:
            // With a saved settings record, the list choice is skipped.
            if (!this.hasSettings) {
                if (this.listReady) {
                    // Only the select command confirms; any other pending command is dropped.
                    if (this.pendingCommand != null) {
                        if (this.pendingCommand == this.selectCommand) {
                            MenuView.close();
                            this.canvas.clearSoftKey(this.selectCommand);
                            this.selectCommand = null;
                            // The confirmed index is applied to ResourceLoader and stored in value
                            // slot 2, which quit later writes to the settings record.
                            ResourceLoader.loadLocale(this.selectedIndex);
                            RecordStorage.setValue(2, this.selectedIndex); 
                            this.state = 2;
                        }
                        this.pendingCommand = null;
                    }
                } else {
                    // The first pass builds the list. Each entry is selected in turn to read its
                    // string 4 as the soft-key label, while the list rows show the names
                    // themselves.
                    String[] names = ResourceLoader.getNames();
                    this.itemCount = names.length;
                    this.itemLabels = new String[this.itemCount];

                    for (int index = 0; index < this.itemCount; index++) {
                        ResourceLoader.loadLocale(index);
                        this.itemLabels[index] = ResourceLoader.getString(4);
                    }

                    // A -1 result falls back to the first entry; with three names that gives index
                    // 0 and the label itemLabels[0].
                    this.selectedIndex = ResourceLoader.getSelectedIndex();
                    if (this.selectedIndex == -1) {
                        this.selectedIndex = 0;
                    }

                    this.selectCommand = new Command(this.itemLabels[this.selectedIndex], Command.OK, 1);
                    this.canvas.setSoftKey(this.selectCommand, null);

                    MenuView.createList(names.length, null, -1, 1, 0, 0, screenWidth, screenHeight, null);

                    for (int index = 0; index < names.length; index++) {
                        MenuView.setItem(index, null, names[index], 0);
                    }

                    RecordStorage.selectedIndex = this.selectedIndex;
                    MenuView.scroll(0);
                    this.listReady = true;
                }
            } else { 
                this.state = 2;
            }
            break;
        case 2:
            // The first pass builds a text screen with an OK command on the left and a CANCEL
            // command on the right; later passes wait for either one.
            if (!this.commandsBuilt) {
                this.selectCommand = new Command(ResourceLoader.getString(9), Command.OK, 1);
                this.backCommand = new Command(ResourceLoader.getString(10), Command.CANCEL, 1);
                this.canvas.setSoftKey(this.selectCommand, null);
                this.canvas.setSoftKey(this.backCommand, null);

                MenuView.createText(ResourceLoader.getString(5), -1, 1, 0, 0, screenWidth, screenHeight, null);
                MenuView.setMessage(ResourceLoader.getString(11));

                this.commandsBuilt = true;
            } else {
                if (this.pendingCommand != null) {
                    // Select stores 0 in value slot 3, sound on; back stores 1, sound off. Any
                    // pending command closes the screen and moves to phase 3.
                    if (this.pendingCommand == this.selectCommand) {
                        RecordStorage.setValue(3, 0);
                        if (this.audioPlayer != null) {
                            this.audioPlayer.setSoundOn(true);
                        }
                    } else if (this.pendingCommand == this.backCommand) {
                        RecordStorage.setValue(3, 1);
                        if (this.audioPlayer != null) {
                            this.audioPlayer.setSoundOn(false);
                        }
                    }

                    MenuView.close();
                    this.canvas.clearSoftKey(this.selectCommand);
                    this.canvas.clearSoftKey(this.backCommand);
                    this.selectCommand = null;
                    this.backCommand = null;
                    this.state = 3;
                }
            }
            break;
        case 3:
            // While the scene reports active, start-up stays here. Afterwards state returns to -1,
            // running is cleared, and screen state 0 makes selectScreen pick the menu on the next
            // pass.
            boolean active = isSceneActive(dt, totalTime);
            if (!active) {
                endStartup();
                this.state = -1;
                this.running = false;
                result = false;
                RecordStorage.setScreenState(0);
            }
            break;
        }
        return result;
    }

    /**
     * Phase -1 draws nothing; phases 1 and 2 draw the list or text screen, and phase 3 draws the
     * subclass scene.
     */
    private void paintState(Graphics graphics) {
        switch (this.state) {
        case 1:
            MenuView.paint(graphics);
            break;
        case 2:
            MenuView.paint(graphics);
            break;
        case 3:
            paintScene(graphics);
            break;
        }
    }

    /**
     * Seeds all eight samples with 40 ms and frameSum with their total, 320, so the average starts
     * at 40 instead of climbing from zero.
     */
    protected void resetFrameTiming() {
        this.frameTime = 0;
        this.lastTickMillis = System.currentTimeMillis();
        this.sampleIndex = 0;
        for (int i = 0; i < 8; i++) {
            this.frameSamples[i] = 40;
        }

        this.frameSum = 320;
    }

    // Returns the average duration of the last eight frames, each capped at 500 ms
    private int measureFrameDelta() {
        long now = System.currentTimeMillis();
        // frameTime takes the raw delta; only the averaged sample is capped, so a stall still
        // advances running time in full.
        int delta = (int)(now - this.lastTickMillis);
        this.frameTime += delta;
        this.lastTickMillis = now;
        if (delta > 500) {
            delta = 500;
        }

        // The oldest sample leaves the sum and the new one enters. From the seeded state, a 600 ms
        // stall counts as 500: frameSum = 320 - 40 + 500 = 780, and the result is 780 >> 3 = 97.
        this.frameSum -= this.frameSamples[this.sampleIndex];
        this.frameSum += delta;
        this.frameSamples[this.sampleIndex] = delta;
        // (sampleIndex + 1) & 7 wraps 7 back to 0, because + binds tighter than &.
        this.sampleIndex = (this.sampleIndex + 1 & 7);

        return this.frameSum >> 3;
    }

    /**
     * Maps RecordStorage's screen state to a screen: 0 menu, 1 this object, 2 engine, 4 requests
     * quit and returns null, and 3 or any other value keeps the current screen. The result is
     * always null during start-up.
     */
    private GameScreen selectScreen() {
        if (this.running) {
            return null;
        }

        switch (RecordStorage.getScreenState()) {
        case 0:
            return this.menuScreen;
        case 1:
            return this;
        case 2:
            return this.gameEngine;
        case 3:
            return this.currentScreen;
        case 4:
            this.quitRequested = true;
            return null;
        }

        return this.currentScreen;
    }
}
