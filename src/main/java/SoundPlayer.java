/*
 * Loads and plays the game's fifteen MIDI sounds through the MIDP media API. loadSounds reads each
 * sound's bytes from the midlet by offset and length and realizes a Player for it. playSound stops
 * every started player before starting the requested one. Both use the static midlet, so setMidlet
 * must be called first.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public class SoundPlayer {

	private static JavaGolfMIDlet midlet;

	/**
	 * Indexed by sound number; a sound that fails to load stays null.
	 */
	public static Player[] players = new Player[15];

	// Offset and length of each sound's data.
	public static int[] soundLocations = {
		15220, 375, 15595, 262, 15857, 532, 16389, 328, 16717, 101, 16818, 394,
		17212, 179, 17391, 107, 17498, 179, 17677, 107, 17784, 197, 17981, 119,
		18100, 191, 18291, 494, 18785, 0};

	public static void setMidlet(JavaGolfMIDlet m) {
		midlet = m;
	}

	public static void loadSounds() {
		for (int q = 0; q < 15; q++) {
			try {
				ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(
					midlet.readResource(soundLocations[q << 1], soundLocations[(q << 1) + 1]));

				players[q] = Manager.createPlayer(byteArrayInputStream,
					"audio/midi");
				// Realizing now keeps that work out of playSound.
				players[q].realize();
				System.out.println("JavaGolfMIDlet: Loaded sound number " + q);
			} catch (Exception e) {
				System.out.println(
					"JavaGolfMIDlet: Could not load sound number " + q +
					": " + e.toString());
			}
		}
	}

	public static void playSound(int soundId) {
		System.out.println("Entering playSound()");

		// While the 4 bit of the midlet's flags is set, every id but -1 returns without stopping
		// or starting anything.
		if (((midlet.flags & 4) != 0) &&
			(soundId != -1)) {
			return;
		}
		System.out.println(
				"JavaGolfMIDlet::playSound() : Stopping all sounds");
		try {
			for (int q = 0; q < 15; q++) {
				if (players[q] != null && players[q].getState() == Player.STARTED) {
					players[q].stop();
				}
			}
			System.out.println(
					"JavaGolfMIDlet: Attempting to play sound " + soundId);
			// Plays once; any failure, such as a null player, is logged and not thrown.
			players[soundId].setLoopCount(1);
			players[soundId].start();
			System.out.println(
					"JavaGolfMIDlet: Played sound number " + soundId);
		} catch (Exception e) {
			System.out.println("JavaGolfMIDlet: Unable to play sound " +
							   soundId + ": " + e.toString());
		}
	}
}
