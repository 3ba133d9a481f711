/*
 * Checks pausing during a level with sound on. RIGHT, from the intro or in flight, opens the main
 * menu with Continue and Restart level, and there the ball holds still and the music is stopped.
 * Continue resumes the flight and the music. A hide and show of the canvas, as a call causes, also
 * ends in that menu, and Restart level from there reopens the intro. The test ends by counting
 * game-loop threads and by destroying the app while hidden.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.media.Player;
import org.junit.Test;

public class PauseTest {
    /**
     * True for the main menu as it looks while a level waits: screen state 0 with Continue as the
     * first row.
     */
    static boolean paused() {
        return RecordStorage.getScreenState() == 0 && Phone.indexOf("Continue") == 0;
    }

    @Test
    public void menuKeyAndACallPauseTheFlightThenContinueOrRestart() throws Exception {
        Phone.startToMainMenu(true);
        SoundManager sound = (SoundManager) Phone.game.audioPlayer;
        Phone.openLevel("First Flight");
        Player music = sound.current;
        String intro = Phone.text();
        Phone.press(Phone.RIGHT);
        Phone.choose("Continue");
        Phone.waitFor(() -> Phone.num("screen") == 9 && MenuView.boxOpen, "the intro again");
        assertEquals(intro, Phone.text());
        Phone.launch();
        PhysicsBody ball = (PhysicsBody) Phone.get("player");
        Phone.press(Phone.RIGHT);
        Phone.waitFor(PauseTest::paused, "the main menu with Continue");
        assertEquals("Restart level", MenuView.labels[1]);
        // PREFETCHED is the media state a stopped player goes back to, so the music is stopped but
        // not closed.
        assertEquals(Player.PREFETCHED, music.getState());
        // The ball's x is unchanged after 300 ms, so the flight is frozen while paused.
        int x = ball.getX();
        Thread.sleep(300);
        assertEquals(x, ball.getX());

        Phone.choose("Continue");
        Phone.waitFor(() -> ball.getX() > x, "the flight to go on");
        assertEquals(3, Phone.num("screen"));
        assertEquals(Player.STARTED, music.getState());

        Phone.canvas.hideNotify();
        assertEquals(Player.PREFETCHED, music.getState());
        Thread.sleep(200);
        Phone.canvas.showNotify();
        Phone.waitFor(PauseTest::paused, "the main menu after the call");
        // The resumed flag is set and a pause image has been kept for the menu's background.
        assertTrue(RecordStorage.resumed && Phone.get("pauseImage") != null);
        Phone.choose("Restart level");
        Phone.waitFor(() -> Phone.num("screen") == 9 && MenuView.boxOpen, "the level's intro again");
        assertEquals(intro, Phone.text());
        assertEquals(Player.STARTED, music.getState());

        // a call that ends at once leaves one loop running
        Phone.canvas.hideNotify();
        Phone.canvas.showNotify();
        Thread.sleep(300);
        assertEquals(1, Thread.getAllStackTraces().values().stream()
                .filter(stack -> Arrays.toString(stack).contains("GameMIDlet.run")).count());
        // the platform's destroy while paused still saves the settings
        Phone.canvas.hideNotify();
        Phone.game.destroyApp(true);
        // The settings record's first int equals setting 2, so destroyApp wrote it out.
        assertEquals(RecordStorage.getValue(2), RecordStorage.openReader("settings").readInt());
    }
}
