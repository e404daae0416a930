/*
 * Tests the match tour: a carousel of six rounds on screen 37, each opening to its own menu on
 * screen 39 only when total earnings reach its cost and the previous round's match is won, and
 * matches decided on the last hole. toRounds walks the menus to the carousel, opens tries the
 * start key and backs out, resumeOnTheLastGreen writes a saved match near the cup straight into
 * the game's fields and loads it, holeOut putts it in, and drawn collects the strings a score
 * table paints. Tests set earnings and wins directly between these helpers.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import org.junit.Test;

public class TourTest {
    /** From the main menu to the rounds carousel (37), which starts on round 1. */
    static void toRounds(Emulator e) throws InterruptedException {
        // The leading until(3) waits for the main menu, so a caller may still be leaving another
        // screen; choices 3 then 1 reach the carousel.
        e.until(3).choose(3).until(5).choose(1).until(37);
    }

    private static String text(Emulator e, int id, String value) {
        // Fills the placeholder of text id with value, as the screens do, so whole lines can be
        // compared.
        return JavaGolfMIDlet.replacePlaceholder(e.game.getText(id), value);
    }

    /** Whether the round in view opens: its start key shows and takes the player to its menu. */
    private static boolean opens(Emulator e) throws InterruptedException {
        // The soft keys follow the earnings and wins on the next ticks.
        Thread.sleep(1200);
        // The key is read before pressing: 181 is the start command, and -1 means no right key at
        // all.
        boolean key = e.board.rightCommandId == 181;
        // scrollPos keeps the carousel position above its low 8 bits, so the shift gives the
        // 0-based round in view, e.g. 0x200 gives 2, shown as round 3.
        int r = e.game.scrollPos >> 8;
        e.softRight();
        boolean opened = e.game.currentScreen == 39;
        // A shown key must open the round and a missing key must not, so the two results are
        // compared.
        assertEquals("the start key shows when round " + (r + 1) + " opens", key, opened);
        if (opened) {
            assertEquals(r, e.game.selectedIndex);
            // Backing out to 37 leaves the carousel on the same round for the next check.
            e.until(39).softLeft().until(37);
        }
        return opened;
    }

    @Test
    public void theCarouselShowsEachRoundAndARoundsMenuStartsItsMatch() throws Exception {
        Emulator e = Emulator.startToMenu();
        JavaGolfMIDlet game = e.game;
        // Round 1 gets 40000 earned and two attempts; a stroke in the opponent's row, which starts
        // at 72, is there to be cleared when the match starts.
        game.totalEarned = 40000;
        game.roundAttempts[0] = 2;
        game.strokes[72 + 5] = 7;
        toRounds(e);
        assertEquals("six rounds", 6, game.headerCount);
        assertTrue(e.shows(game.getText(223)));
        assertTrue(e.shows(text(e, 230, "2")));
        assertTrue(e.shows(text(e, 231, "0")));
        assertTrue(e.shows(text(e, 232, "0")));
        e.await("the start key", () -> e.board.rightCommandId == 181);

        e.turn(Emulator.RIGHT, 1);
        assertTrue(e.shows(game.getText(224)));
        // Round 2 costs $160,000, and the opponent named as the one to beat first is text 217,
        // round 1's opponent.
        assertTrue("its cost", e.shows(text(e, 233, "$160,000")));
        assertTrue("the opponent to beat first", e.shows(text(e, 234, game.getText(217))));
        e.await("no start key", () -> e.board.rightCommandId == -1);

        e.turn(Emulator.LEFT, 0);
        e.await("the start key", () -> e.board.rightCommandId == 181).softRight().until(39);
        assertEquals(text(e, 216, "1"), e.text(0));
        // Round 1's menu has four lines: the match, then events numbered 1 to 3.
        assertEquals("the match and three events", 4, game.bodyCount);
        assertEquals(game.getText(180), e.text(1));
        for (int n = 1; n <= 3; n++) {
            assertEquals(text(e, 235, String.valueOf(n)), e.text(1 + n));
        }
        e.choose(0).until(40);
        assertTrue(e.shows(text(e, 237, game.getText(217))));
        assertTrue("the prize of a first win", e.shows(text(e, 238, "$40,000")));
        e.softRight();
        new Golfer(e).toPlay();
        assertEquals(1, e.board.currentPlayer);
        assertEquals("the first hole", 0, game.currentHole[1]);
        // Starting the match counts a third attempt on top of the two set above.
        assertEquals(3, game.roundAttempts[0]);
        // A match uses the second half of holeEnabled, from 18, and the opponent's strokes from
        // 72.
        for (int m = 0; m < 18; m++) {
            assertEquals("all 18 holes", 1, game.holeEnabled[18 + m]);
            assertEquals("the opponent's row is cleared", 0, game.strokes[72 + m]);
        }
    }

    @Test
    public void aRoundOpensOnlyWithItsEarningsAndThePreviousRoundWon() throws Exception {
        Emulator e = Emulator.startToMenu();
        JavaGolfMIDlet game = e.game;
        // One short of round 1's 40000 keeps it shut, so the threshold is exact.
        game.totalEarned = 39999;
        toRounds(e);
        assertFalse(opens(e));
        game.totalEarned = 40000;
        assertTrue(opens(e));

        e.turn(Emulator.RIGHT, 1);
        game.totalEarned = 160000;
        // Earnings alone do not open round 2; roundWins[0] must be set as well.
        assertFalse("round 1's match not won", opens(e));
        game.roundWins[0] = 1;
        game.totalEarned = 159999;
        assertFalse(opens(e));
        game.totalEarned = 160000;
        assertTrue(opens(e));

        e.turn(Emulator.LEFT, 0);
        // Turning left from round 1 wraps the carousel to round 6, index 5.
        e.turn(Emulator.LEFT, 5);
        // Round 6's earnings are met here, so only round 5's missing win keeps it shut.
        game.totalEarned = 1440000;
        assertFalse("round 5's match not won", opens(e));
        game.roundWins[4] = 1;
        assertTrue(opens(e));
    }

    /**
     * Leaves the saved game of a match of round r on the last green, 3 raw units short of the
     * cup, with the player's and the opponent's scores on the other holes, and resumes it.
     */
    static void resumeOnTheLastGreen(Emulator e, int round, int ownOverPar, int opponentOverPar) throws InterruptedException {
        JavaGolfMIDlet game = e.game;
        CourseCanvas board = e.board;
        // roundSlot steps by 4 per round; r * 4 is the slot this helper uses for round r's match.
        game.roundSlot = round * 4;
        game.currentHole[1] = 17;
        for (int m = 0; m < 18; m++) {
            game.holeEnabled[18 + m] = 1;
            // The player's own strokes start at 18: par plus ownOverPar on indexes 0 to 16, and 2
            // on the last hole.
            game.strokes[18 + m] = (short)(m < 17 ? game.holePars[m] + ownOverPar : 2);
            // The opponent's last hole is left at 0; the last-hole test reads it back after play
            // as a score from 1 to 9.
            game.strokes[72 + m] = (short)(m < 17 ? game.holePars[m] + opponentOverPar : 0);
        }
        // Hole 18's flag is at raw (173, 45).
        board.ballX[1] = 170 << 8;
        board.ballY[1] = 45 << 8;
        board.aimAngle[1] = 90;
        board.clubIndex[1] = 16;
        board.accuracy[1] = 100;
        // With a saved match, choice 1 of the modes leads to the offer on 21; FIRE resumes to the
        // scorecard (31), and FIRE again starts the hole.
        e.until(3).choose(3).until(5).choose(1).until(21).press(Emulator.FIRE).until(31).press(Emulator.FIRE);
    }

    /** Putts until the ball drops, and waits on the hole's result. */
    static void holeOut(Emulator e) throws InterruptedException {
        Golfer golfer = new Golfer(e);
        // A new Golfer waits before each putt until the ball can be played.
        for (int putt = 0; putt < 5; putt++) {
            new Golfer(e).toPlay();
            golfer.shoot();
            // Holed means the ball sits exactly on the cup; screen 15 then shows the hole's
            // result.
            if (e.board.ballX[1] == e.board.cupX && e.board.ballY[1] == e.board.cupY) {
                e.until(15);
                return;
            }
            golfer.next();
        }
        // Five putts from 3 units short is this helper's bound, not a rule of the game.
        throw new AssertionError("not holed in five putts");
    }

    /** The strings a score table draws. */
    private static List<String> drawn(ScoreCardItem table) {
        List<String> strings = new ArrayList<>();
        // The methods overridden here draw nothing, so paint runs without a screen and only the
        // strings are kept.
        table.paint(new Graphics() {
            public void drawString(String s, int x, int y, int anchor) {
                strings.add(s);
            }
            public void translate(int x, int y) {}
            public void setFont(Font font) {}
            public void setColor(int rgb) {}
            public void fillRect(int x, int y, int width, int height) {}
            public void drawRect(int x, int y, int width, int height) {}
            public void drawLine(int x1, int y1, int x2, int y2) {}
        }, 0, 0);
        return strings;
    }

    @Test
    public void theLastHoleOfAMatchDrawsTheOpponentsScoreAndAFirstWinPays() throws Exception {
        Emulator e = Emulator.startToMenu();
        JavaGolfMIDlet game = e.game;
        // Starting from 1000 cash and 170000 earned, an $80,000 prize shows as 81000 and 250000.
        game.cash = 1000;
        game.totalEarned = 170000;
        // Round index 1, with the player 1 over par a hole and the opponent 3 over, so the player
        // leads by 2 x 17 = 34 before the last hole.
        resumeOnTheLastGreen(e, 1, 1, 3);
        holeOut(e);
        String opponent = game.getText(218);
        int drawnScore = game.strokes[72 + 17];
        // The game fills in the opponent's score on the last hole, so only its range is fixed.
        assertTrue("the opponent's score on the hole: " + drawnScore, drawnScore >= 1 && drawnScore <= 9);
        assertTrue(e.shows(opponent));
        // Same label rule as in RoundTest: 1 is text 86, otherwise strokes minus par.
        assertTrue(e.shows(drawnScore == 1 ? game.getText(86) : game.getScoreLabel(drawnScore - game.holePars[17])));

        e.press(Emulator.FIRE).until(26);
        int total = 0;
        for (int m = 0; m < 18; m++) {
            total += game.strokes[72 + m];
        }
        // On screen 26, items[1] is the score table, whose rows carry the initials P1 and IH.
        List<String> strings = drawn(game.items[1]);
        assertTrue(strings.contains("P1"));
        assertTrue("the opponent's initials", strings.contains("IH"));
        assertTrue("the opponent's total", strings.contains(String.valueOf(total)));

        e.press(Emulator.FIRE).until(27);
        assertTrue(e.shows(text(e, 260, opponent)));
        assertTrue(e.shows(text(e, 261, "$80,000")));
        assertEquals(1, game.roundWins[1]);
        assertEquals(81000, game.cash);
        assertEquals(250000, game.totalEarned);
    }

    @Test
    public void aMatchWonAgainPaysNothingAndALossSaysSo() throws Exception {
        Emulator e = Emulator.startToMenu();
        JavaGolfMIDlet game = e.game;
        String opponent = game.getText(217);
        // A win already on record for round 1 makes this one a repeat.
        game.roundWins[0] = 1;
        resumeOnTheLastGreen(e, 0, 1, 3);
        holeOut(e);
        e.press(Emulator.FIRE).until(26).press(Emulator.FIRE).until(27);
        assertTrue(e.shows(text(e, 260, opponent)));
        assertFalse(e.shows(text(e, 261, "$40,000")));
        assertEquals(2, game.roundWins[0]);
        // A repeat win pays nothing, so cash stays 0.
        assertEquals(0, game.cash);

        e.press(Emulator.FIRE);
        game.roundWins[0] = 0;
        // With the win cleared, the player is 3 over on 17 holes against the opponent at par, 51
        // behind going into the last hole, so the match is lost.
        resumeOnTheLastGreen(e, 0, 3, 0);
        holeOut(e);
        e.press(Emulator.FIRE).until(26).press(Emulator.FIRE).until(27);
        assertTrue(e.shows(text(e, 258, opponent)));
        assertTrue("the events stay locked", e.shows(game.getText(259)));
        assertEquals(0, game.roundWins[0]);
        assertEquals(0, game.cash);
        // A loss pays nothing, earns nothing and leaves roundWins at 0.
        assertEquals(0, game.totalEarned);
    }
}
