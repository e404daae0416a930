/*
 * Tests the fixed-point helpers: compass-style sine and cosine scaled to 1024 with angleTo as
 * their inverse, flooring integer square root, and big-endian fixed-width integer writes and
 * reads. It also checks that the seeded random sequence repeats and covers its range, and how
 * money is formatted.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.junit.Test;

public class MathRandomTest {
    @Test
    public void headingAndTrigonometryAgree() {
        for (int a = -720; a <= 720; a++) {
            int s = MathRandom.sin(a);
            int c = MathRandom.cos(a);
            // 1024 squared is 1048576, so an error under 4096 allows rounding of a few units in
            // each term.
            assertTrue("sin² + cos² at " + a, Math.abs(s * s + c * c - 1024 * 1024) < 4096);
            assertEquals("period at " + a, s, MathRandom.sin(a + 360));
            // The names are swapped against java.lang.Math: MathRandom.cos(a) follows 1024·sin(a)
            // and MathRandom.sin(a) follows 1024·cos(a), each within 1.
            assertEquals("compass cos at " + a, Math.round(1024 * Math.sin(Math.toRadians(a))), c, 1);
            assertEquals("compass sin at " + a, Math.round(1024 * Math.cos(Math.toRadians(a))), s, 1);
        }
        // Heading 0 goes up the map, 90 right, 180 down (the preview's heading puts all its speed
        // in +y), and a loft of 0 has no upward part (putts roll flat).
        assertEquals(-1024, -MathRandom.sin(0));
        assertEquals(1024, MathRandom.cos(90));
        assertEquals(1024, -MathRandom.sin(180));
        assertEquals(0, MathRandom.cos(0));
        // A ball at heading a moves (cos a, -sin a): angleTo of that step gives a back.
        for (int a = 0; a < 360; a++) {
            // Scaling by 50 gives angleTo enough resolution to tell whole degrees apart.
            int dx = MathRandom.cos(a) * 50;
            int dy = -MathRandom.sin(a) * 50;
            assertEquals("heading " + a, a, MathRandom.angleTo(dx, dy));
        }
        assertEquals(0, MathRandom.angleTo(0, -100));
        assertEquals(90, MathRandom.angleTo(100, 0));
        assertEquals(180, MathRandom.angleTo(0, 100));
        assertEquals(270, MathRandom.angleTo(-100, 0));
        assertEquals(45, MathRandom.angleTo(300, -300));
    }

    @Test
    public void squareRootRoundsDown() {
        assertEquals(5, MathRandom.sqrt(3 * 3 + 4 * 4));
        assertEquals(12, JavaGolfMIDlet.distance(3, 4));
        assertEquals(0, MathRandom.sqrt(0));
        // 46340 squared is 2147395600, which fits, while 46341 squared is 2147488281, which is
        // past Integer.MAX_VALUE.
        assertEquals(46340, MathRandom.sqrt(Integer.MAX_VALUE));
        // The bounds check that the result is the floor: r² ≤ n < (r + 1)².
        for (int n = 1; n < 200000; n += 7) {
            long r = MathRandom.sqrt(n);
            assertTrue("sqrt " + n, r * r <= n && (r + 1) * (r + 1) > n);
        }
    }

    @Test
    public void saveRecordNumbersRoundTrip() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        MathRandom.writeInt(out, 0x010203, 3);
        MathRandom.writeInt(out, (short) -1, 2);
        MathRandom.writeInt(out, -123456789, 4);
        MathRandom.writeInt(out, 999, 2);
        MathRandom.writeInt(out, (byte) 0x85, 1);
        byte[] bytes = out.toByteArray();
        // Writes are big-endian, so 0x010203 in three bytes comes out as 1, 2, 3.
        assertArrayEquals(new byte[] {1, 2, 3}, new byte[] {bytes[0], bytes[1], bytes[2]});
        ByteArrayInputStream in = new ByteArrayInputStream(bytes);
        assertEquals(0x010203, MathRandom.readInt(in, 3));
        // The cast restores the sign, so the check holds whether or not a short read sign-extends.
        assertEquals(-1, (short) MathRandom.readInt(in, 2));
        assertEquals(-123456789, MathRandom.readInt(in, 4));
        assertEquals(999, MathRandom.readInt(in, 2));
        assertEquals((byte) 0x85, (byte) MathRandom.readInt(in, 1));
        // The writes total 3 + 2 + 4 + 2 + 1 = 12 bytes, and the reads must use up all of them.
        assertEquals(-1, in.read());
    }

    @Test
    public void seededSequenceRepeatsAndStaysInRange() {
        int[] first = new int[64];
        MathRandom.seed(4711 * 7 + 815 * 12299);
        for (int i = 0; i < first.length; i++) {
            first[i] = i % 2 == 0 ? MathRandom.nextRaw() : MathRandom.nextInt(1000);
        }
        // Reseeding with the same value must replay the same mix of raw and bounded draws.
        MathRandom.seed(4711 * 7 + 815 * 12299);
        for (int i = 0; i < first.length; i++) {
            assertEquals("draw " + i, first[i], i % 2 == 0 ? MathRandom.nextRaw() : MathRandom.nextInt(1000));
        }
        boolean[] seen = new boolean[257];
        for (int i = 0; i < 20000; i++) {
            int r = MathRandom.nextInt(257);
            assertTrue(r >= 0 && r <= 256);
            seen[r] = true;
            // Draws from 0 to 383 shifted right by 7 give only 0, 1 or 2.
            int three = MathRandom.nextInt(384) >> 7;
            assertTrue(three >= 0 && three <= 2);
            int n = MathRandom.nextInt(16);
            assertTrue(n >= 0 && n < 16);
            assertTrue(MathRandom.nextInt(3) < 3);
        }
        // 20000 draws must hit each of the 257 values from 0 to 256 at least once.
        for (int r = 0; r <= 256; r++) {
            assertTrue("value " + r + " drawn", seen[r]);
        }
    }

    @Test
    public void moneyIsGroupedAndSigned() {
        assertEquals("$1,234,567", MathRandom.formatMoney(1234567, false));
        assertEquals("$40,000", MathRandom.formatMoney(40000, false));
        assertEquals("$0", MathRandom.formatMoney(0, false));
        assertEquals("+$2,500", MathRandom.formatMoney(2500, true));
        assertEquals("-$750", MathRandom.formatMoney(-750, true));
    }
}
