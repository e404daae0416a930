/*
 * Checks that options and progress written on reaching the main menu are read back at the next
 * start. It toggles an option, sets cash, birdies and a skill directly, returns to the menu, reads
 * the raw record, then starts a second emulator over the same stores.
 */
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class SavingTest {
    @Test
    public void optionsAndProgressAreSavedAtTheMainMenuAndReadAtTheNextStart() throws Exception {
        // Record stores in files, under a home of this test's own.
        File home = Files.createTempDirectory("golf-home").toFile();
        System.setProperty("user.home", home.getPath());
        Emulator e = Emulator.startToMenu("file");
        JavaGolfMIDlet game = e.game;
        // Choice 2 on screen 4 turns on metric units, held as bit 0 of flags.
        e.choose(1).until(4).choose(2).until(4);
        game.cash = 31415;
        game.birdies = 7;
        e.board.skills[2] = 4;
        // Returning to screen 3 is the point where the save is written.
        e.softLeft().until(3);
        // Record 1 of the store named Tiger holds the save: byte 0 is its format marker and bit 0
        // of byte 1 the units flag.
        byte[] record = RecordStore.openRecordStore("Tiger", false).getRecord(1);
        assertEquals("format marker", 1, record[0]);
        assertEquals("metric units", 1, record[1] & 1);

        Emulator next = Emulator.startToMenu("file");
        assertEquals(1, next.game.flags & 1);
        assertEquals(31415, next.game.cash);
        assertEquals(7, next.game.birdies);
        assertEquals(4, next.board.skills[2]);
        assertEquals(-1, next.game.currentHole[0]);
    }
}
