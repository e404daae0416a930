/**
 * Test helper: plays shots the way a player does, from what the play screen shows: the club the
 * game picked, the distance to the flag and the swing meter.
 */
final class Golfer {
    private final Emulator e;
    private final JavaGolfMIDlet game;
    private final CourseCanvas board;
    /** The texts the result and award dialogs showed. */
    final java.util.List<String> said = new java.util.ArrayList<>();
    /** Times screen 24 said whose turn it was. */
    int turns;
    /** How much harder than on the flat the putts need hitting, learnt from the putts played. */
    private double puttFactor = 1.0;

    Golfer(Emulator e) {
        this.e = e;
        this.game = e.game;
        this.board = e.board;
    }

    int distanceToFlag() {
        int p = board.currentPlayer;
        return JavaGolfMIDlet.distance(board.cupX - board.ballX[p], board.cupY - board.ballY[p]) * 2 / 5;
    }

    /**
     * Plays one shot from the play screen (9) with the club the game chose, and waits until the
     * ball has stopped and the result screen (15) shows.
     */
    void shoot() throws InterruptedException {
        shoot(distanceToFlag());
    }

    /** Plays one shot as above, meant to go the distance (in ball units) along the aim. */
    void shoot(int distance) throws InterruptedException {
        e.until(9);
        int p = board.currentPlayer;
        int startX = board.ballX[p];
        int startY = board.ballY[p];
        boolean putting = board.clubIndex[p] == 16;
        int strength;
        if (putting) {
            // Roll a little past the cup: a slow ball passing over it drops. A full-strength putt
            // starts at about 1.6 ball units a substep and keeps bounce / 256 of its speed each.
            double reach = 1.6 * 256 / (256 - (board.surfaceTable[8 * 5] & 0xFF));
            strength = (int) Math.min(290, puttFactor * (distance + 400) / reach + 1);
        } else {
            // The preview carry is in yards at full power; a shorter shot eases the power.
            int reach = board.rollDistance() * 256 * 2 / 5 + 1;
            double part = Math.min(1.0, (double) distance / reach);
            strength = (int) (256 * (1 - Math.sqrt(1 - part)));
            strength = Math.max(strength, 24);
        }
        final int target = strength;
        e.press(Emulator.FIRE).until(10).press(Emulator.FIRE);
        e.await("power " + target, () -> board.strength >= target - 12 || game.subState != 1);
        e.press(Emulator.FIRE);
        if (!putting) {
            // Stop the accuracy marker near the centre of its window.
            e.await("the accuracy marker", () -> game.subState == 2 || game.currentScreen != 10);
            e.await("the marker near the centre", () -> board.spinCurve <= 40 || game.currentScreen != 10);
            if (game.currentScreen == 10) {
                e.press(Emulator.FIRE);
            }
        }
        e.await("the ball to stop", () -> game.currentScreen == 15 || game.currentScreen == 16);
        if (putting && (board.ballX[p] != board.cupX || board.ballY[p] != board.cupY)) {
            // Slopes speed putts up or hold them back: a putt that passed the cup was too strong.
            long passed = (long) (board.ballX[p] - board.cupX) * (board.cupX - startX) + (long) (board.ballY[p] - board.cupY) * (board.cupY - startY);
            puttFactor *= passed > 0 ? 0.8 : 1.25;
        }
    }

    /**
     * Holds left or right until the aim is within 3 degrees of the heading. The view is redrawn
     * when the aim has moved far, which takes the held key, so the key is held again after.
     */
    void aim(int heading) throws InterruptedException {
        int p = board.currentPlayer;
        while (Math.abs(board.aimAngle[p] - heading) > 3) {
            int key = board.aimAngle[p] > heading ? Emulator.LEFT : Emulator.RIGHT;
            e.hold(key);
            e.await("the aim to turn", () -> Math.abs(board.aimAngle[p] - heading) <= 3 || game.currentScreen != 9 || !game.keyPressed[key == Emulator.LEFT ? 4 : 6] && game.stateTicks > 3);
            e.release(key);
            toPlay();
        }
    }

    /** Passes the award and result dialogs of screen 15 until the game moves on. */
    void next() throws InterruptedException {
        while (game.currentScreen == 15) {
            e.until(15);
            short[] shown = game.bodyItems;
            for (int item = 0; item < game.items.length; item++) {
                if (e.text(item) != null) {
                    said.add(e.text(item));
                }
            }
            e.press(Emulator.FIRE);
            e.await("the next screen", () -> game.currentScreen != 15 || game.bodyItems != shown);
        }
    }

    /**
     * From the main menu, starts a round of the game mode (0 stroke play, 2 match) on the holes
     * (indexes; none for all 18), chosen on the holes grid, and returns as the first hole loads.
     */
    static void startRound(Emulator e, int mode, int... holes) throws InterruptedException {
        JavaGolfMIDlet game = e.game;
        e.choose(3).until(5).choose(mode).until(7);
        if (holes.length == 0) {
            e.choose(0);
            return;
        }
        e.choose(3).until(36);
        for (int hole : holes) {
            while (game.selectedIndex != hole) {
                int from = game.selectedIndex;
                e.press(hole - from >= 6 ? Emulator.DOWN : Emulator.RIGHT).await("the next cell", () -> game.selectedIndex != from);
            }
            e.press(Emulator.FIRE).await("hole " + hole + " chosen", () -> game.holeEnabled[game.board.currentPlayer * 18 + hole] == 1);
        }
        e.softRight();
    }

    /** Starts the game and a stroke-play round of the holes (none: all 18), and waits on the first tee. */
    static Emulator onTee(int... holes) throws InterruptedException {
        Emulator e = Emulator.startToMenu();
        startRound(e, 0, holes);
        new Golfer(e).toPlay();
        return e;
    }

    /** Passes the loading, turn, intro and tip screens until the play screen shows its view. */
    void toPlay() throws InterruptedException {
        for (;;) {
            e.await("play or a screen before it", () -> game.stateTicks >= 2 && !board.ignoreCommands
                && (game.currentScreen == 9 || game.currentScreen == 23 || game.currentScreen == 24 || game.currentScreen == 33 || game.currentScreen == 38 || game.currentScreen == 42));
            final int shown = game.currentScreen;
            if (shown == 9) {
                break;
            }
            if (shown == 24) {
                turns++;
            }
            e.press(Emulator.FIRE).await("the screen after " + shown, () -> game.currentScreen != shown);
        }
        e.await("play", () -> game.currentScreen == 9 && game.stateTicks >= 2 && board.aimReference != -100000);
    }

    /**
     * Plays the current hole from the play screen until the ball is holed, taking drops from
     * water, and returns when the game has left the hole (its scorecard or the final one).
     */
    void holeOut() throws InterruptedException {
        toPlay();
        int hole = game.currentHole[board.currentPlayer];
        for (int shot = 0; shot < 30; shot++) {
            toPlay();
            shoot();
            next();
            if (game.currentScreen == 16) {
                e.softLeft();
            }
            e.await("the hole to go on", () -> game.currentScreen != 15 && game.currentScreen != 11);
            if (game.currentScreen == 19 || game.currentScreen == 31 || game.currentScreen == 26 || game.currentHole[board.currentPlayer] != hole) {
                return;
            }
        }
        throw new AssertionError("hole " + hole + " not holed in 30 shots");
    }
}
