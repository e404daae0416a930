import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class SavedRoundTest {
    private static Emulator startToModes() throws InterruptedException {
        Emulator e = Emulator.start("file");
        e.until(1).press(Emulator.FIRE).until(2).press(Emulator.FIRE).until(3);
        return e.choose(3).until(5);
    }

    @Test
    public void aRoundSavedAtANewHoleIsOfferedAtTheNextStart() throws Exception {
        File home = Files.createTempDirectory("golf-home").toFile();
        System.setProperty("user.home", home.getPath());
        Emulator first = startToModes();
        first.choose(0).until(7).choose(3).until(36);
        first.press(Emulator.RIGHT).await("hole 2", () -> first.game.selectedIndex == 1).press(Emulator.FIRE);
        first.press(Emulator.RIGHT).await("hole 3", () -> first.game.selectedIndex == 2).press(Emulator.FIRE);
        first.softRight().until(23);
        new Golfer(first).holeOut();
        first.until(31);
        int strokes = first.game.strokes[1];

        // Closing the game here and starting it again offers the round.
        Emulator e = startToModes();
        JavaGolfMIDlet game = e.game;
        e.choose(0).until(21);
        assertTrue(e.shows(JavaGolfMIDlet.replacePlaceholder(game.getText(21), "2")));
        assertTrue(e.shows(JavaGolfMIDlet.replacePlaceholder(game.getText(22), "1")));
        e.softRight().until(31);
        assertEquals("the hole loads with its scorecard", 2, game.currentHole[0]);
        assertEquals(strokes, game.strokes[1]);
        assertEquals("on the tee", e.board.cupX, e.board.ballX[0]);
        e.press(Emulator.FIRE).until(23);

        // Abandoning asks first.
        e = startToModes();
        game = e.game;
        e.choose(0).until(21).softLeft().until(22).softLeft().until(21);
        assertEquals(2, game.currentHole[0]);
        e.softLeft().until(22).softRight().until(3);
        assertEquals(-1, game.currentHole[0]);
    }
}
