/*
 * Runs a cannon-launch flight game on a framework loop that calls update, render, the key handlers
 * and tick. Progress is stored in the "career" and "general" records: loadResources reads them and
 * onDestroy writes them. isSceneActive and paintScene play the splash, intro and title sequence.
 * After that, update drives a screen state machine that aims, fires and flies the ball through
 * steer, updateFlight and collide. While flying, the code samples the ball's path every 256 ms
 * into a ring and writes each hit into a 128-word event ring, so a replay can retrace the flight
 * with a spline and re-apply the hits. Menus and result boxes go through MenuView and
 * RecordStorage, and input reaches them through selectItem, goBack and onCommand.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Screen codes used in the state machine: 0 loads assets and the level, 1 swings the cannon, 3 is
 * free flight, 4 is the trophy award, 5 is after landing, 6 builds and 7 shows the trophy pages, 8
 * is a framework menu, 9 to 11 are text boxes (level intro, result, hint), and 13 builds the level
 * menu.
 */
public class Cannonball extends GameMIDlet implements GameScreen {
    /**
     * Set to 2 or 3 by showScore; runPendingAction turns it into menu id 16 or 21 and runs
     * selectItem, so the default menu branch can finish a result screen.
     */
    private int pendingAction = 0;
    private boolean initialized = false;
    /**
     * Read only by fireCannon: while false, firing asks for the flight screen directly.
     */
    boolean hintShown;
    /**
     * Intro stage: -1 is idle or finished, 0 is the splash, 1 is the intro text pages and 2 is the
     * title; isSceneActive moves it forward and paintScene draws it.
     */
    private int stage = -1;
    /**
     * Time value, on the same clock as isSceneActive's now argument, after which the current intro
     * stage or page moves on.
     */
    private int stageDeadline;
    /**
     * Set by any key press while the intro runs (stage is not -1), and cleared whenever a stage or
     * page advances.
     */
    private boolean skipRequested = false;
    private Image splashImage;
    private int pageIndex;
    private Image titleImage;
    private Image pauseImage;
    /**
     * Request that tick handles and then clears: 1 dispatches menu 1 and drops the level, 2
     * dispatches menu 2, and 3 sets screen state 2.
     */
    private int exitRequest = 0;
    private Command quitCommand = null;
    private Image quitImage = null;
    private Command backCommand;
    private Command selectCommand;
    private Command continueCommand;
    private Command confirmCommand;
    private Command returnCommand;
    private boolean assetsLoaded;
    private boolean levelReady;
    /**
     * Current screen code. A change is requested through nextScreen and applied at the top of
     * update; onKeyDown and onCommand drop input while the two differ, so keys pressed
     * mid-transition cannot act on the wrong screen.
     */
    private int screen;
    private int nextScreen;
    /**
     * Key presses counted by onKeyDown and consumed one at a time by update, so presses between
     * ticks are not lost.
     */
    private int firePresses;
    private int upPresses;
    private int downPresses;
    /**
     * True while the fire key is down on the flight or award screen; update turns it into the
     * boost state 1 while fuel remains, and onKeyUp clears it.
     */
    private boolean fireHeld;
    private Image horizonImage;
    private Image horizonImage2;
    private Image hillImage;
    private Image groundStrip;
    private Image cannonBase;
    private Image wallImage;
    private Image aimMarker;
    /**
     * Camera offset in screen pixels. World y grows upward, so a world point draws at x - cameraX
     * and screenHeight - y + cameraY.
     */
    private int cameraX;
    private int cameraY;
    /**
     * Sky colours as red, green and blue components read from the level data: colorFrom at the
     * horizon, colorTo 192 px higher and colorDeep above 384 px.
     */
    private int[] colorFrom;
    private int[] colorTo;
    private int[] colorDeep;
    /**
     * The ball. Its state is 1 boosting, 2 coasting, 3 in the cannon, 4 landed and sliding, 5 in a
     * haystack, 6 in a net and 7 riding the wagon, as drawPlayer and collide use them.
     */
    private PhysicsBody player;
    private Image[] boostImages = new Image[7];
    private Image[] flightImages = new Image[7];
    private Image inCannonImage = null;
    private Image landedImage = null;
    private Image caughtImage = null;
    private Image netFrontImage = null;
    /**
     * Set to 1500 ms by a balloon hit; while it is positive, steer turns the ball up and down
     * alternately every 256 ms.
     */
    private int wobbleTimer;
    /**
     * Set to 1500 ms by a kite hit; while it is positive, steer removes gravity and the towed kite
     * follows the ball.
     */
    private int towTimer;
    private PhysicsBody towedSprite;
    /**
     * Sky objects from loadLevel, kept sorted by left edge so updateFlight can keep a window from
     * firstTarget up to targetEnd that covers only what is on or near the screen.
     */
    private PhysicsBody[] targets = null;
    private PhysicsBody propellerSprite;
    private Image cloudImage;
    private Image stormImage;
    private Image birdImage;
    private Image birdFlapImage;
    private Image birdHitImage;
    private Image balloonImage;
    private Image planeImage;
    private Image kiteImage;
    private Image kiteTailImage;
    private Image kiteTailImage2;
    private Image cargoImage;
    private Image parachuteImage;
    /**
     * Window bounds into targets: indices before firstTarget have passed off the left or fallen
     * away, and targetEnd is the first index not yet reached on the right.
     */
    private int firstTarget;
    private int targetEnd;
    /**
     * Ground objects (haystacks, nets, crates, trees, wagon) in file order, with their own visible
     * window from firstGroundObject up to groundObjectEnd.
     */
    private PhysicsBody[] groundObjects = null;
    private Image haystackImage;
    private Image netImage;
    private Image tallNetImage;
    private Image treeImage;
    private Image crateImage;
    private Image brokenCrateImage;
    private Image wagonImage;
    private int firstGroundObject;
    private int groundObjectEnd;
    /**
     * Milliseconds left on screen 5 after landing before finishLevel runs; land and replayed
     * landings set it to 3000.
     */
    private int endTimer;
    /**
     * While positive, render offsets the whole scene by -2, 0 or 2 px on each axis every frame.
     */
    private int shakeTimer;
    /**
     * Quarter sine wave where index 1024 is a right angle, so a full turn is 4096 units; sine and
     * cosine fold every angle into this table.
     */
    private static int[] sinTable = new int[1024];
    /**
     * Boost fuel in milliseconds: 4000 at level start, drained by the frame step (at most 100)
     * while boosting; the HUD bar shows fuel / 4000.
     */
    private int fuel;
    private int distanceScore;
    private int bonusScore;
    private int landingScore;
    private int totalScore;
    /**
     * Milliseconds since launch, counted on the flight screen and after landing; it timestamps
     * every logged event and decides when a replayed event fires.
     */
    private int flightTime;
    /**
     * Barrel angle where 65536 is a right angle; dividing by 64 gives sine-table units, so 32768
     * maps to 512, which is 45 degrees. The swing keeps it between 1024 and 64512.
     */
    private int cannonAngle;
    /**
     * Change of cannonAngle per millisecond while aiming, either +20 or -20; it flips sign at the
     * limits, so one full sweep takes about 63488 / 20, roughly 3.2 s.
     */
    private int angleStep;
    private Image sparkImage;
    private Image smokeImage;
    private Image smokeImage2;
    private int sparkCount;
    /**
     * Smoke puffs: screen x, y in 1/1024 pixel steps, and remaining life in ms (0 means the slot
     * is free).
     */
    private int[] puffX = new int[10];
    private int[] puffY = new int[10];
    private int[] puffLife = new int[10];
    /**
     * Puffs still to emit one by one, and the ms left until the next one; updateFlight releases
     * one every 100 ms.
     */
    private int puffsPending;
    private int puffDelay;
    /**
     * A lightning bolt started when the ball passes under a storm: its world point, its age in ms
     * (it ends at 1000) and whether it already struck the ball.
     */
    private boolean lightningActive = false;
    private int lightningX;
    private int lightningY;
    private int lightningTime;
    private boolean lightningHit;
    private Image[] trophyImages = new Image[6];
    /**
     * Resource ids of the trophy images, indexed by trophy number like TROPHY_TEXT_IDS.
     */
    private static final int[] TROPHY_IMAGE_IDS = {-2147483642, -2147483640, -2147483639, -2147483638, -2147483641, -2147483637};
    private static final int[] TROPHY_TEXT_IDS = {71, 72, 73, 74, 75, 76};
    private String[][] rankPages;
    private String[][] trophyTexts = new String[6][];
    private String[] lockedTrophyText;
    /**
     * Trophies earned in the career; saved as a 6-bit mask in the "career" record.
     */
    private boolean[] trophiesEarned = new boolean[6];
    /**
     * Trophies ever seen; saved in the "general" record, which resetCareer does not clear. In
     * level set 0, loadLevel hides object types whose trophy is unseen.
     */
    private boolean[] trophiesSeen = new boolean[6];
    private String lockedLabel;
    /**
     * Trophy screen position: group 0 pages through rankPages and group 1 through the trophy list
     * pages; page indexes within the group.
     */
    private int pageGroup;
    private int page;
    private boolean canScrollDown;
    private boolean canScrollUp;
    /**
     * For each trophy list page, the index of its last trophy and its used height in pixels,
     * filled by screen 6 and read by render to centre the page.
     */
    private int[] pageLastItem = new int[6];
    private int[] pageHeight = new int[6];
    private int pageCount;
    /**
     * Height available for one page of trophy or rank text, leaving room for the arrows and soft
     * keys.
     */
    private final int pageAreaHeight = GameMIDlet.screenHeight - 54;
    private Image arrowImage;
    /**
     * Set by render after drawing the award screen, and cleared by update each time it moves the
     * award on, so every award step is shown for at least one frame.
     */
    private boolean awardDrawn;
    private int awardTrophy;
    private int awardTimer;
    /**
     * Award sequence step: 0 is the scene, 1 a white flash, 2 the trophy box showing (its timer
     * paused), and 3 the box with its image ensured.
     */
    private int awardState;
    private int awardPoints;
    private boolean showAwards = true;
    private Image[] digitImages = new Image[10];
    private Image medalImage;
    /**
     * Cubic Hermite basis matrix: row k holds the coefficients of t^3, t^2, t and 1 in that order,
     * and column n gives the weight for start point, end point, start tangent and end tangent.
     */
    private static final int[][] HERMITE = {{2, -2, 1, 1}, {-3, 3, -2, -1}, {0, 0, 1, 0}, {1, 0, 0, 0}};
    /**
     * Scratch arrays reused each replay frame to avoid allocation: the Hermite inputs, the powers
     * of t and their first and second derivatives, and the resulting basis weights.
     */
    private long[] hermiteTerms = new long[4];
    private long[] powers = new long[4];
    private long[] powersD1 = new long[4];
    private long[] powersD2 = new long[4];
    private long[] basis = new long[4];
    private long[] basisD1 = new long[4];
    private long[] basisD2 = new long[4];
    /**
     * Ring of 256 sampled ball positions, one every 256 ms of flight, indexed with & 0xff; slot 0
     * of a fresh flight holds a point behind the muzzle, and slot 1 holds the launch point.
     */
    private short[] pathX = new short[256];
    private short[] pathY = new short[256];
    /**
     * Milliseconds into the current 256 ms path interval, during both recording and replay.
     */
    private int segmentTime;
    private int segmentIndex;
    /**
     * Starts at 1 and grows by one for each sample written once segmentIndex has reached 252.
     * Replay starts at index segmentLaps & 0xff with flightTime (segmentLaps - 1) * 256, which is
     * the oldest sample the ring still holds; with segmentLaps 1 that is index 1 at time 0.
     */
    private int segmentLaps;
    private int launchAngle;
    /**
     * Milliseconds of replay shown on the replay clock; it stops while an award is shown.
     */
    private int replayClock;
    private String replayLabel;
    private Font smallFont;
    private Font titleFont;
    private String[] introTitle;
    private String[][] introPages;
    /**
     * Ring of 128 event words: each record is flight time, type and then eventLength(type) data
     * words, and a time of 0 marks the end of the written records.
     */
    private int[] eventLog = new int[128];
    /**
     * Next word to write while recording, and next word to read while replaying; it is always used
     * masked with & 0x7f.
     */
    private int eventPos;
    /**
     * Start of the oldest record still kept; trimEventLog moves it forward to make room.
     */
    private int eventStart;
    private boolean replaying;
    /**
     * Loading bar state: steps done and steps expected, set by startLoading and advanced by
     * advanceLoading.
     */
    private int loadProgress;
    private int loadSteps;
    private boolean[] disabledItems;
    /**
     * Set when the current level's objective is met (a distance, a score or a particular hit); it
     * gates unlocking, the +3 stars and any grade above 1.
     */
    private boolean goalReached;
    private boolean levelUnlocked;
    private boolean allLevelsShown = false;
    private boolean perfectShown = false;
    private static final int[] RANK_TEXT_IDS = {80, 81, 82, 83, 84, 85};
    private static final int[] LEVEL_DESC_IDS = {88, 89, 90, 91, 92, 93, 94, 95, 96, 97, 98, 99};
    private static final int[] LEVEL_NAME_IDS = {50, 51, 52, 53, 54, 55, 56, 57, 58, 59, 60, 61};
    /**
     * Score targets per level index, including index 12 for the multiplayer level: grade is
     * totalScore * 3 / target and stars scale by the same target.
     */
    private static final int[] LEVEL_TARGETS = {2500, 5000, 5500, 6000, 7500, 8000, 9000, 9500, 11000, 10000, 10000, 14000, 10000};
    /**
     * Stars obtainable by score per level; they add up to 64, and with 3 more per met objective
     * the 12 levels give the 100 stars checkPerfect looks for.
     */
    private static final int[] LEVEL_MAX_STARS = {2, 5, 6, 7, 7, 7, 7, 7, 6, 5, 4, 1};
    private int[] levelStars = new int[12];
    /**
     * Highest playable level index; levels above it are disabled in the level menu, and meeting
     * the objective on this level raises it by one.
     */
    private int unlockedLevels;
    private int currentMusic = -1;
    private int currentPlayer;
    /**
     * Per-player totals for level 12, where stored value 13 is the player count, plus the best
     * score and the player who set it.
     */
    private int[] playerScores = new int[4];
    private int bestScore;
    private int bestPlayer;
    private int popupPoints;
    /**
     * Screen y of the score popup in 1/256 pixel steps, counted from the top; it drops by 10 per
     * ms, so the popup rises about 39 px per second.
     */
    private int popupY;
    private int popupTimer;
    /**
     * Times of the last three fire presses in flight, oldest first; three presses within one
     * second trigger a hint in the first career level.
     */
    private long[] pressTimes = new long[3];
    private long hintTime;
    /**
     * Five spark bodies thrown out on landing and drawn with the spark image.
     */
    private PhysicsBody[] debris = new PhysicsBody[5];
    private Image[] rankImages = new Image[4];
    private Image resultRankImage;
    private boolean finaleImageShown;
    private Image allLevelsImage;
    private Image perfectImage;
    private boolean introMusic = true;
    private boolean soundsLoaded = false;
    /**
     * Time debt for steer: it runs once per 100 ms of play whatever the frame rate.
     */
    private int physicsTime;
    /**
     * Milliseconds gathered until at least 10 have passed, so very short frames do not run the
     * game logic.
     */
    private int tickAccumulator = 0;
    private boolean rankUp;
    /**
     * Source for the replay clock's drawSubstring calls: digit d sits at offset d and the colon at
     * offset 10.
     */
    private String clockDigits = "0123456789:";
    private int randomSeed = 0;
    private boolean selectPending = false;
    private Command lastCommand;

    /**
     * Builds the shared sine table, sizes the ball as 15 by 15 and allocates the five debris
     * bodies once, so landings reuse them.
     */
    public Cannonball() {
        player = new PhysicsBody(1);
        player.width = 15;
        player.height = 15;
        // quarter sine wave in 16.16 fixed point, built by small rotation steps
        int sin = 0;
        // Each step rotates the (cos, sin) pair by 100 / 65536 radian, so 1024 steps cover about
        // 1.5625 radians, close to a right angle.
        int cos = 65536;
        int step = 100;
        for (int n = 0; n < 1024; n++) {
            sinTable[n] = sin;
            // Cosine is updated first and the new cosine feeds the sine update; this order keeps
            // the pair on the circle instead of letting it spiral outward.
            cos -= sin * step >> 16;
            sin += cos * step >> 16;
        }
        screen = -1;
        nextScreen = -1;
        smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        titleFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
        RecordStorage.setCounter(6, 1);
        replayLabel = ResourceLoader.getString(100);
        // Kind 31 has no case in collide or in the draw switches; debris is drawn only by the loop
        // in drawPlayer.
        for (int n = 0; n < 5; n++) {
            debris[n] = new PhysicsBody(31);
        }
    }

    protected void releaseResources() {}

    protected void releaseAll() {}

    protected void onStart() {}

    /**
     * Re-shows the menu view at its current scroll position, and keeps the intro sequence from
     * starting the title music after a resume.
     */
    protected void onResume() {
        MenuView.scroll(0);
        introMusic = false;
    }

    /**
     * Pauses sound and, except on the trophy pages and framework menus, acts as if quit was
     * pressed; onCommand still ignores that while a screen change is pending or while loading.
     */
    protected void onPause() {
        audioPlayer.pause();
        if (screen != 8 && screen != 7) {
            onCommand(quitCommand);
        }
        introMusic = false;
    }

    /**
     * Clears all career progress and saves it through onDestroy if saving is enabled (stored value
     * 7 is 0), then disables further saves by setting value 7 to 1.
     */
    private void resetCareer() {
        for (int n = 0; n < 12; n++) {
            levelStars[n] = 0;
        }
        unlockedLevels = 0;
        for (int n = 0; n < 6; n++) {
            trophiesEarned[n] = false;
        }
        allLevelsShown = false;
        perfectShown = false;
        onDestroy();
        RecordStorage.setValue(7, 1);
    }

    /**
     * Reads the "career" record (trophy bitmask, 12 star counts, unlocked level, and the two
     * finale flags, one byte each) and the "general" record (the seen-trophy bitmask). A failed
     * read falls back to a fresh career.
     */
    protected void loadResources() {
        try {
            DataInputStream stream = RecordStorage.openReader("career");
            int earned = stream.read();
            for (int n = 0; n < 12; n++) {
                levelStars[n] = stream.read();
            }
            unlockedLevels = stream.read();
            allLevelsShown = stream.read() == 1;
            perfectShown = stream.read() == 1;
            RecordStorage.flushAndClose();
            for (int n = 0; n < 6; n++) {
                // Bit n of the first byte is trophy n; for example, a byte of 5 (binary 101) marks
                // trophies 0 and 2 as earned.
                trophiesEarned[n] = (earned & 1 << n) > 0;
            }
            RecordStorage.setValue(7, 0);
        } catch (Exception ex) {
            RecordStorage.setValue(7, 1);
            for (int n = 0; n < 12; n++) {
                levelStars[n] = 0;
            }
            unlockedLevels = 0;
            for (int n = 0; n < 6; n++) {
                trophiesEarned[n] = false;
            }
            allLevelsShown = false;
            perfectShown = false;
        }
        // The seen flags have their own record and fallback, so a damaged career record does not
        // reset them, and the reverse.
        try {
            int seen = RecordStorage.openReader("general").read();
            RecordStorage.flushAndClose();
            for (int n = 0; n < 6; n++) {
                trophiesSeen[n] = (seen & 1 << n) > 0;
            }
        } catch (Exception ex) {
            for (int n = 0; n < 6; n++) {
                trophiesSeen[n] = false;
            }
        }
    }

    /**
     * Writes the career and general records in the same byte layout that loadResources reads; it
     * does nothing while stored value 7 is non-zero, and write errors are swallowed.
     */
    protected void onDestroy() {
        try {
            if (RecordStorage.getValue(7) == 0) {
                int earned = 0;
                for (int n = 0; n < 6; n++) {
                    earned |= (trophiesEarned[n] ? 1 : 0) << n;
                }
                DataOutputStream stream = RecordStorage.openWriter("career");
                stream.write(earned);
                for (int n = 0; n < 12; n++) {
                    stream.write(levelStars[n]);
                }
                stream.write(unlockedLevels);
                stream.write(allLevelsShown ? 1 : 0);
                stream.write(perfectShown ? 1 : 0);
                RecordStorage.flushAndClose();
                DataOutputStream general = RecordStorage.openWriter("general");
                int seen = 0;
                for (int n = 0; n < 6; n++) {
                    seen |= (trophiesSeen[n] ? 1 : 0) << n;
                }
                general.write(seen);
                RecordStorage.flushAndClose();
            }
        } catch (Exception ex) {}
    }

    protected void onStartupBegin() {
        splashImage = ResourceLoader.loadImage(3);
        titleImage = ResourceLoader.loadImage(4);
        audioPlayer.loadTrack(-2147483571);
        ResourceLoader.close();
    }

    protected void onStartupEnd() {
        splashImage = null;
        titleImage = null;
    }

    /**
     * Returns true while the intro still runs. Each stage advances when its deadline passes or a
     * key sets skipRequested: the splash lasts 2 s, the first text page 4 s, each later page 5 s,
     * and the title 5 s after the last page. Returning false resets stage to -1.
     */
    protected boolean isSceneActive(int delta, int now) {
        if (stage == -1) {
            stageDeadline = now + 2000;
            stage = 0;
        }
        // The intro text is wrapped to the screen width minus 30, and its page length is what fits
        // below the wrapped title.
        if (stage == 0 && (stageDeadline < now || skipRequested)) {
            stageDeadline = now + 4000;
            introTitle = MenuView.wrap(ResourceLoader.getString(63), GameMIDlet.screenWidth - 30, titleFont);
            // For example, a 208 px screen with two 20 px title lines and a 13 px small font gives
            // (208 - 45 - 40) / 13 = 9 lines per page.
            int lines = (GameMIDlet.screenHeight - 45 - titleFont.getHeight() * introTitle.length) / smallFont.getHeight();
            introPages = MenuView.paginate(ResourceLoader.getString(64), lines, GameMIDlet.screenWidth - 30, smallFont);
            pageIndex = 0;
            stage = 1;
            skipRequested = false;
        }
        // Moving past the last page enters the title stage and starts the title music, but only
        // with sound on (stored value 3 is 0) and no resume since start.
        if (stage == 1 && (stageDeadline < now || skipRequested)) {
            stageDeadline = now + 5000;
            pageIndex++;
            if (pageIndex >= introPages.length) {
                stage = 2;
                if (RecordStorage.getValue(3) == 0 && introMusic) {
                    audioPlayer.playTrack(-2147483571, 1);
                }
            }
            skipRequested = false;
        }
        // Without a title image the stage ends at once, so a missing image cannot hold the intro
        // open.
        if (stage == 2) {
            if (titleImage == null) {
                stage = -1;
                skipRequested = false;
                return false;
            }
            if (stageDeadline < now || skipRequested) {
                stage = -1;
                skipRequested = false;
                return false;
            }
        }
        return true;
    }

    /**
     * Draws the splash, intro text page or title for the current stage.
     */
    protected void paintScene(Graphics graphics) {
        if (stage == 0) {
            graphics.setClip(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
            graphics.setColor(16777215);
            graphics.fillRect(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
            if (splashImage != null) {
                graphics.drawImage(splashImage, GameMIDlet.screenWidth >> 1, GameMIDlet.screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
            }
        } else if (stage == 1) {
            graphics.setClip(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
            graphics.setColor(7169638);
            graphics.fillRect(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
            graphics.setColor(16711680);
            graphics.setFont(titleFont);
            int y = 15;
            for (int n = 0; n < introTitle.length; n++) {
                graphics.drawString(introTitle[n], GameMIDlet.screenWidth / 2, y, Graphics.HCENTER | Graphics.TOP);
                y += titleFont.getHeight();
            }
            y += 15;
            graphics.setColor(16777215);
            graphics.setFont(smallFont);
            for (int n = 0; n < introPages[pageIndex].length; n++) {
                graphics.drawString(introPages[pageIndex][n], GameMIDlet.screenWidth / 2, y, Graphics.HCENTER | Graphics.TOP);
                y += smallFont.getHeight();
            }
        } else if (stage == 2) {
            graphics.setClip(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
            graphics.setColor(7169638);
            graphics.fillRect(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
            if (titleImage != null) {
                graphics.drawImage(titleImage, GameMIDlet.screenWidth / 2, GameMIDlet.screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
            }
        }
    }

    /**
     * Counts progress only while screen 0 or 6 is active; callers that load from other screens set
     * screen to 0 for the duration so the bar moves.
     */
    private void advanceLoading() {
        if (screen == 0 || screen == 6) {
            loadProgress++;
            requestRepaint();
        }
    }

    private Image loadImage(int id) {
        return ResourceLoader.loadImage(id);
    }

    /**
     * Loads any trophy images still missing and counts one loading step only if image 0 was
     * loaded, which matches the single step startLoading adds for flag 4 when image 0 is null.
     */
    private void loadTrophyImages() {
        boolean loadedFirst = false;
        for (int n = 0; n < 6; n++) {
            if (trophyImages[n] == null) {
                trophyImages[n] = loadImage(TROPHY_IMAGE_IDS[n]);
                if (n == 0) {
                    loadedFirst = true;
                }
            }
        }
        if (loadedFirst) {
            advanceLoading();
        }
    }

    private void releaseTrophyTexts() {
        for (int n = 0; n < 6; n++) {
            trophyTexts[n] = null;
        }
        lockedTrophyText = null;
        lockedLabel = null;
        rankPages = null;
    }

    /**
     * Loads the sound tracks once; soundsLoaded prevents a second load on later level starts.
     */
    private void loadSounds() {
        if (soundsLoaded) {
            return;
        }
        audioPlayer.loadTrack(-2147483570);
        audioPlayer.loadTrack(-2147483568);
        audioPlayer.loadTrack(-2147483567);
        audioPlayer.loadTrack(-2147483566);
        audioPlayer.loadTrack(-2147483565);
        audioPlayer.loadTrack(-2147483564);
        audioPlayer.loadTrack(-2147483563);
        audioPlayer.loadTrack(-2147483562);
        audioPlayer.loadTrack(-1);
        audioPlayer.loadTrack(-1);
        audioPlayer.loadTrack(-1);
        audioPlayer.loadTrack(-1);
        audioPlayer.loadTrack(-1);
        audioPlayer.loadTrack(-1);
        audioPlayer.loadTrack(-1);
        audioPlayer.loadTrack(-1);
        audioPlayer.loadTrack(-1);
        audioPlayer.loadTrack(-1);
        audioPlayer.loadTrack(-1);
        audioPlayer.loadTrack(-1);
        audioPlayer.loadTrack(-1);
        audioPlayer.loadTrack(-1);
        audioPlayer.loadTrack(-1);
        ResourceLoader.close();
        soundsLoaded = true;
    }

    /**
     * Sets how many advanceLoading calls to expect: bit 1 adds 6 for loadAssets, bit 4 adds 1 for
     * trophy images when they are missing, and bit 2 adds 3 for loadLevel. The first level start
     * passes 7, which gives 10 steps.
     */
    private void startLoading(int flags) {
        loadSteps = 0;
        if ((flags & 1) > 0 && !assetsLoaded) {
            loadSteps += 6;
        }
        if ((flags & 4) > 0 && trophyImages[0] == null) {
            loadSteps++;
        }
        if ((flags & 2) > 0) {
            loadSteps += 3;
        }
        loadProgress = 0;
        requestRepaint();
    }

    /**
     * Loads every image the game scene needs, advancing the bar six times; it must run before
     * loadLevel, which reads image sizes for collision boxes.
     */
    private void loadAssets() {
        loadTrophyImages();
        cloudImage = loadImage(12);
        stormImage = loadImage(13);
        horizonImage = loadImage(14);
        horizonImage2 = loadImage(15);
        hillImage = loadImage(16);
        groundStrip = loadImage(17);
        advanceLoading();
        for (int n = 0; n < 7; n++) {
            boostImages[n] = loadImage(18 + n);
        }
        for (int n = 0; n < 7; n++) {
            flightImages[n] = loadImage(25 + n);
        }
        inCannonImage = loadImage(32);
        landedImage = loadImage(33);
        caughtImage = loadImage(34);
        netFrontImage = loadImage(35);
        advanceLoading();
        cannonBase = loadImage(36);
        wallImage = loadImage(37);
        aimMarker = loadImage(38);
        advanceLoading();
        birdImage = loadImage(39);
        birdFlapImage = loadImage(40);
        birdHitImage = loadImage(41);
        haystackImage = loadImage(42);
        netImage = loadImage(43);
        tallNetImage = loadImage(44);
        advanceLoading();
        treeImage = loadImage(45);
        crateImage = loadImage(46);
        brokenCrateImage = loadImage(47);
        wagonImage = loadImage(48);
        balloonImage = loadImage(49);
        sparkImage = loadImage(50);
        smokeImage = loadImage(51);
        smokeImage2 = loadImage(52);
        planeImage = loadImage(53);
        advanceLoading();
        kiteImage = loadImage(54);
        kiteTailImage = loadImage(55);
        kiteTailImage2 = loadImage(56);
        cargoImage = loadImage(57);
        parachuteImage = loadImage(58);
        for (int n = 0; n < 10; n++) {
            digitImages[n] = loadImage(60 + n);
        }
        rankImages[0] = loadImage(70);
        rankImages[1] = loadImage(71);
        rankImages[2] = loadImage(72);
        rankImages[3] = loadImage(73);
        advanceLoading();
        assetsLoaded = true;
        ResourceLoader.close();
    }

    private void prepareScreen() {}

    /**
     * Builds the sky and ground objects for one level from the level data stream. set picks the
     * stream section and level (the level index) decides which object types are turned into kind
     * 0, which nothing draws or hits. Random clouds and birds come from the seed stored in the
     * data, so a level always looks the same.
     */
    private void loadLevel(int set, int level) {
        boolean firstSet = set == 0;
        // The hide flags parse as (set 0 and trophy unseen) or level below a threshold; for
        // example, level 3 keeps flocks (3 is at least 2) but hides kites (3 is below 4), while
        // set 0 goes by the seen flags alone.
        boolean hideStorms = firstSet && !trophiesSeen[0];
        boolean hideFlocks = firstSet && !trophiesSeen[1] || level < 2;
        boolean hideKites = firstSet && !trophiesSeen[2] || level < 4;
        boolean hideBalloons = firstSet && !trophiesSeen[3] || level < 5;
        boolean hidePlanes = firstSet && !trophiesSeen[4] || level < 6;
        boolean hideCargo = firstSet && !trophiesSeen[5] || level < 9;
        try {
            // Stream layout: one skipped byte, then a table of shorts. Entry `set` gives how far
            // past itself that set's data starts. Then come three sky colours, the seed, cloud
            // count, cloud spacing, bird chance, target count and the target records.
            DataInputStream stream = ResourceLoader.openStream(-2147483561);
            stream.read();
            stream.skip(2 * set);
            stream.skip(stream.readShort());
            int skyTop = stream.readInt();
            int skyMiddle = stream.readInt();
            int skyDeep = stream.readInt();
            colorFrom = new int[]{skyTop >> 16 & 0xff, skyTop >> 8 & 0xff, skyTop & 0xff};
            colorTo = new int[]{skyMiddle >> 16 & 0xff, skyMiddle >> 8 & 0xff, skyMiddle & 0xff};
            colorDeep = new int[]{skyDeep >> 16 & 0xff, skyDeep >> 8 & 0xff, skyDeep & 0xff};
            // Seeding from the data makes random() repeat the same cloud and bird layout every
            // time the level loads; startLevel reseeds from the clock afterwards.
            setSeed(stream.readShort() & 0xffff);
            int cloudCount = stream.read();
            int cloudSpacing = stream.read();
            int birdChance = stream.read();
            int targetCount = stream.read();
            targets = new PhysicsBody[targetCount + cloudCount];
            int x = 0;
            int index;
            // Generated clouds and birds fill targets from index 0 at x positions that only grow,
            // so that part is already sorted by left edge.
            for (index = 0; index < cloudCount; index++) {
                x += cloudSpacing;
                // birdChance is a percentage: with 30, about 30 of every 100 slots become a bird
                // flying left instead of a background cloud.
                boolean bird = random(100) < birdChance;
                int speedX = 0;
                int speedY = 0;
                boolean collidable = false;
                boolean background = false;
                int y;
                int type;
                int width;
                int height;
                if (bird) {
                    y = random(200) + 50;
                    type = 3;
                    width = birdImage.getWidth();
                    height = birdImage.getHeight();
                    speedX = -512000;
                    collidable = true;
                } else {
                    y = random(150) + 150;
                    type = 2;
                    width = cloudImage.getWidth();
                    height = cloudImage.getHeight();
                    background = true;
                }
                PhysicsBody body = new PhysicsBody(type);
                body.setPosition(x + width / 2, y);
                body.width = width;
                body.height = height;
                body.velX = speedX;
                body.velY = speedY;
                body.active = collidable;
                body.background = background;
                targets[index] = body;
            }
            advanceLoading();
            int insertAt = 0;
            int used = index;
            // Each stored target is type byte, x short and y byte; coordinates are stored divided
            // by 4.
            for (int n = 0; n < targetCount; n++) {
                int type = stream.read();
                int tx = stream.readShort() * 4;
                int ty = stream.read() * 4;
                int width = 0;
                int height = 0;
                int speedX = 0;
                int speedY = 0;
                boolean collidable = false;
                boolean background = false;
                // A hidden type keeps its size and speed but becomes kind 0, so the sort order and
                // indices stay the same while the object disappears.
                switch (type) {
                    case 11:
                        width = birdImage.getWidth() * 2;
                        height = birdImage.getHeight() * 2;
                        speedX = -512000;
                        collidable = true;
                        if (hideFlocks) {
                            type = 0;
                        }
                        break;
                    case 12:
                        width = stormImage.getWidth();
                        height = stormImage.getHeight();
                        collidable = true;
                        if (hideStorms) {
                            type = 0;
                        }
                        break;
                    case 13:
                        // The kite's box is 50 px wider than its image so it includes the string
                        // drawn 50 px to the right; collide uses only the image width for the hit.
                        width = kiteImage.getWidth() + 50;
                        height = kiteImage.getHeight();
                        collidable = true;
                        if (hideKites) {
                            type = 0;
                        }
                        break;
                    case 14:
                        width = cargoImage.getWidth();
                        height = cargoImage.getHeight();
                        speedY = -512000;
                        collidable = true;
                        if (hideCargo) {
                            type = 0;
                        }
                        break;
                    case 15:
                        width = balloonImage.getWidth();
                        height = balloonImage.getHeight();
                        collidable = true;
                        if (hideBalloons) {
                            type = 0;
                        }
                        break;
                    case 16:
                        width = planeImage.getWidth();
                        height = planeImage.getHeight();
                        speedY = 512000;
                        collidable = true;
                        if (hidePlanes) {
                            type = 0;
                        }
                        break;
                    default:
                        break;
                }
                PhysicsBody body = new PhysicsBody(type);
                body.setPosition(tx + width / 2, ty);
                body.width = width;
                body.height = height;
                body.velX = speedX;
                body.velY = speedY;
                body.active = collidable;
                // A random start time desynchronizes the flap, bob and swing animations of
                // otherwise identical objects.
                body.elapsedTime = random(65536);
                body.background = background;
                // keep the list sorted by left edge
                while (targets[insertAt] != null) {
                    if (targets[insertAt].getX() - targets[insertAt].width / 2 < tx - width / 2) {
                        insertAt++;
                        continue;
                    }
                    // Shifting starts from `used`, the count placed so far, so the array must have
                    // room for targetCount plus cloudCount bodies, which is exactly its size.
                    for (int k = used; k > insertAt; k--) {
                        targets[k] = targets[k - 1];
                        targets[k - 1] = null;
                    }
                }
                targets[insertAt++] = body;
                used++;
            }
            advanceLoading();
            // Ground records are type byte and x short (times 4). Heights come from fixed offsets:
            // haystacks and crates sit at y 5, nets 22 higher and tall nets 30 higher.
            int objectCount = stream.read();
            groundObjects = new PhysicsBody[objectCount];
            for (int n = 0; n < objectCount; n++) {
                int y = 5;
                int width = 0;
                int height = 0;
                int flags = 0;
                boolean collidable = false;
                boolean background = true;
                int type = stream.read();
                int ox = stream.readShort() * 4;
                switch (type) {
                    case 21:
                        width = haystackImage.getWidth();
                        height = haystackImage.getHeight();
                        collidable = true;
                        break;
                    case 22:
                        width = netImage.getWidth();
                        height = netImage.getHeight();
                        y += 22;
                        collidable = true;
                        break;
                    case 23:
                        width = tallNetImage.getWidth();
                        height = tallNetImage.getHeight();
                        y += 30;
                        collidable = true;
                        break;
                    case 24:
                        // Four crates are drawn 19 px apart, so the box spans one crate width plus
                        // 3 * 19 = 57.
                        width = crateImage.getWidth() + 57;
                        height = crateImage.getHeight();
                        flags = 0;
                        collidable = true;
                        break;
                    case 25:
                        {
                            width = treeImage.getWidth();
                            height = treeImage.getHeight();
                            collidable = true;
                            PhysicsBody body = new PhysicsBody(type);
                            body.setPosition(ox - width / 2 - 5, y + 8);
                            body.width = width;
                            body.height = height;
                            body.active = collidable;
                            groundObjects[n++] = body;
                            PhysicsBody body2 = new PhysicsBody(type);
                            body2.setPosition(ox - width / 2 - 10, y);
                            body2.width = width;
                            body2.height = height;
                            body2.active = collidable;
                            groundObjects[n++] = body2;
                            break;
                        }
                    case 26:
                        width = wagonImage.getWidth();
                        height = wagonImage.getHeight();
                        collidable = true;
                        // Only the wagon is drawn in front of the ball; every other ground object
                        // is background.
                        background = false;
                        break;
                    default:
                        break;
                }
                PhysicsBody body = new PhysicsBody(type);
                body.setPosition(ox - width / 2, y);
                body.width = width;
                body.height = height;
                body.active = collidable;
                body.state = flags;
                body.background = background;
                groundObjects[n] = body;
            }
            advanceLoading();
        } catch (IOException ex) {}
        // Fresh detached sprites for the plane's falling propeller and the towed kite; both stay
        // inactive until a hit.
        propellerSprite = new PhysicsBody(4);
        propellerSprite.active = false;
        towedSprite = new PhysicsBody(13);
        towedSprite.active = false;
        towedSprite.width = kiteImage.getWidth();
        levelReady = true;
    }

    /**
     * Starts a level or its replay: loads assets if needed, loads the level for the set that
     * matches the stored level index, and resets the flight state. A normal start opens the intro
     * text box and picks the level music; a replay restores the launch angle and the path position
     * and fires at once.
     */
    private void startLevel(boolean replay) {
        pendingAction = 0;
        int previous = screen;
        // Screen 0 stands in while loading so advanceLoading moves the bar; the previous screen is
        // restored afterwards, because the real next screen is chosen through nextScreen.
        screen = 0;
        int flags = 2;
        if (!assetsLoaded) {
            startLoading(flags | 1 | 4);
            loadAssets();
        } else {
            startLoading(flags);
        }
        RecordStorage.setCounter(6, 0);
        int set = 0;
        // Level index to data set: 0 goes to set 1, 1 to 3 to set 2, 4 and 5 to set 3, 6 to 8 to
        // set 4, 9 to 11 to set 5, and the multiplayer level 12 to set 0.
        switch (RecordStorage.getValue(12)) {
            case 0:
                set = 1;
                break;
            case 1:
            case 2:
            case 3:
                set = 2;
                break;
            case 4:
            case 5:
                set = 3;
                break;
            case 6:
            case 7:
            case 8:
                set = 4;
                break;
            case 9:
            case 10:
            case 11:
                set = 5;
                break;
            case 12:
                set = 0;
                break;
            default:
                break;
        }
        loadLevel(set, RecordStorage.getValue(12));
        screen = previous;
        this.replaying = replay;
        player.state = 3;
        // The text box covers the screen inside a 15 px side margin and 30 px top and bottom
        // margins; screen 9 waits for a key and then goes to aiming.
        if (!this.replaying && RecordStorage.getValue(12) != 12) {
            nextScreen = 9;
            String text = ResourceLoader.getString(LEVEL_NAME_IDS[RecordStorage.getValue(12)]).toUpperCase() + "\\n\\n"
                    + ResourceLoader.getString(LEVEL_DESC_IDS[RecordStorage.getValue(12)]);
            int margin = 15;
            int top = margin * 2;
            MenuView.createTextBox(margin, top, GameMIDlet.screenWidth - margin * 2, GameMIDlet.screenHeight - top * 2, 255, 1, null);
            MenuView.setMessage(text);
        } else if (!this.replaying) {
            nextScreen = 9;
            String[] args = {String.valueOf(currentPlayer + 1)};
            String text = ResourceLoader.getString(49).toUpperCase() + "\\n\\n" + ResourceLoader.getFormattedString(108, args);
            int margin = 15;
            int top = margin * 2;
            MenuView.createTextBox(margin, top, GameMIDlet.screenWidth - margin * 2, GameMIDlet.screenHeight - top * 2, 255, 1, null);
            MenuView.setMessage(text);
        }
        firePresses = 0;
        fuel = 4000;
        firstTarget = 0;
        targetEnd = 0;
        firstGroundObject = 0;
        groundObjectEnd = 0;
        // Reseeds from the clock so the aim start and direction vary between tries, after
        // loadLevel used the fixed level seed.
        setSeed((int) System.currentTimeMillis());
        // The start angle is between 1024 and 64511, inside the swing range that updateFlight
        // enforces.
        cannonAngle = 1024 + random(63488);
        angleStep = random(2) == 0 ? 20 : -20;
        lightningActive = false;
        wobbleTimer = 0;
        sparkCount = 0;
        for (int n = 0; n < 10; n++) {
            puffLife[n] = 0;
        }
        puffsPending = 0;
        puffDelay = 0;
        cameraX = 0;
        cameraY = 0;
        goalReached = false;
        // Replay starts from the oldest path sample still in the ring; see segmentLaps.
        if (this.replaying) {
            cannonAngle = launchAngle;
            replayClock = 0;
            segmentIndex = segmentLaps & 0xff;
            flightTime = (segmentLaps - 1) * 256;
            segmentTime = 0;
            // find the first logged event after the replay start
            int nearest = 0;
            int found = -1;
            // Walks the records from eventStart, stepping 2 + eventLength(type) words, and stops
            // at a zero time; it keeps the earliest record later than the replay start, so hits
            // older than the surviving path are skipped. If none is found, eventPos stays -1.
            for (int pos = eventStart; pos < eventStart + 128; pos += 2 + eventLength(eventLog[pos + 1 & 0x7f])) {
                int time = eventLog[pos & 0x7f];
                if (time == 0) {
                    break;
                }
                if (time > flightTime && (found == -1 || time < nearest)) {
                    found = pos;
                    nearest = time;
                }
            }
            eventPos = found;
            fireCannon();
            // Replays run without level music; currentMusic -1 makes a resume from pause play
            // nothing.
            currentMusic = -1;
            if (RecordStorage.getValue(3) == 0) {
                audioPlayer.pause();
            }
        } else {
            distanceScore = 0;
            int music = -1;
            // Levels six apart share a track, and level 12 has its own.
            switch (RecordStorage.getValue(12)) {
                case 0:
                case 6:
                    music = -2147483568;
                    break;
                case 1:
                case 7:
                    music = -2147483567;
                    break;
                case 2:
                case 8:
                    music = -2147483566;
                    break;
                case 3:
                case 9:
                    music = -2147483565;
                    break;
                case 4:
                case 10:
                    music = -2147483564;
                    break;
                case 5:
                case 11:
                    music = -2147483563;
                    break;
                case 12:
                    music = -2147483562;
                    break;
                default:
                    break;
            }
            currentMusic = music;
            if (RecordStorage.getValue(3) == 0) {
                audioPlayer.pause();
                audioPlayer.playTrack(music, -1);
            }
            distanceScore = 0;
            bonusScore = 0;
            landingScore = 0;
            totalScore = 0;
            popupTimer = 0;
        }
        // Clears input gathered on earlier screens so old presses do not fire the new cannon at
        // once.
        physicsTime = 0;
        firePresses = 0;
        upPresses = 0;
        downPresses = 0;
        fireHeld = false;
        for (int n = 0; n < 5; n++) {
            debris[n].active = false;
        }
        RecordStorage.setCounter(7, 1);
    }

    /**
     * Launches the ball along the barrel at fixed speed. When not replaying, it also starts the
     * path recording and the event ring from scratch.
     */
    private void fireCannon() {
        player.state = 2;
        if (!hintShown) {
            nextScreen = 3;
        }
        // cannonAngle / 64 gives sine-table units; for example, 32768 becomes 512, which is 45
        // degrees.
        int angle = cannonAngle * 4096 / 262144;
        int speed = 2000000;
        // Table values are scaled by 65536, so at 45 degrees each component is about 46341 *
        // 2000000 / 65536, roughly 1414000.
        int speedX = (int) ((long) cosine(angle) * speed / 65536L);
        int speedY = (int) ((long) sine(angle) * speed / 65536L);
        player.velX = speedX;
        player.velY = speedY;
        launchAngle = cannonAngle;
        if (!replaying) {
            flightTime = 0;
            segmentTime = 0;
            eventPos = 0;
            eventStart = 0;
            segmentIndex = 0;
            segmentLaps = 1;
            int startX = player.getX();
            int startY = player.getY();
            // a point behind the muzzle gives the path a starting tangent
            player.velX = -speedX;
            player.velY = -speedY;
            // Steps 256 ms with reversed velocity to get the point one sample before launch; after
            // the position and velocity are restored, slot 0 holds that point and slot 1 the
            // muzzle, so the first replayed segment has a tangent.
            player.step(256);
            pathX[segmentIndex] = (short) player.getX();
            pathY[segmentIndex] = (short) player.getY();
            player.setPosition(startX, startY);
            player.velX = speedX;
            player.velY = speedY;
            segmentIndex++;
            pathX[segmentIndex] = (short) startX;
            pathY[segmentIndex] = (short) startY;
            segmentIndex++;
            if (RecordStorage.getValue(3) == 0) {
                audioPlayer.playTone(-1, 1);
            }
        }
        // Five launch puffs and cleared press times, so presses made while aiming do not count
        // toward the triple-press hint.
        physicsTime = 0;
        fireHeld = false;
        puffsPending = 5;
        puffDelay = 0;
        for (int n = 0; n < pressTimes.length; n++) {
            pressTimes[n] = 0L;
        }
    }

    /**
     * Switches to the award screen. With awards shown and not replaying, the full sequence runs;
     * otherwise it starts at the white flash with the timer at 300, so only a 200 ms flash plays
     * before flight resumes.
     */
    private void awardTrophy(int trophy, int points) {
        nextScreen = 4;
        if (showAwards && !replaying) {
            this.awardTrophy = trophy;
            awardState = 0;
            awardTimer = 0;
            awardDrawn = false;
        } else {
            awardState = 1;
            awardTimer = 300;
        }
        this.awardPoints = points;
        // The multiplayer level 12 never records trophies as earned or seen.
        if (RecordStorage.getValue(12) != 12) {
            trophiesEarned[trophy] = true;
            trophiesSeen[trophy] = true;
        }
    }

    private void startPuffs() {
        sparkCount = 3;
        puffsPending = 5;
        puffDelay = 0;
    }

    /**
     * Ends the flight at a ground contact: switches to screen 5, scores the landing, optionally
     * stops all motion, logs a landing record and bursts smoke and sparks.
     */
    private void land(int points, int state, boolean stop) {
        // Only the first contact, made while still on the flight screen, starts the 3000 ms end
        // countdown and the shake; later contacts on screen 5 leave both alone.
        if (screen == 3) {
            endTimer = 3000;
            shakeTimer = 400;
        }
        nextScreen = 5;
        player.state = state;
        // Only the first scoring landing counts; a slide that later reaches a haystack or net does
        // not add twice.
        if (points > 0 && landingScore == 0) {
            landingScore += points;
            popupPoints = points;
            popupY = GameMIDlet.screenHeight - (player.getScreenY() - cameraY) << 8;
            popupTimer = 1000;
        }
        if (stop) {
            player.velX = 0;
            player.velY = 0;
            player.accelX = 0;
            player.accelY = 0;
        }
        // The landing record holds state, position, velocity and acceleration, 7 words, so a
        // replay can put the ball exactly where the real run stopped and begin the end countdown.
        if (!replaying && (stop || screen != 5)) {
            trimEventLog();
            eventLog[eventPos++ & 0x7f] = flightTime;
            eventLog[eventPos++ & 0x7f] = 1;
            eventLog[eventPos++ & 0x7f] = player.state;
            eventLog[eventPos++ & 0x7f] = player.posX;
            eventLog[eventPos++ & 0x7f] = player.posY;
            eventLog[eventPos++ & 0x7f] = player.velX;
            eventLog[eventPos++ & 0x7f] = player.velY;
            eventLog[eventPos++ & 0x7f] = player.accelX;
            eventLog[eventPos++ & 0x7f] = player.accelY;
            eventLog[eventPos & 0x7f] = 0;
        }
        for (int n = 0; n < 10; n++) {
            puffLife[n] = 0;
        }
        puffsPending = 0;
        // All ten puffs start at once near the ball, with lives from 1000 to 1450 ms; puffs above
        // 1000 ms stay hidden and still, so the cloud builds up over about half a second.
        for (int n = 0; n < 10; n++) {
            puffX[n] = player.getScreenX() + player.width + random(31) - 15;
            puffY[n] = player.getScreenY() - 5 + random(10) << 10;
            puffLife[n] = 1000 + 1000 * n / 20;
        }
        sparkCount = 3;
        // Each spark starts at the ball with its forward speed plus a random spread of up to 3000
        // * 256 either way, an upward speed of 2000 to 4000 (times 256) and gravity -700; the
        // random start age spreads out when each one is dropped.
        for (int n = 0; n < 5; n++) {
            debris[n].active = true;
            debris[n].elapsedTime = random(1000) / 2;
            debris[n].posX = player.posX;
            debris[n].posY = player.posY;
            debris[n].velX = player.velX + (random(6001) - 3000 << 8);
            debris[n].velY = random(2001) + 2000 << 8;
            debris[n].accelY = -700;
        }
        fireHeld = false;
    }

    /**
     * Main game tick from the framework: applies a pending screen change, runs menus directly, and
     * for game screens batches time into steps of at least 10 ms before running the per-screen
     * logic.
     */
    public void update(int delta, int time) {
        if (screen != nextScreen) {
            firePresses = 0;
            screen = nextScreen;
        }
        // On menu screens a select queued by a key or command runs here, inside the update call,
        // and the framework menu then updates itself.
        if (screen == 8) {
            MenuView.scroll(0);
            if (selectPending) {
                selectItem();
                selectPending = false;
            }
            menuScreen.update(delta, time);
            return;
        }
        // For example, frames of 4 ms return twice and then run once with a step of 12.
        this.tickAccumulator += delta;
        if (this.tickAccumulator < 10) {
            return;
        }
        int step = this.tickAccumulator;
        this.tickAccumulator = 0;
        // Text-box screens consume fire presses themselves, so only other screens turn presses
        // into handleFire calls.
        if (screen != 9 && screen != 10 && screen != 11) {
            while (firePresses > 0) {
                firePresses--;
                handleFire();
            }
            // Releasing fire drops from boost to coasting and restarts the animation clock;
            // holding fire with fuel left returns to boost.
            if (screen == 3) {
                if (!fireHeld && player.state == 1) {
                    player.state = 2;
                    player.elapsedTime = 0;
                }
                if (fireHeld && player.state == 2 && fuel > 0) {
                    player.state = 1;
                }
            }
        }
        switch (screen) {
            // The first pass loads assets and returns so the bar can be drawn; the next pass loads
            // sounds and starts the level.
            case 0:
                if (!assetsLoaded) {
                    startLoading(1 | 4);
                    loadAssets();
                    return;
                }
                loadSounds();
                startLevel(false);
                canvas.setSoftKey(quitCommand, quitImage);
                break;
            // steer runs once per 100 ms of play. For example, with 35 ms steps the debt goes 35
            // (steer, then -65), -30, 5 (steer, then -95), so turns and gravity do not depend on
            // frame rate.
            case 1:
            case 3:
            case 5:
                physicsTime += step;
                while (physicsTime >= 0) {
                    steer();
                    physicsTime -= 100;
                }
                updateFlight(step, time);
                break;
            // Award sequence: between 300 and 499 ms the screen flashes white, at 500 ms the
            // trophy box appears and its timer pauses for a frame while the image is ensured, and
            // at 1500 ms flight resumes. Every step waits for render to set awardDrawn.
            case 4:
                if (awardState != 2) {
                    awardTimer += step;
                }
                if (awardDrawn && awardTimer >= 1500) {
                    nextScreen = 3;
                    break;
                }
                // The 1500 ms check above comes first, so a late frame jumps straight back to
                // flight; with awards hidden or in a replay, the flash goes straight back to
                // flight here.
                if (awardDrawn && awardTimer >= 500) {
                    if (awardState == 2) {
                        if (trophyImages[awardTrophy] == null) {
                            trophyImages[awardTrophy] = loadImage(TROPHY_IMAGE_IDS[awardTrophy]);
                            ResourceLoader.close();
                        }
                        awardState = 3;
                    }
                    if (awardState == 1) {
                        awardState = 2;
                    }
                    awardDrawn = false;
                    if (showAwards && !replaying) {
                        break;
                    }
                    nextScreen = 3;
                    awardState = 1;
                    break;
                }
                // After 300 ms the white flash is drawn before the trophy box.
                if (awardDrawn && awardTimer >= 300) {
                    awardState = 1;
                    awardDrawn = false;
                }
                break;
            // Builds the trophy screen once: loads the arrow and trophy images, wraps every trophy
            // text to the width beside the image, splits the rank text into pages, and splits the
            // trophy list into pages of up to pageAreaHeight pixels.
            case 6:
                {
                    startLoading(4);
                    if (arrowImage == null) {
                        loadSteps++;
                        arrowImage = loadImage(0);
                        advanceLoading();
                    }
                    loadTrophyImages();
                    ResourceLoader.close();
                    nextScreen = 7;
                    MenuView.createList(0, null, 65, 0, 0, 0, -1, -1, null);
                    int width = trophyImages[0].getWidth();
                    int height = trophyImages[0].getHeight();
                    int textWidth = GameMIDlet.screenWidth - (28 + width + 4);
                    for (int n = 0; n < 6; n++) {
                        trophyTexts[n] = MenuView.wrap(ResourceLoader.getString(TROPHY_TEXT_IDS[n]), textWidth, smallFont);
                    }
                    lockedTrophyText = MenuView.wrap(ResourceLoader.getString(77), textWidth, smallFont);
                    lockedLabel = ResourceLoader.getString(78);
                    // Lines per rank page: the screen height less 54 px of margins and arrows,
                    // divided by the small font height.
                    int lines = (GameMIDlet.screenHeight - 10 - 20 - 24) / smallFont.getHeight();
                    rankPages = MenuView.paginate(ResourceLoader.getFormattedString(79, new String[]{String.valueOf(totalStars()), ResourceLoader.getString(RANK_TEXT_IDS[rank()])}),
                            lines, GameMIDlet.screenWidth - 14, smallFont);
                    pageGroup = 0;
                    page = 0;
                    pageCount = 0;
                    // split the trophy list into pages that fit the screen
                    int used = 0;
                    int n;
                    for (n = 0; n < 6; n++) {
                        String[] text;
                        if (trophiesEarned[n]) {
                            text = trophyTexts[n];
                        } else {
                            text = lockedTrophyText;
                        }
                        used += Math.max(height + 7, 10 + smallFont.getHeight() * text.length);
                        if (used <= pageAreaHeight) {
                            pageLastItem[pageCount] = n;
                            pageHeight[pageCount] = used;
                            used += 5;
                        } else {
                            // An entry that does not fit starts a new page and is measured again
                            // there, which is why n steps back.
                            pageCount++;
                            n--;
                            used = 0;
                        }
                    }
                    // After the loop n is 6, so stepping back makes 5 the last trophy of the final
                    // page, and removing the trailing 5 px gap gives that page's height.
                    n--;
                    pageLastItem[pageCount] = n;
                    used -= 5;
                    pageHeight[pageCount] = used;
                    pageCount++;
                    break;
                }
            // Scrolling runs through the rank pages first and then the trophy pages: up from
            // trophy page 0 returns to the last rank page, and down past the last rank page enters
            // trophy page 0. It stops at the first rank page and the last trophy page.
            case 7:
                {
                    canScrollDown = true;
                    canScrollUp = true;
                    if (pageGroup == 0 && page == 0) {
                        canScrollUp = false;
                    }
                    if (pageGroup == 1 && page == pageCount - 1) {
                        canScrollDown = false;
                    }
                    if (upPresses > 0) {
                        upPresses--;
                        if (canScrollUp) {
                            page--;
                            if (page < 0) {
                                pageGroup--;
                                page = rankPages.length - 1;
                            }
                        }
                    }
                    if (downPresses > 0) {
                        downPresses--;
                        if (canScrollDown) {
                            page++;
                            if (pageGroup == 0 && page >= rankPages.length) {
                                pageGroup++;
                                page = 0;
                            }
                        }
                    }
                    break;
                }
            // The intro, result and hint boxes scroll on up or down; down or fire at the end
            // closes the box and goes on: the intro to aiming, the result to the score screen, and
            // the hint back to flight.
            case 9:
            case 10:
            case 11:
                // The hint box ignores all keys for one second after it opens, so a held or
                // repeated fire press does not dismiss it unseen.
                if (screen == 11 && System.currentTimeMillis() < hintTime + 1000L) {
                    upPresses = 0;
                    downPresses = 0;
                    firePresses = 0;
                    break;
                }
                if (upPresses > 0) {
                    upPresses--;
                    MenuView.scroll(-1);
                }
                if (downPresses > 0) {
                    downPresses--;
                    if (MenuView.isAtEnd()) {
                        MenuView.close();
                        if (screen == 9) {
                            nextScreen = 1;
                        } else if (screen == 10) {
                            showResults();
                        } else if (screen == 11) {
                            nextScreen = 3;
                        }
                    } else {
                        MenuView.scroll(1);
                    }
                }
                // Fire also clears the press history, so the presses that close a hint cannot
                // count toward a new triple-press hint.
                if (firePresses > 0) {
                    firePresses--;
                    if (MenuView.isAtEnd()) {
                        MenuView.close();
                        for (int n = 0; n < pressTimes.length; n++) {
                            pressTimes[n] = 0L;
                        }
                        if (screen == 9) {
                            nextScreen = 1;
                            break;
                        }
                        if (screen == 10) {
                            showResults();
                            break;
                        }
                        if (screen == 11) {
                            nextScreen = 3;
                        }
                        break;
                    }
                    MenuView.scroll(1);
                }
                break;
            case 13:
                showLevelMenu();
                break;
            default:
                break;
        }
    }

    /**
     * Sets gravity while flying and adds steering from boost and balloon wobble by turning the
     * velocity a few degrees, the change being fed in through acceleration.
     */
    private void steer() {
        if (screen == 3 || screen == 5) {
            if (player.state == 1 || player.state == 2) {
                // Gravity is -700 per step unless a kite tow is active, which holds the ball
                // level.
                player.accelY = -700;
                if (towTimer > 0) {
                    player.accelY = 0;
                }
                player.accelX = 0;
            }
            // Parsed as (flight screen and boosting) or wobbling, so a wobble also steers on the
            // landed screen.
            if (screen == 3 && player.state == 1 || wobbleTimer > 0) {
                int speedX = player.velX;
                int speedY = player.velY;
                int scaledX = speedX >> 8;
                int scaledY = speedY >> 8;
                int turn = 0;
                // Boost turns the ball upward only while the climb is flatter than 5 to 1 and the
                // speed, in units of 256, is above about 3135 (its square is above 9830400).
                if (player.state == 1 && speedX * 5 > speedY && scaledX * scaledX + scaledY * scaledY > 9830400) {
                    turn++;
                } else if (fireHeld) {
                    player.state = 2;
                    fireHeld = false;
                    if (unlockedLevels < 3 && RecordStorage.getValue(12) != 12 && !replaying) {
                        nextScreen = 11;
                        String text = ResourceLoader.getString(112);
                        int margin = 15;
                        int top = margin * 2;
                        MenuView.createTextBox(margin, top, GameMIDlet.screenWidth - margin * 2, GameMIDlet.screenHeight - top * 2, 255, 1, null);
                        MenuView.setMessage(text);
                        firePresses = 0;
                        hintTime = System.currentTimeMillis();
                    }
                }
                // Bit 8 of the timer flips every 256 ms, so the wobble alternates one step up and
                // one step down.
                if (wobbleTimer > 0) {
                    if ((wobbleTimer & 0x1ff) < 256) {
                        turn++;
                    } else {
                        turn--;
                    }
                }
                // rotate the velocity by a few degrees per turn step
                int turnedX;
                int turnedY;
                // Turn steps of plus or minus 1, 2 and 3 rotate by about 9, 20 and 30 degrees,
                // using cos and sin scaled by 10000; the sign gives the direction, positive
                // turning the nose up.
                if (turn != 0) {
                    long cos = 10000L;
                    long sin = 0L;
                    if (turn == -2) {
                        cos = 9397L;
                        sin = -3420L;
                    } else if (turn == -1) {
                        cos = 9877L;
                        sin = -1564L;
                    } else if (turn == 1) {
                        cos = 9877L;
                        sin = 1564L;
                    } else if (turn == 2) {
                        cos = 9397L;
                        sin = 3420L;
                    } else if (turn == 3) {
                        cos = 8660L;
                        sin = 5000L;
                    }
                    turnedX = (int) ((speedX * cos - speedY * sin) / 10000L);
                    turnedY = (int) ((speedY * cos + speedX * sin) / 10000L);
                } else {
                    turnedX = speedX;
                    turnedY = speedY;
                }
                // Only a hundredth of the rotation's velocity change is added as acceleration, so
                // a turn builds up gradually.
                player.accelX += (turnedX - speedX) / 100;
                player.accelY += (turnedY - speedY) / 100;
            }
        }
    }

    /**
     * Advances one game step on the aiming, flight and landed screens. It moves the ball (or
     * retraces it from the path ring and applies due events in a replay), keeps the camera and the
     * visible windows, runs collisions, updates effects and timers, records path samples, and
     * updates score and objectives.
     */
    private void updateFlight(int step, int time) {
        // Any exception in the step, for example an index past an array end, is swallowed and the
        // frame simply ends.
        try {
            if (replaying && screen != 4) {
                replayClock += step;
            }
            if (screen == 3) {
                flightTime += step;
            }
            // Long frames are integrated as one 100 ms step, so a stall slows the game rather than
            // making the ball jump.
            if (step < 100) {
                player.step(step);
            } else {
                player.step(100);
            }
            if (replaying) {
                if (screen == 3) {
                    // follow the recorded path with a Catmull-Rom spline
                    segmentTime += step;
                    // When 256 ms pass, the replay moves to the next path segment.
                    if (segmentTime >= 256) {
                        segmentTime -= 256;
                        segmentIndex++;
                    }
                    // With u = segmentTime / 256, the shifts turn t^3, t^2, t and 1 into u^3, u^2,
                    // u and 1 each scaled by 65536: t^3 >> 8, t^2 as is, t << 8, and 1 << 16.
                    powers[3] = 1L;
                    powers[2] = powers[3] * segmentTime;
                    powers[1] = powers[2] * segmentTime;
                    powers[0] = powers[1] * segmentTime;
                    // The same scaling applied to the derivatives with respect to milliseconds:
                    // 3t^2 >> 8, 2t, 1 << 8 and 0, and for the second derivative 6t >> 8, 2 << 8
                    // scaled by 2, and zeros.
                    powersD1[3] = 0L;
                    powersD1[2] = 1L;
                    powersD1[1] = 2 * segmentTime;
                    powersD1[0] = 3 * segmentTime * segmentTime;
                    powersD2[3] = 0L;
                    powersD2[2] = 0L;
                    powersD2[1] = 2L;
                    powersD2[0] = 6 * segmentTime;
                    powers[0] >>= 8;
                    powersD1[0] >>= 8;
                    powersD2[0] >>= 8;
                    powers[2] <<= 8;
                    powersD1[2] <<= 8;
                    powersD2[2] <<= 8;
                    powers[3] <<= 16;
                    powersD1[3] <<= 16;
                    powersD2[3] <<= 16;
                    // basis[n] is the Hermite weight of control term n at this time, scaled by
                    // 65536; basisD1 and basisD2 are the weights for slope and curvature.
                    for (int n = 0; n < 4; n++) {
                        basis[n] = powers[0] * HERMITE[0][n] + powers[1] * HERMITE[1][n] + powers[2] * HERMITE[2][n]
                                + powers[3] * HERMITE[3][n];
                        basisD1[n] = powersD1[0] * HERMITE[0][n] + powersD1[1] * HERMITE[1][n] + powersD1[2] * HERMITE[2][n]
                                + powersD1[3] * HERMITE[3][n];
                        basisD2[n] = powersD2[0] * HERMITE[0][n] + powersD2[1] * HERMITE[1][n] + powersD2[2] * HERMITE[2][n]
                                + powersD2[3] * HERMITE[3][n];
                    }
                    // Segment ends are samples i and i + 1, with neighbours i - 1 and i + 2 for
                    // the tangents; all indices wrap in the 256-slot ring, and segment 0 treats
                    // its missing predecessor as 0.
                    short x0 = pathX[segmentIndex & 0xff];
                    short y0 = pathY[segmentIndex & 0xff];
                    short x1 = pathX[segmentIndex + 1 & 0xff];
                    short y1 = pathY[segmentIndex + 1 & 0xff];
                    short xPrev = 0;
                    short yPrev = 0;
                    if (segmentIndex > 0) {
                        xPrev = pathX[segmentIndex - 1 & 0xff];
                        yPrev = pathY[segmentIndex - 1 & 0xff];
                    }
                    short x2 = pathX[segmentIndex + 2 & 0xff];
                    short y2 = pathY[segmentIndex + 2 & 0xff];
                    // Catmull-Rom tangents: half the difference of each end point's neighbours.
                    hermiteTerms[0] = x0;
                    hermiteTerms[1] = x1;
                    hermiteTerms[2] = x1 - xPrev >> 1;
                    hermiteTerms[3] = x2 - x0 >> 1;
                    // The sum is scaled by 65536, so shifting by 16 gives the world position.
                    int posX = (int) (hermiteTerms[0] * basis[0] + hermiteTerms[1] * basis[1] + hermiteTerms[2] * basis[2]
                            + hermiteTerms[3] * basis[3] >> 16);
                    // The slope per millisecond, still scaled by 65536, is shifted by 8 before it
                    // is stored as velocity.
                    int velX = (int) (hermiteTerms[0] * basisD1[0] + hermiteTerms[1] * basisD1[1]
                            + hermiteTerms[2] * basisD1[2] + hermiteTerms[3] * basisD1[3]);
                    hermiteTerms[0] = y0;
                    hermiteTerms[1] = y1;
                    hermiteTerms[2] = y1 - yPrev >> 1;
                    hermiteTerms[3] = y2 - y0 >> 1;
                    int posY = (int) (hermiteTerms[0] * basis[0] + hermiteTerms[1] * basis[1] + hermiteTerms[2] * basis[2]
                            + hermiteTerms[3] * basis[3] >> 16);
                    int velY = (int) (hermiteTerms[0] * basisD1[0] + hermiteTerms[1] * basisD1[1]
                            + hermiteTerms[2] * basisD1[2] + hermiteTerms[3] * basisD1[3]);
                    // Only the sign of the curvature is used: a curve bending down shows the ball
                    // coasting, and one bending up shows it boosting.
                    int accelY = (int) (hermiteTerms[0] * basisD2[0] + hermiteTerms[1] * basisD2[1]
                            + hermiteTerms[2] * basisD2[2] + hermiteTerms[3] * basisD2[3]);
                    player.setPosition(posX, posY);
                    player.velX = velX >> 8;
                    player.velY = velY >> 8;
                    if (accelY < 0) {
                        player.state = 2;
                    } else {
                        player.state = 1;
                    }
                }
                // Applies at most one due record per step: eventPos moves past the time and type
                // words, then each case reads exactly the data words that land or collide wrote
                // for that type.
                int eventTime = eventLog[eventPos & 0x7f];
                if (eventTime != 0 && flightTime >= eventTime) {
                    eventPos++;
                    switch (eventLog[eventPos++ & 0x7f]) {
                        // Landing: restores the exact state recorded at touchdown and starts the
                        // 3000 ms end countdown.
                        case 1:
                            {
                                int state = eventLog[eventPos++ & 0x7f];
                                int posX = eventLog[eventPos++ & 0x7f];
                                int posY = eventLog[eventPos++ & 0x7f];
                                int velX = eventLog[eventPos++ & 0x7f];
                                int velY = eventLog[eventPos++ & 0x7f];
                                int accelX = eventLog[eventPos++ & 0x7f];
                                int accelY = eventLog[eventPos++ & 0x7f];
                                player.state = state;
                                player.posX = posX;
                                player.posY = posY;
                                player.velX = velX;
                                player.velY = velY;
                                player.accelX = accelX;
                                player.accelY = accelY;
                                nextScreen = 5;
                                endTimer = 3000;
                                break;
                            }
                        // Haystack stop while sliding: the ball halts in place.
                        case 2:
                            player.velX = 0;
                            player.velY = 0;
                            player.accelX = 0;
                            player.accelY = 0;
                            break;
                        // Crates: restores which crates broke and disables the group.
                        case 3:
                            {
                                int index = eventLog[eventPos++ & 0x7f];
                                PhysicsBody body = groundObjects[index];
                                body.state = eventLog[eventPos++ & 0x7f];
                                body.active = false;
                                break;
                            }
                        // Wagon: if the ball was not sliding it is placed on the wagon and moves
                        // with it (state 7); otherwise it keeps 2/5 of its speed and slides on.
                        case 4:
                            {
                                int index = eventLog[eventPos++ & 0x7f];
                                PhysicsBody body = groundObjects[index];
                                body.velX = eventLog[eventPos++ & 0x7f];
                                body.accelX = eventLog[eventPos++ & 0x7f];
                                body.active = false;
                                if (player.state != 4) {
                                    player.velX = body.velX;
                                    player.accelX = body.accelX;
                                    player.velY = 0;
                                    player.accelY = 0;
                                    player.setScaledPosition(body.getScreenX() + 3, body.getScreenY() + body.height - body.height / 2 + player.height + 1);
                                    player.state = 7;
                                    break;
                                }
                                player.velX = player.velX * 2 / 5;
                                player.velY = 0;
                                player.accelY = 0;
                                player.state = 4;
                                break;
                            }
                        // Tree: the tree is flung with the recorded velocity and gravity -1400
                        // while the ball drops to the ground at half speed.
                        case 5:
                            {
                                int index = eventLog[eventPos++ & 0x7f];
                                PhysicsBody body = groundObjects[index];
                                body.velX = eventLog[eventPos++ & 0x7f];
                                body.velY = eventLog[eventPos++ & 0x7f];
                                body.accelY = -1400;
                                body.active = false;
                                player.velX /= 2;
                                player.setScaledPosition(player.getScreenX(), 10);
                                player.velY = 0;
                                player.accelY = 0;
                                player.state = 4;
                                break;
                            }
                        // The sky hits replay their effect and trophy with 0 points; scores are
                        // not recomputed in a replay.
                        case 6:
                            {
                                int index = eventLog[eventPos++ & 0x7f];
                                targets[index].active = false;
                                startPuffs();
                                awardTrophy(1, 0);
                                break;
                            }
                        // Lightning strike: only the trophy and puffs are replayed; the bolt
                        // itself comes from the storm collision, which still runs during replays.
                        case 7:
                            startPuffs();
                            awardTrophy(0, 0);
                            break;
                        // Kite: it falls away while the tow begins, with a 1500 ms gravity-free
                        // pull.
                        case 8:
                            {
                                int index = eventLog[eventPos++ & 0x7f];
                                PhysicsBody body = targets[index];
                                body.active = false;
                                body.accelY = -1400;
                                towTimer = 1500;
                                towedSprite.active = true;
                                startPuffs();
                                awardTrophy(2, 0);
                                break;
                            }
                        case 9:
                            {
                                int index = eventLog[eventPos++ & 0x7f];
                                PhysicsBody body = targets[index];
                                body.active = false;
                                body.elapsedTime = 0;
                                startPuffs();
                                awardTrophy(5, 0);
                                break;
                            }
                        case 10:
                            {
                                int index = eventLog[eventPos++ & 0x7f];
                                targets[index].active = false;
                                startPuffs();
                                awardTrophy(3, 0);
                                break;
                            }
                        // Plane: the plane drops while its propeller flies off ahead at 4/3 of the
                        // ball's speed.
                        case 11:
                            {
                                int index = eventLog[eventPos++ & 0x7f];
                                PhysicsBody body = targets[index];
                                body.velY = 0;
                                body.accelY = -1000;
                                body.active = false;
                                propellerSprite.active = true;
                                propellerSprite.posX = body.posX;
                                propellerSprite.posY = body.posY;
                                propellerSprite.velX = player.velX * 4 / 3;
                                propellerSprite.velY = 0;
                                propellerSprite.accelY = -700;
                                startPuffs();
                                awardTrophy(4, 0);
                                break;
                            }
                        // Bird: knocked forward at 3/4 of the ball's speed and falling, with no
                        // trophy or puff.
                        case 12:
                            {
                                int index = eventLog[eventPos++ & 0x7f];
                                PhysicsBody body = targets[index];
                                body.active = false;
                                body.velX = player.velX * 3 / 4;
                                body.accelY = -800;
                                break;
                            }
                        default:
                            break;
                    }
                }
            }
            // Horizontal speed never goes below 1; the landed-state block below then zeroes it
            // once it has slowed to 1, so a stopped ball does not creep.
            if (player.velX < 1) {
                player.velX = 1;
            }
            if (!replaying) {
                // Three fire presses less than a second apart, in the first career level and not
                // level 12, open the hint box that screen 11 shows.
                if (unlockedLevels == 0 && pressTimes[0] != 0L && pressTimes[2] - pressTimes[0] < 1000L && RecordStorage.getValue(12) != 12) {
                    for (int n = 0; n < 3; n++) {
                        pressTimes[n] = 0L;
                    }
                    nextScreen = 11;
                    String text = ResourceLoader.getString(111);
                    int margin = 15;
                    int top = margin * 2;
                    MenuView.createTextBox(margin, top, GameMIDlet.screenWidth - margin * 2, GameMIDlet.screenHeight - top * 2, 255, 1, null);
                    MenuView.setMessage(text);
                    firePresses = 0;
                    hintTime = System.currentTimeMillis();
                }
                // The distance score is simply the ball's current x while flying.
                if (screen == 3) {
                    distanceScore = player.getX();
                }
                // Touching the ground at y 10: the path tail is recorded first, the ball is pinned
                // to the ground, and it slides with friction -1000 and no landing points.
                if ((player.state == 1 || player.state == 2) && player.getY() <= 10) {
                    recordPathPoint();
                    player.setPosition(player.getX(), 10);
                    player.accelX = -1000;
                    player.velY = 0;
                    player.accelY = 0;
                    land(0, 4, false);
                    if (RecordStorage.getValue(3) == 0) {
                        audioPlayer.playTone(-1, 1);
                    }
                }
                // In every landed state vertical motion is cancelled.
                if (player.state == 4 || player.state == 5 || player.state == 6 || player.state == 7) {
                    player.velY = 0;
                    player.accelY = 0;
                    if (player.velX <= 1) {
                        player.velX = 0;
                        player.accelX = 0;
                    }
                }
            }
            // The ball sits further left as the flight goes on: on a 176 px screen it starts 88 px
            // from the left and reaches the 45 px minimum after 430 ms.
            int lead = Math.max(45, (GameMIDlet.screenWidth >> 1) - flightTime / 10);
            // Looks ahead by speed: a speed of 1414214 gives 1414144 / 170 = 8318, and >> 9 gives
            // 16 px. The next lines keep the ball at least 15 px from the left edge and the camera
            // at or right of 0.
            cameraX = player.getScreenX() - lead + ((player.velX >> 8 << 8) / 170 >> 9);
            cameraX = Math.min(cameraX, player.getScreenX() - 15);
            cameraX = Math.max(0, cameraX);
            // The vertical camera centres the ball with the same speed look-ahead.
            cameraY = player.getScreenY() - (GameMIDlet.screenHeight >> 1) + ((player.velY >> 8 << 8) / 170 >> 9);
            int minCameraY = 0;
            // A replay may scroll 35 px lower so the ground shows above the letterbox band that
            // drawReplayFrame draws.
            if (replaying) {
                minCameraY = -35;
            }
            cameraY = Math.max(minCameraY, cameraY);
            switch (screen) {
                // Aiming: the angle swings back and forth and the ball sits 48 units along the
                // barrel from the pivot, the same point drawCannon rotates around, with the camera
                // centred on it.
                case 1:
                    {
                        cannonAngle += angleStep * step;
                        if (cannonAngle < 1024) {
                            cannonAngle = 1024;
                            angleStep = 20;
                        }
                        if (cannonAngle > 64512) {
                            cannonAngle = 64512;
                            angleStep = -20;
                        }
                        int pivotX = 22;
                        int pivotY = wallImage.getHeight() * 4 + cannonBase.getHeight() + 25;
                        int angle = cannonAngle * 4096 / 262144;
                        int ballX = pivotX + cosine(angle) * 48 / 65536;
                        int ballY = pivotY + sine(angle) * 48 / 65536;
                        player.setScaledPosition(ballX, ballY);
                        cameraX = player.getScreenX() - (GameMIDlet.screenWidth >> 1);
                        cameraY = player.getScreenY() - (GameMIDlet.screenHeight >> 1);
                        cameraX = Math.max(cameraX, 0);
                        cameraY = Math.max(cameraY, 0);
                        break;
                    }
                // Boost burns up to 100 ms of fuel per frame, and running out drops to coasting.
                case 3:
                    if (player.state == 1) {
                        if (step < 100) {
                            fuel -= step;
                        } else {
                            fuel -= 100;
                        }
                        if (fuel <= 0) {
                            fuel = 0;
                            player.state = 2;
                        }
                    }
                    break;
                // Time keeps running after landing so slides and stops get later timestamps than
                // the touchdown.
                case 5:
                    flightTime += step;
                    break;
                default:
                    break;
            }
            // Moves firstTarget past bodies that fell away or whose right edge is left of the
            // camera; it never passes the last index, so the window always holds a valid body.
            boolean moved;
            do {
                moved = false;
                if (firstTarget < targets.length) {
                    PhysicsBody body = targets[firstTarget];
                    int width = body.width;
                    int left = body.getScreenX() - width / 2;
                    if (body.getY() < -10 || left + width < cameraX && firstTarget < targets.length - 1) {
                        firstTarget++;
                        moved = true;
                    }
                }
            } while (moved);
            // Extends the window to every body whose left edge is before the right screen edge;
            // this relies on targets being sorted by left edge.
            do {
                moved = false;
                if (targetEnd < targets.length) {
                    PhysicsBody body = targets[targetEnd];
                    int width = body.width;
                    if (body.getScreenX() - width / 2 < cameraX + GameMIDlet.screenWidth && targetEnd < targets.length) {
                        targetEnd++;
                        moved = true;
                    }
                }
            } while (moved);
            // Only bodies in the window move and collide, so objects far off screen stay frozen
            // until the camera reaches them.
            for (int n = firstTarget; n < targetEnd; n++) {
                PhysicsBody body = targets[n];
                if (step < 100) {
                    body.step(step);
                } else {
                    body.step(100);
                }
                // In a replay only storms collide, because their lightning is not logged; every
                // other hit comes from the event ring.
                if (body.active && (!replaying || body.kind == 12)) {
                    collide(body, n);
                }
            }
            if (propellerSprite.active) {
                propellerSprite.step(step);
            }
            // Once the tow ends, the kite drifts until it is off the left edge and is then
            // dropped.
            if (towedSprite.active) {
                towedSprite.step(step);
                if (towTimer <= 0 && towedSprite.getScreenX() - cameraX + towedSprite.width / 2 < 0) {
                    towedSprite.active = false;
                }
            }
            // The same window logic for ground objects.
            do {
                moved = false;
                if (firstGroundObject < groundObjects.length) {
                    PhysicsBody body = groundObjects[firstGroundObject];
                    int width = body.width;
                    if (body.getScreenX() - width / 2 + width < cameraX && firstGroundObject < groundObjects.length - 1) {
                        firstGroundObject++;
                        moved = true;
                    }
                }
            } while (moved);
            do {
                moved = false;
                if (groundObjectEnd < groundObjects.length) {
                    PhysicsBody body = groundObjects[groundObjectEnd];
                    int width = body.width;
                    if (body.getScreenX() - width / 2 < cameraX + GameMIDlet.screenWidth && groundObjectEnd < groundObjects.length) {
                        groundObjectEnd++;
                        moved = true;
                    }
                }
            } while (moved);
            for (int n = firstGroundObject; n < groundObjectEnd; n++) {
                PhysicsBody body = groundObjects[n];
                if (step < 100) {
                    body.step(step);
                } else {
                    body.step(100);
                }
                // Ground hits are never re-run in a replay; their results come from the landing,
                // crate, wagon, tree and haystack records.
                if (!replaying && body.active) {
                    collide(body, n);
                }
            }
            // The bolt strikes the ball at most once per storm and ends 1000 ms after it starts.
            if (lightningActive) {
                int px = player.getScreenX() - player.width / 2;
                int py = player.getScreenY() - player.height / 2;
                int pw = player.width;
                int ph = player.height;
                // The bolt's hit area is a 1 px wide, 30 px high strip in the lower part of the 45
                // px bolt; a strike pays 500, adds 10 percent speed and logs a record with no
                // data.
                if (!replaying && !lightningHit && overlaps(px, py, pw, ph, lightningX, lightningY - 45, 1, 30)) {
                    awardTrophy(0, 500);
                    bonusScore += 500;
                    lightningHit = true;
                    startPuffs();
                    player.velX = player.velX * 11 / 10;
                    player.velY = player.velY * 11 / 10;
                    trimEventLog();
                    eventLog[eventPos++ & 0x7f] = flightTime;
                    eventLog[eventPos++ & 0x7f] = 7;
                    eventLog[eventPos & 0x7f] = 0;
                    if (RecordStorage.getValue(12) == 1) {
                        goalReached = true;
                    }
                    if (RecordStorage.getValue(3) == 0) {
                        audioPlayer.playTone(-1, 1);
                    }
                }
                if (step < 100) {
                    lightningTime += step;
                } else {
                    lightningTime += 100;
                }
                if (lightningTime >= 1000) {
                    lightningActive = false;
                }
            }
            if (wobbleTimer > 0) {
                wobbleTimer -= step;
            }
            // During the tow the kite copies the ball's position at half its speed, so when the
            // tow ends it falls behind under its own gravity.
            if (towTimer > 0) {
                towTimer -= step;
                towedSprite.posX = player.posX;
                towedSprite.posY = player.posY;
                towedSprite.velX = player.velX / 2;
                towedSprite.velY = player.velY / 2;
                towedSprite.accelX = 0;
                towedSprite.accelY = -700;
            }
            // Pending puffs are released one per 100 ms into the first free slot at the ball's
            // back edge; if no slot is free, that puff is dropped.
            if (puffsPending > 0) {
                puffDelay -= step;
                if (puffDelay <= 0) {
                    for (int n = 0; n < 10; n++) {
                        if (puffLife[n] <= 0) {
                            puffX[n] = player.getScreenX() + player.width;
                            puffY[n] = player.getScreenY() << 10;
                            puffLife[n] = 1000;
                            break;
                        }
                    }
                    puffsPending--;
                    puffDelay = 100;
                }
            }
            // A puff rises 15 / 1024 px per ms, about 15 px per second, once its life is below
            // 1000, so the staggered landing puffs wait before rising.
            for (int n = 0; n < 10; n++) {
                if (puffLife[n] > 0) {
                    puffLife[n] -= step;
                    if (puffLife[n] < 1000) {
                        puffY[n] += 15 * step;
                    }
                }
            }
            // Sparks are removed once their elapsed time reaches 1000.
            for (int n = 0; n < 5; n++) {
                if (debris[n].active) {
                    debris[n].step(step);
                    if (debris[n].elapsedTime >= 1000) {
                        debris[n].active = false;
                    }
                }
            }
            if (shakeTimer > 0) {
                shakeTimer -= step;
            }
            // When the countdown after landing runs out, the level ends.
            if (screen == 5) {
                endTimer -= step;
                if (endTimer <= 0) {
                    finishLevel();
                }
            }
            // The score popup fades out after 1000 ms.
            if (popupTimer > 0) {
                popupTimer -= step;
                popupY -= 10 * step;
            }
            // A path sample every 256 ms while flying; past index 252 each new sample also counts
            // in segmentLaps, which marks where the surviving part of the ring starts.
            if (!replaying && screen == 3) {
                segmentTime += step;
                if (segmentTime >= 256) {
                    segmentTime -= 256;
                    pathX[segmentIndex & 0xff] = (short) player.getX();
                    pathY[segmentIndex & 0xff] = (short) player.getY();
                    segmentIndex++;
                    if (segmentIndex >= 252) {
                        segmentLaps++;
                    }
                }
            }
            // Parsed as (not replaying and in flight) or landed. Distance objectives are level 0
            // at 1500 and level 8 at 3500, and level 11 needs a total of 12000; the other
            // objectives are set where their hit happens.
            if (!replaying && screen == 3 || screen == 5) {
                totalScore = distanceScore + bonusScore + landingScore;
                if (RecordStorage.getValue(12) == 0 && distanceScore >= 1500) {
                    goalReached = true;
                }
                if (RecordStorage.getValue(12) == 8 && distanceScore >= 3500) {
                    goalReached = true;
                }
                if (RecordStorage.getValue(12) == 11 && totalScore >= 12000) {
                    goalReached = true;
                }
            }
        } catch (Exception ex) {}
    }

    /**
     * Ends a run. A replay goes straight to the score screen; otherwise it grades the run, builds
     * the result box, plays the goal jingle, updates stars, rank and unlocks, and saves.
     */
    private void finishLevel() {
        // Dropping the level arrays before collecting garbage frees memory before result and menu
        // resources load.
        targets = null;
        groundObjects = null;
        screen = -1;
        System.gc();
        if (replaying) {
            showResults();
            return;
        }
        nextScreen = 10;
        if (RecordStorage.getValue(3) == 0) {
            audioPlayer.pause();
        }
        int target = LEVEL_TARGETS[RecordStorage.getValue(12)];
        // For example, level 1 with target 5000 and a score of 3400 gives 10200 / 5000 = grade 2.
        int grade = totalScore * 3 / target;
        String text;
        if (RecordStorage.getValue(12) == 12) {
            int textId;
            if (!trophiesSeen[5]) {
                textId = 118;
            } else if (grade == 0) {
                textId = 114;
            } else if (grade == 1) {
                textId = 115;
            } else if (grade == 2) {
                textId = 116;
            } else {
                textId = 117;
            }
            text = ResourceLoader.getString(textId);
            gameEngine.storeResult(0, new int[]{totalScore}, null);
        } else {
            // Without the objective the grade is at most 1, whatever the score.
            if (grade > 1 && !goalReached) {
                grade = 1;
            }
            int textId;
            if (grade == 0) {
                textId = 101;
            } else if (grade == 1) {
                textId = 102;
            } else if (grade == 2) {
                textId = 103;
            } else {
                textId = 104;
            }
            String gradeText = ResourceLoader.getString(textId);
            // The result text is the grade line plus one of: objective missed, objective met, or
            // objective met on the frontier level below 11, which adds one more line.
            if (!goalReached) {
                text = gradeText + "\\n" + ResourceLoader.getString(107);
            } else if (RecordStorage.getValue(12) == unlockedLevels && unlockedLevels < 11) {
                String passedText = gradeText + "\\n" + ResourceLoader.getString(105);
                text = passedText + "\\n" + ResourceLoader.getString(106);
            } else {
                text = gradeText + "\\n" + ResourceLoader.getString(105);
            }
            if (goalReached) {
                currentMusic = -1;
                if (RecordStorage.getValue(3) == 0) {
                    audioPlayer.pause();
                    audioPlayer.playTrack(-2147483569, 1);
                }
            }
        }
        // With rank images loaded, the text box moves right to leave room for the grade's image,
        // where grades above 3 use image 3.
        int margin = 15;
        if (rankImages[0] != null) {
            int imageIndex = grade;
            if (imageIndex > 3) {
                imageIndex = 3;
            }
            resultRankImage = rankImages[imageIndex];
            int width = resultRankImage.getWidth();
            MenuView.createTextBox(margin * 2 + width, margin * 2, GameMIDlet.screenWidth - margin * 3 - width, GameMIDlet.screenHeight - margin * 4, 255, 1, null);
        } else {
            int top = margin * 2;
            MenuView.createTextBox(margin, top, GameMIDlet.screenWidth - margin * 2, GameMIDlet.screenHeight - top * 2, 255, 1, null);
        }
        MenuView.setMessage(text);
        firePresses = 0;
        rankUp = false;
        if (RecordStorage.getValue(12) != 12) {
            // Stars are score * maxStars / target, capped at maxStars, plus 3 for the objective,
            // and never below the stored best; level 1 with 3400 and the objective gives 3 + 3 =
            // 6.
            int stars = Math.max(Math.min(totalScore * LEVEL_MAX_STARS[RecordStorage.getValue(12)] / target, LEVEL_MAX_STARS[RecordStorage.getValue(12)])
                    + (goalReached ? 3 : 0), levelStars[RecordStorage.getValue(12)]);
            int oldRank = rank();
            levelStars[RecordStorage.getValue(12)] = stars;
            if (rank() > oldRank) {
                rankUp = true;
            }
            levelUnlocked = false;
            // Only the objective on the highest unlocked level unlocks the next one; clearing
            // level 0 always counts as a rank-up so the trophy screen follows.
            if (goalReached && RecordStorage.getValue(12) == unlockedLevels && unlockedLevels < 12) {
                unlockedLevels++;
                levelUnlocked = true;
                if (RecordStorage.getValue(12) == 0) {
                    rankUp = true;
                }
            }
            // Re-enables saving before writing, so progress is kept even after a failed load
            // disabled saving.
            RecordStorage.setValue(7, 0);
            onDestroy();
        }
    }

    /**
     * Level 12 shows the per-player score screen and the other levels the single result screen.
     */
    private void showResults() {
        RecordStorage.setCounter(6, 1);
        RecordStorage.setCounter(7, 0);
        screen = -1;
        if (RecordStorage.getValue(12) == 12) {
            showScore(2);
        } else {
            showScore(1);
        }
    }

    private int totalStars() {
        int sum = 0;
        for (int n = 0; n < 12; n++) {
            sum += levelStars[n];
        }
        return sum;
    }

    /**
     * Career rank from total stars: 0 below 20, then 1, 2, 3 and 4 at thresholds 40, 60, 80 and
     * 95, and 5 from 95 up to the 100 maximum.
     */
    private int rank() {
        int stars = totalStars();
        if (stars < 20) {
            return 0;
        }
        if (stars < 40) {
            return 1;
        }
        if (stars < 60) {
            return 2;
        }
        if (stars < 80) {
            return 3;
        }
        if (stars < 95) {
            return 4;
        }
        return 5;
    }

    // number of data words that follow an event of the given type
    private int eventLength(int type) {
        switch (type) {
            case 1:
                return 7;
            case 2:
                return 0;
            case 3:
                return 2;
            case 4:
                return 3;
            case 5:
                return 3;
            case 6:
                return 1;
            case 7:
                return 0;
            case 8:
                return 1;
            case 9:
                return 1;
            case 10:
                return 1;
            case 11:
                return 1;
            case 12:
                return 1;
            default:
                return 0;
        }
    }

    // drops the oldest events so that a new one fits into the ring buffer
    private void trimEventLog() {
        // Keeps at least 10 free words between the oldest record and the write position: the
        // longest record, a landing with time, type and 7 words, plus its zero terminator.
        while (eventStart + 128 - 10 < eventPos) {
            int time = eventLog[eventStart & 0x7f];
            int length = 1;
            // A zero-time word is a bare terminator and is skipped as a single word.
            if (time != 0) {
                length = 2 + eventLength(eventLog[eventStart + 1 & 0x7f]);
            }
            eventStart += length;
        }
    }

    /**
     * When flight ends between samples, projects the current motion forward to fill the next two
     * path slots, the end of this interval and one more, so the final replay segment has both its
     * end point and a tangent; the motion is restored afterwards.
     */
    private void recordPathPoint() {
        if (screen == 3) {
            int posX = player.posX;
            int posY = player.posY;
            int velX = player.velX;
            int velY = player.velY;
            int accelX = player.accelX;
            int accelY = player.accelY;
            // The first projection runs to the end of the current 256 ms interval and the second
            // goes one full interval further.
            player.step(256 - segmentTime);
            pathX[segmentIndex & 0xff] = (short) player.getX();
            pathY[segmentIndex & 0xff] = (short) player.getY();
            player.step(256);
            pathX[segmentIndex + 1 & 0xff] = (short) player.getX();
            pathY[segmentIndex + 1 & 0xff] = (short) player.getY();
            player.posX = posX;
            player.posY = posY;
            player.velX = velX;
            player.velY = velY;
            player.accelX = accelX;
            player.accelY = accelY;
        }
    }

    /**
     * In a replay any fire press ends it and goes to the results; while aiming it fires the
     * cannon.
     */
    private void handleFire() {
        if (replaying) {
            RecordStorage.setCounter(6, 1);
            finishLevel();
            return;
        }
        switch (screen) {
            case 1:
                fireCannon();
                break;
            default:
                break;
        }
    }

    /**
     * Checks the ball against one sky or ground object and applies that object's effect: score,
     * trophy, objective flag, landing and an event record for replays. Each object deactivates
     * itself so it hits only once.
     */
    private void collide(PhysicsBody body, int index) {
        // Both boxes are built from centre positions as left, bottom, width and height in screen
        // units.
        int px = player.getScreenX() - player.width / 2;
        int py = player.getScreenY() - player.height / 2;
        int pw = player.width;
        int ph = player.height;
        int ox = body.getScreenX() - body.width / 2;
        int oy = body.getScreenY() - body.height / 2;
        int ow = body.width;
        int oh = body.height;
        switch (body.kind) {
            // A bird is worth 100 points and goes into the ring as a type 12 record with its
            // index.
            case 3:
                if (overlaps(px, py, pw, ph, ox, oy, ow, oh)) {
                    body.velX = player.velX * 3 / 4;
                    body.accelY = -800;
                    body.active = false;
                    trimEventLog();
                    eventLog[eventPos++ & 0x7f] = flightTime;
                    eventLog[eventPos++ & 0x7f] = 12;
                    eventLog[eventPos++ & 0x7f] = index;
                    eventLog[eventPos & 0x7f] = 0;
                    bonusScore += 100;
                    popupPoints = 100;
                    popupY = GameMIDlet.screenHeight - (body.getScreenY() - cameraY) << 8;
                    popupTimer = 1000;
                    if (RecordStorage.getValue(3) == 0) {
                        audioPlayer.playTone(-1, 1);
                    }
                }
                break;
            // Flocks use a box shrunk by 1/8 on each side; for example, a 40 px wide flock is hit
            // only from 5 to 35 px. A hit pays 600 and trophy 1 and meets the level 2 objective.
            case 11:
                if (overlaps(px, py, pw, ph, ox + ow / 8, oy + oh / 8, ow * 3 / 4, oh * 3 / 4)) {
                    body.active = false;
                    awardTrophy(1, 600);
                    bonusScore += 600;
                    startPuffs();
                    trimEventLog();
                    eventLog[eventPos++ & 0x7f] = flightTime;
                    eventLog[eventPos++ & 0x7f] = 6;
                    eventLog[eventPos++ & 0x7f] = index;
                    eventLog[eventPos & 0x7f] = 0;
                    if (RecordStorage.getValue(12) == 2) {
                        goalReached = true;
                    }
                    if (RecordStorage.getValue(3) == 0) {
                        audioPlayer.playTone(-1, 1);
                    }
                }
                break;
            case 12:
                // A storm fires on a wider area: it starts 2/3 of a width further left and reaches
                // from two cloud heights below the cloud to its top. The bolt then falls from the
                // storm's point.
                if (overlaps(px, py, pw, ph, ox - ow * 2 / 3, oy - oh * 2, ow, oh * 3)) {
                    lightningX = body.getScreenX();
                    lightningY = body.getScreenY();
                    lightningActive = true;
                    lightningTime = 0;
                    lightningHit = false;
                    body.active = false;
                }
                break;
            case 13:
                {
                    // The body's width includes the 50 px string, so only the kite image's own
                    // width counts for the hit. A hit pays 700 and trophy 2, starts the tow and
                    // meets the level 4 objective.
                    int width = kiteImage.getWidth();
                    if (overlaps(px, py, pw, ph, body.getScreenX() - width / 2, oy, width, oh)) {
                        body.active = false;
                        body.accelY = -1400;
                        towTimer = 1500;
                        towedSprite.active = true;
                        awardTrophy(2, 700);
                        bonusScore += 700;
                        startPuffs();
                        trimEventLog();
                        eventLog[eventPos++ & 0x7f] = flightTime;
                        eventLog[eventPos++ & 0x7f] = 8;
                        eventLog[eventPos++ & 0x7f] = index;
                        eventLog[eventPos & 0x7f] = 0;
                        if (RecordStorage.getValue(12) == 4) {
                            goalReached = true;
                        }
                        if (RecordStorage.getValue(3) == 0) {
                            audioPlayer.playTone(-1, 1);
                        }
                    }
                    break;
                }
            // Cargo uses the shrunk 3/4 box; the reset timer restarts its fall animation in
            // drawTargets. A hit pays 1000 and trophy 5 and meets the level 9 objective.
            case 14:
                if (overlaps(px, py, pw, ph, ox + ow / 8, oy + oh / 8, ow * 3 / 4, oh * 3 / 4)) {
                    body.active = false;
                    awardTrophy(5, 1000);
                    bonusScore += 1000;
                    body.elapsedTime = 0;
                    startPuffs();
                    trimEventLog();
                    eventLog[eventPos++ & 0x7f] = flightTime;
                    eventLog[eventPos++ & 0x7f] = 9;
                    eventLog[eventPos++ & 0x7f] = index;
                    eventLog[eventPos & 0x7f] = 0;
                    if (RecordStorage.getValue(12) == 9) {
                        goalReached = true;
                    }
                    if (RecordStorage.getValue(3) == 0) {
                        audioPlayer.playTone(-1, 1);
                    }
                }
                break;
            // A balloon starts the 1500 ms wobble and pays 800 and trophy 3, and meets the level 5
            // objective.
            case 15:
                if (overlaps(px, py, pw, ph, ox, oy, ow, oh)) {
                    body.active = false;
                    wobbleTimer = 1500;
                    awardTrophy(3, 800);
                    bonusScore += 800;
                    startPuffs();
                    trimEventLog();
                    eventLog[eventPos++ & 0x7f] = flightTime;
                    eventLog[eventPos++ & 0x7f] = 10;
                    eventLog[eventPos++ & 0x7f] = index;
                    eventLog[eventPos & 0x7f] = 0;
                    if (RecordStorage.getValue(12) == 5) {
                        goalReached = true;
                    }
                    if (RecordStorage.getValue(3) == 0) {
                        audioPlayer.playTone(-1, 1);
                    }
                }
                break;
            case 16:
                // Only the top third of the plane counts, with y up; a hit adds 204800 forward
                // speed, drops the plane and launches its propeller, and pays 900, trophy 4 and
                // the level 6 objective.
                if (overlaps(px, py, pw, ph, ox, oy + oh * 2 / 3, ow, oh / 3)) {
                    player.velX += 204800;
                    body.velY = 0;
                    body.accelY = -1000;
                    body.active = false;
                    propellerSprite.active = true;
                    propellerSprite.posX = body.posX;
                    propellerSprite.posY = body.posY;
                    propellerSprite.velX = player.velX * 4 / 3;
                    propellerSprite.velY = 0;
                    propellerSprite.accelY = -700;
                    awardTrophy(4, 900);
                    bonusScore += 900;
                    startPuffs();
                    trimEventLog();
                    eventLog[eventPos++ & 0x7f] = flightTime;
                    eventLog[eventPos++ & 0x7f] = 11;
                    eventLog[eventPos++ & 0x7f] = index;
                    eventLog[eventPos & 0x7f] = 0;
                    if (RecordStorage.getValue(12) == 6) {
                        goalReached = true;
                    }
                    if (RecordStorage.getValue(3) == 0) {
                        audioPlayer.playTone(-1, 1);
                    }
                }
                break;
            // In flight the ball sinks into the haystack for 600 points. While already sliding it
            // stops dead, taking 600 only if nothing was scored yet, and logs a type 2 record,
            // since land is not called here.
            case 21:
                if (overlaps(px, py, pw, ph, ox, oy, ow, oh)) {
                    if (screen == 3) {
                        recordPathPoint();
                        // x is clamped between the haystack's quarter and half points: with ox
                        // 100, ow 40 and px 90 this gives max(min(90, 120), 110) = 110.
                        int landX = Math.max(Math.min(px, ox + ow / 2), ox + ow / 4);
                        int landY = oh * 9 / 10;
                        player.setScaledPosition(landX, landY);
                        land(600, 5, true);
                        if (RecordStorage.getValue(3) == 0) {
                            audioPlayer.playTone(-1, 1);
                        }
                    } else {
                        startPuffs();
                        player.velX = 0;
                        player.velY = 0;
                        player.accelX = 0;
                        player.accelY = 0;
                        if (!replaying) {
                            trimEventLog();
                            eventLog[eventPos++ & 0x7f] = flightTime;
                            eventLog[eventPos++ & 0x7f] = 2;
                            eventLog[eventPos & 0x7f] = 0;
                        }
                        shakeTimer = 400;
                        fireHeld = false;
                        player.state = 4;
                        if (landingScore == 0) {
                            landingScore += 600;
                            popupPoints = 600;
                            popupY = GameMIDlet.screenHeight - (player.getScreenY() - cameraY) << 8;
                            popupTimer = 1000;
                        }
                    }
                    body.active = false;
                }
                break;
            case 22:
                {
                    // Only the front half of the ball counts, against the part of the net below
                    // its top frame; the ball is caught at state 6 for 300 points.
                    int top = body.getScreenY();
                    if (overlaps(px + pw / 2, py, pw / 2, ph, ox, top + 22 + ph / 3, ow, oh - 22 - ph * 2 / 3)) {
                        recordPathPoint();
                        int landX = ox - 5;
                        int landY = top + oh * 9 / 14;
                        player.setScaledPosition(landX, landY);
                        body.active = false;
                        land(300, 6, true);
                        if (RecordStorage.getValue(3) == 0) {
                            audioPlayer.playTone(-1, 1);
                        }
                    }
                    break;
                }
            case 23:
                {
                    // A tall net ignores 18 px at the top and bottom, pays 500 and meets the level
                    // 7 objective.
                    int top = body.getScreenY();
                    if (overlaps(px + pw / 2, py, pw / 2, ph, ox, top + 18, ow, oh - 36)) {
                        recordPathPoint();
                        int landX = ox;
                        int landY = top + oh / 2;
                        player.setScaledPosition(landX, landY);
                        body.active = false;
                        land(500, 6, true);
                        if (RecordStorage.getValue(12) == 7) {
                            goalReached = true;
                        }
                        if (RecordStorage.getValue(3) == 0) {
                            audioPlayer.playTone(-1, 1);
                        }
                    }
                    break;
                }
            case 24:
                if (overlaps(px, py, pw, ph, ox, oy, ow, oh)) {
                    recordPathPoint();
                    // mark each of the four crates that was hit
                    for (int n = 0; n < 4; n++) {
                        // Crate n covers offset n * 19; each crate the ball overlaps sets bit n,
                        // which drawGroundObjects shows as broken, and the bits are logged for
                        // replays.
                        if (overlaps(px, py, pw, ph, ox + n * 19, oy, crateImage.getWidth(), oh)) {
                            body.state |= 1 << n;
                        }
                    }
                    body.active = false;
                    land(200, 4, true);
                    if (!replaying) {
                        trimEventLog();
                        eventLog[eventPos++ & 0x7f] = flightTime;
                        eventLog[eventPos++ & 0x7f] = 3;
                        eventLog[eventPos++ & 0x7f] = index;
                        eventLog[eventPos++ & 0x7f] = body.state;
                        eventLog[eventPos & 0x7f] = 0;
                    }
                    if (RecordStorage.getValue(3) == 0) {
                        audioPlayer.playTone(-1, 1);
                    }
                }
                break;
            // A tree is flung up and forward while the ball loses half its speed and any upward
            // motion, then keeps flying as state 2 for 400 points; this meets the level 3
            // objective.
            case 25:
                if (overlaps(px, py, pw, ph, ox, oy, ow, oh)) {
                    recordPathPoint();
                    body.accelY = -1400;
                    int push = Math.max(player.velX, -player.velY);
                    // Upward speed is the smaller of a random 4 to 7 plus the tree's bottom, times
                    // 51200, and the ball's larger speed component, less a fifth of the ball's
                    // vertical speed.
                    body.velY = Math.min((4 + random(4) + oy) * 51200, push) - player.velY / 5;
                    body.active = false;
                    player.velX /= 2;
                    player.velY = Math.min(player.velY, 0);
                    body.velX = (random(10) + 5) * player.velX / 8;
                    land(400, 2, false);
                    if (!replaying) {
                        trimEventLog();
                        eventLog[eventPos++ & 0x7f] = flightTime;
                        eventLog[eventPos++ & 0x7f] = 5;
                        eventLog[eventPos++ & 0x7f] = index;
                        eventLog[eventPos++ & 0x7f] = body.velX;
                        eventLog[eventPos++ & 0x7f] = body.velY;
                        eventLog[eventPos & 0x7f] = 0;
                    }
                    if (RecordStorage.getValue(12) == 3) {
                        goalReached = true;
                    }
                    if (RecordStorage.getValue(3) == 0) {
                        audioPlayer.playTone(-1, 1);
                    }
                }
                break;
            // In flight the ball lands in the wagon and rides it at half speed with friction -500
            // for 700 points, which meets the level 10 objective; while sliding it pushes the
            // wagon at 3/5 of its speed and keeps 2/5 itself.
            case 26:
                if (overlaps(px, py, pw, ph, ox, oy, ow, oh)) {
                    if (screen == 3) {
                        recordPathPoint();
                        player.velX = player.velX / 2;
                        player.accelX = -500;
                        player.velY = 0;
                        player.accelY = 0;
                        body.velX = player.velX;
                        body.accelX = player.accelX;
                        player.setScaledPosition(ox + body.width / 2 + 3, oy + body.height + player.height + 1);
                        land(700, 7, false);
                        if (RecordStorage.getValue(12) == 10) {
                            goalReached = true;
                        }
                        if (RecordStorage.getValue(3) == 0) {
                            audioPlayer.playTone(-1, 1);
                        }
                    } else {
                        body.velX = player.velX * 3 / 5;
                        body.accelX = -300;
                        player.velX = player.velX * 2 / 5;
                        player.velY = Math.min(player.velY, 0);
                        player.state = 4;
                    }
                    body.active = false;
                    if (!replaying) {
                        trimEventLog();
                        eventLog[eventPos++ & 0x7f] = flightTime;
                        eventLog[eventPos++ & 0x7f] = 4;
                        eventLog[eventPos++ & 0x7f] = index;
                        eventLog[eventPos++ & 0x7f] = body.velX;
                        eventLog[eventPos++ & 0x7f] = body.accelX;
                        eventLog[eventPos & 0x7f] = 0;
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Overlap uses strict comparisons, so boxes that only touch do not collide: a 10 px box at x 0
     * does not hit one starting at x 10.
     */
    private static boolean overlaps(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
        return x1 > x2 - w1 && x1 < x2 + w2 && y1 > y2 - h1 && y1 < y2 + h2;
    }

    /**
     * Stored value 3 is 0 when sound is on; every audio call in this class checks the same value.
     */
    protected void refreshMenu() {
        int sound = RecordStorage.getValue(3);
        audioPlayer.setSoundOn(sound == 0);
    }

    /**
     * Builds the level menu: item 0 opens the trophies, and items 1 to 12 are the levels, with
     * those above the unlocked level greyed and disabled. A level with every star shows the medal.
     */
    private void showLevelMenu() {
        int previous = screen;
        screen = 0;
        int itemCount = 13;
        startLoading(0);
        // 14 steps: the two fixed advances plus one per level.
        loadSteps = itemCount + 1;
        if (medalImage == null) {
            medalImage = ResourceLoader.loadImage(59);
        }
        menuScreen.show(0, itemCount, new Command[0]);
        MenuView.createList(itemCount, null, 28, 0, 0, 0, -1, -1, null);
        disabledItems = new boolean[itemCount];
        advanceLoading();
        advanceLoading();
        disabledItems[0] = false;
        for (int level = 0; level < 12; level++) {
            int style = 0;
            disabledItems[level + 1] = false;
            if (level > unlockedLevels) {
                style = 2;
                disabledItems[level + 1] = true;
            }
            Image icon = null;
            if (level == 0) {
                MenuView.setItem(0, null, ResourceLoader.getString(65), 0);
            }
            if (levelStars[level] == LEVEL_MAX_STARS[level] + 3) {
                icon = medalImage;
            }
            MenuView.setItem(level + 1, icon, ResourceLoader.getString(LEVEL_NAME_IDS[level]), style);
            ResourceLoader.close();
            advanceLoading();
        }
        nextScreen = 8;
        RecordStorage.setMenuId(13);
        canvas.setSoftKey(selectCommand, null);
        canvas.setSoftKey(quitCommand, null);
        screen = previous;
        MenuView.scroll(0);
        RecordStorage.setCounter(6, 1);
    }

    /**
     * Result screens: mode 1 shows one level's score breakdown and target, mode 2 records and
     * shows one player's level-12 score, and mode 3 ranks all players; a single player skips the
     * ranking and goes to the after-level menu.
     */
    private void showScore(int mode) {
        if (mode == 1) {
            pendingAction = 2;
            menuScreen.show(1, 0, null);
            MenuView.createText(null, 40, 1, 0, 0, -1, -1, null);
            totalScore = distanceScore + bonusScore + landingScore;
            int target = LEVEL_TARGETS[RecordStorage.getValue(12)];
            String text = ResourceLoader.getFormattedString(86, new String[]{String.valueOf(distanceScore), String.valueOf(bonusScore),
                    String.valueOf(landingScore), String.valueOf(totalScore)});
            String[] args = {String.valueOf(target)};
            MenuView.setMessage(text + "\\n\\n" + ResourceLoader.getFormattedString(87, args));
            RecordStorage.setMenuId(16);
        }
        if (mode == 2) {
            pendingAction = 3;
            menuScreen.show(1, 0, null);
            MenuView.createText(null, 40, 1, 0, 0, -1, -1, null);
            totalScore = distanceScore + bonusScore + landingScore;
            playerScores[currentPlayer] = totalScore;
            if (totalScore > bestScore) {
                bestScore = totalScore;
                bestPlayer = currentPlayer;
            }
            MenuView.setMessage(ResourceLoader.getFormattedString(86, new String[]{String.valueOf(distanceScore), String.valueOf(bonusScore),
                    String.valueOf(landingScore), String.valueOf(totalScore)}));
            RecordStorage.setMenuId(21);
        }
        if (mode == 3) {
            if (RecordStorage.getValue(13) == 1) {
                showAfterLevelMenu(2);
                return;
            }
            menuScreen.show(1, 0, null);
            MenuView.createText(null, 45, 1, 0, 0, -1, -1, null);
            // order the players by score
            int[] order = {0, 1, 2, 3};
            // Each later player is compared with every earlier slot and swapped in if higher,
            // which sorts from highest to lowest; scores 300 and 500 give the order 1, 0.
            for (int n = 1; n < RecordStorage.getValue(13); n++) {
                for (int m = 0; m < n; m++) {
                    if (playerScores[order[n]] > playerScores[order[m]]) {
                        order[n] ^= order[m];
                        order[m] ^= order[n];
                        order[n] ^= order[m];
                    }
                }
            }
            String text = ResourceLoader.getString(119).toUpperCase() + "\\n";
            for (int n = 0; n < RecordStorage.getValue(13); n++) {
                if (n != 0) {
                    text = text + "\\n";
                }
                int playerIndex = order[n];
                int score = playerScores[playerIndex];
                String[] args = {String.valueOf(playerIndex + 1), String.valueOf(score)};
                text = text + ResourceLoader.getFormattedString(109, args);
            }
            String[] args = {String.valueOf(bestPlayer + 1), String.valueOf(bestScore)};
            MenuView.setMessage(text + "\\n\\n" + ResourceLoader.getFormattedString(110, args));
            RecordStorage.setMenuId(22);
        }
        nextScreen = 8;
        canvas.setSoftKey(continueCommand, null);
        canvas.setSoftKey(quitCommand, null);
    }

    /**
     * After-level menus: type 1 offers next, retry, replay, trophies and the level list (without
     * next on the last level), type 2 retry and replay for one player, and type 3 next player or
     * results for several. A rank-up shows the trophy screen first and then returns here.
     */
    private void showAfterLevelMenu(int type) {
        pendingAction = 0;
        if (rankUp) {
            showTrophies(3);
            rankUp = false;
            return;
        }
        if (type == 1) {
            boolean hasNext = true;
            if (RecordStorage.getValue(12) == 11) {
                hasNext = false;
            }
            // Next is disabled unless the level just played is below the unlocked frontier; when
            // nothing was just unlocked the cursor starts on retry.
            int count = hasNext ? 5 : 4;
            MenuView.createList(count, null, 41, 0, 0, 0, -1, -1, null);
            disabledItems = new boolean[count];
            menuScreen.show(0, count, new Command[]{selectCommand, quitCommand});
            int index = 0;
            if (hasNext) {
                int style = 0;
                if (RecordStorage.getValue(12) == unlockedLevels) {
                    style = 2;
                    disabledItems[0] = true;
                }
                MenuView.setItem(index++, null, ResourceLoader.getString(66), style);
                if (!levelUnlocked) {
                    RecordStorage.selectedIndex = 1;
                    MenuView.scroll(0);
                }
            }
            MenuView.setItem(index++, null, ResourceLoader.getString(67), 0);
            MenuView.setItem(index++, null, ResourceLoader.getString(68), 0);
            MenuView.setItem(index++, null, ResourceLoader.getString(62), 0);
            MenuView.setItem(index++, null, ResourceLoader.getString(69), 0);
            nextScreen = 8;
            RecordStorage.setMenuId(17);
        } else if (type == 2) {
            int count = 2;
            MenuView.createList(count, null, 41, 0, 0, 0, -1, -1, null);
            menuScreen.show(0, count, new Command[]{selectCommand, quitCommand});
            disabledItems = new boolean[count];
            MenuView.setItem(0, null, ResourceLoader.getString(67), 0);
            MenuView.setItem(1, null, ResourceLoader.getString(68), 0);
            nextScreen = 8;
            RecordStorage.setMenuId(23);
        } else if (type == 3) {
            int count = 2;
            MenuView.createList(count, null, 41, 0, 0, 0, -1, -1, null);
            menuScreen.show(0, count, new Command[]{selectCommand, quitCommand});
            disabledItems = new boolean[count];
            // When every player has had a turn, the first item shows text 113 instead of text 70,
            // and selecting it shows the ranking.
            int textId = 70;
            if (currentPlayer >= RecordStorage.getValue(13)) {
                textId = 113;
            }
            MenuView.setItem(0, null, ResourceLoader.getString(textId), 0);
            MenuView.setItem(1, null, ResourceLoader.getString(68), 0);
            nextScreen = 8;
            RecordStorage.setMenuId(23);
        } else {
            canvas.setSoftKey(selectCommand, null);
            canvas.setSoftKey(quitCommand, null);
        }
        replaying = false;
    }

    /**
     * Opens the trophy screen through screen 6. Mode 1 comes from the level menu and mode 2 from
     * the after-level menu, both with Back; mode 3 follows a rank-up with Continue.
     */
    private void showTrophies(int mode) {
        pendingAction = 0;
        prepareScreen();
        screen = -1;
        nextScreen = 6;
        if (mode == 1) {
            RecordStorage.setMenuId(14);
            canvas.setSoftKey(backCommand, null);
        }
        if (mode == 2) {
            RecordStorage.setMenuId(18);
            canvas.setSoftKey(backCommand, null);
        }
        if (mode == 3) {
            RecordStorage.setMenuId(18);
            canvas.setSoftKey(continueCommand, null);
        }
    }

    /**
     * After a result, shows the all-levels finale once when all 12 levels are unlocked, then the
     * perfect-score finale, then the after-level menu; each finale flag is saved, so it never
     * repeats.
     */
    private void checkAllLevels() {
        clearSoftKeys();
        pendingAction = 0;
        if (unlockedLevels == 12 && !allLevelsShown) {
            prepareScreen();
            allLevelsShown = true;
            menuScreen.show(1, 0, new Command[]{continueCommand});
            MenuView.createText(null, 42, 1, 0, 0, -1, -1, null);
            MenuView.setMessage(ResourceLoader.getString(46));
            nextScreen = 8;
            RecordStorage.setMenuId(19);
            canvas.setSoftKey(continueCommand, null);
            currentMusic = -1;
            if (RecordStorage.getValue(3) == 0) {
                audioPlayer.pause();
                audioPlayer.playTrack(-2147483570, 1);
            }
            finaleImageShown = false;
        } else {
            checkPerfect();
        }
    }

    /**
     * 100 stars means every level at its maximum plus the objective.
     */
    private void checkPerfect() {
        if (totalStars() == 100 && !perfectShown) {
            prepareScreen();
            perfectShown = true;
            menuScreen.show(1, 0, new Command[]{continueCommand});
            MenuView.createText(null, 43, 1, 0, 0, -1, -1, null);
            MenuView.setMessage(ResourceLoader.getString(47));
            nextScreen = 8;
            RecordStorage.setMenuId(20);
            canvas.setSoftKey(continueCommand, null);
            currentMusic = -1;
            if (RecordStorage.getValue(3) == 0) {
                audioPlayer.pause();
                audioPlayer.playTrack(-2147483570, 1);
            }
            finaleImageShown = false;
        } else {
            showAfterLevelMenu(1);
        }
    }

    /**
     * Called when the game screen becomes active: creates the commands once, restores an open text
     * box and the assets when stored value 10 is 3, and acts on the menu the player came from.
     */
    public void onEnter() {
        createCommands();
        exitRequest = 0;
        if (RecordStorage.getValue(10) == 3) {
            if (MenuView.boxOpen) {
                MenuView.createTextBox(MenuView.boxX, MenuView.boxY, MenuView.boxWidth, MenuView.boxHeight, MenuView.boxColor, MenuView.boxStyle, MenuView.boxExtra);
                MenuView.setMessage(MenuView.boxText);
            } else {
                MenuView.close();
            }
            if (!assetsLoaded) {
                startLoading(1 | 4);
                int previous = screen;
                screen = 0;
                loadAssets();
                screen = previous;
            }
        }
        // Menu 10 resets the career and exits, menu 13 opens the level list, and menu 15 resumes
        // the music, restarts the level, or starts a fresh multiplayer round, depending on stored
        // value 10.
        switch (RecordStorage.getMenuId()) {
            case 10:
                resetCareer();
                screen = -1;
                nextScreen = -1;
                exitRequest = 1;
                break;
            case 13:
                nextScreen = 13;
                screen = -1;
                break;
            case 15:
                switch (RecordStorage.getValue(10)) {
                    case 3:
                        canvas.setSoftKey(quitCommand, quitImage);
                        if (RecordStorage.getValue(3) == 0) {
                            audioPlayer.playTrack(currentMusic, -1);
                        }
                        return;
                    case 5:
                        screen = -1;
                        nextScreen = 0;
                        levelReady = false;
                        onDestroy();
                        canvas.setSoftKey(quitCommand, quitImage);
                        RecordStorage.setValue(7, 0);
                        return;
                    case 6:
                        screen = -1;
                        nextScreen = 0;
                        levelReady = false;
                        bestScore = 0;
                        canvas.setSoftKey(quitCommand, quitImage);
                        currentPlayer = 0;
                        return;
                    default:
                        return;
                }
            default:
                break;
        }
    }

    /**
     * Acts on a request left by a handler, outside update and the key callbacks, then clears it.
     */
    public void tick() {
        switch (exitRequest) {
            case 1:
                clearSoftKeys();
                menuScreen.dispatch(1);
                if (RecordStorage.getValue(3) == 0) {
                    audioPlayer.pause();
                }
                targets = null;
                groundObjects = null;
                System.gc();
                break;
            case 2:
                if (lastCommand == quitCommand) {
                    prepareScreen();
                }
                clearSoftKeys();
                menuScreen.dispatch(2);
                if (RecordStorage.getValue(3) == 0) {
                    audioPlayer.pause();
                }
                break;
            case 3:
                RecordStorage.setScreenState(2);
                break;
            default:
                break;
        }
        exitRequest = 0;
    }

    /**
     * Draws the current screen: loading bar, game scene with award box, hint or replay frame,
     * trophy pages, framework menus, the intro box over the cannon, and the result box with its
     * grade image.
     */
    public void render(Graphics graphics, boolean fullRepaint) {
        graphics.setClip(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
        switch (screen) {
            case 0:
            case 6:
                {
                    // Nothing is drawn before startLoading has set the expected step count.
                    if (loadSteps == 0) {
                        return;
                    }
                    graphics.setColor(7169638);
                    graphics.fillRect(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
                    // The bar fill is progress times the inner width divided by steps; 5 of 10
                    // steps on a 176 px screen fills 80 px.
                    int barWidth = loadProgress * (GameMIDlet.screenWidth - 14 - 2) / loadSteps;
                    graphics.setColor(16777215);
                    graphics.drawRect(7, GameMIDlet.screenHeight - 7 - 4, GameMIDlet.screenWidth - 14 - 1, 4);
                    graphics.setColor(16771910);
                    graphics.fillRect(8, GameMIDlet.screenHeight - 7 - 3, barWidth, 3);
                    break;
                }
            case 1:
            case 3:
            case 4:
            case 5:
            case 11:
                // The scene draws only after assets and the level exist, so a half-loaded level is
                // never drawn.
                if (assetsLoaded && levelReady) {
                    if (screen == 4 && awardState == 1) {
                        graphics.setColor(16777215);
                        graphics.fillRect(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
                    } else {
                        // Background objects go under the ball and foreground objects over it; the
                        // cannon is drawn only while the camera is near the start.
                        if (shakeTimer > 0) {
                            graphics.translate((random(3) - 1) * 2, (random(3) - 1) * 2);
                        }
                        drawBackground(graphics);
                        drawTargets(graphics, true);
                        drawGroundObjects(graphics, true);
                        drawPlayer(graphics);
                        if (cameraX < 60) {
                            drawCannon(graphics);
                        }
                        drawTargets(graphics, false);
                        drawGroundObjects(graphics, false);
                        if (!replaying) {
                            drawHud(graphics);
                        }
                    }
                    // The award box is 51 by 56, centred at four fifths of the screen height but
                    // never above y 15, with the points drawn above it.
                    if (screen == 4) {
                        if (awardState == 2 || awardState == 3) {
                            int boxX = (GameMIDlet.screenWidth - 51) / 2;
                            int boxY = GameMIDlet.screenHeight * 4 / 5 - 56;
                            if (boxY < 15) {
                                boxY = 15;
                            }
                            graphics.setColor(16777215);
                            graphics.fillRect(boxX + 1, boxY + 1, 49, 54);
                            graphics.setColor(6579300);
                            graphics.drawRect(boxX, boxY, 50, 55);
                            Image image = trophyImages[awardTrophy];
                            if (image == null) {
                                image = trophyImages[0];
                            }
                            if (image != null) {
                                int inset = (51 - image.getWidth()) / 2;
                                graphics.drawImage(image, boxX + inset, boxY + inset, Graphics.TOP | Graphics.LEFT);
                            }
                            drawNumber(graphics, awardPoints, GameMIDlet.screenWidth / 2, boxY - 1, Graphics.HCENTER | Graphics.BOTTOM);
                        }
                        // Tells update that this award step has been shown.
                        awardDrawn = true;
                    }
                    if (screen == 11) {
                        RecordStorage.resumed = true;
                        MenuView.scroll(0);
                        MenuView.paint(graphics);
                    }
                    if (replaying) {
                        drawReplayFrame(graphics);
                    }
                    break;
                }
                return;
            case 7:
                {
                    graphics.setColor(7169638);
                    graphics.fillRect(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
                    int top = 17;
                    // Rank pages are centred lines of text; trophy pages draw each entry as a
                    // framed box with its image, or a grey locked label, beside the wrapped text,
                    // centred as a block.
                    if (pageGroup == 0) {
                        String[] lines = rankPages[page];
                        graphics.setColor(16777215);
                        graphics.setFont(smallFont);
                        int y = top + (pageAreaHeight - lines.length * smallFont.getHeight()) / 2;
                        int x = GameMIDlet.screenWidth / 2;
                        for (int n = 0; n < lines.length; n++) {
                            graphics.drawString(lines[n], x, y, Graphics.HCENTER | Graphics.TOP);
                            y += smallFont.getHeight();
                        }
                    } else {
                        int y = top + (pageAreaHeight - pageHeight[page]) / 2;
                        int first = 0;
                        if (page > 0) {
                            first = pageLastItem[page - 1] + 1;
                        }
                        int last = pageLastItem[page];
                        for (int n = first; n <= last; n++) {
                            boolean earned = trophiesEarned[n];
                            String[] lines;
                            if (earned) {
                                lines = trophyTexts[n];
                            } else {
                                lines = lockedTrophyText;
                            }
                            int left = 7;
                            int boxWidth = GameMIDlet.screenWidth - 14;
                            int width = trophyImages[0].getWidth();
                            int height = trophyImages[0].getHeight();
                            int boxHeight = Math.max(height + 7, 10 + smallFont.getHeight() * lines.length);
                            graphics.setColor(16777215);
                            graphics.drawRoundRect(left, y, boxWidth - 1, boxHeight - 1, 2, 2);
                            graphics.fillRect(left + 1, y + 1, width + 3, boxHeight - 2);
                            if (earned) {
                                Image image = trophyImages[n];
                                if (image == null) {
                                    image = trophyImages[0];
                                }
                                graphics.drawImage(image, left + 2, y + 2, Graphics.TOP | Graphics.LEFT);
                            } else {
                                graphics.setColor(9868950);
                                graphics.fillRect(left + 2, y + 2, width, height);
                                graphics.setColor(0);
                                graphics.setFont(titleFont);
                                graphics.drawString(lockedLabel, left + 2 + width / 2, y + 2 + (height - titleFont.getHeight()) / 2,
                                        Graphics.HCENTER | Graphics.TOP);
                            }
                            graphics.setColor(11291207);
                            int textLeft = width + 4;
                            graphics.fillRect(left + textLeft, y + 1, boxWidth - textLeft - 1, boxHeight - 2);
                            graphics.setColor(16777215);
                            graphics.setFont(smallFont);
                            int textY = y + 1 + 5;
                            for (int m = 0; m < lines.length; m++) {
                                graphics.drawString(lines[m], left + textLeft + 7, textY, Graphics.TOP | Graphics.LEFT);
                                textY += smallFont.getHeight();
                            }
                            y += boxHeight + 5;
                        }
                    }
                    // The arrow image holds two 12 px cells stacked: clipping at the arrow
                    // position shows the top cell for up, and drawing 12 px higher shows the lower
                    // cell for down.
                    if (canScrollUp) {
                        int arrowX = GameMIDlet.screenWidth / 2 - 6;
                        int arrowY = 5;
                        graphics.setClip(arrowX, arrowY, 12, 12);
                        graphics.drawImage(arrowImage, arrowX, arrowY, Graphics.TOP | Graphics.LEFT);
                    }
                    if (canScrollDown) {
                        int arrowX = GameMIDlet.screenWidth / 2 - 6;
                        int arrowY = GameMIDlet.screenHeight - 20 - 5 - 12;
                        graphics.setClip(arrowX, arrowY, 12, 12);
                        graphics.drawImage(arrowImage, arrowX, arrowY - 12, Graphics.TOP | Graphics.LEFT);
                    }
                    graphics.setClip(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
                    break;
                }
            // Framework menu screens; a finale menu also draws its full-screen image once the
            // player has asked for it.
            case 8:
                graphics.setColor(7169638);
                graphics.fillRect(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
                RecordStorage.resumed = true;
                MenuView.paint(graphics);
                if (finaleImageShown) {
                    Image image = null;
                    if (RecordStorage.getMenuId() == 19) {
                        image = allLevelsImage;
                    } else if (RecordStorage.getMenuId() == 20) {
                        image = perfectImage;
                    }
                    if (image != null) {
                        graphics.drawImage(image, GameMIDlet.screenWidth / 2, GameMIDlet.screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
                    }
                }
                break;
            case 9:
                drawBackground(graphics);
                drawCannon(graphics);
                RecordStorage.resumed = true;
                MenuView.scroll(0);
                MenuView.paint(graphics);
                break;
            case 10:
                drawBackground(graphics);
                RecordStorage.resumed = true;
                MenuView.scroll(0);
                MenuView.paint(graphics);
                if (resultRankImage != null) {
                    int x = 15;
                    int y = GameMIDlet.screenHeight - 7;
                    graphics.drawImage(resultRankImage, x, y, Graphics.BOTTOM | Graphics.LEFT);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Draws the sky as two 48-band gradients of 4 px each up from the horizon, with a solid deep
     * colour above, then the static horizon images, hills scrolling at 1/7 of the camera speed,
     * and the ground strip scrolling at full speed.
     */
    private void drawBackground(Graphics graphics) {
        int groundY = GameMIDlet.screenHeight + cameraY;
        int hillY = groundY - groundStrip.getHeight();
        int horizon = hillY;
        if (hillImage != null) {
            horizon -= hillImage.getHeight();
        }
        // sky gradient in bands of 4 pixels
        int color = (colorFrom[0] << 16) + (colorFrom[1] << 8) + colorFrom[2];
        // Each channel's step is its difference divided by 48 and the three are packed into one
        // int, so 48 bands of 4 px reach the second colour 192 px up.
        int colorStep = ((colorFrom[0] - colorTo[0]) / 48 << 16) + ((colorFrom[1] - colorTo[1]) / 48 << 8)
                + (colorFrom[2] - colorTo[2]) / 48;
        // Bands below the bottom of the screen are skipped, with the colour moved forward by the
        // same number of bands.
        int skip = (horizon - GameMIDlet.screenHeight) / 4 * 4;
        int row = 0;
        if (row < skip) {
            row = skip;
            color -= colorStep * (skip / 4);
        }
        for (; row < 192 && horizon - row > 0; row += 4) {
            int y = horizon - row;
            graphics.setColor(color);
            graphics.fillRect(0, y - 4, GameMIDlet.screenWidth, 4);
            color -= colorStep;
        }
        int upperColor = (colorTo[0] << 16) + (colorTo[1] << 8) + colorTo[2];
        int upperStep = ((colorTo[0] - colorDeep[0]) / 48 << 16) + ((colorTo[1] - colorDeep[1]) / 48 << 8)
                + (colorTo[2] - colorDeep[2]) / 48;
        int upperRow = 192;
        if (upperRow < skip) {
            upperRow = skip;
            upperColor -= upperStep * ((skip - 192) / 4);
        }
        for (; upperRow < 384 && horizon - upperRow > 0; upperRow += 4) {
            int y = horizon - upperRow;
            graphics.setColor(upperColor);
            graphics.fillRect(0, y - 4, GameMIDlet.screenWidth, 4);
            upperColor -= upperStep;
        }
        // Above 384 px the sky is one flat colour, filled in a single rectangle.
        int rest = horizon - 384;
        if (rest > 0) {
            graphics.setColor(colorDeep[0], colorDeep[1], colorDeep[2]);
            graphics.fillRect(0, 0, GameMIDlet.screenWidth, rest);
        }
        int hillWidth = hillImage != null ? hillImage.getWidth() : 2;
        int stripWidth = groundStrip.getWidth();
        int horizonX = 0;
        int hillX = -(cameraX / 7 % hillWidth);
        int stripX = -(cameraX % stripWidth);
        if (horizonImage != null) {
            for (; horizonX < GameMIDlet.screenWidth; horizonX += horizonImage.getWidth()) {
                graphics.drawImage(horizonImage, horizonX, horizon, Graphics.BOTTOM | Graphics.LEFT);
                graphics.drawImage(horizonImage2, horizonX + 47, horizon - horizonImage.getHeight(), Graphics.BOTTOM | Graphics.LEFT);
            }
        }
        if (hillImage != null) {
            for (; hillX < GameMIDlet.screenWidth; hillX += hillWidth) {
                graphics.drawImage(hillImage, hillX, hillY, Graphics.BOTTOM | Graphics.LEFT);
            }
        }
        for (; stripX < GameMIDlet.screenWidth; stripX += stripWidth) {
            graphics.drawImage(groundStrip, stripX, groundY, Graphics.BOTTOM | Graphics.LEFT);
        }
    }

    /**
     * Draws the ball with a frame chosen by its climb angle and state, then the smoke puffs,
     * sparks around the ball while any puff lives, and the landing debris.
     */
    private void drawPlayer(Graphics graphics) {
        int x = player.getScreenX();
        int y = GameMIDlet.screenHeight - player.getScreenY();
        int slope = 0;
        // slope is 100 * vy / vx; for example, vx 1000 and vy 700 gives 70, which selects frame 1
        // (climbing steeply), and steeper climbs or dives pick the outer frames.
        if (player.velX != 0) {
            slope = 100 * player.velY / player.velX;
        }
        int frame;
        if (slope > 200) {
            frame = 0;
        } else if (slope > 60) {
            frame = 1;
        } else if (slope > 30) {
            frame = 2;
        } else if (slope > -10) {
            frame = 3;
        } else if (slope > -60) {
            frame = 4;
        } else if (slope > -200) {
            frame = 5;
        } else {
            frame = 6;
        }
        Image image = null;
        // Boosting flickers between the boost and flight images every 200 ms of the body's time.
        if (player.state == 1 || player.state == 2) {
            image = flightImages[frame];
            if (player.state == 1 && (player.elapsedTime / 200 & 1) == 0 && boostImages[0] != null) {
                image = boostImages[frame];
            }
        }
        if (player.state == 3) {
            image = inCannonImage;
        } else if (player.state == 4) {
            image = landedImage;
        } else if (player.state == 7) {
            image = caughtImage;
        }
        if (image != null) {
            graphics.drawImage(image, x - cameraX, y + cameraY, Graphics.HCENTER | Graphics.VCENTER);
        }
        // In the haystack the bottom 16 px of the image are clipped so the ball looks sunk in.
        if (player.state == 5) {
            Image caught = caughtImage;
            int clipX = graphics.getClipX();
            int clipY = graphics.getClipY();
            int clipWidth = graphics.getClipWidth();
            int clipHeight = graphics.getClipHeight();
            int drawX = x - cameraX + 4;
            int drawY = y + cameraY;
            graphics.setClip(drawX - caught.getWidth() / 2, drawY - caught.getHeight() / 2, caught.getWidth(),
                    caught.getHeight() - 16);
            graphics.drawImage(caught, drawX, drawY, Graphics.HCENTER | Graphics.VCENTER);
            graphics.setClip(clipX, clipY, clipWidth, clipHeight);
        }
        // In a net the ball is clipped to its own box and drawn 9 px forward, with the net's front
        // image drawn over it.
        if (player.state == 6) {
            Image body;
            if ((player.elapsedTime / 200 & 1) == 0 && boostImages[0] != null) {
                body = boostImages[4];
            } else {
                body = flightImages[4];
            }
            int clipX = graphics.getClipX();
            int clipY = graphics.getClipY();
            int clipWidth = graphics.getClipWidth();
            int clipHeight = graphics.getClipHeight();
            int drawX = x - cameraX;
            int drawY = y + cameraY;
            graphics.setClip(drawX - body.getWidth() / 2, drawY - body.getHeight() / 2, body.getWidth(),
                    body.getHeight());
            graphics.drawImage(body, drawX + 9, drawY, Graphics.HCENTER | Graphics.VCENTER);
            graphics.setClip(clipX, clipY, clipWidth, clipHeight);
            graphics.drawImage(netFrontImage, drawX + 17, drawY, Graphics.HCENTER | Graphics.VCENTER);
        }
        boolean anyPuff = false;
        // life * 3 / 1000 picks the image: 667 to 999 and 0 to 333 use the first smoke image, 334
        // to 666 the second, and lives of 1000 and above draw nothing.
        for (int n = 0; n < 10; n++) {
            if (puffLife[n] > 0) {
                int puffFrame = puffLife[n] * 3 / 1000;
                Image puff = null;
                if (puffFrame == 1) {
                    puff = smokeImage2;
                } else if (puffFrame == 0 || puffFrame == 2) {
                    puff = smokeImage;
                }
                if (puff != null) {
                    graphics.drawImage(puff, puffX[n] - cameraX, GameMIDlet.screenHeight - (puffY[n] >> 10) + cameraY, Graphics.HCENTER | Graphics.VCENTER);
                }
                anyPuff = true;
            }
        }
        if (anyPuff) {
            for (int n = 0; n < sparkCount; n++) {
                int sparkX = player.getScreenX() + player.width / 2 + random(21) - 10;
                int sparkY = player.getScreenY() + random(21) - 10;
                int drawX = sparkX - cameraX;
                int drawY = GameMIDlet.screenHeight - sparkY + cameraY;
                graphics.drawImage(sparkImage, drawX, drawY, Graphics.HCENTER | Graphics.VCENTER);
            }
        }
        for (int n = 0; n < 5; n++) {
            if (debris[n].active) {
                int drawX = debris[n].getScreenX() - cameraX;
                int drawY = GameMIDlet.screenHeight - debris[n].getScreenY() + cameraY;
                graphics.drawImage(sparkImage, drawX, drawY, Graphics.HCENTER | Graphics.VCENTER);
            }
        }
    }

    /**
     * Draws the visible sky objects whose layer matches, from right to left so left objects
     * overlap right ones, plus the lightning bolt, the falling propeller and the towed kite in the
     * foreground pass.
     */
    private void drawTargets(Graphics graphics, boolean background) {
        if (lightningActive && !background) {
            int savedSeed = randomSeed;
            // keep the bolt shape still while the award is shown
            if (screen == 4) {
                // During the award the scene is frozen, so seeding from the ball's height redraws
                // the same bolt each frame; the saved seed is put back so game randomness
                // continues.
                setSeed(player.posY);
            }
            int startX = lightningX - cameraX;
            int startY = GameMIDlet.screenHeight - lightningY + cameraY;
            graphics.setColor(16776960);
            int endX = startX + random(9);
            int endY = startY + 45;
            int midX = (startX + endX >> 1) + random(13) - 6;
            int midY = (startY + endY >> 1) + random(13) - 6;
            int forkX = endX + midX >> 1;
            int forkY = endY + midY >> 1;
            int forkEndX = forkX + random(23) - 11;
            int forkEndY = forkY + random(23) - 11;
            graphics.drawLine(startX, startY, midX, midY);
            graphics.drawLine(midX, midY, endX, endY);
            graphics.drawLine(forkX, forkY, forkEndX, forkEndY);
            graphics.drawLine(startX + 1, startY, midX + 1, midY);
            graphics.drawLine(midX + 1, midY, endX + 1, endY);
            graphics.drawLine(forkX + 1, forkY, forkEndX + 1, forkEndY);
            if (screen == 4) {
                setSeed(savedSeed);
            }
        }
        for (int n = targetEnd - 1; n >= firstTarget; n--) {
            PhysicsBody body = targets[n];
            if (body.background == background) {
                int x = body.getScreenX() - cameraX;
                int y = GameMIDlet.screenHeight - body.getScreenY() + cameraY;
                int type = body.kind;
                int time = body.elapsedTime;
                Image image = null;
                switch (type) {
                    case 2:
                        image = cloudImage;
                        break;
                    case 3:
                        image = (time / 400 & 1) == 0 ? birdImage : birdFlapImage;
                        if (body.accelY != 0) {
                            image = birdHitImage;
                        }
                        break;
                    case 11:
                        {
                            x -= birdImage.getWidth();
                            y -= birdImage.getHeight();
                            int scale = 1000;
                            // Each flock bird bobs on a triangle wave with its own period (about
                            // 7.7, 6.7 and 5.9 s) and an amplitude up to twice the bird's height,
                            // and flaps at its own rate.
                            int bob1 = Math.abs(50000 - (time & 0xffffff) * 13 % 100000) * birdImage.getHeight() * scale / 1000 / 25000;
                            int bob2 = Math.abs(50000 - (time & 0xffffff) * 15 % 100000) * birdImage.getHeight() * scale / 1000 / 25000;
                            int bob3 = Math.abs(50000 - (time & 0xffffff) * 17 % 100000) * birdImage.getHeight() * scale / 1000 / 25000;
                            Image bird1 = (time / 400 & 1) == 0 ? birdImage : birdFlapImage;
                            Image bird2 = (time / 450 & 1) == 0 ? birdImage : birdFlapImage;
                            Image bird3 = (time / 490 & 1) == 0 ? birdImage : birdFlapImage;
                            graphics.drawImage(bird1, x, y + bob1, Graphics.VCENTER | Graphics.LEFT);
                            graphics.drawImage(bird2, x + birdImage.getWidth() / 2, y + bob2, Graphics.VCENTER | Graphics.LEFT);
                            graphics.drawImage(bird3, x + birdImage.getWidth(), y + bob3, Graphics.VCENTER | Graphics.LEFT);
                            break;
                        }
                    case 12:
                        image = stormImage;
                        break;
                    case 13:
                        {
                            if (body.active) {
                                image = kiteImage;
                                if (kiteTailImage != null) {
                                    graphics.drawImage((time / 400 & 1) == 0 ? kiteTailImage : kiteTailImage2, x - 3, y + 7, Graphics.TOP | Graphics.RIGHT);
                                }
                            }
                            graphics.setColor(8355711);
                            graphics.drawLine(x, y, x + 50, GameMIDlet.screenHeight + 10 + cameraY);
                            break;
                        }
                    case 14:
                        image = cargoImage;
                        if (parachuteImage != null) {
                            // The parachute hangs above the crate, and its three lines meet the
                            // crate, which swings up to a quarter of its width left or right.
                            int chuteY = y - body.height / 2 - parachuteImage.getHeight() + 2;
                            graphics.drawImage(parachuteImage, x, chuteY, Graphics.HCENTER | Graphics.BOTTOM);
                            int leftLine = x - parachuteImage.getWidth() / 2 + 1;
                            int middleLine = x;
                            int rightLine = x + parachuteImage.getWidth() / 2 - 1;
                            graphics.setColor(6246207);
                            x += (Math.abs(5000 - (time & 0xffffff) * 7 % 10000) - 2500) * image.getWidth() / 10000;
                            graphics.drawLine(leftLine, chuteY, x, y + body.height / 2);
                            graphics.drawLine(middleLine, chuteY, x, y + body.height / 2);
                            graphics.drawLine(rightLine, chuteY, x, y + body.height / 2);
                        }
                        if (!body.active) {
                            // After a hit the crate drops time * (time + 100) / 10000 px; 1000 ms
                            // after the hit that is 110 px.
                            y += time * (time + 100) / 10000;
                        }
                        break;
                    case 15:
                        image = balloonImage;
                        break;
                    case 16:
                        image = planeImage;
                        if (body.active) {
                            int bladeX = x - planeImage.getWidth() / 2 + 14;
                            int bladeX2 = bladeX + 4;
                            int bladeY = y - planeImage.getHeight() / 2 + 1;
                            // The blade length runs 0 to 12 and back every 500 ms, which looks
                            // like a spinning propeller.
                            int bladeLength = Math.abs(250 - (time & 0xffffff) % 500) / 20;
                            graphics.setColor(4144959);
                            graphics.drawLine(bladeX, bladeY, bladeX - bladeLength, bladeY);
                            graphics.drawLine(bladeX2, bladeY, bladeX2 + bladeLength, bladeY);
                        }
                        break;
                    default:
                        break;
                }
                if (image != null) {
                    graphics.drawImage(image, x, y, Graphics.HCENTER | Graphics.VCENTER);
                }
            }
        }
        if (propellerSprite != null && propellerSprite.active) {
            int x = propellerSprite.getScreenX() - cameraX;
            int y = GameMIDlet.screenHeight - propellerSprite.getScreenY() + cameraY;
            int time = propellerSprite.elapsedTime;
            int bladeX = x - planeImage.getWidth() / 2 + 10;
            int bladeX2 = bladeX + 1;
            int bladeY = y - planeImage.getHeight() / 2 + 1;
            int bladeLength = Math.abs(250 - (time & 0xffffff) % 500) / 20 + 1;
            graphics.setColor(4144959);
            graphics.drawLine(bladeX, bladeY, bladeX - bladeLength, bladeY);
            graphics.drawLine(bladeX2, bladeY, bladeX2 + bladeLength, bladeY);
        }
        if (towedSprite != null && towedSprite.active) {
            int x = towedSprite.getScreenX() - cameraX;
            int y = GameMIDlet.screenHeight - towedSprite.getScreenY() + cameraY;
            if (kiteTailImage != null) {
                graphics.drawImage((player.elapsedTime / 400 & 1) == 0 ? kiteTailImage : kiteTailImage2, x - 3, y + 7, Graphics.TOP | Graphics.RIGHT);
            }
            graphics.drawImage(kiteImage, x, y, Graphics.HCENTER | Graphics.VCENTER);
        }
    }

    /**
     * Draws the visible ground objects of one layer from right to left, with poles for the nets
     * and a row of four crates.
     */
    private void drawGroundObjects(Graphics graphics, boolean background) {
        for (int n = groundObjectEnd - 1; n >= firstGroundObject; n--) {
            PhysicsBody body = groundObjects[n];
            if (body.background == background) {
                int x = body.getScreenX() - cameraX;
                int y = GameMIDlet.screenHeight - body.getScreenY() + cameraY;
                int type = body.kind;
                Image image = null;
                switch (type) {
                    case 21:
                        image = haystackImage;
                        break;
                    case 22:
                        {
                            image = netImage;
                            int poleX = x - 1;
                            int poleY = y;
                            graphics.setColor(8092539);
                            graphics.drawLine(poleX, poleY, poleX, poleY + 33);
                            graphics.setColor(5921370);
                            graphics.drawLine(poleX + 1, poleY, poleX + 1, poleY + 33);
                            break;
                        }
                    case 23:
                        {
                            image = tallNetImage;
                            // A tall net has two poles: the front one at its right edge and the
                            // rear one 18 px higher and most of a width to the left.
                            int poleX = x + (image.getWidth() + 1) / 2 - 1;
                            int poleY = y;
                            graphics.setColor(8092539);
                            graphics.drawLine(poleX, poleY, poleX, poleY + 45 + 9);
                            graphics.setColor(5921370);
                            graphics.drawLine(poleX + 1, poleY, poleX + 1, poleY + 45 + 9);
                            int poleX2 = poleX - (image.getWidth() - 3);
                            poleY -= 18;
                            graphics.setColor(8092539);
                            graphics.drawLine(poleX2, poleY, poleX2, poleY + 45 + 9);
                            graphics.setColor(5921370);
                            graphics.drawLine(poleX2 + 1, poleY, poleX2 + 1, poleY + 45 + 9);
                            break;
                        }
                    case 24:
                        {
                            int width = body.width;
                            // Crates are drawn right to left, so each one overlaps the next; a set
                            // state bit shows that crate broken.
                            for (int m = 3; m >= 0; m--) {
                                Image crate = crateImage;
                                if ((body.state & 1 << m) > 0 && brokenCrateImage != null) {
                                    crate = brokenCrateImage;
                                }
                                graphics.drawImage(crate, x - width / 2 + m * 19, y, Graphics.BOTTOM | Graphics.LEFT);
                            }
                            break;
                        }
                    case 25:
                        image = treeImage;
                        break;
                    case 26:
                        image = wagonImage;
                        break;
                    default:
                        break;
                }
                if (image != null) {
                    graphics.drawImage(image, x, y, Graphics.HCENTER | Graphics.BOTTOM);
                }
            }
        }
    }

    /**
     * Draws the starting wall (four rows of three overlapping bricks), the cannon base, and a
     * barrel shaded from white to black, rotated about the same pivot the aiming code uses.
     */
    private void drawCannon(Graphics graphics) {
        int x = -cameraX;
        int y = GameMIDlet.screenHeight + cameraY;
        int row = 0;
        while (row < 4) {
            int wallX = x;
            int column = 0;
            while (column < 3) {
                graphics.drawImage(wallImage, wallX, y, Graphics.BOTTOM | Graphics.LEFT);
                column++;
                wallX += wallImage.getWidth() - 2;
            }
            row++;
            y -= wallImage.getHeight();
        }
        graphics.drawImage(cannonBase, x, y, Graphics.BOTTOM | Graphics.LEFT);
        int pivotX = 22;
        // The pivot matches the aiming code in updateFlight, so the ball sits on the barrel's
        // axis.
        int pivotY = wallImage.getHeight() * 4 + cannonBase.getHeight() + 25;
        int angle = cannonAngle * 4096 / 262144;
        int barrelX = cosine(angle) * 45;
        int barrelY = sine(angle) * 45;
        int sideX = sine(angle) * 7;
        int sideY = cosine(angle) * 7;
        int centerX = pivotX - cameraX;
        int centerY = GameMIDlet.screenHeight - pivotY + cameraY;
        // The barrel is a strip 45 long and 7 to one side of the axis: the back edge runs through
        // the pivot and the front edge is the line from front to front2.
        int backX = centerX - sideX / 65536;
        int backY = centerY - sideY / 65536;
        int frontX = centerX + (barrelX - sideX) / 65536;
        int frontY = centerY - (barrelY + sideY) / 65536;
        int frontX2 = centerX + (barrelX + sideX) / 65536;
        int frontY2 = centerY - (barrelY - sideY) / 65536;
        int spanX = frontX2 - frontX;
        int spanY = frontY2 - frontY;
        int lineX = frontX;
        int lineY = frontY;
        int lineX2 = backX;
        int lineY2 = backY;
        int red = 255;
        int green = 255;
        int blue = 255;
        int endRed = 0;
        int endGreen = 0;
        int endBlue = 0;
        // fill the barrel with lines shading from white to black
        int steps = Math.abs(spanX) + Math.abs(spanY);
        int stepRed = (endRed - red) / steps;
        int stepGreen = (endGreen - green) / steps;
        int stepBlue = (endBlue - blue) / steps;
        for (int n = 0; n < steps; n++) {
            graphics.setColor(red, green, blue);
            red += stepRed;
            green += stepGreen;
            blue += stepBlue;
            graphics.drawLine(lineX, lineY, lineX2, lineY2);
            // Walks the lines from front to front2 one pixel at a time, choosing x or y by
            // comparing cross products of the span and the remaining distance, so the walk stays
            // on the front edge; each line is drawn parallel to the barrel.
            int restX = frontX2 - lineX;
            int restY = frontY2 - lineY;
            int crossA = spanX * restY;
            int crossB = restX * spanY;
            if (crossA < crossB) {
                lineX++;
                lineX2++;
            } else if (crossA > crossB) {
                lineY++;
                lineY2++;
            } else if (restX > restY) {
                lineX++;
                lineX2++;
            } else {
                lineY++;
                lineY2++;
            }
        }
        graphics.drawImage(aimMarker, centerX, centerY + 8, Graphics.HCENTER | Graphics.VCENTER);
    }

    /**
     * Draws a number with the digit images, one pixel apart. For right or centre anchors the first
     * pass measures the width and finds the top power of ten; for 1500 it finds divisor 1000 and
     * draws 1, 5, 0, 0.
     */
    private void drawNumber(Graphics graphics, int value, int x, int y, int anchor) {
        int divisor = 1;
        boolean started = false;
        if ((anchor & Graphics.LEFT) == 0) {
            int width = 0;
            int probe = 1;
            int rest = value;
            while (probe > 0) {
                int digit = rest / probe;
                if (digit >= 10) {
                    probe *= 10;
                    divisor = probe;
                    continue;
                }
                if (digit > 0 || probe == 1) {
                    started = true;
                }
                if (started) {
                    width += digitImages[digit].getWidth() + 1;
                    rest -= digit * probe;
                }
                probe /= 10;
            }
            if ((anchor & Graphics.RIGHT) > 0) {
                x -= width;
            }
            if ((anchor & Graphics.HCENTER) > 0) {
                x -= width / 2;
            }
        }
        // Digit images are taken as 9 px tall for bottom and centre anchoring.
        int height = 9;
        if ((anchor & Graphics.BOTTOM) > 0) {
            y -= height;
        }
        if ((anchor & Graphics.VCENTER) > 0) {
            y -= height / 2;
        }
        // Leading zeros are skipped, but a zero is drawn once a digit has started and always in
        // the ones place, so 0 shows as one digit.
        while (divisor > 0) {
            int digit = value / divisor;
            if (digit >= 10) {
                divisor *= 10;
                continue;
            }
            if (digit > 0 || divisor == 1) {
                started = true;
            }
            if (started) {
                graphics.drawImage(digitImages[digit], x, y, Graphics.TOP | Graphics.LEFT);
                x += digitImages[digit].getWidth() + 1;
                value -= digit * divisor;
            }
            divisor /= 10;
        }
    }

    /**
     * Draws the score at the top right and a fuel bar across the rest of the top, filled in
     * proportion to fuel and in a different colour while boosting, plus the rising score popup.
     */
    private void drawHud(Graphics graphics) {
        int barWidth = GameMIDlet.screenWidth - 7 - 3 - 40 - 7;
        drawNumber(graphics, totalScore, GameMIDlet.screenWidth - 7, 7, Graphics.TOP | Graphics.RIGHT);
        graphics.setColor(0);
        graphics.drawRect(7, 7, barWidth, 5);
        // For example, half the fuel (2000) on a 119 px bar fills 59 px; the fill starts 2 px
        // inside the frame.
        int fill = fuel * barWidth / 4000;
        graphics.setColor(16777215);
        if (player.state == 1) {
            graphics.setColor(16711680);
        }
        graphics.fillRect(9, 9, fill - 4 + 1, 2);
        if (popupTimer > 0) {
            int popupX = 45;
            int y = popupY >> 8;
            drawNumber(graphics, popupPoints, popupX, y, Graphics.HCENTER | Graphics.BOTTOM);
        }
    }

    /**
     * Draws the replay letterbox, 35 px bands at the top and bottom with thin side bars and corner
     * ticks, a blinking replay label, and a minutes:seconds:hundredths clock.
     */
    private void drawReplayFrame(Graphics graphics) {
        graphics.setColor(0);
        graphics.drawRect(0, 35, 1, GameMIDlet.screenHeight - 70 - 1);
        graphics.drawRect(GameMIDlet.screenWidth - 2, 35, 1, GameMIDlet.screenHeight - 70 - 1);
        graphics.fillRect(0, 0, GameMIDlet.screenWidth, 35);
        graphics.fillRect(0, GameMIDlet.screenHeight - 35, GameMIDlet.screenWidth, 35);
        graphics.drawLine(2, 35, 5, 35);
        graphics.drawLine(2, 36, 2, 38);
        graphics.drawLine(GameMIDlet.screenWidth - 3, 35, GameMIDlet.screenWidth - 6, 35);
        graphics.drawLine(GameMIDlet.screenWidth - 3, 36, GameMIDlet.screenWidth - 3, 38);
        graphics.drawLine(2, GameMIDlet.screenHeight - 35 - 1, 5, GameMIDlet.screenHeight - 35 - 1);
        graphics.drawLine(2, GameMIDlet.screenHeight - 35 - 2, 2, GameMIDlet.screenHeight - 35 - 4);
        graphics.drawLine(GameMIDlet.screenWidth - 3, GameMIDlet.screenHeight - 35 - 1, GameMIDlet.screenWidth - 6, GameMIDlet.screenHeight - 35 - 1);
        graphics.drawLine(GameMIDlet.screenWidth - 3, GameMIDlet.screenHeight - 35 - 2, GameMIDlet.screenWidth - 3, GameMIDlet.screenHeight - 35 - 4);
        graphics.setFont(smallFont);
        int halfHeight = smallFont.getHeight() / 2;
        // the label blinks
        if ((replayClock & 0x400) == 0) {
            graphics.drawString(replayLabel, 8, 41, Graphics.TOP | Graphics.LEFT);
        }
        // For example, 75430 ms reads 01:15:43.
        int minutes = replayClock / 60000;
        int seconds = replayClock % 60000 / 1000;
        int hundredths = replayClock % 1000 / 10;
        int minuteTens = minutes / 10;
        int minuteOnes = minutes % 10;
        int secondTens = seconds / 10;
        int secondOnes = seconds % 10;
        int hundredthTens = hundredths / 10;
        int hundredthOnes = hundredths % 10;
        // The clock is right-aligned using the width of digit 0 for every digit, so it does not
        // jitter as digits change.
        int digitWidth = smallFont.substringWidth(clockDigits, 0, 1);
        int colonWidth = smallFont.substringWidth(clockDigits, 10, 1);
        int x = GameMIDlet.screenWidth - 2 - 6 - (digitWidth * 6 + colonWidth * 2);
        int y = 41;
        graphics.drawSubstring(clockDigits, minuteTens, 1, x, y, Graphics.TOP | Graphics.LEFT);
        x += digitWidth;
        graphics.drawSubstring(clockDigits, minuteOnes, 1, x, y, Graphics.TOP | Graphics.LEFT);
        x += digitWidth;
        graphics.drawSubstring(clockDigits, 10, 1, x, y, Graphics.TOP | Graphics.LEFT);
        x += colonWidth;
        graphics.drawSubstring(clockDigits, secondTens, 1, x, y, Graphics.TOP | Graphics.LEFT);
        x += digitWidth;
        graphics.drawSubstring(clockDigits, secondOnes, 1, x, y, Graphics.TOP | Graphics.LEFT);
        x += digitWidth;
        graphics.drawSubstring(clockDigits, 10, 1, x, y, Graphics.TOP | Graphics.LEFT);
        x += colonWidth;
        graphics.drawSubstring(clockDigits, hundredthTens, 1, x, y, Graphics.TOP | Graphics.LEFT);
        x += digitWidth;
        graphics.drawSubstring(clockDigits, hundredthOnes, 1, x, y, Graphics.TOP | Graphics.LEFT);
    }

    // linear congruential generator, returns a value in [0, range)
    private int random(int range) {
        randomSeed = -1644122275 * randomSeed - 1644122275;
        // The low 16 bits are scaled into [0, range); the unsigned shift keeps large products
        // right, for example random(65536) with low bits 65535 overflows int yet still gives
        // 65535.
        return range * (randomSeed & 0xffff) >>> 16;
    }

    private void setSeed(int seed) {
        randomSeed = seed;
    }

    /**
     * Folds any angle of -4096 or more onto the quarter table: the quarter picks direct or
     * mirrored lookup and the sign. For example, 1536 (135 degrees) is in quarter 1 with offset
     * 512, which reads sinTable[511].
     */
    public static int sine(int angle) {
        int quadrant = (4096 + angle) * 4 / 4096 & 3;
        int offset = angle & 0x3ff;
        switch (quadrant) {
            case 0:
                return sinTable[offset];
            case 1:
                return sinTable[1023 - offset];
            case 2:
                return -sinTable[offset];
            case 3:
                return -sinTable[1023 - offset];
            default:
                return 0;
        }
    }

    /**
     * Cosine is sine a quarter turn, 1024 units, ahead.
     */
    public static int cosine(int angle) {
        return sine(angle + 1024);
    }

    /**
     * Runs the chosen item of the current menu id. Level list entries start a level or open
     * trophies, after-level entries go to next, retry, replay, trophies or the list, and finale
     * screens first show their image and then move on. Unknown ids fall back to the pending
     * action.
     */
    private void selectItem() {
        switch (RecordStorage.getMenuId()) {
            case 13:
                {
                    // Disabled items, meaning locked levels, ignore selection.
                    int item = RecordStorage.selectedIndex;
                    if (disabledItems[item]) {
                        return;
                    }
                    clearSoftKeys();
                    if (item == 0) {
                        showTrophies(1);
                        break;
                    }
                    // Picking a level sets the level index, marks the screen as menu 15, and asks
                    // tick to leave the menu; update's screen 0 then loads and starts it.
                    exitRequest = 1;
                    RecordStorage.setMenuId(15);
                    screen = -1;
                    nextScreen = 0;
                    levelReady = false;
                    RecordStorage.setValue(12, item - 1);
                    canvas.setSoftKey(quitCommand, quitImage);
                    break;
                }
            case 16:
                checkAllLevels();
                break;
            case 17:
                {
                    int item = RecordStorage.selectedIndex;
                    if (disabledItems[item]) {
                        return;
                    }
                    clearSoftKeys();
                    // On the last level there is no next item, so the index is shifted up by one
                    // to match the full five-item layout.
                    if (RecordStorage.getValue(12) == 11) {
                        item++;
                    }
                    if (item == 0) {
                        RecordStorage.setValue(12, Math.min(11, RecordStorage.getValue(12) + 1));
                        screen = -1;
                        startLevel(false);
                        RecordStorage.setMenuId(15);
                        canvas.setSoftKey(quitCommand, quitImage);
                        break;
                    }
                    if (item == 1) {
                        startLevel(false);
                        RecordStorage.setMenuId(15);
                        canvas.setSoftKey(quitCommand, quitImage);
                        break;
                    }
                    if (item == 2) {
                        startLevel(true);
                        RecordStorage.setMenuId(15);
                        canvas.setSoftKey(quitCommand, quitImage);
                        break;
                    }
                    if (item == 3) {
                        showTrophies(2);
                        break;
                    }
                    if (item == 4) {
                        menuScreen.setMenuId(13);
                        showLevelMenu();
                    }
                    break;
                }
            case 18:
                releaseTrophyTexts();
                showAfterLevelMenu(1);
                screen = -1;
                break;
            // The first select on a finale loads its image and shows an empty text page under it;
            // the second frees the image and goes on.
            case 19:
                if (!finaleImageShown) {
                    allLevelsImage = loadImage(74);
                    finaleImageShown = true;
                    menuScreen.show(1, 0, new Command[0]);
                    MenuView.createText(null, 42, 1, 0, 0, -1, -1, null);
                    MenuView.setMessage("");
                    return;
                }
                allLevelsImage = null;
                clearSoftKeys();
                checkPerfect();
                break;
            case 20:
                if (!finaleImageShown) {
                    perfectImage = loadImage(75);
                    finaleImageShown = true;
                    menuScreen.show(1, 0, new Command[0]);
                    MenuView.createText(null, 43, 1, 0, 0, -1, -1, null);
                    MenuView.setMessage("");
                    return;
                }
                perfectImage = null;
                clearSoftKeys();
                exitRequest = 2;
                break;
            // After a level-12 result the next player gets the turn, unless this was a replay.
            case 21:
                clearSoftKeys();
                if (!replaying) {
                    currentPlayer++;
                }
                if (RecordStorage.getValue(13) == 1) {
                    showAfterLevelMenu(2);
                    break;
                }
                showAfterLevelMenu(3);
                break;
            case 22:
                clearSoftKeys();
                bestScore = 0;
                startLevel(false);
                RecordStorage.setMenuId(15);
                canvas.setSoftKey(quitCommand, quitImage);
                break;
            // Retry moves on to the next player; once every player has played it shows the ranking
            // and resets to player 0.
            case 23:
                {
                    int item = RecordStorage.selectedIndex;
                    clearSoftKeys();
                    if (item == 0) {
                        if (RecordStorage.getValue(13) == 1) {
                            currentPlayer = 0;
                        } else if (currentPlayer >= RecordStorage.getValue(13)) {
                            showScore(3);
                            currentPlayer = 0;
                            return;
                        }
                        startLevel(false);
                        RecordStorage.setMenuId(15);
                        canvas.setSoftKey(quitCommand, quitImage);
                        break;
                    }
                    if (item == 1) {
                        startLevel(true);
                        RecordStorage.setMenuId(15);
                        canvas.setSoftKey(quitCommand, quitImage);
                    }
                    break;
                }
            case 25:
                clearSoftKeys();
                exitRequest = 3;
                break;
            default:
                runPendingAction();
                break;
        }
    }

    /**
     * Back from menus: top-level and finale menus leave through tick, the trophy screen returns to
     * wherever it was opened from, and menu 25 returns to the player score screen.
     */
    private void goBack() {
        clearSoftKeys();
        switch (RecordStorage.getMenuId()) {
            case 13:
            case 16:
            case 17:
            case 19:
            case 20:
                pendingAction = 0;
                exitRequest = 2;
                break;
            case 14:
                releaseTrophyTexts();
                showLevelMenu();
                screen = -1;
                break;
            case 18:
                releaseTrophyTexts();
                screen = -1;
                nextScreen = -1;
                showAfterLevelMenu(1);
                break;
            case 25:
                showScore(2);
                break;
            default:
                break;
        }
    }

    /**
     * Turns keys into actions. While a screen change is pending, input is dropped; framework menus
     * get their keys passed through, and fire scrolls text menus to the end before selecting.
     * During the intro any key skips; otherwise presses are counted for update.
     */
    public void onKeyDown(int keyCode, int gameAction) {
        if (screen != nextScreen) {
            return;
        }
        int action = actionFor(keyCode, gameAction);
        if (screen == 8) {
            if (action == 1) {
                boolean scrollsText;
                switch (RecordStorage.getMenuId()) {
                    case 12:
                    case 16:
                    case 19:
                    case 20:
                    case 21:
                    case 22:
                        scrollsText = true;
                        break;
                    default:
                        scrollsText = false;
                        break;
                }
                if (scrollsText && !MenuView.isAtEnd()) {
                    menuScreen.onKeyDown(Canvas.KEY_NUM8, Canvas.DOWN);
                } else if (RecordStorage.getMenuId() != 19 && RecordStorage.getMenuId() != 20) {
                    selectPending = true;
                }
            } else {
                menuScreen.onKeyDown(keyCode, gameAction);
            }
            return;
        }
        if (stage == -1) {
            if (action == 1) {
                firePresses++;
                if (screen == 3 || screen == 4) {
                    fireHeld = true;
                    int n;
                    // Shifts the press history left and puts the newest time in the last slot.
                    for (n = 0; n < pressTimes.length - 1; n++) {
                        pressTimes[n] = pressTimes[n + 1];
                    }
                    pressTimes[n] = System.currentTimeMillis();
                }
            }
            if (action == 2) {
                upPresses++;
            }
            if (action == 3) {
                downPresses++;
            }
        } else {
            skipRequested = true;
        }
    }

    public void onKeyRepeat(int keyCode, int gameAction) {}

    /**
     * Releasing fire ends the boost on the next update.
     */
    public void onKeyUp(int keyCode, int gameAction) {
        int action = actionFor(keyCode, gameAction);
        if (screen == 8) {
            menuScreen.onKeyUp(keyCode, gameAction);
            return;
        }
        if (action == 1) {
            fireHeld = false;
        }
    }

    /**
     * Commands are ignored during loading and while a screen change is pending; Select is queued
     * for update, while Confirm and Continue run selectItem at once.
     */
    public void onCommand(Command command) {
        if (screen != 0 && screen != 6) {
            if (screen != nextScreen) {
                return;
            }
            if (command == quitCommand) {
                audioPlayer.pause();
                exitRequest = 2;
            }
            if (command == backCommand) {
                goBack();
            }
            if (command == confirmCommand) {
                selectItem();
            }
            if (command == returnCommand) {
                goBack();
            }
            if (command == selectCommand) {
                selectPending = true;
            }
            if (command == continueCommand) {
                selectItem();
            }
            this.lastCommand = command;
        }
    }

    /**
     * One score board with id 3, matching the level-12 result stored by finishLevel.
     */
    public int[][] getBoards() {
        return new int[][]{{3}};
    }

    // maps keys to 1 = fire, 2 = up, 3 = down, -1 = none
    private int actionFor(int keyCode, int gameAction) {
        int action = -1;
        if (keyCode == Canvas.KEY_NUM5) {
            action = 1;
        } else if (keyCode == Canvas.KEY_NUM2) {
            action = 2;
        } else if (keyCode == Canvas.KEY_NUM8) {
            action = 3;
        } else if (keyCode != Canvas.KEY_NUM1 && keyCode != Canvas.KEY_NUM2 && keyCode != Canvas.KEY_NUM3 && keyCode != Canvas.KEY_STAR
                && keyCode != Canvas.KEY_POUND) {
            if (gameAction == Canvas.FIRE) {
                action = 1;
            } else if (gameAction == Canvas.UP) {
                action = 2;
            } else if (gameAction == Canvas.DOWN) {
                action = 3;
            }
        } else {
            action = -1;
        }
        return action;
    }

    /**
     * Loads the pause image on first use, before paintOverlay draws it.
     */
    protected void updateGame(int dt, int totalTime) {
        if (pauseImage == null) {
            pauseImage = ResourceLoader.loadImage(76);
        }
    }

    /**
     * Draws the pause screen while the framework's resumed flag is set; render sets the same flag
     * on screens that paint a menu view.
     */
    protected void paintOverlay(Graphics graphics) {
        if (RecordStorage.resumed) {
            graphics.setColor(7169638);
            graphics.fillRect(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
            graphics.drawImage(pauseImage, GameMIDlet.screenWidth / 2, GameMIDlet.screenHeight, Graphics.HCENTER | Graphics.BOTTOM);
            RecordStorage.resumed = true;
        }
    }

    public String formatScore(int board, int index, int score) {
        return "" + score;
    }

    /**
     * Removes every soft key this class may set, so the next screen starts with a clean set.
     */
    public void clearSoftKeys() {
        canvas.clearSoftKey(backCommand);
        canvas.clearSoftKey(selectCommand);
        canvas.clearSoftKey(continueCommand);
        canvas.clearSoftKey(quitCommand);
        canvas.clearSoftKey(returnCommand);
        canvas.clearSoftKey(confirmCommand);
    }

    /**
     * Creates the commands and the quit image only once; later calls return at once.
     */
    public void createCommands() {
        if (initialized) {
            return;
        }
        quitImage = ResourceLoader.loadImage(2);
        quitCommand = new Command(ResourceLoader.getString(26), Command.BACK, 1);
        backCommand = new Command(ResourceLoader.getString(6), Command.BACK, 1);
        selectCommand = new Command(ResourceLoader.getString(4), Command.OK, 1);
        continueCommand = new Command(ResourceLoader.getString(5), Command.OK, 1);
        confirmCommand = new Command(ResourceLoader.getString(9), Command.OK, 1);
        returnCommand = new Command(ResourceLoader.getString(10), Command.BACK, 1);
        initialized = true;
    }

    /**
     * Finishes a result screen shown by showScore by switching to its menu id and running that
     * menu's selection.
     */
    void runPendingAction() {
        if (pendingAction == 0) {
            return;
        }
        if (pendingAction == 2) {
            RecordStorage.setMenuId(16);
            selectItem();
        } else if (pendingAction == 3) {
            RecordStorage.setMenuId(21);
            selectItem();
        }
    }
}
