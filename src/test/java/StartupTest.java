import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartupTest {
    @Test
    public void microEmulatorStartsTheMidletByClassName() throws Exception {
        JavaGolfMIDlet midlet = Emulator.start();
        assertSame(midlet, midlet.board.midlet);
        long until = System.currentTimeMillis() + 5000;
        while (midlet.stateTicks < 3 && System.currentTimeMillis() < until) {
            Thread.sleep(20);
        }
        assertEquals(0, midlet.currentScreen);
        assertTrue("the game thread ticks", midlet.stateTicks >= 3);
    }
}
