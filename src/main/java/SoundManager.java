/*
 * Plays the game's sound resources, MIDI files, through the media API. A track is prepared once as
 * a Player and kept; one plays at a time.
 */
import java.util.Hashtable;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public class SoundManager implements AudioController {
    private Hashtable players = new Hashtable();
    Player current = null;
    private boolean enabled = false;

    public void loadTrack(int trackId) {
        if (trackId == -1 || players.containsKey(new Integer(trackId))) {
            return;
        }
        try {
            Player player = Manager.createPlayer(ResourceLoader.openStream(trackId), "audio/midi");
            player.realize();
            player.prefetch();
            players.put(new Integer(trackId), player);
        } catch (Exception e) {
        }
    }

    /**
     * Every caller passes true exactly when value slot 3 is 0, the state in which the game plays
     * music: false stops what plays and keeps later calls silent.
     */
    public void setSoundOn(boolean on) {
        enabled = on;
        if (!on) {
            pause();
        }
    }

    /**
     * A player that has played out its loops closes itself, so it is prepared again.
     */
    public void playTrack(int trackId, int loopCount) {
        pause();
        if (!enabled) {
            return;
        }
        Player player = (Player) players.get(new Integer(trackId));
        if (player != null && player.getState() == Player.CLOSED) {
            players.remove(new Integer(trackId));
        }
        loadTrack(trackId);
        try {
            current = (Player) players.get(new Integer(trackId));
            current.setLoopCount(loopCount);
            current.start();
        } catch (Exception e) {
        }
    }

    public void playTone(int pitch, int duration) {
        try {
            if (enabled) {
                Manager.playTone(pitch, duration, 100);
            }
        } catch (Exception e) {
        }
    }

    public void pause() {
        try {
            if (current != null) {
                current.stop();
            }
        } catch (Exception e) {
        }
    }
}
