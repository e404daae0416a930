import javax.microedition.lcdui.Canvas;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test helper: starts the game in MicroEmulator without a window, the way the README does, and
 * drives it as the device does: keys through the canvas's handleKey, soft keys through its
 * commandAction. Starting again destroys the MIDlet that ran before.
 */
final class Emulator {
    static final int FIRE = Canvas.FIRE;
    static final int UP = Canvas.UP;
    static final int DOWN = Canvas.DOWN;
    static final int LEFT = Canvas.LEFT;
    static final int RIGHT = Canvas.RIGHT;

    final JavaGolfMIDlet game;
    final CourseCanvas board;

    private Emulator(JavaGolfMIDlet game) {
        this.game = game;
        this.board = game.board;
    }

    /** Starts JavaGolfMIDlet by its class name, with record stores in memory. */
    static Emulator start() throws InterruptedException {
        return start("memory");
    }

    /** Starts JavaGolfMIDlet with record stores in memory or in files under user.home. */
    static Emulator start(String rms) throws InterruptedException {
        Object before = MIDletBridge.getCurrentMIDlet();
        Headless.main(new String[] {"--rms", rms, "--appclassloader", "system", "JavaGolfMIDlet"});
        for (int wait = 0; wait < 400; wait++) {
            Object midlet = MIDletBridge.getCurrentMIDlet();
            if (midlet != before && midlet instanceof JavaGolfMIDlet) {
                return new Emulator((JavaGolfMIDlet) midlet);
            }
            Thread.sleep(25);
        }
        throw new AssertionError("MicroEmulator did not start JavaGolfMIDlet");
    }

    /** Starts the game and passes the two splash screens with a key each, up to the main menu. */
    static Emulator startToMenu() throws InterruptedException {
        return startToMenu("memory");
    }

    static Emulator startToMenu(String rms) throws InterruptedException {
        Emulator e = start(rms);
        e.until(1);
        e.press(FIRE);
        e.until(2);
        e.press(FIRE);
        e.until(3);
        return e;
    }

    /**
     * Waits until the game shows the screen and has ticked on it twice, so its soft keys are set.
     */
    Emulator until(int screen) throws InterruptedException {
        return until(screen, 30000);
    }

    Emulator until(int screen, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (game.updating || game.currentScreen != screen || game.stateTicks < 2 || board.ignoreCommands) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("expected screen " + screen + ", but it is " + game.currentScreen);
            }
            Thread.sleep(10);
        }
        return this;
    }

    /**
     * Presses and releases a key: a game action (FIRE, UP, DOWN, LEFT, RIGHT) or a digit '0' to '9'.
     * The press is held until the game has taken it, so the next tick sees it once.
     */
    Emulator press(int key) throws InterruptedException {
        int code = key >= '0' && key <= '9' ? key : board.getKeyCode(key);
        int index = key >= '0' && key <= '9' ? key - '0' : key == FIRE ? 5 : key == UP ? 2 : key == DOWN ? 8 : key == LEFT ? 4 : 6;
        board.handleKey(code, true);
        long end = System.currentTimeMillis() + 5000;
        while (board.keyPressed[index] && System.currentTimeMillis() < end) {
            Thread.sleep(5);
        }
        board.handleKey(code, false);
        Thread.sleep(150);
        return this;
    }

    /** Holds a key down until release. */
    void hold(int key) {
        board.handleKey(board.getKeyCode(key), true);
    }

    void release(int key) {
        board.handleKey(board.getKeyCode(key), false);
    }

    /** Invokes the left or right soft key and waits until the game has handled it. */
    Emulator soft(boolean left) throws InterruptedException {
        board.commandAction(left ? board.leftCommand : board.rightCommand, board);
        long end = System.currentTimeMillis() + 5000;
        while ((left ? board.leftPressed : board.rightPressed) && System.currentTimeMillis() < end) {
            Thread.sleep(5);
        }
        Thread.sleep(100);
        return this;
    }

    Emulator softLeft() throws InterruptedException {
        return soft(true);
    }

    Emulator softRight() throws InterruptedException {
        return soft(false);
    }

    /** Waits until the condition holds between two ticks, for at most 10 seconds. */
    Emulator await(String what, java.util.function.BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (game.updating || !condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what + " on screen " + game.currentScreen);
            }
            Thread.sleep(10);
        }
        return this;
    }

    /**
     * Turns the tabs or rounds of a carousel with LEFT or RIGHT and waits until the page settles
     * and its screen is built again.
     */
    Emulator turn(int key, int page) throws InterruptedException {
        return press(key).await("page " + page, () -> game.scrollPos == page << 8 && game.stateTicks >= 2 && !board.ignoreCommands);
    }

    /** The entry of the current circular menu that is highlighted, or -1. */
    int highlighted() {
        for (int entry = 0; entry < game.bodyCount; entry++) {
            if ((game.items[game.headerCount + entry].flags & 16) != 0) {
                return entry;
            }
        }
        return -1;
    }

    /** Moves the current circular menu down to an entry and selects it. */
    Emulator choose(int entry) throws InterruptedException {
        for (int step = 0; highlighted() != entry; step++) {
            if (step > 12) {
                throw new AssertionError("menu entry " + entry + " never came up on screen " + game.currentScreen);
            }
            press(DOWN);
            Thread.sleep(150);
        }
        return press(FIRE);
    }

    /** The text of an item of the current screen. */
    String text(int item) {
        char[] chars = game.items[item].chars;
        return chars == null ? null : new String(chars);
    }

    /** Whether an item of the current screen (header, body or footer) shows the text. */
    boolean shows(String text) {
        for (int item = 0; item < game.items.length; item++) {
            if (text.equals(text(item))) {
                return true;
            }
        }
        return false;
    }
}
