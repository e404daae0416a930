/*
 * Checks that a round left at a new hole survives a restart: the first game plays one hole with a
 * Golfer and stops at the next scorecard, and fresh emulators over the same file-backed record
 * stores are offered the round. One restart resumes it, and a second abandons it through its
 * confirmation.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class SavedRoundTest {
    /** Starts the game with its record stores in files, up to the game-mode menu. */
    private static Emulator startToModes() throws InterruptedException {
        return Emulator.startToMenu("file").choose(3).until(5);
    }

    @Test
    public void aRoundSavedAtANewHoleIsOfferedAtTheNextStart() throws Exception {
        File home = Files.createTempDirectory("golf-home").toFile();
        // user.home points at a new temporary directory, so the record stores start empty and
        // every start in this test shares them.
        System.setProperty("user.home", home.getPath());
        Emulator first = Emulator.startToMenu("file");
        Golfer.startRound(first, 0, 1, 2);
        new Golfer(first).holeOut();
        // The first game is left on screen 31 without quitting; the round must already be kept by
        // then.
        first.until(31);
        int strokes = first.game.strokes[1];

        // Closing the game here and starting it again offers the round.
        Emulator e = startToModes();
        JavaGolfMIDlet game = e.game;
        // With a round kept, choice 0 of the modes leads to screen 21, which shows the round's
        // figures.
        e.choose(0).until(21);
        assertTrue(e.shows(JavaGolfMIDlet.replacePlaceholder(game.getText(21), "2")));
        assertTrue(e.shows(JavaGolfMIDlet.replacePlaceholder(game.getText(22), "1")));
        e.softRight().until(31);
        assertEquals("the hole loads with its scorecard", 2, game.currentHole[0]);
        assertEquals(strokes, game.strokes[1]);
        // The resumed hole puts the ball back on its tee.
        assertEquals("on the tee", e.board.teeX, e.board.ballX[0]);
        e.press(Emulator.FIRE).until(23);

        // Abandoning asks first.
        e = startToModes();
        game = e.game;
        // Left on 21 asks to abandon (22), and left again cancels back to 21 with the round still
        // at index 2.
        e.choose(0).until(21).softLeft().until(22).softLeft().until(21);
        assertEquals(2, game.currentHole[0]);
        // Confirming on 22 goes to the main menu and clears currentHole[0] to -1.
        e.softLeft().until(22).softRight().until(3);
        assertEquals(-1, game.currentHole[0]);
    }
}
