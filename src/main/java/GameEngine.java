/**
 * Screen the MIDlet attaches at construction, selects in screen state 2, and shuts down on quit.
 */
public interface GameEngine extends GameScreen {
    void attach(GameMIDlet game, MenuScreen menuScreen, GameView canvas);

    int storeResult(int board, int[] result, String message);

    void shutdown();
}
