import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test helper: starts the game in MicroEmulator without a window, the way the README does, and
 * hands the running MIDlet to the tests.
 */
final class Emulator {
    private Emulator() {
    }

    /** Starts JavaGolfMIDlet by its class name and waits until MicroEmulator has created it. */
    static JavaGolfMIDlet start() throws InterruptedException {
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "JavaGolfMIDlet"});
        for (int wait = 0; wait < 200; wait++) {
            if (MIDletBridge.getCurrentMIDlet() instanceof JavaGolfMIDlet) {
                return (JavaGolfMIDlet) MIDletBridge.getCurrentMIDlet();
            }
            Thread.sleep(50);
        }
        throw new AssertionError("MicroEmulator did not start JavaGolfMIDlet");
    }
}
