import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RoundTest {
    @Test
    public void aRoundOfChosenHolesFromTheHolesMenuToTheFinalScore() throws Exception {
        Emulator e = Emulator.startToMenu();
        JavaGolfMIDlet game = e.game;
        e.choose(3).until(5).choose(0).until(7).choose(3).until(36);
        e.softRight();
        Thread.sleep(400);
        assertEquals("start is refused while no hole is chosen", 36, game.currentScreen);
        // Holes 2 and 7 (indexes 1 and 6) on the 6 x 3 grid.
        e.press(Emulator.RIGHT).await("cell 1", () -> game.selectedIndex == 1).press(Emulator.FIRE);
        e.press(Emulator.DOWN).await("cell 7", () -> game.selectedIndex == 7).press(Emulator.LEFT);
        e.await("cell 6", () -> game.selectedIndex == 6).press(Emulator.FIRE);
        e.await("two holes", () -> game.clubOwned[1] + game.clubOwned[6] == 2);
        e.softRight().await("loading", () -> game.currentScreen == 8 || game.currentScreen == 23);
        e.until(23);
        assertEquals(1, game.currentHole[0]);
        assertEquals(JavaGolfMIDlet.replacePlaceholder(game.getText(184), game.getText(272)), e.text(0));

        Golfer golfer = new Golfer(e);
        golfer.holeOut();
        int first = game.strokes[1];
        assertTrue(first > 0);
        e.until(31);
        assertEquals("the next hole's scorecard", 6, game.currentHole[0]);
        assertEquals(6, game.bodyItems[0]);
        e.press(Emulator.FIRE);
        golfer.holeOut();
        e.until(26);
        assertEquals(-1, game.currentHole[0]);
        e.press(Emulator.FIRE).until(27);
        int overPar = first + game.strokes[6] - game.holePars[1] - game.holePars[6];
        assertEquals("\"" + game.getScoreLabel(overPar) + "\"", e.text(1));
        assertEquals("holes completed", 2, game.totalShots);
        assertEquals(first, game.bestStrokes[1]);
        assertTrue(game.longestShot > 0);
        e.press(Emulator.FIRE).until(3);
    }
}
