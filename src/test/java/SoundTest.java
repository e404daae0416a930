/*
 * Checks the game's sounds: that each of the 14 loaded at start-up is a MIDI file with notes, and
 * that shots during a hole start the expected players while none start once sound is off. listen
 * swaps each slot of SoundPlayer.players for a dynamic proxy that records starts, so a test sees
 * which sounds the game asked for without any audio.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.media.Player;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Sequence;

import org.junit.Test;

public class SoundTest {
    @Test
    public void soundsAreMidiFilesLoadedAsPlayersAtStartUp() throws Exception {
        Emulator e = Emulator.start();
        e.until(1);
        for (int q = 0; q < 14; q++) {
            assertNotNull("player " + q, SoundPlayer.players[q]);
            // soundLocations keeps a pair of values per sound, at q * 2 and q * 2 + 1, and
            // readResource turns the pair into that sound's bytes.
            byte[] midi = e.game.readResource(SoundPlayer.soundLocations[q << 1], SoundPlayer.soundLocations[(q << 1) + 1]);
            Sequence sequence = MidiSystem.getSequence(new ByteArrayInputStream(midi));
            // Track 0 needs more than two events, so a track with no events beyond two fails.
            assertTrue("sound " + q + " plays notes", sequence.getTracks()[0].size() > 2);
        }
    }

    /**
     * Puts players in SoundPlayer's table that write down the sounds started, and in clubs the club
     * in hand at each.
     */
    private static List<Integer> listen(CourseCanvas board, List<Integer> clubs) {
        List<Integer> started = new ArrayList<>();
        // The table has 15 slots, one more than the start-up test checks.
        for (int q = 0; q < 15; q++) {
            final int sound = q;
            SoundPlayer.players[q] = (Player) Proxy.newProxyInstance(Player.class.getClassLoader(), new Class<?>[] {Player.class}, (proxy, method, args) -> {
                if (method.getName().equals("start")) {
                    // The game starts players from its own threads, so a start and its club are
                    // added together under one lock, and the test reads the lists under the same
                    // lock.
                    synchronized (started) {
                        started.add(sound);
                        // The club is read at the moment the sound starts, so a test can tell
                        // which club a shot used.
                        clubs.add((int) board.clubIndex[board.currentPlayer]);
                    }
                }
                // getState answers PREFETCHED so each player looks ready; every other call returns
                // null.
                return method.getName().equals("getState") ? Player.PREFETCHED : null;
            });
        }
        return started;
    }

    @Test
    public void shotsPlayTheirSoundsAndNothingPlaysWhileSoundIsOff() throws Exception {
        Emulator e = Emulator.startToMenu();
        JavaGolfMIDlet game = e.game;
        List<Integer> clubs = new ArrayList<>();
        List<Integer> started = listen(e.board, clubs);
        // A sound that could not be loaded leaves its slot empty; the others still play.
        SoundPlayer.players[14] = null;
        Golfer.startRound(e, 0, 1, 2);
        new Golfer(e).holeOut();
        synchronized (started) {
            assertTrue("iron off the tee: " + started, started.contains(3) || started.contains(2));
            // A ball holed from off the green takes no putt.
            assertTrue("a putt: " + started, started.contains(4) || !clubs.contains(16));
            assertTrue("landing: " + started, started.contains(9) || started.contains(10) || started.contains(6));
            assertTrue("the cup: " + started, started.contains(12));
            // Clearing under the lock before sound is turned off leaves only later starts to
            // count.
            started.clear();
        }
        // From the scorecard through 23 to 9, then the left soft key opens screen 13, where choice
        // 2 turns sound off, seen as bit value 4 in flags.
        e.until(31).press(Emulator.FIRE).until(23).press(Emulator.FIRE).until(9);
        e.softLeft().until(13).choose(2).until(13);
        assertEquals(4, game.flags & 4);
        e.choose(5).until(9);
        // One shot with sound off must start no player at all.
        new Golfer(e).shoot();
        synchronized (started) {
            assertEquals("silence", 0, started.size());
        }
    }
}
