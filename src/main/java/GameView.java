/**
 * The canvas as the MIDlet and its screens see it: the owner, hide/show arming, soft keys and key
 * mapping.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Image;

public interface GameView {
    void setGame(GameMIDlet game);

    void setActive(boolean active);

    void setSoftKey(Command command, Image icon);

    void clearSoftKey(Command command);

    int getGameAction(int keyCode);
}
