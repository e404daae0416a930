/*
 * Drives the options, about, credits and help screens from the main menu. Choosing a units or
 * sound entry flips a bit in game.flags and relabels the entry in place. Help turns a carousel of
 * six topics, and once seen, the main menu centres the entry after it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MenusTest {
    @Test
    public void optionsToggleUnitsAndSoundAndOpenAboutAndCredits() throws Exception {
        Emulator e = Emulator.startToMenu();
        JavaGolfMIDlet game = e.game;
        e.choose(1).until(4);
        // Items 3 and 4 of the options screen (4) label the units and sound settings with their
        // current values.
        assertEquals(JavaGolfMIDlet.replacePlaceholder(game.getText(8), game.getText(9)), e.text(3));
        assertEquals(JavaGolfMIDlet.replacePlaceholder(game.getText(185), game.getText(87)), e.text(4));

        e.choose(2).until(4);
        // Bit 0 of flags selects metric units and bit 2 turns sound off; choosing an entry again
        // flips its bit back.
        assertEquals("metric units", 1, game.flags & 1);
        assertEquals(JavaGolfMIDlet.replacePlaceholder(game.getText(8), game.getText(12)), e.text(3));
        e.choose(3).until(4);
        assertEquals("sound off", 4, game.flags & 4);
        assertEquals(JavaGolfMIDlet.replacePlaceholder(game.getText(185), game.getText(88)), e.text(4));
        e.choose(3).until(4);
        assertEquals("sound on again", 0, game.flags & 4);

        e.choose(0).until(28);
        assertTrue(e.text(0), e.text(0).startsWith(game.getText(268) + " 1.5.4 "));
        e.softLeft().until(4);
        e.choose(1).until(30);
        for (int item : new int[] {1, 11, 15}) {
            // The low four bits of an item's flags give its kind; the credits images are kind 5.
            assertEquals("credits image " + item, 5, game.items[item].flags & 15);
            assertNotNull(game.items[item].image);
        }
        e.softLeft().until(4);
        e.softLeft().until(3);
    }

    @Test
    public void helpShowsSixTopicsAndIsCentredUntilSeen() throws Exception {
        Emulator e = Emulator.startToMenu();
        JavaGolfMIDlet game = e.game;
        // Help (entry 2) is centred until it has been seen once.
        assertEquals(2, e.highlighted());
        e.press(Emulator.FIRE).until(43);
        assertEquals(6, game.headerCount);
        assertEquals(game.getText(194), e.text(6));
        // Left and right turn the carousel; the topic's text follows once it settles.
        e.press(Emulator.RIGHT).await("topic 1", () -> game.getText(196).equals(e.text(6)));
        e.press(Emulator.LEFT).await("topic 0", () -> game.getText(194).equals(e.text(6)));
        // Left from topic 0 wraps to topic 5.
        e.press(Emulator.LEFT).await("the carousel wraps to topic 5", () -> game.getText(204).equals(e.text(6)));
        // scrollPos holds the topic index shifted left by 8, so topic 5 is 1280.
        assertEquals(5 << 8, game.scrollPos);
        e.softLeft().until(3);
        assertEquals("help was seen: the next entry is centred", 3, e.highlighted());
    }
}
