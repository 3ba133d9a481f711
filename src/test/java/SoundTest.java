/*
 * Starts with sound on and opens the first level. Its music, the player kept under 0x80000000 | 80
 * in the manager's table, is current and started. After sound is turned off from the pause menu
 * and the level restarted, no player in the table is started.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import java.lang.reflect.Field;
import java.util.Hashtable;

import javax.microedition.media.Player;
import org.junit.Test;

public class SoundTest {
    @Test
    public void aLevelStartsItsMusicWithSoundOnAndNothingWithSoundOff() throws Exception {
        Phone.startToMainMenu(true);
        SoundManager sound = (SoundManager) Phone.game.audioPlayer;
        Field field = SoundManager.class.getDeclaredField("players");
        field.setAccessible(true);
        // The manager's private table of players, read by reflection so every player can be
        // checked.
        Hashtable players = (Hashtable) field.get(sound);
        Phone.openLevel("First Flight");
        assertEquals(players.get(0x80000000 | 80), sound.current);
        assertEquals(Player.STARTED, sound.current.getState());

        // RIGHT pauses the intro to the main menu.
        Phone.press(Phone.RIGHT);
        Phone.choose("Sound: on");
        Phone.waitFor(() -> Phone.indexOf("Sound: off") >= 0, "Sound: off");
        Phone.choose("Restart level");
        Phone.waitFor(() -> Phone.num("screen") == 9 && MenuView.boxOpen, "the level's intro again");
        for (Object player : players.values()) {
            assertNotEquals(Player.STARTED, ((Player) player).getState());
        }
    }
}
