import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class UnlockTest {
    /** The colour at (x, y) of an image. */
    private static int pixel(Image image, int x, int y) {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xFFFFFF;
    }

    /** The colour at the middle of cell n of the unlock grid, where an owned unlock shows its token. */
    private static int cell(ScoreCardItem grid, int n) {
        Image image = Image.createImage(128, 127);
        grid.paint(image.getGraphics(), 0, 0);
        // Cells are 21 px apart, 5 to a row, under the heading.
        return pixel(image, 14 + 21 * (n % 5), 26 + 20 * (n / 5));
    }

    @Test
    public void aDriveOfOver300YardsEarnsItsUnlockAndTheGridShowsItOwned() throws Exception {
        Emulator e = Golfer.onTee();
        JavaGolfMIDlet game = e.game;
        // Every skill bought to the top.
        for (int skill = 0; skill < 7; skill++) {
            e.board.skills[skill] = 9;
        }
        EventTest.drive(e, 290);
        // Awards come one a dialog; unlock 3 (award 20) pays 4 x 2500.
        for (int dialog = 0; !game.getText(121).equals(e.text(0)); dialog++) {
            assertTrue("the long drive's award", dialog < 10 && game.currentScreen == 15);
            short[] shown = game.bodyItems;
            e.press(Emulator.FIRE).await("the next dialog", () -> game.currentScreen != 15 || game.bodyItems != shown);
        }
        assertEquals("+$10,000", e.text(2));
        assertEquals(8, game.purchasedMask & 8);
        assertTrue(game.cash >= 10000);

        new Golfer(e).next();
        e.until(9).softLeft().until(13).choose(4).until(17).softRight().until(3);
        e.choose(0).until(6);
        for (int tab = 1; tab <= 3; tab++) {
            e.turn(Emulator.RIGHT, tab);
        }
        e.softRight().until(34);
        for (int n = 1; n <= 3; n++) {
            final int cell = n;
            e.press(Emulator.RIGHT).await("cell " + cell, () -> game.selectedIndex == cell && game.currentScreen == 34 && game.stateTicks >= 2);
        }
        assertEquals(game.getText(121), e.text(1));
        int token = pixel(game.bonusImage, 7, 7);
        assertEquals("a token in cell 3", token, cell(game.items[3], 3));
        assertNotEquals("none in cell 4", token, cell(game.items[3], 4));
        e.press(Emulator.FIRE).until(35);
        assertTrue("owned", e.shows(game.getText(239)));
    }
}
