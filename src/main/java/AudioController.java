/**
 * Audio operations the MIDlet and screens use: tracks, sound on or off, tones, pausing.
 */
public interface AudioController {
    void loadTrack(int trackId);

    void setSoundOn(boolean on);

    void playTrack(int trackId, int loopCount);

    void playTone(int pitch, int duration);

    void pause();
}
