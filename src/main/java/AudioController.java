/**
 * Audio operations the MIDlet and screens use: tracks, mute, effects, tones, pausing.
 */
public interface AudioController {
    void setTrack(int trackId);

    void setMuted(boolean muted);

    void playEffect(int effectId, int volume);

    void playTone(int pitch, int duration);

    void pause();
}
