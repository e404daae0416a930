import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Random;

/**
 * Integer helpers shared by the game: the random generator, sine and cosine scaled by 1024, square
 * root, headings, money text and the big-endian numbers of the save record.
 */
public class MathRandom {
    /** Sine of 0 to 90 degrees, scaled by 1024. */
    private static final short[] SINES = {
        0, 18, 36, 54, 71, 89, 107, 125, 143, 160, 178, 195, 213, 230, 248, 265, 282, 299, 316,
        333, 350, 367, 384, 400, 416, 433, 449, 465, 481, 496, 512, 527, 543, 558, 573, 587, 602,
        616, 630, 644, 658, 672, 685, 698, 711, 724, 737, 749, 761, 773, 784, 796, 807, 818, 828,
        839, 849, 859, 868, 878, 887, 896, 904, 912, 920, 928, 935, 943, 949, 956, 962, 968, 974,
        979, 984, 989, 994, 998, 1002, 1005, 1008, 1011, 1014, 1016, 1018, 1020, 1022, 1023, 1023,
        1024, 1024};

    private static Random generator = new Random();

    /**
     * Seeds the generator from the clock, so each start plays differently.
     */
    public static void init(JavaGolfMIDlet midlet) {
        generator.setSeed(System.currentTimeMillis());
    }

    /**
     * Restarts the sequence: the same seed gives the same draws again.
     */
    public static void seed(int s) {
        generator.setSeed(s);
    }

    /** The next 32 random bits. */
    public static int nextRaw() {
        return generator.nextInt();
    }

    /** Uniform in 0 to n - 1. */
    public static int nextInt(int n) {
        return generator.nextInt(n);
    }

    /**
     * Headings are compass bearings: degrees clockwise from up the map, so a ball at heading a
     * moves (cos a, -sin a), sin being the part up the map and cos the part to the right. Heading 0
     * goes up, 90 right, 180 down; sin(0) and cos(90) are 1024. Lofts use the same pair: cos(loft)
     * is the upward part and sin(loft) the forward part, so loft 0 rolls flat. Any whole number of
     * degrees works, negative or over 360 too; the result is scaled by 1024.
     */
    public static int sin(int deg) {
        return cos(90 - deg);
    }

    /** See {@link #sin}: cos(a) is 1024 times the usual sine of a. */
    public static int cos(int deg) {
        deg %= 360;
        if (deg < 0) {
            deg += 360;
        }
        if (deg <= 90) {
            return SINES[deg];
        } else if (deg <= 180) {
            return SINES[180 - deg];
        } else if (deg <= 270) {
            return -SINES[deg - 180];
        }
        return -SINES[360 - deg];
    }

    /**
     * Integer square root, rounded down: 25 gives 5, 24 gives 4. A negative value gives 0.
     */
    public static int sqrt(int n) {
        int root = 0;
        for (int bit = 1 << 30; bit != 0; bit >>= 2) {
            if (n >= root + bit) {
                n -= root + bit;
                root = (root >> 1) + bit;
            } else {
                root >>= 1;
            }
        }
        return root;
    }

    /**
     * Heading in degrees, 0 to 359, of the direction (dx, dy), as {@link #sin} measures it: (0, -1)
     * gives 0, (1, 0) gives 90.
     */
    public static int angleTo(int dx, int dy) {
        long x = dx < 0 ? -(long)dx : dx;
        long y = dy < 0 ? -(long)dy : dy;
        // The angle from the vertical, 0 to 90, whose tangent is nearest x / y.
        int angle = 0;
        long best = Long.MAX_VALUE;
        for (int deg = 0; deg <= 90; deg++) {
            long error = x * SINES[90 - deg] - y * SINES[deg];
            if (error < 0) {
                error = -error;
            }
            if (error < best) {
                best = error;
                angle = deg;
            }
        }
        if (dy > 0) {
            angle = 180 - angle;
        }
        if (dx < 0) {
            angle = 360 - angle;
        }
        return angle % 360;
    }

    /**
     * Money text with digits grouped by thousands: 1234567 gives "$1,234,567", and -500 gives
     * "-$500". signed puts a "+" before positive amounts.
     */
    public static String formatMoney(int amount, boolean signed) {
        StringBuffer digits = new StringBuffer();
        String number = String.valueOf(amount < 0 ? -(long)amount : amount);
        for (int i = 0; i < number.length(); i++) {
            if (i != 0 && (number.length() - i) % 3 == 0) {
                digits.append(',');
            }
            digits.append(number.charAt(i));
        }
        String sign = amount < 0 ? "-" : (signed && amount > 0 ? "+" : "");
        return sign + "$" + digits.toString();
    }

    /**
     * Reads a big-endian number of 1 to 4 bytes. Fewer than 4 bytes come back unsigned, so a
     * negative short written with 2 bytes returns through a (short) cast.
     */
    public static int readInt(InputStream in, int bytes) throws IOException {
        int value = 0;
        for (int i = 0; i < bytes; i++) {
            value = (value << 8) | (in.read() & 0xFF);
        }
        return value;
    }

    /** Writes the low 1 to 4 bytes of value, most significant first. */
    public static void writeInt(OutputStream out, int value, int bytes) throws IOException {
        for (int i = bytes - 1; i >= 0; i--) {
            out.write(value >> (i << 3));
        }
    }
}
