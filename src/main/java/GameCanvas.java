/*
 * Full-screen canvas that forwards painting and keys to the MIDlet and draws two soft-key labels
 * itself. The two soft-key codes trigger the stored left or right command, and other keys go to
 * the MIDlet's key handlers. Hide and show events pause and resume the MIDlet unless setActive has
 * flagged them. Every callback swallows Throwables.
 */
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends FullCanvas implements GameView {
    private int frameCount = 0;
    protected GameMIDlet game = null;
    /**
     * Each flag skips exactly one following show or hide event.
     */
    private boolean ignoreShow = false;
    private boolean ignoreHide = false;
    private Command leftCommand = null;
    private Command rightCommand = null;
    private Image leftIcon = null;
    private Image rightIcon = null;
    /**
     * Small bold monospace font used for the soft-key labels.
     */
    private Font labelFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL);

    public void setGame(GameMIDlet game) {
        this.game = game;
    }

    /**
     * The MIDlet draws first, so the soft keys always end up on top.
     */
    public void paint(Graphics g) {
        try {
            game.paint(g);
            drawSoftKeys(g);
        } catch (Throwable e) {
        }
    }

    protected void keyPressed(int keyCode) {
        try {
            // -6 triggers the left command and -7 the right; a side with no command ignores its
            // key.
            if (keyCode == -6) {
                if (leftCommand != null) {
                    game.queueCommand(leftCommand);
                }
            } else if (keyCode == -7) {
                if (rightCommand != null) {
                    game.queueCommand(rightCommand);
                }
            } else {
                game.onKeyPressed(keyCode);
            }
        } catch (Throwable e) {
        }
    }

    protected void keyRepeated(int keyCode) {
        try {
            // Soft-key codes act only on press; their repeats and releases are dropped.
            if ((keyCode != -6) && (keyCode != -7)) {
                game.onKeyRepeated(keyCode);
            }
        } catch (Throwable e) {
        }
    }

    protected void keyReleased(int keyCode) {
        try {
            if ((keyCode != -6) && (keyCode != -7)) {
                game.onKeyReleased(keyCode);
            }
        } catch (Throwable e) {
        }
    }

    protected void hideNotify() {
        try {
            // A flagged hide is swallowed once instead of pausing.
            if (ignoreHide) {
                ignoreHide = false;
            } else {
                game.pauseApp();
            }
        } catch (Throwable e) {
        }
    }

    protected void showNotify() {
        try {
            if (ignoreShow) {
                ignoreShow = false;
            } else {
                game.resumeGame();
            }
        } catch (Throwable e) {
        }
    }

    /**
     * setCurrent triggers a show event, so ignoreShow is set first to keep it from calling
     * resumeGame. Passing false only arms ignoreHide.
     */
    public void setActive(boolean active) {
        if (active) {
            ignoreShow = true;
            Display.getDisplay(game).setCurrent(this);
        } else {
            ignoreHide = true;
        }
    }

    /**
     * Command types SCREEN, OK, HELP and ITEM take the left key; BACK, CANCEL, STOP and EXIT take
     * the right. Each side holds one command, so a new one replaces the old.
     */
    public void setSoftKey(Command command, Image icon) {
        switch (command.getCommandType()) {
        case Command.SCREEN:
        case Command.OK:
        case Command.HELP:
        case Command.ITEM:
            leftCommand = command;
            leftIcon = icon;
            break;
        case Command.BACK:
        case Command.CANCEL:
        case Command.STOP:
        case Command.EXIT:
            rightCommand = command;
            rightIcon = icon;
        }
    }

    /**
     * Clears by the command's side, not by identity, so it removes whatever command currently
     * holds that side.
     */
    public void clearSoftKey(Command command) {
        switch (command.getCommandType()) {
        case Command.SCREEN:
        case Command.OK:
        case Command.HELP:
        case Command.ITEM:
            leftCommand = null;
            leftIcon = null;
            break;
        case Command.BACK:
        case Command.CANCEL:
        case Command.STOP:
        case Command.EXIT:
            rightCommand = null;
            rightIcon = null;
        }
    }

    /**
     * Labels are drawn inside a bottom strip of font height plus 6 pixels. For example, a 12-pixel
     * font on a 208-pixel screen gives a clip from y 190 and label bottoms at 205.
     */
    private void drawSoftKeys(Graphics dc) {
        int baseY = GameMIDlet.screenHeight - 2;
        int clipTop = GameMIDlet.screenHeight - (labelFont.getHeight() + 2 + 4);

        dc.setClip(
            0,
            clipTop,
            GameMIDlet.screenWidth,
            labelFont.getHeight() + 2 + 4
        );

        dc.setFont(labelFont);
        if (leftCommand != null) {
            if (leftIcon != null) {
                dc.drawImage(leftIcon, 2, baseY, Graphics.BOTTOM | Graphics.LEFT);
            } else {
                int x = 3;
                int y = baseY - 1;
                // Four black copies offset by one pixel form an outline, then the white label is
                // drawn on top so it reads on any background.
                dc.setColor(0);
                dc.drawString(leftCommand.getLabel(), x - 1, y, Graphics.BOTTOM | Graphics.LEFT);
                dc.drawString(leftCommand.getLabel(), x, y - 1, Graphics.BOTTOM | Graphics.LEFT);
                dc.drawString(leftCommand.getLabel(), x + 1, y, Graphics.BOTTOM | Graphics.LEFT);
                dc.drawString(leftCommand.getLabel(), x, y + 1, Graphics.BOTTOM | Graphics.LEFT);
                dc.setColor(16777215);
                dc.drawString(leftCommand.getLabel(), x, y, Graphics.BOTTOM | Graphics.LEFT);
            }
        }

        if (rightCommand != null) {
            if (rightIcon != null) {
                dc.drawImage(rightIcon, GameMIDlet.screenWidth - 2, baseY, Graphics.BOTTOM | Graphics.RIGHT);
            } else {
                int x = GameMIDlet.screenWidth - 3;
                int y = baseY - 1;
                dc.setColor(0);
                dc.drawString(rightCommand.getLabel(), x - 1, y, Graphics.BOTTOM | Graphics.RIGHT);
                dc.drawString(rightCommand.getLabel(), x, y - 1, Graphics.BOTTOM | Graphics.RIGHT);
                dc.drawString(rightCommand.getLabel(), x + 1, y, Graphics.BOTTOM | Graphics.RIGHT);
                dc.drawString(rightCommand.getLabel(), x, y + 1, Graphics.BOTTOM | Graphics.RIGHT);
                dc.setColor(16777215);
                dc.drawString(rightCommand.getLabel(), x, y, Graphics.BOTTOM | Graphics.RIGHT);
            }
        }
    }
}
