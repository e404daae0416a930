/*
 * Plays one hole through Emulator key presses and checks what each control leaves in CourseCanvas
 * and JavaGolfMIDlet: aim, club cycling, stance, the three-press swing with spin, then a putt.
 * Each press is followed by await or until, because the game changes state on its own ticks and
 * the test reads the fields between them.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

public class ControlsTest {
    @Test
    public void aimClubsStanceSwingMeterAndSpin() throws Exception {
        Emulator e = Golfer.onTee();
        JavaGolfMIDlet game = e.game;
        CourseCanvas board = e.board;
        int aim = board.aimAngle[0];
        // Each press turns the aim by one degree, so LEFT after RIGHT must restore the saved value
        // exactly.
        e.press(Emulator.RIGHT).await("aim right", () -> board.aimAngle[0] == aim + 1);
        e.press(Emulator.LEFT).await("aim left", () -> board.aimAngle[0] == aim);

        // Down runs through the bag, wrapping round, and never stops on clubs 1, 3 and 5.
        Set<Integer> clubs = new HashSet<>();
        int first = board.clubIndex[0];
        do {
            int club = board.clubIndex[0];
            e.press(Emulator.DOWN).await("the next club", () -> board.clubIndex[0] != club);
            clubs.add((int) board.clubIndex[0]);
        } while (board.clubIndex[0] != first && clubs.size() < 20);
        assertEquals(14, clubs.size());
        assertFalse(clubs.contains(1) || clubs.contains(3) || clubs.contains(5));
        assertTrue("the putter is in the bag", clubs.contains(16));

        // '0' opens screen 32, where LEFT sets lieType 2; FIRE returns to screen 9, and the stance
        // must still hold there.
        e.press('0').until(32);
        e.press(Emulator.LEFT).await("high stance", () -> board.lieType[0] == 2);
        e.press(Emulator.FIRE).until(9);
        assertEquals(2, board.lieType[0]);

        e.press(Emulator.FIRE).until(10);
        assertEquals("the high stance caps the power", 120, board.maxPower);
        assertEquals(0, game.subState);
        e.press(Emulator.FIRE).await("power rises", () -> board.strength > 60);
        // The second FIRE fixes the power and starts the accuracy marker, which must fall more
        // than 20 below that power before the third press.
        e.press(Emulator.FIRE).await("the accuracy marker", () -> game.subState == 2);
        int power = board.strength;
        e.await("the marker moves", () -> board.spinCurve < power - 20);
        e.press(Emulator.FIRE).until(11, 5000);
        // Up adds spin while the ball flies, before it lands.
        e.press(Emulator.UP).press(Emulator.UP);
        // Either the ball has already landed, or each UP press added one unit of spin.
        assertTrue(board.landed || board.spin == 2);
        e.await("the ball to stop", () -> game.currentScreen == 15 || game.currentScreen == 16);
        new Golfer(e).next();
        if (game.currentScreen == 16) {
            e.softLeft();
        }

        // The putter's swing has no accuracy marker: power, then the shot.
        new Golfer(e).toPlay();
        // UP walks the bag backwards until it reaches the putter, club 16.
        while (board.clubIndex[0] != 16) {
            int club = board.clubIndex[0];
            e.press(Emulator.UP).await("the previous club", () -> board.clubIndex[0] != club);
        }
        e.press(Emulator.FIRE).until(10).press(Emulator.FIRE).await("power", () -> board.strength > 30);
        e.press(Emulator.FIRE).await("the putt", () -> game.currentScreen == 11);
        // subState 1 and a spinCurve of 0 show that the putt skipped the accuracy stage.
        assertEquals(1, game.subState);
        assertEquals(0, board.spinCurve);
    }
}
