/*
 * Follows the midlet from launch through the loading screen and two splash screens to the main
 * menu, then through the exit confirmation that ends it. Each check reads the game's screen
 * number, items and texts directly while the emulator moves on.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class StartupTest {
    @Test
    public void startsThroughLoadingAndSplashesToTheMainMenu() throws Exception {
        Emulator e = Emulator.start();
        JavaGolfMIDlet game = e.game;
        assertEquals("loading screen first", 0, game.currentScreen);
        assertEquals(game.getText(0), e.text(0));

        e.until(1);
        // The low four bits of an item's flags give its kind; 5 is the image kind on both
        // splashes.
        assertEquals("first splash: image", 5, game.items[0].flags & 15);
        assertNotNull(game.items[0].image);
        assertEquals("then 'press a key'", game.getText(31), e.text(1));
        // Without a key the splash moves on after 5 seconds; a key moves the second one on.
        e.until(2, 9000);
        assertEquals(5, game.items[0].flags & 15);
        e.press('7').until(3);

        assertEquals("circular list", 3, game.bodyItems[0]);
        assertTrue(game.hasFooter);
        // The item after the header and body items is the footer, which shows cash formatted as
        // money.
        assertEquals(MathRandom.formatMoney(game.cash, false), e.text(game.headerCount + game.bodyCount));
        assertEquals("help is centred until seen", 2, e.highlighted());
    }

    @Test
    public void exitAsksToConfirmAndEndsTheMidlet() throws Exception {
        Emulator e = Emulator.startToMenu();
        e.softLeft().until(44);
        assertTrue(e.shows(e.game.getText(82)));
        // Left on 44 goes back to the menu; the right key, tried next, confirms the exit.
        e.softLeft().until(3);
        e.softLeft().until(44).softRight();
        long end = System.currentTimeMillis() + 5000;
        // The MIDlet ends asynchronously, so the loop polls for up to five seconds for the current
        // MIDlet to change.
        while (MIDletBridge.getCurrentMIDlet() == e.game && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertNotSame("the MIDlet was destroyed and MicroEmulator went back to its launcher", e.game, MIDletBridge.getCurrentMIDlet());
    }
}
