/*
 * Buys skill levels on the profile tabs and checks both the price rules and the skill bar's
 * pixels. It then checks the statistics text, moves through the unlocks grid, and resets the
 * profile after confirming. Cash, birdies and the purchased mask are set directly on the game
 * between steps, and the screens redraw from them.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ProfileTest {
    /**
     * The colours a skill bar segment shows when filled and when empty.
     */
    private static final int BAR_FILLED = 0xDD4444;
    private static final int BAR_EMPTY = 0x225599;

    @Test
    public void aSkillLevelCostsItsPriceAndIsRefusedWithoutTheCash() throws Exception {
        Emulator e = Emulator.startToMenu();
        JavaGolfMIDlet game = e.game;
        e.choose(0).until(6);
        assertEquals("five tabs", 5, game.headerCount);
        // With no cash the buy key is absent, shown by right command -1.
        assertEquals("no cash, no buy key", -1, e.board.rightCommandId);
        assertEquals("level 0 shows one segment", BAR_FILLED, pixel(game, 6, 0));
        assertEquals(BAR_EMPTY, pixel(game, 6, 1));

        // Setting cash while on the profile lets the buy key (id 115) appear on a later redraw.
        game.cash = 10000;
        e.await("the buy key", () -> e.board.rightCommandId == 115);
        e.softRight().await("level 1", () -> e.board.skills[0] == 1 && game.stateTicks >= 2);
        // Level 1 costs 7500, leaving 2500.
        assertEquals(10000 - 7500, game.cash);
        assertEquals("one more bar segment", BAR_FILLED, pixel(game, 6, 1));
        assertEquals(BAR_EMPTY, pixel(game, 6, 2));
        // Item 7 now quotes the next level's price, 15000.
        assertEquals(JavaGolfMIDlet.replacePlaceholder(game.getText(113), MathRandom.formatMoney(15000, false)), e.text(7));

        // 15000 for the next level is more than the cash left.
        e.await("no buy key", () -> e.board.rightCommandId == -1);
        // With no buy key the press must do nothing; the sleep gives a wrong purchase time to
        // show.
        e.softRight();
        Thread.sleep(300);
        assertEquals(1, e.board.skills[0]);
        assertEquals(2500, game.cash);
    }

    /** The colour of segment m of the skill bar in item. */
    private static int pixel(JavaGolfMIDlet game, int item, int m) {
        int[] rgb = new int[1];
        // Segments are 9 pixels apart from x = 1, sampled 3 pixels in at y = 3; segment 1 is read
        // at x = 13.
        game.items[item].image.getRGB(rgb, 0, 1, 1 + 9 * m + 3, 3, 1, 1);
        return rgb[0] & 0xFFFFFF;
    }

    @Test
    public void statisticsUnlocksAndResetWithConfirmation() throws Exception {
        Emulator e = Emulator.startToMenu();
        JavaGolfMIDlet game = e.game;
        game.birdies = 3;
        game.cash = 12345;
        e.choose(0).until(6);
        e.turn(Emulator.RIGHT, 1);
        e.turn(Emulator.RIGHT, 2);
        assertTrue(e.shows(JavaGolfMIDlet.replacePlaceholder(game.getText(102), "3")));
        assertTrue(e.shows(JavaGolfMIDlet.replacePlaceholder(game.getText(97), "$12,345")));

        e.turn(Emulator.RIGHT, 3);
        e.softRight().until(34);
        assertEquals(0, game.selectedIndex);
        // The grid has rows of five over fifteen cells. Down from 1 gives 6, up from 5 gives 0,
        // and left from 0 wraps to 14 while right from 14 wraps back to 0.
        int[][] moves = {{Emulator.RIGHT, 1}, {Emulator.DOWN, 6}, {Emulator.LEFT, 5}, {Emulator.UP, 0}, {Emulator.LEFT, 14}, {Emulator.RIGHT, 0}};
        for (int[] move : moves) {
            e.press(move[0]).await("grid cell " + move[1], () -> game.selectedIndex == move[1] && game.currentScreen == 34);
        }
        e.press(Emulator.RIGHT).press(Emulator.RIGHT).await("cell 2", () -> game.selectedIndex == 2);
        assertEquals(game.getText(120), e.text(1));
        e.press(Emulator.FIRE).until(35);
        assertTrue(e.shows(game.getText(120)));
        assertTrue(e.shows(JavaGolfMIDlet.replacePlaceholder(game.getText(135), game.formatDistance(1536, 0, true))));
        assertTrue(e.shows(JavaGolfMIDlet.replacePlaceholder(game.getText(238), "$7,500")));
        // Bit 2 of the mask marks cell 2 as owned, so reopening its detail shows the owned text.
        game.purchasedMask = 4;
        e.softLeft().until(34).press(Emulator.FIRE).until(35);
        assertTrue("owned", e.shows(game.getText(239)));

        e.softLeft().until(34).softLeft().until(6);
        // Leaving the grid returns to tab 3, since scrollPos is the tab index shifted left by 8.
        assertEquals("back on the unlocks tab", 3 << 8, game.scrollPos);
        e.turn(Emulator.RIGHT, 4);
        // The last tab's right key (id 92) asks for a reset on screen 18: left declines, right
        // wipes cash, birdies and purchases and returns to the main menu.
        assertEquals(92, e.board.rightCommandId);
        e.softRight().until(18).softLeft().until(6);
        assertEquals("'no' keeps everything", 12345, game.cash);
        assertEquals(4 << 8, game.scrollPos);
        e.softRight().until(18).softRight().until(3);
        assertEquals(0, game.cash);
        assertEquals(0, game.birdies);
        assertEquals(0, game.purchasedMask);
    }
}
