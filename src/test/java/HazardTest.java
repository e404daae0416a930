/*
 * Checks the two hazard penalties on hole index 1 through real shots. In water, the left soft key
 * drops the ball at the last dry spot and the right replays from the shot's start; each option
 * costs one stroke. Out of bounds, the ball goes back to the shot's start with one penalty stroke.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class HazardTest {
    // Hole 2 (index 1) is a par 3 over a pond.
    @Test
    public void waterOffersADropOrAReplayWithAPenaltyStroke() throws Exception {
        Emulator e = Golfer.onTee(1);
        JavaGolfMIDlet game = e.game;
        CourseCanvas board = e.board;
        Golfer golfer = new Golfer(e);
        // The pond lies 15 to 45 raw units from the tee, on the way to the flag.
        golfer.shoot(30 << 8);
        golfer.next();
        e.until(16);
        assertEquals(3, board.surface);
        // strokes[1] is player 0's count on hole index 1: the shot plus one penalty.
        assertEquals("the shot and a penalty", 2, game.strokes[1]);
        // lastX and lastY hold the last dry position, read before the drop moves the ball.
        int dryX = board.lastX[0];
        int dryY = board.lastY[0];
        e.softLeft().until(9);
        assertEquals("dropped at the last dry spot", dryX, board.ballX[0]);
        assertEquals(dryY, board.ballY[0]);
        assertNotEquals(3, board.surface);

        golfer.toPlay();
        int startX = board.ballX[0];
        int startY = board.ballY[0];
        golfer.shoot(25 << 8);
        golfer.next();
        e.until(16);
        // Two strokes from the first water shot, plus this shot and its penalty, make 4.
        assertEquals(4, game.strokes[1]);
        e.softRight().until(9);
        assertEquals("replayed from where the shot started", startX, board.ballX[0]);
        assertEquals(startY, board.ballY[0]);
    }

    @Test
    public void outOfBoundsReturnsTheBallWithAPenaltyStroke() throws Exception {
        Emulator e = Golfer.onTee(1);
        JavaGolfMIDlet game = e.game;
        CourseCanvas board = e.board;
        // Despite the names, these hold the tee position before the shot.
        int cupX = board.ballX[0];
        int cupY = board.ballY[0];
        // Turn the aim toward the trees along the top edge and hit it long.
        new Golfer(e).aim(30);
        new Golfer(e).shoot(80 << 8);
        // A surface of -2 is what the result screen carries for a ball out of bounds.
        e.await("out of bounds", () -> game.currentScreen == 15 && board.surface == -2);
        assertTrue(e.shows(game.getText(74)) || game.achievements[1] == 0);
        new Golfer(e).next();
        e.until(9);
        assertEquals("the shot and a penalty", 2, game.strokes[1]);
        assertEquals("back where the shot started", cupX, board.ballX[0]);
        assertEquals(cupY, board.ballY[0]);
    }
}
