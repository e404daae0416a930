/*
 * Plays whole rounds through the emulator and checks the bookkeeping at their ends. The first test
 * picks two holes on the hole grid and holes out on both with a Golfer, following the screens from
 * each hole's awards through the next scorecard to the final score. The second sets holes 1 to 17
 * to par by hand and holes out the 18th to check the best-round total. Both move the game only
 * with key presses and waits on screen numbers, and read the midlet's public arrays to compare.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RoundTest {
    @Test
    public void aRoundOfChosenHolesFromTheHolesMenuToTheFinalScore() throws Exception {
        Emulator e = Emulator.startToMenu();
        JavaGolfMIDlet game = e.game;
        // Choices 3, 0 and 3 lead from the main menu to screen 36; each until waits for its screen
        // before the next choice, so a choice is never pressed on the screen before.
        e.choose(3).until(5).choose(0).until(7).choose(3).until(36);
        e.softRight();
        // The sleep gives the refused start time to act, so still being on 36 afterwards shows a
        // refusal rather than a slow transition.
        Thread.sleep(400);
        assertEquals("start is refused while no hole is chosen", 36, game.currentScreen);
        // Holes 2 and 7 (indexes 1 and 6) on the 6 x 3 grid.
        e.press(Emulator.RIGHT).await("cell 1", () -> game.selectedIndex == 1).press(Emulator.FIRE);
        // Down from cell 1 moves one row of six to cell 7, then left reaches cell 6, the index of
        // hole 7.
        e.press(Emulator.DOWN).await("cell 7", () -> game.selectedIndex == 7).press(Emulator.LEFT);
        e.await("cell 6", () -> game.selectedIndex == 6).press(Emulator.FIRE);
        // A chosen hole holds 1 in holeEnabled, so the sum is 2 only when both FIRE presses took.
        e.await("two holes", () -> game.holeEnabled[1] + game.holeEnabled[6] == 2);
        // Either screen may be current when polled, since the loading screen can pass before the
        // wait sees it.
        e.softRight().await("loading", () -> game.currentScreen == 8 || game.currentScreen == 23);
        e.until(23);
        // currentHole[0] is 0-based: 1 is hole 2, the first chosen hole.
        assertEquals(1, game.currentHole[0]);
        assertEquals(JavaGolfMIDlet.replacePlaceholder(game.getText(184), game.getText(272)), e.text(0));

        Golfer golfer = new Golfer(e);
        golfer.holeOut();
        int first = game.strokes[1];
        assertTrue(golfer.said.contains(game.getText(76)));
        // A hole in one has its own label (text 86); otherwise the label comes from strokes minus
        // par, e.g. 4 strokes on a par 3 gives getScoreLabel(1).
        assertTrue("the score label", golfer.said.contains(first == 1 ? game.getText(86) : game.getScoreLabel(first - game.holePars[1])));
        // The awards shown paid their amounts.
        int paid = 0;
        for (String text : golfer.said) {
            // Only amounts such as +$2,500 or -$500 match; stripping $, commas and plus leaves
            // 2500 or -500 for parseInt, so penalties subtract.
            if (text.matches("[+-]\\$[0-9,]+")) {
                paid += Integer.parseInt(text.replaceAll("[$,+]", ""));
            }
        }
        // Comparing the sum with cash itself relies on the round starting with no cash.
        assertEquals(paid, game.cash);
        e.until(31);
        assertEquals("the next hole's scorecard", 6, game.currentHole[0]);
        assertEquals(6, game.bodyItems[0]);
        e.press(Emulator.FIRE);
        golfer.holeOut();
        e.until(26);
        // After the last chosen hole, currentHole[0] is -1, the value SavingTest also expects when
        // no round is open.
        assertEquals(-1, game.currentHole[0]);
        e.press(Emulator.FIRE).until(27);
        // Over par covers the two played holes only, e.g. 4 + 5 strokes on pars 3 + 4 gives 2.
        int overPar = first + game.strokes[6] - game.holePars[1] - game.holePars[6];
        assertEquals("\"" + game.getScoreLabel(overPar) + "\"", e.text(1));
        assertEquals("holes completed", 2, game.holesCompleted);
        assertEquals(first, game.bestStrokes[1]);
        assertTrue(game.longestShot > 0);
        e.press(Emulator.FIRE).until(3);
    }

    @Test
    public void theLastHoleOfAnEighteenHoleRoundSetsTheBestRound() throws Exception {
        // Golfer.onTee hands over an emulator already on a tee; its hole index is overwritten
        // below.
        Emulator e = Golfer.onTee();
        JavaGolfMIDlet game = e.game;
        // As if holes 1 to 17 were played in par: this tee is the 18th.
        int total = 0;
        // Indexes 0 to 16 get their par as strokes, and total gathers those pars, so bestTotal
        // must be total plus the strokes taken on index 17.
        for (int hole = 0; hole < 17; hole++) {
            game.strokes[hole] = game.holePars[hole];
            total += game.holePars[hole];
        }
        // Setting index 17 before holing out makes this tee the 18th hole.
        game.currentHole[0] = 17;
        new Golfer(e).holeOut();
        e.until(26);
        assertEquals(total + game.strokes[17], game.bestTotal);
        e.press(Emulator.FIRE).until(27).press(Emulator.FIRE).until(3);
        // Only the one hole actually played counts; the hand-set strokes add nothing to
        // holesCompleted.
        assertEquals(1, game.holesCompleted);
    }
}
