/*
 * Plays one hole of a two-ball match and checks that each ball has its own turns and score row,
 * and that the final result names the winner and the margin.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MatchTest {
    @Test
    public void twoPlayersTakeTurnsAndTheEndNamesWhoWon() throws Exception {
        Emulator e = Emulator.startToMenu();
        JavaGolfMIDlet game = e.game;
        Golfer.startRound(e, 2, 1);
        e.until(24);
        assertEquals(2, e.board.currentPlayer);
        assertEquals(JavaGolfMIDlet.replacePlaceholder(game.getText(150), "P1"), e.text(0));

        Golfer golfer = new Golfer(e);
        golfer.holeOut();
        assertTrue("whose turn was shown before each shot", golfer.turns >= 2);
        // Each ball's stroke row is 18 slots long. Player 1's row starts at 36 and player 2's at
        // 54, and + 1 selects hole index 1.
        int p1 = game.strokes[36 + 1];
        int p2 = game.strokes[54 + 1];
        assertTrue("each ball has its own row", p1 > 0 && p2 > 0);
        e.until(26);
        assertEquals("the final scorecard", 6, game.items[1].flags & 15);
        e.press(Emulator.FIRE).until(27);
        // The lower count wins. For p1 3 and p2 5, the winner is "P1 " followed by text 153 with
        // the margin "2"; a one-stroke margin uses text 152 and a tie uses text 151.
        String expected = p1 == p2 ? game.getText(151)
            : "P" + (p2 > p1 ? 1 : 2) + " " + (Math.abs(p1 - p2) == 1 ? game.getText(152) : JavaGolfMIDlet.replacePlaceholder(game.getText(153), String.valueOf(Math.abs(p1 - p2))));
        assertEquals(expected, e.text(1));
    }
}
