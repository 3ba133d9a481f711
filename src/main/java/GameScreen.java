/*
 * Contract for what the loop runs each pass: tick, timed update, render, key and command input.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

public interface GameScreen {
    void tick();

    void onEnter();

    void update(int dt, int totalTime);

    void render(Graphics dc, boolean forced);

    void onKeyDown(int keyCode, int gameAction);

    void onKeyRepeat(int keyCode, int gameAction);

    void onKeyUp(int keyCode, int gameAction);

    void onCommand(Command cmd);
}
