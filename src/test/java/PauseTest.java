/*
 * Walks the pause menu from the first tee through each of its entries and back, ending by quitting
 * the round. It also pauses the app mid-flight, where the menu lacks the stance entry and resuming
 * lets the shot finish, counted once.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PauseTest {
    @Test
    public void thePauseMenuShowsHoleInfoScorecardSoundControlsAndQuits() throws Exception {
        Emulator e = Golfer.onTee();
        JavaGolfMIDlet game = e.game;
        e.until(9).softLeft().until(13);
        assertEquals("seven entries", 7, game.bodyCount);
        // Resume is entry 5 of the seven.
        assertEquals("centred on resume", 5, e.highlighted());

        // Five presses from entry 5 reach entry 0, the hole info.
        e.press(Emulator.UP).press(Emulator.UP).press(Emulator.UP).press(Emulator.UP).press(Emulator.UP);
        e.await("hole info", () -> e.highlighted() == 0).press(Emulator.FIRE).until(23);
        assertEquals(JavaGolfMIDlet.replacePlaceholder(game.getText(184), game.getText(271)), e.text(0));
        e.press(Emulator.FIRE).until(9).softLeft().until(13);

        e.choose(1).until(14);
        // Item 1 of the scorecard screen (14) is of kind 6, a scorecard.
        assertEquals(6, game.items[1].flags & 15);
        int scroll = game.items[1].scrollColumn;
        e.hold(Emulator.RIGHT);
        // Holding right moves the scorecard's first shown column down from where it started.
        e.await("the scorecard scrolls", () -> game.items[1].scrollColumn < scroll);
        e.release(Emulator.RIGHT);
        e.press(Emulator.FIRE).until(9).softLeft().until(13);

        e.choose(2).until(13);
        assertEquals("sound off", 4, game.flags & 4);
        assertEquals(JavaGolfMIDlet.replacePlaceholder(game.getText(185), game.getText(88)), e.text(3));

        e.choose(3).until(29);
        assertEquals(game.getText(270), e.text(0));
        e.softLeft().until(13);

        e.choose(6).until(32);
        // Stance is entry 6 (screen 32); right sets player 0's lie type to 1.
        e.press(Emulator.RIGHT).await("high stance", () -> e.board.lieType[0] == 1);
        e.press(Emulator.FIRE).until(9).softLeft().until(13);

        e.choose(4).until(17);
        // The left key of the quit confirm (17) goes back to play with the round kept on hole 0.
        e.softLeft().until(9);
        assertEquals(0, game.currentHole[0]);
        e.softLeft().until(13).choose(4).until(17).softRight().until(3);
        assertEquals("the round is over", -1, game.currentHole[0]);
    }

    @Test
    public void pausingDuringAShotResumesTheFlight() throws Exception {
        Emulator e = Golfer.onTee();
        JavaGolfMIDlet game = e.game;
        e.until(9).press(Emulator.FIRE).until(10).press(Emulator.FIRE);
        e.await("power", () -> e.board.strength > 200).press(Emulator.FIRE);
        e.await("the marker", () -> game.subState == 2).press(Emulator.FIRE).until(11, 5000);
        e.await("the ball in the air", () -> e.board.ballHeight > 0 && e.board.animFrame > 6);
        int x = e.board.ballX[0];
        game.pauseApp();
        e.until(45);
        // During a shot the menu has six entries, the stance entry being left out.
        assertEquals("no stance during a shot", 6, game.bodyCount);
        assertTrue(game.bodyItems[16] == 11);
        e.choose(5).until(11);
        e.await("the flight goes on", () -> e.board.ballX[0] != x && game.currentScreen == 11 || game.currentScreen == 15);
        e.until(15);
        // The paused shot still counts as a single stroke.
        assertEquals(1, game.strokes[0]);
    }
}
