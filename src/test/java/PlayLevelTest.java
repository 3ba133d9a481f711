/*
 * Follows one career through the first level on a single phone: the goal text, firing the cannon,
 * the hint against tapping, a held-fire flight past the goal, the results and the after-level
 * menu. Later tests start from the state the earlier ones leave: the replay of that flight, the
 * career record it saved, and a balloon hit on a later level.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Name order runs a_ to d_; b_ starts on the after-level menu that a_ ends on, and c_ reads the
 * record a_ wrote.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayLevelTest {
    @Test
    public void a_firstLevelFromItsGoalToTheAfterLevelMenu() throws Exception {
        Phone.startToMainMenu(false);
        Phone.choose("Play");
        Phone.choose("First Flight");
        Phone.waitFor(() -> Phone.num("screen") == 9, "the level text");
        assertEquals("FIRST FLIGHT", MenuView.lines[0]);
        assertEquals("Goal: fly 1500 metres.", MenuView.lines[MenuView.lines.length - 1]);
        Phone.press(Phone.FIRE);
        Phone.waitFor(() -> Phone.num("screen") == 1, "the cannon");
        int angle = Phone.num("cannonAngle");
        Phone.waitFor(() -> Phone.num("cannonAngle") != angle, "the cannon to swing");
        // Fires only inside a middle band of angles, after the swing has begun.
        Phone.fireBetween(9000, 20000);
        Phone.waitFor(() -> Phone.num("screen") == 3, "the flight");
        // Three quick taps in flight bring up screen 11 with the hint against tapping.
        Phone.press(Phone.FIRE, Phone.FIRE, Phone.FIRE);
        Phone.waitFor(() -> Phone.num("screen") == 11, "the hint on tapping");
        assertEquals("Do not tap the fire key: hold it down to boost.", MenuView.boxText);
        // A press right after the hint appears leaves it shown; after a second's wait a press
        // closes it.
        Phone.press(Phone.FIRE);
        assertEquals(11, Phone.num("screen"));
        Thread.sleep(1000);
        Phone.press(Phone.FIRE);
        Phone.waitFor(() -> Phone.num("screen") == 3, "the flight again");

        // hold fire while falling, which keeps the flight level, until past 1600 metres
        boolean held = false;
        // Time of the last press; a fresh press waits 600 ms after it, so fire is held rather than
        // tapped.
        long pressed = 0;
        long end = System.currentTimeMillis() + 60000;
        while (Phone.num("screen") != 5) {
            assertTrue("the flight ends", System.currentTimeMillis() < end);
            PhysicsBody player = (PhysicsBody) Phone.get("player");
            // Boost while velY is negative and x is short of 1600; for example velY -3 at x 900
            // holds fire, and at x 1700 fire is let go.
            boolean boost = player.velY < 0 && player.getX() < 1600;
            // The hint came up again; it is closed as above, and held is cleared because that
            // press also released fire.
            if (Phone.num("screen") == 11) {
                Thread.sleep(1000);
                Phone.press(Phone.FIRE);
                held = false;
            } else if (held && !boost) {
                Phone.canvas.keyReleased(Phone.FIRE);
                held = false;
            } else if (!held && boost && System.currentTimeMillis() - pressed > 600) {
                Phone.canvas.keyPressed(Phone.FIRE);
                held = true;
                pressed = System.currentTimeMillis();
            }
            Thread.sleep(20);
        }
        Phone.canvas.keyReleased(Phone.FIRE);
        // Holding fire has spent fuel below 4000.
        assertTrue(Phone.num("fuel") < 4000);
        int distance = Phone.num("distanceScore");
        assertTrue(distance >= 1500);

        Phone.waitFor(() -> Phone.num("screen") == 10, "the results");
        // Four backslashes in the pattern match one literal backslash-n pair in boxText, the line
        // marker wrap breaks on.
        assertTrue(MenuView.boxText, MenuView.boxText.matches(
                "(Poor\\.|Not bad\\.|Good!|Excellent!)\\\\nGoal reached!\\\\nA new level is open\\."));
        Phone.press(Phone.FIRE);
        Phone.waitForMenu(16);
        assertEquals("Distance: " + distance, MenuView.lines[0]);
        assertEquals("Target: 2500", MenuView.lines[MenuView.lines.length - 1]);
        Phone.press(Phone.FIRE);
        // Screen 7 shows the new rank, and LEFT leaves it for menu 17.
        Phone.waitFor(() -> Phone.num("screen") == 7, "the new rank");
        Phone.press(Phone.LEFT);
        Phone.waitForMenu(17);
        assertArrayEquals(new String[] {"Next level", "Retry", "Replay", "Trophies", "Level list"}, MenuView.labels);
        assertArrayEquals(new int[] {0, 0, 0, 0, 0}, MenuView.styles);
    }

    @Test
    public void b_replayFliesTheRecordedPathAndFireEndsIt() throws Exception {
        // The distance a_ left behind is the landing the replay must reach.
        int landing = Phone.num("distanceScore");
        Phone.choose("Replay");
        Phone.waitFor(() -> Phone.num("screen") == 3, "the replay");
        assertEquals(true, Phone.get("replaying"));
        assertEquals("REPLAY", Phone.get("replayLabel"));
        int clock = Phone.num("replayClock");
        Phone.waitFor(() -> Phone.num("replayClock") > clock, "the clock");
        Phone.waitFor(() -> Phone.num("screen") == 5, "the recorded landing");
        // The replayed ball lands within 20 of the recorded distance.
        assertEquals(landing, ((PhysicsBody) Phone.get("player")).getX(), 20);
        Phone.waitForMenu(16);
        assertEquals("Distance: " + landing, MenuView.lines[0]);
        Phone.press(Phone.FIRE);
        Phone.waitForMenu(17);

        Phone.choose("Replay");
        Phone.waitFor(() -> Phone.num("screen") == 3, "the replay");
        // Fire during a replay ends it, and the score page appears in under two seconds.
        long start = System.currentTimeMillis();
        Phone.press(Phone.FIRE);
        Phone.waitForMenu(16);
        assertTrue(System.currentTimeMillis() - start < 2000);
    }

    @Test
    public void c_careerRecordKeepsTheStarsAndTheOpenLevel() throws Exception {
        // Sixteen bytes, as loadCareer writes them. After a_, byte 1 is at least 3 and byte 13 is
        // 1, and the general record holds only a copy of byte 0.
        int[] career = Phone.record("career");
        assertNotNull("the career record after the first level", career);
        assertEquals(16, career.length);
        assertTrue(career[1] >= 3);
        assertEquals(1, career[13]);
        assertArrayEquals(new int[] {career[0]}, Phone.record("general"));
    }

    @Test
    public void d_aBalloonScoresWhatItsAwardShows() throws Exception {
        Phone.loadCareer(0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 12, 1, 1);
        // Fire moves from the score page that b_ left to the after-level menu.
        Phone.press(Phone.FIRE);
        Phone.choose("Level list");
        Phone.waitForMenu(13);
        // Row 6 of the list is Hot Air.
        Phone.choose(MenuView.labels[6]);
        Phone.waitFor(() -> Phone.num("screen") == 9 && MenuView.boxOpen, "the level text");
        Phone.launch();
        // the player is put on the first balloon until it is hit
        PhysicsBody player = (PhysicsBody) Phone.get("player");
        // For each target of kind 15, the player is moved onto it every 10 ms until bonusScore
        // turns non-zero; after the first hit, the rest are passed over.
        for (PhysicsBody target : (PhysicsBody[]) Phone.get("targets")) {
            while (target.kind == 15 && Phone.num("bonusScore") == 0) {
                player.posX = target.posX;
                player.posY = target.posY;
                Thread.sleep(10);
            }
        }
        // The award shown and the bonus scored are both 800.
        assertEquals(800, Phone.num("awardPoints"));
        assertEquals(800, Phone.num("bonusScore"));
    }
}
