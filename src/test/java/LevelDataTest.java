/*
 * Opens all twelve levels through a loaded career, then enters each of them from the Play menu and
 * a thirteenth set through a one-player party. At each level text it checks that targets other
 * than kinds 2 and 3 come in order of left edge, that each ground object's right edge is at most
 * 10 px behind the furthest one so far, and that some body has the kind the goal needs. RIGHT then
 * returns to the main menu before the next level.
 */
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LevelDataTest {
    // what each level's goal needs in its set: a target (11-16), a ground object (23-26), 0 nothing
    static final int[] GOAL = {0, 12, 11, 25, 13, 15, 16, 23, 0, 14, 26, 0, 0};

    @Test
    public void eachLevelLoadsItsSetInOrderOfXWithWhatItsGoalNeeds() throws Exception {
        Phone.startToMainMenu(false);
        Phone.loadCareer(0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 12, 1, 1);
        for (int level = 0; level < 13; level++) {
            if (level < 12) {
                Phone.choose("Play");
                Phone.waitForMenu(13);
                // Row 0 of menu 13 is not a level, so level n is row n + 1.
                Phone.choose(MenuView.labels[level + 1]);
            } else {
                Phone.choose("Party");
                Phone.choose("Players: 1");
            }
            Phone.waitFor(() -> Phone.num("screen") == 9, "the level text");
            boolean found = GOAL[level] == 0;
            int x = 0;
            for (PhysicsBody target : (PhysicsBody[]) Phone.get("targets")) {
                if (target.kind != 2 && target.kind != 3) {
                    assertTrue("level " + level + " targets in order", target.getX() - target.width / 2 >= x);
                    x = target.getX() - target.width / 2;
                }
                found |= target.kind == GOAL[level];
            }
            x = 0;
            for (PhysicsBody object : (PhysicsBody[]) Phone.get("groundObjects")) {
                // Ground objects may overlap the furthest right edge seen so far by up to 10 px.
                assertTrue("level " + level + " ground in order", object.getX() + object.width / 2 >= x - 10);
                x = Math.max(x, object.getX() + object.width / 2);
                found |= object.kind == GOAL[level];
            }
            assertTrue("level " + level + " has what its goal needs", found);
            Phone.press(Phone.RIGHT);
            Phone.waitFor(() -> RecordStorage.getScreenState() == 0 && Phone.indexOf("Play") >= 0, "the main menu");
        }
    }
}
