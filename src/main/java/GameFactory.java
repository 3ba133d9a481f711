/**
 * Creates the canvas, audio and engine implementations used by the MIDlet constructor.
 */
public final class GameFactory {
    public static GameView createCanvas() {
        return new GameCanvas();
    }

    public static AudioController createAudio() {
        return new SoundManager();
    }

    public static GameEngine createEngine() {
        return new ScoreFetcher();
    }
}
