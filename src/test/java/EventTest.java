/*
 * Plays the challenge events through the emulator: toEvent walks the main menu, round carousel and
 * event list to an event's intro; start begins play; drive and judge play and settle one shot. The
 * tests preset the game's money, round wins, skills and completed-event bits. They then check
 * three things: that an event is locked until its round's match bit is set; that its first pass
 * pays the prize exactly once, tracked by one bit per event; and that the ball is placed from a
 * resource table of seven shorts per event, or from fixed values for scripted events.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class EventTest {
    /** From the main menu through the carousel and round r's menu to the intro of its event n (1 to 3). */
    static void toEvent(Emulator e, int round, int event) throws InterruptedException {
        TourTest.toRounds(e);
        // Each turn call names the next carousel position in order, so the loop steps through the
        // rounds up to round; with round 0 no turn is made.
        for (int r = 1; r <= round; r++) {
            e.turn(Emulator.RIGHT, r);
        }
        // The start key (right command 181) only shows once the carousel has settled; the event
        // list is screen 39 and the chosen event's intro is screen 41.
        e.await("the start key", () -> e.board.rightCommandId == 181).softRight().until(39).choose(event).until(41);
    }

    /** Starts the event from its intro and waits for play. */
    private static void start(Emulator e) throws InterruptedException {
        e.await("the start key", () -> e.board.rightCommandId == 181).softRight();
        new Golfer(e).toPlay();
    }

    /**
     * Drives from the play screen. At full power (290) the meter runs to its top, otherwise it is
     * stopped near the power given. A press acts two ticks after the marker is seen, so it is made
     * when the marker is one to two steps above the centre, and the game settles it on the centre.
     */
    static void drive(Emulator e, int power) throws InterruptedException {
        JavaGolfMIDlet game = e.game;
        CourseCanvas board = e.board;
        e.until(9).press(Emulator.FIRE).until(10).press(Emulator.FIRE);
        // At 290 the power press is skipped, so the meter is left to run to its top. The 12-unit
        // lead covers the press landing a tick late. The subState escape keeps the wait from
        // hanging if the meter stops first.
        if (power < 290) {
            e.await("power " + power, () -> board.strength >= power - 12 || game.subState != 1);
            e.press(Emulator.FIRE);
        }
        // The marker's step per tick is only known once spinCurve has dropped below prevSpin at
        // least once in the accuracy phase.
        e.await("the accuracy marker", () -> game.subState == 2 && board.spinCurve < board.prevSpin || game.currentScreen != 10);
        int step = board.prevSpin - board.spinCurve;
        // For example, with a step of 8 the press is readied once the marker is at 16 or below,
        // two steps from the centre.
        e.await("the marker near the centre", () -> board.spinCurve <= 2 * step || game.currentScreen != 10);
        Thread.sleep(30);
        if (game.currentScreen == 10) {
            e.press(Emulator.FIRE);
        }
        e.await("the ball to stop", () -> game.currentScreen == 15 || game.currentScreen == 16);
    }

    /** Passes the shot's result and waits for the next shot or the event's result. */
    private static void judge(Emulator e) throws InterruptedException {
        new Golfer(e).next();
        e.await("the event to go on", () -> e.game.currentScreen != 15 && e.game.currentScreen != 20);
    }

    @Test
    public void anEventOpensWithItsRoundsMatchWonAndItsFirstPassPays() throws Exception {
        Emulator e = Emulator.startToMenu();
        JavaGolfMIDlet game = e.game;
        CourseCanvas board = e.board;
        game.totalEarned = 160000;
        game.roundWins[0] = 1;
        for (int skill = 0; skill < 7; skill++) {
            board.skills[skill] = 9;
        }
        toEvent(e, 1, 1);
        // With only roundWins[0] set, round 1's events still show the locked text.
        assertTrue("locked", e.shows(game.getText(229)));
        // A locked intro has no start key (id -1), so the soft-right press must leave the game on
        // the intro, screen 41.
        e.await("no start key", () -> board.rightCommandId == -1).softRight();
        assertEquals(41, game.currentScreen);

        game.roundWins[1] = 1;
        // The intro is reopened after roundWins[1] is set, so it is rebuilt with the event
        // unlocked.
        e.softLeft().until(39).choose(1).until(41);
        String goal = game.getQuotedText(3);
        assertEquals(goal, e.text(2));
        assertTrue("two drives of 70400 units", goal.contains("275 yards"));
        assertTrue("its prize", e.shows(JavaGolfMIDlet.replacePlaceholder(game.getText(238), "$4,200")));
        start(e);
        // Event index 3 (round 1's first event) is row 3, starting at short 21. Its column 0 holds
        // the hole number plus one, column 4 the wind strength and column 5 the weather.
        short[] table = game.readShortResource(14557, 252);
        assertEquals(table[3 * 7] - 1, game.currentHole[1]);
        assertEquals("on the tee", board.teeX, board.ballX[1]);
        assertEquals(board.teeY, board.ballY[1]);
        assertEquals("wind strength", table[3 * 7 + 4], board.windData[2]);
        assertEquals("weather", table[3 * 7 + 5], board.weatherTimer[1]);

        // Pause entry 0 shows the hole info (screen 23), which for an event repeats its goal.
        e.softLeft().until(13);
        assertEquals(game.getText(264), e.text(1));
        e.choose(0).until(23);
        assertTrue("the goal again", e.shows(goal));
        e.press(Emulator.FIRE);
        new Golfer(e).toPlay();

        drive(e, 290);
        judge(e);
        assertEquals("a long first drive moves on", 9, game.currentScreen);
        // Player 1's strokes start at index 18, one slot per hole.
        assertEquals(1, game.strokes[18 + game.currentHole[1]]);
        assertEquals("back on the tee", board.teeX, board.ballX[1]);
        new Golfer(e).toPlay();
        drive(e, 290);
        judge(e);
        e.until(27);
        assertTrue(e.shows(game.getText(262)));
        assertTrue(e.shows(JavaGolfMIDlet.replacePlaceholder(game.getText(238), "$4,200")));
        // The prize is paid once into both cash and the running total: 160000 + 4200 = 164200.
        assertEquals(4200, game.cash);
        assertEquals(164200, game.totalEarned);
        // Bit 3 marks event index 3 as passed.
        assertEquals(1 << 3, game.completedEvents);

        e.press(Emulator.FIRE);
        TourTest.toRounds(e);
        e.turn(Emulator.RIGHT, 1);
        assertTrue("one of the round's three", e.shows(JavaGolfMIDlet.replacePlaceholder(game.getText(232), "1")));
    }

    @Test
    public void aPassedEventPaysNoMoreAndAShortDriveFails() throws Exception {
        Emulator e = Emulator.startToMenu();
        JavaGolfMIDlet game = e.game;
        game.totalEarned = 160000;
        game.roundWins[0] = 1;
        game.roundWins[1] = 1;
        // The event's passed bit is preset, so its prize must not be offered or paid again.
        game.completedEvents = 1 << 3;
        for (int skill = 0; skill < 7; skill++) {
            e.board.skills[skill] = 9;
        }
        toEvent(e, 1, 1);
        assertFalse("no prize left", e.shows(JavaGolfMIDlet.replacePlaceholder(game.getText(238), "$4,200")));
        start(e);
        drive(e, 290);
        judge(e);
        new Golfer(e).toPlay();
        drive(e, 290);
        judge(e);
        e.until(27);
        assertTrue(e.shows(game.getText(262)));
        assertFalse(e.shows(JavaGolfMIDlet.replacePlaceholder(game.getText(238), "$4,200")));
        assertEquals(0, game.cash);
        assertEquals(160000, game.totalEarned);

        e.press(Emulator.FIRE);
        toEvent(e, 1, 1);
        start(e);
        // A 60-power drive falls short, so the event ends after one shot with the fail text, and
        // the hole is cleared to -1.
        drive(e, 60);
        judge(e);
        e.until(27);
        assertTrue(e.shows(game.getText(263)));
        assertEquals(0, game.cash);
        assertEquals(1 << 3, game.completedEvents);
        assertEquals("the event is over", -1, game.currentHole[1]);
    }

    /** Leaves a started event through the pause menu. */
    private static void quit(Emulator e) throws InterruptedException {
        // Pause entry 4 asks to quit (screen 17). Its right soft key confirms and returns to the
        // main menu (screen 3).
        e.until(9).softLeft().until(13).choose(4).until(17).softRight().until(3);
    }

    @Test
    public void eventsSetUpTheirBallFromTheTableOrTheirScript() throws Exception {
        Emulator e = Emulator.startToMenu();
        JavaGolfMIDlet game = e.game;
        CourseCanvas board = e.board;
        game.totalEarned = 640000;
        for (int r = 0; r < 4; r++) {
            game.roundWins[r] = 1;
        }
        short[] table = game.readShortResource(14557, 252);
        toEvent(e, 0, 1);
        start(e);
        assertEquals(table[0] - 1, game.currentHole[1]);
        // Table coordinates are scaled by 512/5; a column value of 100 gives 51200 / 5 = 10240.
        assertEquals((table[1] << 9) / 5, board.ballX[1]);
        assertEquals((table[2] << 9) / 5, board.ballY[1]);
        assertEquals("on the fairway", 1, board.surface);
        assertEquals("the lie", table[6], board.accuracy[1]);
        assertEquals(table[4], board.windData[2]);
        quit(e);

        // Event 9 (round 4's first) is scripted: three chips on hole 6.
        toEvent(e, 3, 1);
        start(e);
        assertEquals(5, game.currentHole[1]);
        assertEquals(46694, board.ballX[1]);
        assertEquals(5017, board.ballY[1]);
        assertEquals(80, board.accuracy[1]);
        for (int m = 0; m < 18; m++) {
            // Player 1's hole flags start at 18, and only index 5 (hole 6) is set for the scripted
            // event.
            assertEquals("only hole 6 is on the card", m == 5 ? 1 : 0, game.holeEnabled[18 + m]);
        }
        quit(e);
    }
}
