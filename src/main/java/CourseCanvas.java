/*
 * Runs one hole of a golf game on a 128-pixel-wide canvas: it loads the hole's polygons and
 * heightmap, rasterizes them into two map strips and a perspective view, simulates each shot, and
 * turns key and soft-key events into flags for the MIDlet. loadResources must run before loadHole,
 * which parses the hole and, for a new hole, places the ball and picks aim, club, wind and
 * weather. buildAimImages then redraws all three images. A shot is beginShot, then stepBall each
 * tick until it returns false. cellTypes, edgeBuffer and crossings are scratch shared by both
 * rasterizers, and the velocity fields are shared by rollDistance, launchVelocity and stepBall.
 */
import java.util.Calendar;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class CourseCanvas extends Canvas implements CommandListener {
    /** Reference to the MIDlet providing resources and state. */
    public JavaGolfMIDlet midlet;
    /** Perspective view of the course, drawn below the map strip. */
    public Image perspectiveImage;
    /** Map images: index 0 shows the whole hole, index 1 a close-up of the green. */
    public Image[] aimImages;
    /** Projected screen coordinates of the vertices of the polygon being drawn. */
    public int[] projected;
    /** Cell surface codes for world rendering. */
    public byte[] cellTypes;
    /** Polygon crossing nodes used during rasterization. */
    public int[] crossings;
    /** Polygon edge endpoints buffered during rasterization. */
    public int[] edgeBuffer;
    /** Per-column horizon limit while rendering the perspective view. */
    public int[] columnLimit;
    /** Course polygons loaded for the current hole. */
    public short[][] features;
    /** Number of aim waypoints stored in the points array. */
    public byte pointCount;
    /** Aim waypoint coordinates stored as x, y pairs. */
    public short[] points = new short[4];
    /** Current terrain heightmap width in cells. */
    public int mapWidth;
    /** Current terrain heightmap height in cells. */
    public int mapHeight;
    /** Raw terrain heights for the current hole. */
    public byte[] heights;
    /** Precomputed terrain shading values for each cell. */
    public byte[] shade;
    /** Surface physics table: bounce, min accuracy, max accuracy, and bounce damping. */
    public byte[] surfaceTable;
    /** Sky colors: clear weather and bad weather. */
    public int[] skyColors;
    /** Cup (flag) X coordinate in world units. */
    public int cupX;
    /** Cup (flag) Y coordinate in world units. */
    public int cupY;
    /** Tee X coordinate in world units, where the ball starts the hole. */
    public int teeX;
    /** Tee Y coordinate in world units, where the ball starts the hole. */
    public int teeY;
    /** Ball height during the current shot, in half terrain units. */
    public int ballHeight;
    /** Minimum X edge of the current hole bounds. */
    public int minX;
    /** Minimum Y edge of the current hole bounds. */
    public int minY;
    /** Maximum X edge of the current hole bounds. */
    public int maxX;
    /** Maximum Y edge of the current hole bounds. */
    public int maxY;
    /** View focus X coordinate for the closer camera. */
    public int focusX;
    /** View focus Y coordinate for the closer camera. */
    public int focusY;
    /** Zoom factor used by the closer camera. */
    public int zoom;
    /** Zoom factor used by the overview map. */
    public int overviewZoom;
    /** Small UI indicator image shown during swing input. */
    public Image indicatorImage;
    /** Index of the active player slot. */
    public byte currentPlayer;
    /** Unused. */
    public int reserveM;
    /** Top or back spin set with up and down while the ball flies, -4 to 4 until it first lands. */
    public int spin;
    /** Unused. */
    public int reserveB;
    /** Swing power for the current shot, 256 being full power. */
    public int strength;
    /** Power the swing meter showed on the previous tick, where its redraw starts. */
    public int prevStrength;
    /** Highest power of the swing meter: 180, or 140 and 120 for lie types 1 and 2. */
    public int maxPower;
    /** Half-width of the swing meter's accuracy window around its centre. */
    public int accuracyWindow;
    /** Unused. */
    public int reserveK;
    /** Available spin curve power used to bend the shot. */
    public int spinCurve;
    /** Accuracy marker position on the previous tick, where its redraw ends. */
    public int prevSpin;
    /** Unused. */
    public int reserveL;
    /** Current animation timer shared by scene and results views. */
    public int animFrame;
    /** Particle buffer for the bad-weather effect, stored as x, height, depth triples. */
    public short[] particles = new short[192];
    /** Player skill levels used during play. */
    public byte[] skills = new byte[7];
    /** Which of the two players is up when they share slot 2. */
    public byte playerSlot;
    /** Current shot aim angle for each active player. */
    public short[] aimAngle = new short[3];
    /** Current club selection for each player. */
    public byte[] clubIndex = new byte[3];
    /** Most recent lie condition for each player. */
    public byte[] lieType = new byte[3];
    /** Wind magnitude and direction sampled every hole. */
    public byte[] windData = new byte[6];
    /** Weather countdown: positive while bad weather lasts, negative while it is clear. */
    public byte[] weatherTimer = new byte[3];
    /** Current accuracy for each player's ball in the hole. */
    public byte[] accuracy = new byte[4];
    /** Ball X coordinate for each player in the hole. */
    public int[] ballX = new int[4];
    /** Ball Y coordinate for each player in the hole. */
    public int[] ballY = new int[4];
    /** Last ball X coordinate that was not in water. */
    public int[] lastX = new int[4];
    /** Last ball Y coordinate that was not in water. */
    public int[] lastY = new int[4];
    /** Starting ball X coordinate for the current shot. */
    public int[] startX = new int[4];
    /** Starting ball Y coordinate for the current shot. */
    public int[] startY = new int[4];
    /** Reference to this canvas. */
    public CourseCanvas selfRef;
    /** Pending fill color per column while rendering the perspective view. */
    public int[] columnColors = new int[128];
    /** First visible sky row for each column in the perspective view. */
    public int[] columnStart = new int[128];
    /** Heading used while drawing the current perspective frame. */
    public int aimReference;
    /** Terrain height at the camera position of the perspective view. */
    public int groundLevel;
    /** Ball world X used as the origin of the current perspective camera. */
    public int cameraX;
    /** Ball world Y used as the origin of the current perspective camera. */
    public int cameraY;
    /** Rotation phase of the spin indicator. */
    int indicatorAngle;
    /** Surface the current shot was played from. */
    int prevSurface;
    /** Remaining ball X velocity during shot simulation. */
    int velX;
    /** Remaining ball Y velocity during shot simulation. */
    int velY;
    /** Remaining ball Z velocity during shot simulation. */
    int velZ;
    /** Snapshot of the X velocity at first landing, used for spin. */
    int spinVelX;
    /** Snapshot of the Y velocity at first landing, used for spin. */
    int spinVelY;
    /** Surface type currently under the ball. */
    int surface;
    /** True once the ball has touched the ground at least once. */
    boolean landed;
    /** True if the flight struck the flagstick. */
    boolean hitFlagstick;
    /** Per-key flags, true while the key is released. */
    public boolean[] keyReleased;
    /** Per-key flags set on a press until consumed by {@link #updateInput()}. */
    public boolean[] keyPressed;
    /** Dynamic left soft-key command for the current screen. */
    Command leftCommand;
    /** Dynamic right soft-key command for the current screen. */
    Command rightCommand;
    /** Text id attached to the active left soft key. */
    int leftCommandId;
    /** Text id attached to the active right soft key. */
    int rightCommandId;
    /** True after the left soft key is invoked. */
    boolean leftPressed;
    /** True after the right soft key is invoked. */
    boolean rightPressed;
    /** Off-screen buffer that paint draws into before copying it to the screen. */
    Image backBuffer;
    /** Set while the soft keys are being rebuilt; command events are ignored meanwhile. */
    public boolean ignoreCommands = false;

    public CourseCanvas(JavaGolfMIDlet midlet) {
        // The back buffer takes the canvas size at construction, and paint copies it whole at 0,0.
        // Both key arrays have 12 slots, one for each index handleKey can produce (0 to 11).
        backBuffer = Image.createImage(getWidth(), getHeight());
        this.midlet = midlet;
        setCommandListener(this);
        keyReleased = new boolean[12];
        keyPressed  = new boolean[12];
        selfRef = this;
    }

    /**
     * Allocates the render buffers and loads the shared resources.
     */
    public void loadResources() {
        // Each System.gc and println pair logs the free heap after a step. surfaceTable is read in
        // rows of 5 bytes indexed by surface × 5, so its 60 bytes cover surface codes 0 to 11.
        // This class reads only entries 0 and 1 of skyColors, chosen by whether weatherTimer is
        // positive.
        System.gc();
        System.out.println("1:" + Runtime.getRuntime().freeMemory());
        surfaceTable = midlet.readResource(14809, 60);
        skyColors = midlet.readIntResource(35373, 8);
        System.gc();

        // 128 × 68 matches the ground area of perspectiveImage; the map strips use only the first
        // 124 × 36 cells.
        cellTypes = new byte[128 * 68];
        // One horizon limit per column of the 128-pixel-wide perspective image.
        columnLimit = new int[128];
        aimImages = new Image[2];
        // Both map images are 124 × 36, the strip size that every zoom calculation in loadHole
        // fits to.
        aimImages[0] = JavaGolfMIDlet.createBlankImage(124, 36);
        aimImages[1] = JavaGolfMIDlet.createBlankImage(124, 36);
        System.gc();
        System.out.println("2:" + Runtime.getRuntime().freeMemory());
        // Rows 24 to 83 of the 84 rows form the 60-row ground area drawn after renderPerspective's
        // 24-row translate; the rows above are sky.
        perspectiveImage = JavaGolfMIDlet.createBlankImage(128, 84);
        System.gc();
        System.out.println("3:" + Runtime.getRuntime().freeMemory());
        // edgeBuffer index i holds the value for feature index i + 3, so a feature of up to 510
        // vertices (array length up to 1027) fits.
        edgeBuffer = new int[256 * 4];
        System.gc();
        System.out.println("4:" + Runtime.getRuntime().freeMemory());
        // crossings keeps the crossing positions found on one scanline, so at most 32 polygon
        // edges may cross any one row of a feature.
        crossings = new int[16 * 2];
        System.gc();
        System.out.println("5:" + Runtime.getRuntime().freeMemory());
        System.gc();
        System.out.println("i:" + Runtime.getRuntime().freeMemory());
        // paintScene draws this image at 102,101, beneath the rotating spin spokes.
        indicatorImage = midlet.loadResourceImage(13207, 360);
        System.gc();
    }

    /**
     * Loads a course hole and prepares polygon data for rendering.
     */
    public void loadHole(boolean newHole) {
        // levelData holds four entries per hole, chosen through the active player's currentHole.
        // The first pair is passed to readResource for this polygon block, and the second pair is
        // passed for the heightmap further down.
        byte[] data = midlet.readResource(midlet.levelData[midlet.currentHole[currentPlayer] << 2], midlet.levelData[(midlet.currentHole[currentPlayer] << 2) + 1]);
        int pos = 0;
        int length = data.length;
        // The block's last byte is the feature count. The waypoint loop below stops one byte short
        // of the end, so this byte is never read as coordinates.
        features = new short[data[length - 1]][];
        int maxLen = 0;
        pointCount = 0;
        // Four little-endian 16-bit values give the hole bounds in raw map units. Feature
        // coordinates are raw × 16, and ball coordinates are raw × 256.
        minX = (data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8);
        minY = (data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8);
        maxX = (data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8);
        maxY = (data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8);
        for (int fi = 0; fi < features.length; fi++) {
            // Each feature array holds the type at 0, its bounding box (min x, min y, max x, max
            // y) at 1 to 4, the first vertex at 5 and 6, then the other vertices, and a copy of
            // the first vertex in the last two slots. A vertex count of n gives length 7 + 2n.
            features[fi] = new short[7 + ((data[pos++] & 0xFF) << 1)];
            if (features[fi].length > maxLen) {
                maxLen = features[fi].length;
            }
            features[fi][0] = (short)(data[pos++] & 0xFF);
            // The first vertex is always stored as two absolute 16-bit values, shifted left by 4.
            for (int vi = 5; vi < 7; vi++) {
                features[fi][vi] = (short)((data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8) << 4);
            }
            for (int vi = 7; vi < features[fi].length - 2; vi += 2) {
                int code = data[pos++] & 0xFF;
                // Byte 0x88, which would be a zero delta in both nibbles, escapes to absolute
                // coordinates. Any other byte holds two nibble deltas from the previous vertex,
                // each biased by 8 and scaled by 16. Example: 0x9A moves x by (9 - 8) × 16 = 16
                // and y by (10 - 8) × 16 = 32, and 0x08 moves x by -128 and y by 0.
                if (code == 0x88) {
                    features[fi][vi] = (short)((data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8) << 4);
                    features[fi][vi + 1] = (short)((data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8) << 4);
                } else {
                    features[fi][vi] = (short)(features[fi][vi - 2] + (((code >> 4) - 8) << 4));
                    features[fi][vi + 1] = (short)(features[fi][vi - 1] + (((code & 0x0F) - 8) << 4));
                }
            }
            // Repeating the first vertex at the end lets the edge loops treat the closing edge
            // like any other edge.
            features[fi][features[fi].length - 2] = features[fi][5];
            features[fi][features[fi].length - 1] = features[fi][6];
        }
        // projected is reused for every feature, so it is sized to the longest one.
        projected = new int[maxLen];
        // The bytes after the features, up to the count byte, are waypoint pairs of 16-bit raw
        // coordinates. points holds four shorts, so a hole can carry at most two waypoints.
        while (pos != length - 1) {
            points[(pointCount << 1)] = (short)((data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8));
            points[(pointCount << 1) + 1] = (short)((data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8));
            pointCount++;
        }
        // -1000 stays in focusX and teeX when the hole has no type 8 or type 7 feature.
        focusX = -1000;
        teeX = -1000;
        zoom = 256;
        for (int fi = 0; fi < features.length; fi++) {
            int last = features[fi].length - 2;
            // The box in slots 1 to 4 starts at the first vertex and widens over the other
            // vertices. The else-if is enough because a value below the current minimum cannot
            // also exceed the maximum.
            features[fi][1] = features[fi][3] = features[fi][5];
            features[fi][2] = features[fi][4] = features[fi][6];
            for (int vi = 7; vi < last; vi += 2) {
                if (features[fi][vi] < features[fi][1]) {
                    features[fi][1] = features[fi][vi];
                } else if (features[fi][vi] > features[fi][3]) {
                    features[fi][3] = features[fi][vi];
                }
                if (features[fi][vi + 1] < features[fi][2]) {
                    features[fi][2] = features[fi][vi + 1];
                } else if (features[fi][vi + 1] > features[fi][4]) {
                    features[fi][4] = features[fi][vi + 1];
                }
            }
            if (features[fi][0] == 8) { //green
                // For a type 8 feature, zoom fits its box plus a margin of 64 into the 124 × 36
                // close-up strip, using 507904 = 124 × 4096 and 147456 = 36 × 4096 on whichever
                // axis is tighter. Example: a box 1000 wide and 200 high gives 1064 × 36 = 38304
                // against 264 × 124 = 32736, so zoom = 507904 / 1064 = 477.
                if ((features[fi][3] - features[fi][1] + 64) * 36 > (features[fi][4] - features[fi][2] + 64) * 124) {
                    zoom = 507904 / (features[fi][3] - features[fi][1] + 64);
                } else {
                    zoom = 147456 / (features[fi][4] - features[fi][2] + 64);
                }
                // focusX and focusY are the close-up's top-left corner in raw units: the box
                // centre minus half the view's extent, both converted from feature units by the
                // shifts. The + 256 moves focusY down by one raw unit. If a hole has several type
                // 8 features, the last one decides.
                focusX = (features[fi][3] + features[fi][1] << 3) - (124 << 15) / zoom >> 8;
                focusY = (features[fi][4] + features[fi][2] << 3) - (36 << 15) / zoom + 256 >> 8;
            } else if (features[fi][0] == 7) { //tee
                // Type 7 gives teeX and teeY, where a new hole places the ball; type 6 gives cupX
                // and cupY, the point autoAimClub aims at and stepBall holes out at. Both take the
                // box's max corner in ball units.
                teeX = features[fi][3] << 4;
                teeY = features[fi][4] << 4;
            } else if (features[fi][0] == 6) { //flag
                cupX = features[fi][3] << 4;
                cupY = features[fi][4] << 4;
            }
        }
        // overviewZoom starts at 1024 and shrinks until the whole hole fits the 124 × 36 strip,
        // width first and then height. Example: bounds of 200 × 100 give 31744 / 200 = 158 from
        // the width, and then 100 × 158 > 9216 lowers it to 9216 / 100 = 92.
        overviewZoom = 1024;
        if ((maxX - minX) * overviewZoom > 124 << 8) {
            overviewZoom = (124 << 8) / (maxX - minX);
        }
        if ((maxY - minY) * overviewZoom > 36 << 8) {
            overviewZoom = (36 << 8) / (maxY - minY);
        }
        // The heightmap block starts with width and height bytes, followed by width × height
        // signed heights, row by row.
        byte[] heightData = midlet.readResource(midlet.levelData[(midlet.currentHole[currentPlayer] << 2) + 2], midlet.levelData[(midlet.currentHole[currentPlayer] << 2) + 3]);
        mapWidth = heightData[0];
        mapHeight = heightData[1];
        heights = new byte[mapWidth * mapHeight];
        shade = new byte[mapWidth * mapHeight];
        System.arraycopy(heightData, 2, heights, 0, heights.length);
        int[] kernel = new int[9];
        // Each 3 × 3 neighbour gets the weight sin(offset + angle), at column k % 3 - 1 and row k
        // / 3 - 1. Opposite neighbours take offsets 180 apart, so the weighted sum measures the
        // slope along one direction, turned by the hole's holePars entry.
        int[] kernelOffsets = {-135, -90, -45, 180, 0, 0, 135, 90, 45};
        short angle = midlet.holePars[midlet.currentHole[currentPlayer]];
        for (int ki = 0; ki < 9; ki++) {
            kernel[ki] = MathRandom.sin(kernelOffsets[ki] + angle);
        }
        int cell = 0;
        for (int row = 0; row < mapHeight; row++) {
            int col = 0;
            while (col < mapWidth) {
                // Border cells lack a full neighbourhood and get a fixed 32, which also skips the
                // curve applied to inner cells.
                if (row == 0 || col == 0 || row == mapHeight - 1 || col == mapWidth - 1) {
                    shade[cell] = 32;
                } else {
                    int sum = -heights[cell];
                    for (int k = 0; k < 9; k++) {
                        sum += kernel[k] * heights[cell + k % 3 - 1 + (k / 3 - 1) * mapWidth];
                    }
                    // The slope sum is scaled by 1/4096, centred on 32 and clamped to 0 to 64. It
                    // then passes through 64 - (64 - s)² / 64, which lifts the middle values: 32
                    // becomes 48, while 0 and 64 stay the same.
                    shade[cell] = (byte)(32 + (sum >> 12));
                    if (shade[cell] < 0) {
                        shade[cell] = 0;
                    } else if (shade[cell] > 64) {
                        shade[cell] = 64;
                    }
                    shade[cell] = (byte)(64 - (64 - shade[cell]) * (64 - shade[cell]) / 64);
                }
                col++;
                cell++;
            }
        }
        // Only a new hole resets the ball, placing it on the tee with accuracy 100. Slot 2 is
        // shared by two players, so its second ball at index 3 is reset too.
        if (newHole) {
            ballX[currentPlayer] = teeX;
            ballY[currentPlayer] = teeY;
            accuracy[currentPlayer] = 100;
            if (currentPlayer == 2) {
                ballX[3] = teeX;
                ballY[3] = teeY;
                accuracy[3] = 100;
            }
            autoAimClub();
            // Wind strength is 1 to 16 and its direction 0 to 89. The direction is multiplied by 4
            // wherever it is used, giving 0 to 356.
            windData[currentPlayer << 1] = (byte)(MathRandom.nextInt(16) + 1);
            windData[(currentPlayer << 1) + 1] = (byte)(MathRandom.nextInt(90));
            // A positive weatherTimer counts down bad-weather holes, a negative one counts up clear
            // holes; a new spell is drawn only at zero.
            if (weatherTimer[currentPlayer] > 0) {
                weatherTimer[currentPlayer]--;
            } else if (weatherTimer[currentPlayer] < 0) {
                weatherTimer[currentPlayer]++;
            }
            if (weatherTimer[currentPlayer] == 0) {
                int weatherBase = 1536;
                Calendar instance = Calendar.getInstance();
                if (instance != null) {
                    // The month, 0 to 11, sets the chance of bad weather: it follows the sine of
                    // month × 30 - 60.
                    weatherBase += MathRandom.sin(instance.get(Calendar.MONTH) * 30 - 60);
                }
                // nextInt(5000) below weatherBase starts a bad spell of nextInt(2) plus weatherBase
                // × 3 >> 11 holes (2 for weatherBase 1536); otherwise a clear spell of
                // nextInt(8) + 1 holes, stored negative.
                weatherTimer[currentPlayer] = (byte)(MathRandom.nextInt(5000) < weatherBase ? MathRandom.nextInt(2) + (weatherBase * 3 >> 11) : -(MathRandom.nextInt(8) + 1));
            }
            // In bad weather, a wind strength below 12 is raised by 0 to 3.
            if (weatherTimer[currentPlayer] > 0 && windData[currentPlayer << 1] < 12) {
                windData[currentPlayer << 1] += MathRandom.nextInt(4);
            }
        }
        // aimReference -100000 marks the perspective image as stale. paintScene draws nothing on
        // screen 9 until it changes, and handleInput sees any aim as more than 23 away from it and
        // re-renders.
        updateSurface();
        aimReference = -100000;
    }

    /**
     * Releases the polygon data for the current hole.
     */
    public void releaseHole() {
        // Only the polygon arrays are released; the heightmap, shading and images stay. loadHole
        // must run again before updateSurface, buildAimImages or renderPerspective reads features.
        if (features != null) {
            for (int i = 0; i < features.length; i++) {
                if (features[i] != null) {
                    features[i] = null;
                }
            }
            features = null;
            projected = null;
        }
    }

    /**
     * Builds the overview and close-up map images for the current hole.
     */
    public void buildAimImages() {
        // View 0 is the whole-hole overview, and view 1 is the close-up set by focusX, focusY and
        // zoom. For each view, the feature polygons are scan-filled into cellTypes as a viewW × 36
        // grid of surface codes, and then every cell is coloured into aimImages[view].
        for (int view = 0; view < 2; view++) {
            // 124 × 36 cells are cleared. viewW never exceeds 124, because overviewZoom caps the
            // overview width at 124 pixels.
            for (int idx = 0; idx < 31 * 36 * 4; idx++) {
                cellTypes[idx] = 0;
            }
            int viewW;
            int viewZoom;
            int originX;
            int originY;
            if (view == 1) {
                viewW = 124;
                viewZoom = zoom;
                originX = focusX << 4;
                originY = focusY << 4;
            } else {
                viewW = (maxX - minX) * overviewZoom >> 8;
                viewZoom = overviewZoom;
                originX = minX << 4;
                originY = minY << 4;
            }
            for (int fi = 0; fi < features.length; fi++) {
                // Box corners map to pixels as (feature - origin) × viewZoom >> 12. The origin is
                // in feature units, which is why minX and focusX are shifted left by 4.
                int x0 = (features[fi][1] - originX) * viewZoom >> 12;
                int y0 = (features[fi][2] - originY) * viewZoom >> 12;
                int x1 = (features[fi][3] - originX) * viewZoom >> 12;
                int y1 = (features[fi][4] - originY) * viewZoom >> 12;
                // A type 6 feature marks only the cell at its box's min corner, which the
                // colouring pass draws as a flag.
                if (features[fi][0] == 6) {
                    cellTypes[y0 * viewW + x0] = 6; //flag
                } else if (x0 < viewW && y0 < 36 && x1 >= 0 && y1 >= 0) {
                    if (x0 < 0) {
                        x0 = 0;
                    }
                    if (y0 < 0) {
                        y0 = 0;
                    }
                    if (x1 >= viewW) {
                        x1 = viewW - 1;
                    }
                    if (y1 >= 36) {
                        y1 = 35;
                    }
                    int last = features[fi].length - 2;
                    // Vertices are stored relative to the clamped box at double resolution, with x
                    // minus 1 and y plus 1, so every coordinate is odd. A scanline at an even
                    // value can therefore never pass exactly through a vertex, and each edge
                    // crossing it is counted once.
                    for (int edge = 3; edge < last; edge += 2) {
                        edgeBuffer[edge - 1] = ((features[fi][edge + 2] - originX) * viewZoom >> 12) - x0 << 1;
                        edgeBuffer[edge - 1] -= 1;
                        edgeBuffer[edge] = ((features[fi][edge + 3] - originY) * viewZoom >> 12) - y0 << 1;
                        edgeBuffer[edge] += 1;
                    }
                    for (int row = y0; row <= y1; row++) {
                        int minCross = 999;
                        int crossCount = 0;
                        // Each row lowers every stored y by 2, one pixel at double resolution. The
                        // first vertex's y sits at index 3, before the loop that starts at 5, so
                        // it is lowered here.
                        edgeBuffer[3] -= 2;
                        for (int ce = 5; ce < last; ce += 2) {
                            edgeBuffer[ce] -= 2;
                            // An edge counts when its endpoints' y values have opposite signs and
                            // at least one endpoint lies right of the box's left edge. Its
                            // crossing x comes from linear interpolation. Only crossings right of
                            // that edge are kept, and the nearest one is tracked in minCross.
                            if (edgeBuffer[ce - 2] * edgeBuffer[ce] < 0 && (edgeBuffer[ce - 3] > 0 || edgeBuffer[ce - 1] > 0)) {
                                int cx = edgeBuffer[ce - 3] - (edgeBuffer[ce - 1] - edgeBuffer[ce - 3]) * edgeBuffer[ce - 2] / (edgeBuffer[ce] - edgeBuffer[ce - 2]);
                                if (cx > 0) {
                                    crossings[crossCount] = cx;
                                    crossCount++;
                                    if (cx < minCross) {
                                        minCross = cx;
                                    }
                                }
                            }
                        }
                        // The row is walked left to right. crossCount is the number of kept
                        // crossings still ahead, so an odd count means the current column is
                        // inside: cells take the feature's type until the nearest crossing is
                        // passed, with minCross falling by 2 per column. col then advances by half
                        // of what remains of minCross. The nearest crossing ahead is found again,
                        // and crossings just passed are taken off crossCount. When only one
                        // crossing remains, the row ends.
                        if (crossCount != 0) {
                            int cr = crossCount;
                            for (int col = x0; col <= x1; col++) {
                                int savedMin = minCross;
                                int startX = col;
                                if ((crossCount & 1) == 1) {
                                    while (minCross >= 0 && col <= x1) {
                                        cellTypes[row * viewW + col] = (byte)features[fi][0];
                                        col++;
                                        minCross -= 2;
                                    }
                                }
                                col += minCross + 1 >> 1;
                                if (crossCount == 1) {
                                    col = x1;
                                } else {
                                    minCross = 999;
                                    for (int ci = 0; ci < cr; ci++) {
                                        int dist = crossings[ci] - (col + 1 - x0 << 1);
                                        if (dist > 0 && dist < minCross) {
                                            minCross = dist;
                                        } else if (dist <= 0 && dist >= savedMin + (startX - col - 1 << 1)) {
                                            crossCount--;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // Colouring samples the shade map from ball-unit positions. yPos >> 3 puts the
            // heightmap cell in the upper bits and a 1/256 fraction in the low 8 bits, so one
            // heightmap cell spans 2048 ball units.
            Graphics graphics = aimImages[view].getGraphics();
            int y = 0;
            int cellIdx = 0;
            int yPos = originY << 4;
            while (y < 36) {
                int sy = yPos >> 3;
                // sy is clamped so that the next row of cells still exists for interpolation.
                if (sy > (mapHeight << 8) - 257) {
                    sy = (mapHeight << 8) - 257;
                }
                int hits = 0;
                // hits counts how many of 16 sub-steps across this row fall in the lower half of a
                // 1024-unit period of yPos. Type 1 cells add 0x020202 per hit to their tint, which
                // gives bands across the strip.
                for (int bi = 0; bi < 16; bi++) {
                    if ((yPos + bi * 4096 / viewZoom & 0x3FF) < 512) {
                        hits++;
                    }
                }
                int tint = 10083669 + hits * 0x020202;
                int lastColor = -1;
                int runLen = 0;
                int col = 0;
                int xPos = originX << 4;
                while (col < viewW) {
                    if (cellTypes[cellIdx] == 6) {
                        // The pole is viewZoom × 3 >> 8 pixels high, but never under 8. The flag
                        // is a quarter of that height, widening by 2.5 pixels a row up to its
                        // middle row and narrowing after it. Example: zoom 477 gives 5, which is
                        // raised to 8, so the flag has two rows ending 1 and 3 pixels right of the
                        // pole.
                        int holeR = viewZoom * 3 >> 8;
                        if (holeR < 8) {
                            holeR = 8;
                        }
                        graphics.setColor(0xFFFFFF);
                        graphics.drawLine(col, y, col, y - holeR);
                        int flagH = holeR >> 2;
                        graphics.setColor(0xFF0000);
                        for (int fr = 0; fr < flagH; fr++) {
                            if (fr <= flagH >> 1) {
                                graphics.drawLine(col, y - holeR + fr, col + (fr * 5 >> 1) + 1, y - holeR + fr);
                            } else {
                                graphics.drawLine(col, y - holeR + fr, col + ((flagH - 1 - fr) * 5 >> 1) + 1, y - holeR + fr);
                            }
                        }
                    } else {
                        int color = 0;
                        int fill = -1;
                        // Cases that set fill are shaded from the heightmap below. Cases 3, 5 and
                        // 9 set color directly and are drawn unshaded.
                        switch (cellTypes[cellIdx]) {
                            case 0:
                                fill = 7842406;
                                // A type 0 cell whose up-left neighbour is type 5 takes a second
                                // colour, which gives type 5 areas a one-cell border below and to
                                // their right.
                                if (y > 0 && col > 0 && cellTypes[cellIdx - viewW - 1] == 5) {
                                    fill = 5733963;
                                }
                                break;
                            case 1:
                                fill = tint;
                                break;
                            case 2:
                                fill = 16777198;
                                // Type 2 cells whose up-left neighbour is also type 2 keep the
                                // first fill. Cells on the area's top or left edge, or on row or
                                // column 0, get the second fill.
                                if (y != 0 && col != 0 && cellTypes[cellIdx - viewW - 1] == 2) {
                                    break;
                                }
                                fill = 14277067;
                                break;
                            case 3:
                                int grass;
                                // One type 3 cell in eight gets a random colour. Cells whose
                                // up-left neighbour has another type are darkened to 3/4. Masking
                                // with 0xFCFCFC makes every channel a multiple of 4, so × 3 >> 2
                                // on the packed value gives exactly three quarters of each
                                // channel.
                                if (MathRandom.nextInt(8) == 6) {
                                    int rnd = MathRandom.nextInt(256);
                                    grass = 41 + (87 * rnd >> 8) << 16 | 137 + (55 * rnd >> 8) << 8 | 0xFF;
                                } else {
                                    grass = 2722303;
                                }
                                if (y > 0 && col > 0 && cellTypes[cellIdx - viewW - 1] != 3) {
                                    grass = (grass & 0xFCFCFC) * 3 >> 2;
                                }
                                color = grass;
                                fill = -1;
                                break;
                            case 4:
                                if (MathRandom.nextInt(4) == 3) {
                                    // One type 4 cell in four adds 0 to 3 times 0x111111 to a base
                                    // grey; the rest use a fixed fill.
                                    fill = 8947848 + 1118481 * (MathRandom.nextInt(256) >> 3 & 3);
                                    break;
                                }
                                fill = 13421772;
                                break;
                            case 5:
                                int rnd = MathRandom.nextInt(256);
                                // Each channel of a type 5 cell is a base plus a random share of a
                                // fixed range, drawn again for every cell.
                                color = 29 + (50 * rnd >> 8) << 16 | 51 + (39 * rnd >> 8) << 8 | 20 + (37 * rnd >> 8);
                                break;
                            case 8:
                                fill = 13434675;
                                break;
                            case 9:
                                // Type 9 alternates two colours in a checkerboard by the parity of
                                // y + col.
                                color = (y + col & 1) == 0 ? 3368448 : 7824964;
                                break;
                            case 10:
                                fill = 5605427;
                                break;
                        }
                        // The fill is dimmed by a factor built from the four shade values around
                        // the sample plus nextInt(8) noise. Masking each channel to its top four
                        // bits and shifting right by 4 keeps channels from overflowing into each
                        // other for factors up to 17.
                        if (fill != -1) {
                            int sx = xPos >> 3;
                            if (sx > (mapWidth << 8) - 257) {
                                sx = (mapWidth << 8) - 257;
                            }
                            int cellI = (sy >> 8) * mapWidth + (sx >> 8);
                            int sh = shade[cellI] + ((shade[cellI + 1] - shade[cellI]) * (sx & 0xFF) >> 8);
                            color = ((fill & 0xF0F0F0) >> 4) * (12 + (sh + ((shade[cellI + mapWidth] + ((shade[cellI + mapWidth + 1] - shade[cellI + mapWidth]) * (sx & 0xFF) >> 8) - sh) * (sy & 0xFF) >> 8) + 8 + MathRandom.nextInt(8) >> 4));
                        }
                        // Cells of the same colour are batched into one horizontal line, which is
                        // drawn when the colour changes.
                        if (color != lastColor) {
                            if (runLen != 0) {
                                graphics.setColor(lastColor);
                                graphics.drawLine(col - runLen, y, col - 1, y);
                            }
                            lastColor = color;
                            runLen = 1;
                        } else {
                            runLen++;
                        }
                    }
                    col++;
                    cellIdx++;
                    xPos += 65536 / viewZoom;
                }
                // Flushes the row's last run.
                graphics.setColor(lastColor);
                graphics.drawLine(col - runLen, y, col - 1, y);
                // Every fourth row calls repaintAndWait with a value that grows with y from 10.
                if ((y & 3) == 0) {
                    midlet.repaintAndWait(10 + y * 90 / 35);
                }
                y++;
                // One pixel step is 65536 / viewZoom ball units, because a pixel spans 4096 /
                // viewZoom feature units of 16 ball units each. Example: zoom 477 gives 137.
                yPos += 65536 / viewZoom;
            }
        }
        // The perspective view is rebuilt after both maps, so this call refreshes all three
        // images.
        renderPerspective();
    }

    /**
     * Builds the first-person perspective image for the swing screen.
     */
    public void renderPerspective() {
        // Any exception ends rendering silently before aimReference is updated, leaving its
        // previous value in place.
        try {
            System.gc();
            animFrame = 0;
            Graphics graphics = perspectiveImage.getGraphics();
            // With sinA = -sin(aim), depth below is the projection onto (cos aim, -sin aim), the
            // same heading launchVelocity gives a real shot.
            int cosA = MathRandom.cos(aimAngle[currentPlayer]);
            int sinA = -MathRandom.sin(aimAngle[currentPlayer]);
            // The sky fills rows 0 to 27. The ground, drawn after a 24-row translate, covers the
            // last four of those rows.
            graphics.setColor(skyColors[weatherTimer[currentPlayer] > 0 ? 1 : 0]);
            graphics.fillRect(0, 0, 128, 28);
            // All 128 × 68 cells are cleared because this pass fills them in screen space, not map
            // space.
            for (int idx = 0; idx < 128 * 68; idx++) {
                cellTypes[idx] = 0;
            }
            // The camera stands at the ball. groundLevel, the terrain height there, is the zero
            // for every raised row below, and ballHeight is reset to that height in half units.
            ballHeight = heightAt(ballX[currentPlayer], ballY[currentPlayer]) << 1;
            groundLevel = ballHeight >> 1;
            cameraX = ballX[currentPlayer];
            cameraY = ballY[currentPlayer];
            MathRandom.seed(cameraX * 7 + cameraY * 12299);
            int flagCell = -1;
            for (int fi = 0; fi < features.length; fi++) {
                System.gc();
                projected[0] = features[fi][0];
                int length = features[fi].length;
                // Each vertex, in ball units after << 4, is turned into camera space: rx across
                // the aim and depth along it, pushed 5120 units ahead so the camera sits that far
                // behind the ball. Vertices behind the camera get depth 64. Screen x is 79 + rx ×
                // 137 / depth, and y holds the screen row × 256, since 72089600 = 281600 × 256.
                // Example: the ball's spot at depth 5120 lands on row 55, and depth 15000 lands on
                // row 18.
                for (int vi = 5; vi < length; vi += 2) {
                    int dx = (features[fi][vi] << 4) - cameraX;
                    int dy = (features[fi][vi + 1] << 4) - cameraY;
                    int rx = (-dx * sinA + dy * cosA >> 8);
                    int depth = (dx * cosA + dy * sinA >> 8) + 5120;
                    if (depth <= 0) {
                        depth = 64;
                    }
                    projected[vi] = 79 + (rx >> 16) + rx * 137 / depth;
                    projected[vi + 1] = 72089600 / depth;
                }
                int minPx = projected[5];
                int maxPx = minPx;
                // depth is always positive, so every projected y is zero or more, and minPy never
                // needs a lower clamp.
                int minPy = projected[6] >> 8;
                int maxPy = minPy;
                length -= 2;
                for (int vi = 7; vi < length; vi += 2) {
                    if (projected[vi] < minPx) {
                        minPx = projected[vi];
                    } else if (projected[vi] > maxPx) {
                        maxPx = projected[vi];
                    }
                    if (projected[vi + 1] >> 8 < minPy) {
                        minPy = projected[vi + 1] >> 8;
                    } else if (projected[vi + 1] >> 8 > maxPy) {
                        maxPy = projected[vi + 1] >> 8;
                    }
                }
                // A flag records only the cell at its box's top-left. That cell is written after
                // all polygons, so none can cover it. Type 7 features are never filled.
                if (projected[0] == 6) { //flag
                    if (minPx >= 0 && minPx < 128 && minPy < 68) {
                        flagCell = minPy * 128 + minPx;
                    }
                } else if (minPx < 128 && minPy < 68 && maxPx >= 0 && projected[0] != 7) { //tee is not drawn
                    if (minPx < 0) {
                        minPx = 0;
                    }
                    if (maxPx >= 128) {
                        maxPx = 127;
                    }
                    if (maxPy >= 68) {
                        maxPy = 67;
                    }
                    // As in buildAimImages, vertices go into edgeBuffer at double resolution with
                    // odd offsets. Here y keeps 256 sub-steps per row, so one row is 512 and a
                    // scanline never meets a vertex exactly.
                    for (int vi = 3; vi < length; vi += 2) {
                        edgeBuffer[vi - 1] = projected[vi + 2] - minPx << 1;
                        edgeBuffer[vi - 1] -= 1;
                        edgeBuffer[vi] = projected[vi + 3] - (minPy << 8) << 1;
                        edgeBuffer[vi] += 1;
                    }
                    for (int row = minPy; row <= maxPy; row++) {
                        int minCross = 999;
                        int crossCount = 0;
                        edgeBuffer[3] -= 256 << 1;
                        for (int ce = 5; ce < length; ce += 2) {
                            edgeBuffer[ce] -= 256 << 1;
                            // The sign test uses comparisons rather than a product, because y
                            // values can reach the millions when depth is forced to 64, and their
                            // product would overflow an int.
                            if ((edgeBuffer[ce - 2] < 0 && edgeBuffer[ce] > 0 || edgeBuffer[ce - 2] > 0 && edgeBuffer[ce] < 0) && (edgeBuffer[ce - 3] > 0 || edgeBuffer[ce - 1] > 0)) {
                                int dxe = edgeBuffer[ce - 1] - edgeBuffer[ce - 3];
                                int dye = edgeBuffer[ce - 2];
                                int dze = edgeBuffer[ce] - edgeBuffer[ce - 2];
                                // While dze is above 1, dxe and dye are halved together with it
                                // until each is within ±1024. This roughly keeps the ratio and
                                // keeps dxe × dye inside int range.
                                while ((dxe > 1024 || dxe < -1024) && dze > 1) {
                                    dxe >>= 1;
                                    dze >>= 1;
                                }
                                while ((dye > 1024 || dye < -1024) && dze > 1) {
                                    dye >>= 1;
                                    dze >>= 1;
                                }
                                int cx = edgeBuffer[ce - 3] - dxe * dye / dze;
                                if (cx > 0) {
                                    crossings[crossCount] = cx;
                                    crossCount++;
                                    if (cx < minCross) {
                                        minCross = cx;
                                    }
                                }
                            }
                        }
                        if (crossCount != 0) {
                            int cr = crossCount;
                            int col = minPx;
                            // cellPos follows col as row × 128 + col, and every shift of col below
                            // is mirrored on it.
                            int cellPos = row * 128 + col;
                            while (col <= maxPx) {
                                int savedMin = minCross;
                                int startCol = col;
                                if ((crossCount & 1) == 1) {
                                    // A run inside the polygon ends at the nearest crossing or at
                                    // column 128, whichever comes first.
                                    int run = 128 - col < minCross + 1 >> 1 ? 128 - col : minCross + 1 >> 1;
                                    if (run > 0) {
                                        int gapType = 0;
                                        // Borders of these surface types are roughened: the run's
                                        // start moves left and its end right by amounts from
                                        // nextInt(gapType), clamped to columns 0 and 128.
                                        if (projected[0] == 5 || projected[0] == 1 || projected[0] == 9 || projected[0] == 4 || projected[0] == 10) {
                                            gapType = 3;
                                        } else if (projected[0] == 2) {
                                            gapType = 2;
                                        }
                                        if (gapType != 0) {
                                            int shiftA = MathRandom.nextInt(gapType);
                                            if (shiftA > col) {
                                                shiftA = col;
                                            }
                                            col -= shiftA;
                                            cellPos -= shiftA;
                                            int runA = run + shiftA;
                                            int shiftB = MathRandom.nextInt(gapType);
                                            if (shiftB > 128 - col - runA) {
                                                shiftB = 128 - col - runA;
                                            }
                                            run = runA + shiftB;
                                        }
                                        col += run;
                                        while (run > 0) {
                                            cellTypes[cellPos] = (byte)projected[0];
                                            cellPos++;
                                            run--;
                                        }
                                    }
                                } else {
                                    // Outside the polygon, col jumps half of minCross to reach the
                                    // nearest crossing, because crossings are stored at double
                                    // resolution.
                                    col += minCross + 1 >> 1;
                                    cellPos += minCross + 1 >> 1;
                                }
                                if (crossCount == 1) {
                                    col = maxPx;
                                } else {
                                    // minCross restarts at 4096, well above any distance possible
                                    // in a 128-column row at double resolution.
                                    minCross = 4096;
                                    for (int ci = 0; ci < cr; ci++) {
                                        int dist = crossings[ci] - (col + 1 - minPx << 1);
                                        if (dist > 0 && dist < minCross) {
                                            minCross = dist;
                                        } else if (dist <= 0 && dist >= savedMin + (startCol - col - 1 << 1)) {
                                            crossCount--;
                                        }
                                    }
                                }
                                col++;
                                cellPos++;
                            }
                        }
                    }
                }
            }
            if (flagCell != -1) {
                cellTypes[flagCell] = 6;
            }
            int[] rowX = new int[2];
            int[] rowY = new int[2];
            int[] stepX = new int[2];
            int[] stepY = new int[2];
            // random bits reused over several pixels before drawing a new value
            int noise = 0;
            int lastSeed = 7;
            // gapTable is indexed by surface code. It both lowers the light and masks the noise
            // for each type; codes 6 and 7 get neither.
            int[] gapTable = {7, 1, 3, 7, 7, 7, 0, 0, 1, 7, 3};
            // Tree shapes are lists of 5-byte parts (type, x, y, width, height): 34 parts for
            // kinds 0 and 1 and 17 for kind 2. Each colour list supplies entries 0 and 1 for the
            // rectangular parts and entries 2 and 3 for the round ones.
            byte[][] treeShapes = {midlet.readResource(34244, 17 * 10), midlet.readResource(34414, 17 * 10), midlet.readResource(34584, 17 * 5)};
            int[][] treeColors = {midlet.readIntResource(34669, 16), midlet.readIntResource(34685, 16), midlet.readIntResource(34701, 16)};
            int[] colorA;
            int[] colorB;
            // Each weather state has its own 52-int palettes. colorA and colorB are indexed by
            // surface code up to 12, where codes 11 and 12 are the two bands used for type 1.
            if (weatherTimer[currentPlayer] > 0) {
                colorA = midlet.readIntResource(35129, 13 << 2);
                colorB = midlet.readIntResource(35233, 13 << 2);
            } else {
                colorA = midlet.readIntResource(35077, 13 << 2);
                colorB = midlet.readIntResource(35181, 13 << 2);
            }
            // columnLimit starts at 0 and columnStart at 999, meaning no run is pending yet in any
            // column.
            for (int ci = 0; ci < 128; ci++) {
                columnLimit[ci] = 0;
                columnStart[ci] = 999;
            }
            graphics.translate(0, 24);
            for (int row = 0; row < 68; row++) {
                int scale = 0;
                int ray = 0;
                // Ground is cast row by row from far to near. Row r looks at the spot 281600 / r
                // units from the camera, the inverse of the vertex projection; row 0 gets 563200
                // to avoid dividing by zero. Example: row 55 gives 5120, the ball itself, and row
                // 20 gives 14080, which is 8960 units ahead of it.
                int depth = row + ray == 0 ? 70400 * 8 : 35200 * 8 / (row + ray);
                // leftEdge is the lateral offset of column 0, 79 columns left of centre. colStep
                // is one column's width in ball units, about depth / 137. Example: depth 5120
                // gives 65536 / 1754 = 37 per column and leftEdge = -2923.
                int leftEdge = -79 * (65536 / (1 + 1122304 * 8 / depth));
                // rowX and rowY are the world position of the row's first column, in ball units ×
                // 16. stepX and stepY move that position one column along the row.
                rowX[ray] = ((depth - 5120) * cosA - leftEdge * sinA >> 8) + (cameraX << 4);
                rowY[ray] = ((depth - 5120) * sinA + leftEdge * cosA >> 8) + (cameraY << 4);
                int colStep = leftEdge / -79;
                stepX[ray] = -colStep * sinA >> 8;
                stepY[ray] = colStep * cosA >> 8;
                if (ray == 0) {
                    // scale is 1122304 / depth: 219 at the ball's depth of 5120 and 39 at row 10,
                    // where depth is 28160. It sizes raised ground, flags and trees.
                    scale = 1122304 / depth;
                }
                // haze rises on an ease-out curve from 0 on row 0 to 256 on row 67. Together with
                // up to 15 of noise, it gives bright, a palette step from 0 to 16.
                int fade = row * 257 / 68;
                int haze = 256 - (256 - fade) * (256 - fade) / 256;
                int col = 0;
                while (col < 128) {
                    int sampleX = rowX[0] >> 7;
                    if (sampleX < 0) {
                        sampleX = 0;
                    } else if (sampleX > (mapWidth << 8) - 257) {
                        sampleX = (mapWidth << 8) - 257;
                    }
                    int sampleY = rowY[0] >> 7;
                    if (sampleY < 0) {
                        sampleY = 0;
                    } else if (sampleY > (mapHeight << 8) - 257) {
                        sampleY = (mapHeight << 8) - 257;
                    }
                    // The heightmap is sampled bilinearly as in heightAt, with sampleX and sampleY
                    // clamped so that both neighbours exist.
                    int cell = (sampleY >> 8) * mapWidth + (sampleX >> 8);
                    int top = (heights[cell] << 4) + ((heights[cell + 1] - heights[cell]) * (sampleX & 0xFF) >> 4);
                    // rise is how many rows the terrain here stands above groundLevel at this
                    // depth: the interpolated height, in heightAt's units before its final >> 8,
                    // minus groundLevel << 8, times scale >> 15.
                    int rise = ((((heights[cell + mapWidth] << 4) + ((heights[cell + mapWidth + 1] - heights[cell + mapWidth]) * (sampleX & 0xFF) >> 4) - top) * (sampleY & 0xFF) >> 4) + (top << 4) - (groundLevel << 8)) * scale >> 15;
                    // The clamp keeps row - rise at 59 or less, the last ground row of the image.
                    if (rise < row - 59) {
                        rise = row - 59;
                    }
                    // A sample is coloured on row 0, or when its screen row row - rise lies below
                    // columnLimit, the row the previous ground row reached in this column.
                    // Otherwise the pending run is left as it is, although columnLimit still moves
                    // to this sample.
                    if (row == 0 || row - rise > columnLimit[col]) {
                        int shadeTop = shade[cell] + ((shade[cell + 1] - shade[cell]) * (sampleX & 0xFF) >> 8);
                        int light = shadeTop + ((shade[cell + mapWidth] + ((shade[cell + mapWidth + 1] - shade[cell + mapWidth]) * (sampleX & 0xFF) >> 8) - shadeTop) * (sampleY & 0xFF) >> 8) + 7;
                        int nextSeed;
                        int randA;
                        // Each pixel takes two 4-bit draws from noise, and a fresh nextRaw value
                        // is fetched only on every eighth draw, counted by lastSeed and nextSeed.
                        if ((nextSeed = (lastSeed + 1 & 7)) == 0) {
                            randA = MathRandom.nextRaw();
                        } else {
                            randA = noise >> 4;
                        }
                        int bright = haze + (randA & 0xF) >> 4;
                        byte cellType = cellTypes[row * 128 + col];
                        byte colorType = cellType;
                        int lightLevel = light;
                        // Type 1 uses palette entries 11 and 12 in alternating bands 256 ball
                        // units wide, taken from bit 12 of rowY.
                        if (colorType == 1) {
                            colorType = (byte)(11 + (rowY[0] >> 12 & 1));
                        }
                        int baseColor;
                        if (colorType == 1) {
                            baseColor = colorA[colorType];
                        } else {
                            // colorB gives a base and colorA a per-step increment, so the colour
                            // changes with bright from far rows to near ones.
                            baseColor = colorB[colorType] + colorA[colorType] * bright;
                        }
                        if (colorType == 3) {
                            // Type 3 moves toward white by 0 to 3 sixteenths of the gap, with the
                            // mask keeping channels apart, and it always gets full light 64.
                            baseColor += ((16777215 - baseColor & ~0xF0F0F) >> 4) * ((randA & 0xF) >> 2);
                            lightLevel = 64;
                        } else if (colorType == 8) { //green
                            if ((rowY[0] & 0xE00) == 2048 || (rowX[0] & 0xE00) == 2048) {
                                baseColor -= 1118481;
                            }
                            lightLevel = 48 + (light >> 2);
                        }
                        if ((lastSeed = (nextSeed + 1 & 7)) == 0) {
                            noise = MathRandom.nextRaw();
                        } else {
                            noise = randA >> 4;
                        }
                        // The colour is baseColor's top nibbles times 8 plus an eighth of the
                        // light, minus the type's gap and its masked noise. Example: light 39, gap
                        // 7 and masked noise 3 give 8 + (29 >> 3) = 11.
                        int color = ((baseColor & 0xF0F0F0) >> 4) * (8 + (lightLevel - gapTable[cellType] - (noise & gapTable[cellType]) >> 3));
                        // Each column keeps one pending vertical run. A colour change draws the
                        // old run down to this sample and starts the new run just below
                        // columnLimit.
                        if (color != columnColors[col]) {
                            if (columnStart[col] < columnLimit[col] + 1) {
                                graphics.setColor(columnColors[col]);
                                graphics.drawLine(col, columnStart[col], col, row - rise);
                            }
                            columnColors[col] = color;
                            columnStart[col] = columnLimit[col] + 1;
                        } else if (columnLimit[col] + 1 < columnStart[col]) {
                            columnStart[col] = columnLimit[col] + 1;
                        }
                    }
                    byte cellType = cellTypes[row * 128 + col];
                    // A flag first flushes its column. It then draws a pole 35 × scale >> 8 high
                    // (at least 8) and poleH / 20 wide (at least 1), topped by a red pennant a
                    // fifth as tall. Example: scale 219 gives a pole 29 high and 1 wide with a
                    // 6-row pennant. A base lower on screen than columnLimit is raised halfway
                    // toward it.
                    if (cellType == 6) { //flag
                        graphics.setColor(columnColors[col]);
                        graphics.drawLine(col, columnStart[col], col, row - rise);
                        columnStart[col] = 999;
                        int poleH = 35 * scale >> 8;
                        if (poleH < 8) {
                            poleH = 8;
                        }
                        int poleW = poleH / 20;
                        if (poleW == 0) {
                            poleW = 1;
                        }
                        int baseY = row - rise;
                        if (baseY > columnLimit[col]) {
                            baseY = (baseY + columnLimit[col]) >> 1;
                        }
                        for (int stripe = 0; stripe < poleW; stripe++) {
                            // Stripe shades are multiples of 0x101010, lighter toward the left
                            // side of the pole.
                            graphics.setColor(1052688 * (((poleW - 1 - stripe << 1) + 1 << 1) / poleW + 12));
                            graphics.drawLine(col - (poleW >> 1) + stripe, baseY, col - (poleW >> 1) + stripe, baseY - poleH);
                        }
                        if (poleW > 1) {
                            graphics.setColor(0x666666);
                            graphics.drawLine(col - (poleW >> 1) - 1, baseY, col - (poleW >> 1) + poleW, baseY);
                        }
                        int flagH = (poleH + 2) / 5;
                        graphics.setColor(0xFF0000);
                        for (int fr = 0; fr < flagH; fr++) {
                            if (fr <= flagH >> 1) {
                                graphics.drawLine(col, baseY - poleH + fr, col + (fr * 5 >> 1) + 1, baseY - poleH + fr);
                            } else {
                                graphics.drawLine(col, baseY - poleH + fr, col + ((flagH - 1 - fr) * 5 >> 1) + 1, baseY - poleH + fr);
                            }
                        }
                    } else if (cellType == 5 || cellType == 9) { //trees
                        // Trees are tried only above row 54 and get rarer in nearer rows: at the
                        // ball's scale 219, nextInt(1698) must fall below 6; at scale 20,
                        // nextInt(26).
                        if (row < 54 && MathRandom.nextInt((scale * scale * 1024 * 9 >> 18) + 12) < 6) {
                            switch (cellType) {
                                case 5:
                                case 9:
                                    // treeSize is 12 × scale times a random 7/8 to 9/8. Parts
                                    // scale by treeSize >> 13 around a base at x 128 and y 240 of
                                    // the shape's coordinates. Example: scale 20 gives 240 × (224
                                    // to 287) >> 8, which is 210 to 269.
                                    int treeSize = (96 * scale >> 3) * (224 + MathRandom.nextInt(64)) >> 8;
                                    int treeKind;
                                    if (cellType == 5) {
                                        // nextInt(255) >> 7 picks kind 0 or 1; type 9 cells always
                                        // use kind 2.
                                        treeKind = MathRandom.nextInt(255) >> 7;
                                    } else {
                                        treeKind = 2;
                                    }
                                    int trunkA = treeColors[treeKind][0] & 0xF0F0F0;
                                    int trunkB = treeColors[treeKind][1] & 0xF0F0F0;
                                    int leafA = treeColors[treeKind][2] & 0xF0F0F0;
                                    int leafB = treeColors[treeKind][3] & 0xF0F0F0;
                                    for (int part = 0; part < treeShapes[treeKind].length; part += 5) {
                                        byte partType = treeShapes[treeKind][part];
                                        int partX = treeShapes[treeKind][part + 1] & 0xFF;
                                        int partY = treeShapes[treeKind][part + 2] & 0xFF;
                                        int partW = treeShapes[treeKind][part + 3] & 0xFF;
                                        int partH = treeShapes[treeKind][part + 4] & 0xFF;
                                        // Parts of type 0 to 2 are rectangles coloured between the
                                        // first two colours by part type plus noise. Other parts
                                        // are clusters of round blobs. Both are brightened by 9 +
                                        // scale / 32 sixteenths, so nearer trees are lighter.
                                        if (partType < 3) {
                                            graphics.setColor(((trunkA + ((trunkB >> 4) - (trunkA >> 4)) * (partType * 112 + MathRandom.nextInt(32) >> 4) & 0xF0F0F0) >> 4) * (9 + (scale >> 5)));
                                            graphics.fillRect(col + ((partX - 128) * treeSize >> 13), (row - rise) - ((240 - partY) * treeSize >> 13), partW * treeSize >> 13, partH * treeSize >> 13);
                                        } else {
                                            // A round part with span equal to the mean of its
                                            // width and height gets blobs = treeSize × span² >>
                                            // 22, or 1 if that is under 8. 2 × blobs - 1 circles
                                            // are placed on rings shrinking toward the centre at
                                            // random angles, and tone spreads more on the outer
                                            // rings.
                                            int span = partW + partH >> 1;
                                            int inverse = 65536 / span;
                                            int blobs = treeSize * span * span >> 22;
                                            if (blobs < 8) {
                                                blobs = 1;
                                            }
                                            int blobSize = (span * treeSize >> 13) / MathRandom.sqrt(blobs) + 1 + scale / 80;
                                            int radius = span * (blobs - 1) / (blobs << 1);
                                            int count = (blobs - 1 << 1) + 1;
                                            int centerX = partX + (span >> 1);
                                            int centerY = partY + (span >> 1);
                                            for (int n = 0; n < count; n++) {
                                                int rnd = MathRandom.nextInt(256);
                                                int ringR = radius * (count - 1 - n) / count;
                                                int tri = rnd << 1;
                                                if (tri > 256) {
                                                    tri = 512 - tri;
                                                }
                                                int tone = (tri - 128) * (ringR + 1) / (radius + 1) + 128;
                                                int ang = (rnd * 360 >> 8) + 135;
                                                int offX = ringR * MathRandom.sin(ang) >> 10;
                                                int offY = ringR * MathRandom.cos(ang) >> 10;
                                                graphics.setColor(((leafA + ((leafB >> 4) - (leafA >> 4)) * (tone + offX + centerX >> 5) & 0xF0F0F0) >> 4) * (9 + (scale >> 5)));
                                                graphics.fillArc(col + ((centerX + offX - 128) * treeSize >> 13) - (blobSize >> 1), (row - rise) - ((240 - (centerY + offY)) * treeSize >> 13) - (blobSize >> 1), blobSize, blobSize, 0, 360);
                                            }
                                        }
                                    }
                                    break;
                            }
                        }
                    }
                    // columnLimit always moves to this sample's screen row, whether or not the
                    // sample was drawn.
                    columnLimit[col] = row - rise;
                    col++;
                    rowX[0] += stepX[0];
                    rowY[0] += stepY[0];
                    rowX[1] += stepX[1];
                    rowY[1] += stepY[1];
                }
                if ((row & 3) == 0) {
                    midlet.repaintAndWait(10 + row * 90 / 67);
                }
            }
            System.gc();
            // Each column's pending run is drawn to its last row. Columns that ended above row 59
            // are filled black below that point.
            for (int ci = 0; ci < 128; ci++) {
                graphics.setColor(columnColors[ci]);
                graphics.drawLine(ci, columnStart[ci], ci, columnLimit[ci]);
                if (columnLimit[ci] < 59) {
                    graphics.setColor(0);
                    graphics.drawLine(ci, columnLimit[ci] + 1, ci, 59);
                }
            }
            graphics.translate(0, -24);
            // aimReference records the heading this image was drawn for. paintScene projects onto
            // it, and handleInput re-renders once the aim strays more than 23 from it.
            if (aimAngle.length > currentPlayer) {
                aimReference = aimAngle[currentPlayer];
            } else {
                aimReference = 0;
            }
            System.gc();
            // Height -64 marks every particle to respawn at a random height on the next weather
            // frame, instead of near the top.
            for (int pi = 0; pi < 64; pi++) {
                particles[pi * 3 + 1] = -64;
            }
            System.gc();
        } catch (Exception ex) {
            return;
        }
    }

    /**
     * Samples terrain height at the provided world coordinates.
     */
    public int heightAt(int px, int py) {
        // World ball units map to the heightmap at 2048 units per cell: >> 3 leaves an 8-bit
        // fraction below the cell index. Clamping keeps the right and lower neighbours inside the
        // map, so positions outside the map read the nearest edge. The four corners are blended
        // bilinearly. Example: px 3072 gives sx 384, cell 1 and fraction 128, halfway between
        // columns 1 and 2.
        int sx = px >> 3;
        if (sx < 0) {
            sx = 0;
        } else if (sx > (mapWidth << 8) - 257) {
            sx = (mapWidth << 8) - 257;
        }
        int sy = py >> 3;
        if (sy < 0) {
            sy = 0;
        } else if (sy > (mapHeight << 8) - 257) {
            sy = (mapHeight << 8) - 257;
        }
        int cell = (sy >> 8) * mapWidth + (sx >> 8);
        int top = (heights[cell] << 4) + ((heights[cell + 1] - heights[cell]) * (sx & 0xFF) >> 4);
        return (((heights[cell + mapWidth] << 4) + ((heights[cell + mapWidth + 1] - heights[cell + mapWidth]) * (sx & 0xFF) >> 4) - top) * (sy & 0xFF) >> 4) + (top << 4) >> 8;
    }

    /**
     * Automatically chooses a sensible default aim and club.
     */
    public void autoAimClub() {
        // The cup is the default target. A waypoint replaces it only if it is more than 12800 ball
        // units (25 × 512) closer to the cup than the ball is, and among those the one farthest
        // from the cup wins. Waypoints are stored in raw units, hence the shift by 8.
        int aimX = cupX;
        int aimY = cupY;
        int bestDist = 0;
        int aimDist = JavaGolfMIDlet.distance(aimX - ballX[currentPlayer], aimY - ballY[currentPlayer]);
        for (int pi = 0; pi < pointCount; pi++) {
            int waypointDist = JavaGolfMIDlet.distance((points[pi << 1] << 8) - cupX, (points[(pi << 1) + 1] << 8) - cupY);
            if (waypointDist < aimDist - 25 * 512 && waypointDist > bestDist) {
                aimX = points[pi << 1] << 8;
                aimY = points[(pi << 1) + 1] << 8;
                bestDist = waypointDist;
            }
        }
        int aimDistShift = aimDist >> 8;
        aimAngle[currentPlayer] = (short)MathRandom.angleTo(aimX - ballX[currentPlayer], aimY - ballY[currentPlayer]);
        // The surface, lieType 0 and ballHeight are set before the search, so hitChance and
        // rollDistance rate each club from the current surface without a lie penalty.
        updateSurface();
        lieType[currentPlayer] = 0;
        ballHeight = heightAt(ballX[currentPlayer], ballY[currentPlayer]) << 1;
        byte bestClub = 0;
        // On surface 8, club 16 is forced. Elsewhere every club except 1, 3 and 5 is tried: its
        // reach, rollDistance scaled by hitChance, is scored against the target distance.
        // Overshooting costs half as much as falling short, and half the miss chance is
        // subtracted. Clubs 0 to 3 lose 128 away from the tee and club 16 loses 24. Example:
        // target 200, reach 220 and chance 90 give -10 - 5 = -15. Each trial overwrites velX, velY
        // and velZ.
        if (surface != 8) {
            int bestScore = -1000000;
            for (int ci = 0; ci < 17; ci++) {
                if (ci != 1 && ci != 3 && ci != 5) {
                    clubIndex[currentPlayer] = (byte)ci;
                    int hc = hitChance();
                    int reach = rollDistance() * hc / 100;
                    int off;
                    if (reach > aimDistShift) {
                        off = aimDistShift - reach >> 1;
                    } else {
                        off = reach - aimDistShift;
                    }
                    int score = off - (100 - hc >> 1);
                    if (ballX[currentPlayer] != teeX || ballY[currentPlayer] != teeY) {
                        if (ci <= 3) {
                            score -= 128;
                        }
                    }
                    if (ci == 16) {
                        score -= 24;
                    }
                    if (score > bestScore) {
                        bestClub = (byte)ci;
                        bestScore = score;
                    }
                }
            }
        } else {
            bestClub = 16;
        }
        clubIndex[currentPlayer] = bestClub;
        aimReference = -100000;
    }

    /**
     * Applies swing input for the live aiming screens.
     */
    public void handleInput() {
        try {
            // On screen 11, until the ball first lands, holding up raises spin and holding down
            // lowers it, one step per call within -4 to 4. The flags stay set until updateInput
            // sees the key released.
            if (midlet.currentScreen == 11) {
                if (!landed) {
                    if (spin < 4 && midlet.keyPressed[2]) {
                        spin++;
                    } else if (spin > -4 && midlet.keyPressed[8]) {
                        spin--;
                    }
                }
            } else {
                // On other screens, turning more than 23 away from the last rendered heading
                // re-renders the view, showing screen 20 meanwhile and then setting screen 9. Slot
                // 2 on screen 15 and a ball on surface 3 skip this.
                if ((aimAngle[currentPlayer] < aimReference - 23 || aimAngle[currentPlayer] > aimReference + 23) && (currentPlayer != 2 || midlet.currentScreen != 15) && surface != 3) {
                    midlet.setScreen(20);
                    renderPerspective();
                    midlet.currentScreen = 9;
                }
                // Left and right turn the aim one unit per call for as long as the key is held.
                if (midlet.keyPressed[4]) {
                    aimAngle[currentPlayer]--;
                }
                if (midlet.keyPressed[6]) {
                    aimAngle[currentPlayer]++;
                }
                if (surface != 8) {
                    // Up and down are cleared once read, so each press moves the club by one step,
                    // wrapping through 0 to 16 and skipping 1, 3 and 5. Example: club 0 with up
                    // gives (0 + 17 - 1) % 17 = 16, and club 0 with down passes 1 and stops at 2.
                    int dir = (midlet.keyPressed[8] ? 1 : 0) - (midlet.keyPressed[2] ? 1 : 0);
                    if (dir != 0) {
                        midlet.keyPressed[8] = false;
                        midlet.keyPressed[2] = false;
                        do {
                            clubIndex[currentPlayer] = (byte)((clubIndex[currentPlayer] + 17 + dir) % 17);
                        } while (clubIndex[currentPlayer] == 1 || clubIndex[currentPlayer] == 3 || clubIndex[currentPlayer] == 5);
                    }
                }
                // The wind direction drifts by -1, 0 or +1 each call, since nextInt(384) >> 7 is 0
                // to 2.
                windData[(currentPlayer << 1) + 1] += (MathRandom.nextInt(384) >> 7) - 1;
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Draws a string with a one-pixel black shadow.
     */
    public void drawShadowText(Graphics graphics, String str, int x, int y, int anchor, int color) {
        graphics.setColor(0);
        graphics.drawString(str, x + 1, y + 1, anchor);
        graphics.setColor(color);
        graphics.drawString(str, x, y, anchor);
    }

    /**
     * Paints the current game screen into the back buffer and copies it to
     * the screen in one call.
     *
     * @param graphics target graphics context provided by the Canvas system
     */
    public void paint(Graphics graphics) {
        try {
            // midlet.paint draws the whole frame into the back buffer, which is then copied in a
            // single drawImage. Any exception drops the frame.
            Graphics buffer = backBuffer.getGraphics();
            midlet.paint(buffer);
            graphics.drawImage(backBuffer, 0, 0, Graphics.LEFT | Graphics.TOP);
        } catch (Exception ex) {
        }
    }

    /**
     * Draws the play scene: map strip, perspective view, ball and HUD texts.
     */
    public void paintScene(Graphics graphics) {
        try {
            // Nothing is drawn on screen 9 until renderPerspective has set aimReference. On screen
            // 10, the perspective view and map strip are skipped once stateTicks reaches 5.
            if (midlet.currentScreen != 9 || aimReference != -100000) {
                if (midlet.currentScreen != 10 || midlet.stateTicks < 5) {
                    graphics.setColor(skyColors[weatherTimer[currentPlayer] > 0 ? 1 : 0]);
                    graphics.fillRect(0, 0, 128, 43);
                    // The image is drawn at y 43, so its ground rows start at screen row 67, the
                    // offset added to projected rows below.
                    graphics.drawImage(perspectiveImage, 0, 43, Graphics.LEFT | Graphics.TOP);
                    // On the aiming screens, a post marks the preview distance rollDistance × 2 /
                    // 5 along the aim, relative to the rendered heading, and a dot travels out
                    // toward it. The dot's step is dist / 8 (at least 1) under 32, and 4
                    // otherwise. Example: dist 100 gives step 4 and positions 0 to 96, restarting
                    // every 25 ticks.
                    if (midlet.currentScreen == 9 || midlet.currentScreen == 32 || midlet.currentScreen == 10) {
                        int dist = rollDistance() * 2 / 5;
                        for (int pass = 0; pass < 2; pass++) {
                            if (pass == 1) {
                                int step;
                                if (dist < 32) {
                                    step = dist >> 3;
                                    if (step == 0) {
                                        step = 1;
                                    }
                                } else {
                                    step = 4;
                                }
                                dist = midlet.stateTicks % (dist / step) * step;
                            }
                            int mx = dist * MathRandom.cos(aimAngle[currentPlayer] - aimReference);
                            int my = dist * MathRandom.sin(aimAngle[currentPlayer] - aimReference) + 5120;
                            // Same projection as renderPerspective; + 67 is perspectiveImage's top
                            // at 43 plus the 24-row translate.
                            int sx = (mx >> 16) + mx * 137 / my + 79;
                            int sy = 281600 / my + 67;
                            // gh is the terrain height at the marked point. It lifts the marker by
                            // the same (height - groundLevel) × scale >> 7 that renderPerspective
                            // uses for rise.
                            int gh = heightAt(cameraX + (dist * MathRandom.cos(aimAngle[currentPlayer]) >> 2), cameraY - (dist * MathRandom.sin(aimAngle[currentPlayer]) >> 2));
                            int scale = (1122304 / my);
                            int sy2 = sy - ((gh - groundLevel) * scale >> 7);
                            if (pass == 0) {
                                graphics.setColor(0x999900);
                                graphics.drawLine(sx, sy2, sx, sy2 - (30 * scale >> 8) - 4);
                                graphics.setColor(0xCCCC00);
                                graphics.drawLine(sx + 1, sy2, sx + 1, sy2 - (30 * scale >> 8) - 4);
                            } else {
                                graphics.setColor(0xEEEE88);
                                graphics.drawLine(sx, sy2, sx, sy2);
                            }
                        }
                    }
                    // Each particle is three shorts: across, height and depth. Every frame it
                    // drifts with the wind and falls 16 + wind / 4. A particle whose height or
                    // depth is not positive respawns across -192 to 191, at any height up to 255
                    // after a render's -64 mark or else 240 to 255, with a depth biased toward the
                    // camera by nesting two nextInt calls.
                    if (weatherTimer[currentPlayer] > 0) {
                        int wx = windData[currentPlayer << 1] * MathRandom.cos((windData[(currentPlayer << 1) + 1] << 2) - aimReference) >> 10;
                        int wy = -(windData[currentPlayer << 1] * MathRandom.sin((windData[(currentPlayer << 1) + 1] << 2) - aimReference)) >> 10;
                        graphics.setColor(0xCCCCCC);
                        graphics.setClip(0, 21, 128, 84);
                        for (int pi = 0; pi < 64 * 3; pi += 3) {
                            if (particles[pi + 1] > 0 && particles[pi + 2] > 0) {
                                particles[pi] += wx >> 1;
                                particles[pi + 1] -= 16 + (windData[currentPlayer << 1] >> 2);
                                particles[pi + 2] += wy >> 1;
                            } else {
                                particles[pi] = (short)(MathRandom.nextInt(384) - 192);
                                particles[pi + 1] = (short)(particles[pi + 1] == -64 ? MathRandom.nextInt(256) : 240 + MathRandom.nextInt(16));
                                particles[pi + 2] = (short)(MathRandom.nextInt(MathRandom.nextInt(512) + 1) + 1);
                            }
                            if (particles[pi + 1] > 0 && particles[pi + 2] > 0) {
                                // pz grows as depth shrinks, from 16 far away up to 272 at depth
                                // 0. Position spread and streak length scale with it, so near
                                // particles spread wider and streak longer.
                                int pz = (65536 / (256 + (particles[pi + 2] << 3))) + 16;
                                int px = 64 + (particles[pi] * pz * 128 >> 12);
                                int py = 45 + (90 * pz >> 8) - (particles[pi + 1] * pz * 84 >> 14);
                                graphics.drawLine(px, py, px + (wx * pz * 128 >> 14), py + (pz * 84 >> 11));
                                // A particle past the screen edge the wind blows toward has its
                                // height zeroed, so it respawns on the next frame.
                                if ((px < 0 && wx < 0) || (px > 128 && wx > 0)) {
                                    particles[pi + 1] = 0;
                                }
                            }
                        }
                        graphics.setClip(0, 0, 128, 127);
                    }
                    int viewW;
                    int viewH;
                    int viewType;
                    int viewZoom;
                    int viewX;
                    int viewY;
                    // The close-up is used when the ball lies inside its area with a 2-unit
                    // margin. Otherwise the overview is used, centred in the strip. viewX and
                    // viewY are the ball's pixel in the strip, plus 2 for its frame.
                    if (ballX[currentPlayer] > focusX + 2 << 8 && ballX[currentPlayer] < (focusX - 2 << 8) + (124 << 16) / zoom && ballY[currentPlayer] > focusY + 2 << 8 && ballY[currentPlayer] < (focusY - 2 << 8) + (36 << 16) / zoom) {
                        viewW = 124;
                        viewH = 36;
                        viewType = 1;
                        viewZoom = zoom;
                        int ox = focusX * viewZoom >> 8;
                        int oy = focusY * viewZoom >> 8;
                        // Ball units are raw × 256, so × zoom >> 16 gives the same pixels as
                        // buildAimImages' feature × zoom >> 12.
                        viewX = (ballX[currentPlayer] * viewZoom >> 16) - ox + 2;
                        viewY = (ballY[currentPlayer] * viewZoom >> 16) - oy + 2;
                    } else {
                        viewW = (maxX - minX) * overviewZoom >> 8;
                        viewH = (maxY - minY) * overviewZoom >> 8;
                        viewType = 0;
                        viewZoom = overviewZoom;
                        int ox = minX * viewZoom >> 8;
                        int oy = minY * viewZoom >> 8;
                        viewX = (ballX[currentPlayer] * viewZoom >> 16) - ox + 2 + (124 - viewW >> 1);
                        viewY = (ballY[currentPlayer] * viewZoom >> 16) - oy + 2 + (36 - viewH >> 1);
                    }
                    graphics.setClip(128 - viewW >> 1, 2 + (36 - viewH >> 1), viewW, viewH);
                    graphics.drawImage(aimImages[viewType], 128 - viewW >> 1, 2 + (36 - viewH >> 1), Graphics.LEFT | Graphics.TOP);
                    if (midlet.currentScreen == 9 || midlet.currentScreen == 10 || midlet.currentScreen == 32) {
                        // The red aim line's length is rollDistance scaled to the map's zoom, and
                        // it ends in a yellow ring.
                        int aimLen = (rollDistance() * viewZoom >> 7) / 5;
                        int ax2 = viewX + (aimLen * MathRandom.cos(aimAngle[currentPlayer]) >> 10);
                        int ay2 = viewY - (aimLen * MathRandom.sin(aimAngle[currentPlayer]) >> 10);
                        graphics.setColor(0xFF0000);
                        graphics.drawLine(viewX, viewY, ax2, ay2);
                        graphics.setColor(0xFFFF00);
                        graphics.drawLine(ax2, ay2, ax2, ay2);
                        graphics.drawArc(ax2 - 3, ay2 - 3, 6, 6, 0, 360);
                    }
                    int ballCell = heightAt(ballX[currentPlayer], ballY[currentPlayer]);
                    if (surface != -2) {
                        // The ball marker is hidden once the ball is in the cup, and on surface 3
                        // while the ball sits at ground height. A dark shadow marks the map
                        // position, and the white ball is drawn above it, raised by its height
                        // over the ground.
                        if ((surface != 3 || ballHeight >> 1 != ballCell) && (ballX[currentPlayer] != cupX || ballY[currentPlayer] != cupY)) {
                            graphics.setColor(0x444444);
                            graphics.drawLine(viewX - 1, viewY - 1, viewX, viewY - 1);
                            graphics.drawLine(viewX - 2, viewY, viewX + 1, viewY);
                            graphics.drawLine(viewX - 1, viewY + 1, viewX, viewY + 1);
                            // ballHeight is in half units, so the ground height is doubled before
                            // it is subtracted.
                            int hy = viewY - ((ballHeight - (ballCell << 1)) * viewZoom >> 14);
                            graphics.setColor(0x888888);
                            graphics.drawLine(viewX - 1, hy - 1, viewX, hy - 1);
                            graphics.drawLine(viewX - 2, hy, viewX - 2, hy + 1);
                            graphics.drawLine(viewX + 1, hy, viewX + 1, hy + 1);
                            graphics.drawLine(viewX - 1, hy + 2, viewX, hy + 2);
                            graphics.setColor(0xFFFFFF);
                            graphics.drawLine(viewX - 1, hy, viewX, hy);
                            graphics.drawLine(viewX - 1, hy + 1, viewX, hy + 1);
                        }
                    }
                    graphics.setClip(0, 0, 128, 127);
                    int bx = 128 - viewW >> 1;
                    int by = 36 - viewH >> 1;
                    graphics.setColor(0x99AAAA);
                    graphics.drawRect(bx - 2, by, viewW + 3, viewH + 3);
                    graphics.setColor(0x778888);
                    graphics.drawLine(bx - 1, by + 1, bx + viewW, by + 1);
                    graphics.drawLine(bx - 1, by + 1, bx - 1, by + viewH + 1);
                    graphics.setColor(0xBBCCCC);
                    graphics.drawLine(bx - 1, by + viewH + 2, bx + viewW, by + viewH + 2);
                    graphics.drawLine(bx + viewW, by + 2, bx + viewW, by + viewH + 2);
                }
                // The clip confines the ball marker and club icon to the perspective area below
                // the strip.
                graphics.setClip(2, 41, 128, 84);
                // The ball is projected like renderPerspective's vertices, relative to that
                // render's fixed camera, so a flying ball moves across the still image. markSize
                // is 14000 / (distance + 5120): 2 within 1880 units of the camera, 1 up to 8880,
                // and nothing beyond. The black square sits at ground height and the white one at
                // ballHeight.
                if ((ballX[currentPlayer] != cupX || ballY[currentPlayer] != cupY) && aimReference != -100000) {
                    int dxs = ballX[currentPlayer] - cameraX;
                    int dys = ballY[currentPlayer] - cameraY;
                    int markSize = 14000 / (MathRandom.sqrt(dxs * dxs + dys * dys) + 5120);
                    if (markSize > 0) {
                        int cosR = MathRandom.cos(aimReference);
                        int sinR = -MathRandom.sin(aimReference);
                        int depth = (dxs * cosR + dys * sinR >> 8) + 5120;
                        int lateral = -dxs * sinR + dys * cosR >> 8;
                        if (depth <= 0) {
                            depth = 64;
                        }
                        int mxs = 79 + (lateral >> 16) + lateral * 137 / depth;
                        int mys = 281600 / depth + 67;
                        int mscale = 1122304 / depth;
                        graphics.setColor(0);
                        graphics.fillRect(mxs - (markSize >> 1), mys - ((heightAt(ballX[currentPlayer], ballY[currentPlayer]) - groundLevel) * mscale >> 7), markSize, markSize - 1);
                        graphics.setColor(0xFFFFFF);
                        graphics.fillRect(mxs - (markSize >> 1), mys - (((ballHeight >> 1) - groundLevel) * mscale >> 7) - 1, markSize, markSize);
                    }
                }
                // For slot 2 on screen 24, the club icon is drawn only while animFrame is 0.
                if (currentPlayer != 2 || midlet.currentScreen != 24 || animFrame == 0) {
                    drawClubIcon(graphics, 79, 124);
                    graphics.setClip(2, 41, 128, 84);
                }
                if (midlet.currentScreen == 10) {
                    midlet.items[0].paint(graphics, 22, 64);
                }
                graphics.setFont(midlet.fonts[2]);
                if (midlet.currentScreen != 10 || midlet.stateTicks < 10) {
                    // Bit 0 of flags picks one of two unit systems, the second scaling the
                    // distance by 117 / 128. Below 256, a smaller unit is shown instead, using ×
                    // 100 or × 3. On surface 8, the first system always uses the smaller unit.
                    int aimMag = JavaGolfMIDlet.distance(cupX - ballX[currentPlayer], cupY - ballY[currentPlayer]);
                    if ((midlet.flags & 1) != 0) {
                        aimMag = aimMag * 117 >> 7;
                    }
                    String distText;
                    if ((midlet.flags & 1) != 0) {
                        if (aimMag >= 256) {
                            distText = JavaGolfMIDlet.replacePlaceholder(midlet.getText(13), String.valueOf(aimMag >> 8));
                        } else {
                            distText = JavaGolfMIDlet.replacePlaceholder(midlet.getText(14), String.valueOf(aimMag * 100 >> 8));
                        }
                    } else {
                        if (aimMag >= 256 && surface != 8) {
                            distText = JavaGolfMIDlet.replacePlaceholder(midlet.getText(10), String.valueOf(aimMag >> 8));
                        } else {
                            distText = JavaGolfMIDlet.replacePlaceholder(midlet.getText(11), String.valueOf(aimMag * 3 >> 8));
                        }
                    }
                    graphics.setClip(0, 0, 128, 127);
                    if (midlet.currentScreen == 10 || midlet.currentScreen == 11 || midlet.currentScreen == 15 || midlet.currentScreen == 25 || midlet.currentScreen == 32) {
                        drawShadowText(graphics, distText, 2, 42, Graphics.LEFT | Graphics.TOP, 0xFFEEAA);
                    } else if (midlet.currentScreen != 23 && midlet.currentScreen != 33 && midlet.currentScreen != 38) {
                        if (ballX[currentPlayer] != cupX || ballY[currentPlayer] != cupY) {
                            byte holeNo = midlet.currentHole[currentPlayer];
                            String holeLabel = JavaGolfMIDlet.replacePlaceholder(midlet.getText(49), String.valueOf(holeNo + 1));
                            // Strokes are stored 18 per slot, and slot 2's second player reads row
                            // 3. The line shows the next stroke number, the hole's holePars entry
                            // and the distance.
                            String parLine = "" + ((midlet.strokes[(currentPlayer == 2 && playerSlot == 1 ? 3 : currentPlayer) * 18 + holeNo] + 1)) + "(" + midlet.holePars[holeNo] + ") " + distText;
                            int stringWidth = midlet.fonts[2].stringWidth(holeLabel);
                            int stringWidth1 = midlet.fonts[2].stringWidth(parLine);
                            int wide = stringWidth > stringWidth1 ? stringWidth : stringWidth1;
                            drawShadowText(graphics, holeLabel, 2 + (wide - stringWidth >> 1), 42, Graphics.LEFT | Graphics.TOP, 16777215);
                            drawShadowText(graphics, parLine, 2 + (wide - stringWidth1 >> 1), 43 + midlet.fonts[2].getHeight(), Graphics.LEFT | Graphics.TOP, 16772778);
                        }
                    }
                }
                if (midlet.currentScreen == 9 || midlet.currentScreen == 10 || midlet.currentScreen == 32) {
                    if (surface != 8) {
                        String powerText;
                        if ((midlet.flags & 1) == 0) {
                            // Wind strength is shown as strength × 10 / 16 + 3, or as strength + 3
                            // when bit 0 of flags is set.
                            powerText = JavaGolfMIDlet.replacePlaceholder(midlet.getText(15), String.valueOf((windData[currentPlayer << 1] * 10 >> 4) + 3));
                        } else {
                            powerText = JavaGolfMIDlet.replacePlaceholder(midlet.getText(16), String.valueOf(windData[currentPlayer << 1] + 3));
                        }
                        int stringWidth = midlet.fonts[2].stringWidth(powerText);
                        drawShadowText(graphics, powerText, 126 - stringWidth, 125, Graphics.LEFT | Graphics.BOTTOM, 11197951);
                        if (midlet.currentScreen != 10 || midlet.stateTicks < 10) {
                            // The wind arrow is a triangle with its tip at wAng and its back
                            // corners 140 either side of it, relative to the rendered heading,
                            // spanning 6 pixels across and 4 down from its centre. It is outlined
                            // in black and filled by 33 lines from the tip, each one step further
                            // from white.
                            int wx0 = 114 - (stringWidth - 12 >> 1);
                            int wy0 = 114 - midlet.fonts[2].getHeight();
                            int wAng = (windData[(currentPlayer << 1) + 1] << 2) - aimReference;
                            int[] windVec = {MathRandom.cos(wAng), -MathRandom.sin(wAng), MathRandom.cos(wAng - 140), -MathRandom.sin(wAng - 140), MathRandom.cos(wAng + 140), -MathRandom.sin(wAng + 140)};
                            int[] windPts = new int[6];
                            for (int wi = 0; wi < 3; wi++) {
                                windPts[wi << 1] = wx0 + 6 + (windVec[wi << 1] * 6 >> 10);
                                windPts[(wi << 1) + 1] = wy0 + 4 + (windVec[(wi << 1) + 1] * 4 >> 10);
                            }
                            graphics.setColor(0);
                            graphics.drawLine(windPts[0], windPts[1] + 1, windPts[2], windPts[3] + 1);
                            graphics.drawLine(windPts[0], windPts[1] + 1, windPts[4], windPts[5] + 1);
                            graphics.drawLine(windPts[2], windPts[3] + 1, windPts[4], windPts[5] + 1);
                            for (int wi = 0; wi <= 32; wi++) {
                                int x1 = windPts[0] + ((windPts[2] - windPts[0]) * wi >> 5);
                                int y1 = windPts[1] + ((windPts[3] - windPts[1]) * wi >> 5);
                                int x2 = windPts[0] + ((windPts[4] - windPts[0]) * wi >> 5);
                                int y2 = windPts[1] + ((windPts[5] - windPts[1]) * wi >> 5);
                                graphics.setColor(16777215 - (weatherTimer[currentPlayer] > 0 ? 0x050504 : 0x050501) * wi);
                                graphics.drawLine(x1, y1, x2, y2);
                            }
                        }
                    }
                    graphics.setClip(0, 0, 128, 127);
                    byte clubNow = clubIndex[currentPlayer];
                    int clubX = 0;
                    String clubText;
                    // Clubs 0 to 4 show text 34 numbered 1 to 5, and clubs 5 to 13 show text 35
                    // numbered 1 to 9. Clubs 14, 15 and 16 show fixed texts.
                    if (clubNow <= 4) {
                        clubText = JavaGolfMIDlet.replacePlaceholder(midlet.getText(34), String.valueOf(clubIndex[currentPlayer] + 1));
                    } else if (clubNow <= 13) {
                        clubText = JavaGolfMIDlet.replacePlaceholder(midlet.getText(35), String.valueOf(clubIndex[currentPlayer] + 1 - 5));
                    } else if (clubNow == 14) {
                        clubText = midlet.getText(36);
                    } else if (clubNow == 15) {
                        clubText = midlet.getText(37);
                    } else {
                        clubText = midlet.getText(38);
                    }
                    int carry = rollDistance();
                    if ((midlet.flags & 1) != 0) {
                        carry = carry * 117 >> 7;
                    }
                    if (surface != 8) {
                        if (midlet.currentScreen == 10 || midlet.currentScreen == 32) {
                            drawShadowText(graphics, JavaGolfMIDlet.replacePlaceholder(midlet.getText((midlet.flags & 1) != 0 ? 13 : 10), String.valueOf(carry)), clubX + 4, 125, Graphics.LEFT | Graphics.BOTTOM, 11197951);
                        } else {
                            drawShadowText(graphics, JavaGolfMIDlet.replacePlaceholder(midlet.getText((midlet.flags & 1) != 0 ? 13 : 10), String.valueOf(carry)), clubX + 4, 124 - midlet.fonts[2].getHeight(), Graphics.LEFT | Graphics.BOTTOM, 11197951);
                            drawShadowText(graphics, clubText, clubX + 4, 125, Graphics.LEFT | Graphics.BOTTOM, 11197951);
                        }
                    }
                    if (midlet.currentScreen != 10 || midlet.stateTicks < 10) {
                        // The hit chance is shown only when it is below 100.
                        int chance = hitChance();
                        if (chance < 100) {
                            String pctText = "" + chance + "%";
                            if (midlet.currentScreen != 10 && midlet.currentScreen != 32) {
                                String accLabel = midlet.getText(167);
                                int stringWidth = midlet.fonts[2].stringWidth(accLabel);
                                int stringWidth1 = midlet.fonts[2].stringWidth(pctText);
                                int wide = stringWidth > stringWidth1 ? stringWidth : stringWidth1;
                                drawShadowText(graphics, accLabel, 126 - (wide + stringWidth >> 1), 42, Graphics.LEFT | Graphics.TOP, 16772778);
                                drawShadowText(graphics, pctText, 126 - (wide + stringWidth1 >> 1), 43 + midlet.fonts[2].getHeight(), Graphics.LEFT | Graphics.TOP, 16772778);
                            } else {
                                drawShadowText(graphics, pctText, 124 - midlet.fonts[2].stringWidth(pctText), 44, Graphics.LEFT | Graphics.TOP, 16772778);
                            }
                        }
                    }
                    if (currentPlayer == 2) {
                        // Slot 2 also shows which of its two players is up.
                        drawShadowText(graphics, "P"+String.valueOf(playerSlot + 1), 64, 43, Graphics.HCENTER | Graphics.TOP, 0xFFFFFF);
                    }
                }
                if (!landed) {
                    // The indicator's four spokes are 45 apart, so its pattern repeats every 45.
                    // Advancing by 50 + 3 × spin modulo 45 turns it 5 per frame at spin 0, 17 at
                    // spin 4, and 38 (that is, 7 backwards) at spin -4.
                    if (midlet.currentScreen == 11 && clubIndex[currentPlayer] != 16 && animFrame > 6) {
                        int indicatorX = 102;
                        int indicatorY = 101;
                        graphics.drawImage(indicatorImage, indicatorX, indicatorY, Graphics.LEFT | Graphics.TOP);
                        indicatorAngle = (indicatorAngle + 50 + spin * 3) % 45;
                        for (int si = 0; si < 4; si++) {
                            int ang = indicatorAngle + si * 45;
                            int sc = MathRandom.sin(ang);
                            int cs = MathRandom.cos(ang);
                            graphics.setColor(0x667788 - 0x010101 * ((cs >> 5) + (sc >> 4)));
                            graphics.drawLine(indicatorX + 5 - (cs >> 9), indicatorY + 10 + (sc * 7 >> 10), indicatorX + 10, indicatorY + 10 + (sc * 10 >> 10));
                            graphics.drawLine(indicatorX + 15 + (cs >> 9), indicatorY + 10 + (sc * 7 >> 10), indicatorX + 10, indicatorY + 10 + (sc * 10 >> 10));
                        }
                    }
                }
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Draws the active club icon at a given anchor point.
     */
    public void drawClubIcon(Graphics graphics, int x, int y) {
        int frame;
        byte clipWidth;
        byte clipX;
        int iconOffset;
        // For club 16, the first 12 frames use sprite 6 in 18-pixel cells, holding the third cell
        // from frame 2 on. Otherwise the table gives the sprite offset, clip x and clip width for
        // each animFrame from 0 to 11, and the sprite is animFrame / 2.
        if (animFrame < 12 && clubIndex[currentPlayer] == 16) {
            frame = 6;
            int step = animFrame < 2 ? animFrame : 2;
            x -= 16;
            y += 2;
            clipWidth = 18;
            clipX = 0;
            iconOffset = clipWidth * step;
        } else {
            byte[] frames = {0, 14, 34, 34, 14, 29, 0, 0, 31, 31, 10, 22, 0, 14, 18, 18, 15, 17, 0, 6, 25, 25, 15, 32, 0, 15, 15, 15, 9, 21, 0, 15, 15, 15, 13, 26};
            frame = animFrame >> 1;
            x -= 46;
            y += 3;
            clipWidth = frames[animFrame * 3 + 2];
            clipX = frames[animFrame * 3 + 1];
            iconOffset = frames[animFrame * 3];
        }
        // Clipping to one cell shows only that part of the sprite sheet.
        int height = midlet.sprites[frame].getHeight();
        graphics.setClip(x + clipX, y - height, clipWidth, height);
        graphics.drawImage(midlet.sprites[frame], x + clipX - iconOffset, y - height, Graphics.LEFT | Graphics.TOP);
    }

    /**
     * Approximates the carry and roll distance for the current club preview.
     */
    public int rollDistance() {
        // Gives a preview without randomness: launchVelocity(false) sets velocities from heading
        // 180 with lie penalties but without swing strength or hit chance, and then only velY is
        // integrated as distance. Bounces use surfaceTable row 8 on surface 8 and row 1 elsewhere.
        // velX, velY and velZ keep their end values, overwriting any shot in progress.
        int height = 0;
        int distance = 0;
        int surfaceRow = surface == 8 ? 8 : 1;
        launchVelocity(false);
        // Runs until the ball is on the ground and velY is 4096 or less.
        while (velY > 4096 || height > 0) {
            distance += velY >> 8;
            // Gravity is 5 per step here, while stepBall's flight loses 1 per substep.
            velZ -= 5;
            height += velZ;
            if (height < 0) {
                int rollK = surfaceTable[surfaceRow * 5 + 0] & 0xFF;
                if (weatherTimer[currentPlayer] > 0 && rollK > 16) {
                    rollK -= 16;
                }
                height = 0;
                velY = velY * rollK >> 8;
                velZ = -velZ / surfaceTable[surfaceRow * 5 + 3];
            } else {
                velY = velY * 250 >> 8;
            }
        }
        // Rounds distance >> 8 to a multiple of 5, rounding up from a remainder of 3: 147 gives
        // 145 and 148 gives 150.
        return (((distance >> 8) + 2) / 5 * 5);
    }

    /**
     * Computes hit chance from player skills, club, and lie condition.
     */
    public int hitChance() {
        byte acc = accuracy[currentPlayer];
        byte club = clubIndex[currentPlayer];
        int chance;
        // The base chance is 11 to 15 for clubs 0 to 4, 25 to 49 in steps of 3 for clubs 5 to 13,
        // 60 and 70 for clubs 14 and 15, and 5 for club 16. Any non-zero lie halves the gap to
        // 100, so 11 becomes 56.
        if (club <= 4) {
            chance = 10 + (club + 1);
        } else if (club <= 13) {
            chance = 25 + (club + 1 - 5) * 3;
        } else if (club == 14) {
            chance = 60;
        } else if (club == 15) {
            chance = 70;
        } else {
            chance = 5;
        }
        if (lieType[currentPlayer] != 0) {
            chance = 100 - (100 - chance >> 1);
        }
        // Skills 2, 3, and 4 or 5 add 6, 2 and 2 in 256 per point. The result is blended with the
        // current accuracy as (acc² + (100 - acc) × scaled² / 100) / 100, so accuracy 100 always
        // gives 100. Example: accuracy 80 and scaled 50 give (6400 + 500) / 100 = 69.
        int scaled = chance * (256 + skills[2] * 6 + skills[3] * 2 + skills[club <= 4 ? 4 : 5] * 2) >> 8;
        return (acc * acc + (100 - acc) * (scaled * scaled) / 100) / 100;
    }

    /**
     * Updates the terrain lookup used by the aim and play screens.
     */
    public void updateSurface() {
        // Ball units >> 4 are feature units. Outside the hole bounds, the surface is -2.
        int cx = ballX[currentPlayer] >> 4;
        int cy = ballY[currentPlayer] >> 4;
        if (cx < minX << 4 || cy < minY << 4 || cx >= maxX << 4 || cy >= maxY << 4) {
            surface = -2;
            return;
        }
        // Features are tested from last to first, so a later feature lies on top. The first whose
        // box and polygon contain the point sets the surface, and 0 means none does.
        for (int fi = features.length - 1; fi >= 0; fi--) {
            if (cx >= features[fi][1] && cy >= features[fi][2] && cx <= features[fi][3] && cy <= features[fi][4]) {
                int last = features[fi].length - 2;
                // Uses an even-odd test along +x. Row offsets are doubled minus 1, so no vertex
                // lies exactly on the ball's row. Each edge whose ends straddle the row flips
                // inside when its crossing, compared by cross-multiplying instead of dividing,
                // lies right of the ball.
                int prod = (features[fi][6] - cy << 1) - 1;
                int inside = 0;
                for (int vi = 5; vi < last; vi += 2) {
                    int next = (features[fi][vi + 3] - cy << 1) - 1;
                    if (prod * next < 0) {
                        if (prod > 0) {
                            if (((features[fi][vi] - cx << 1) - 1) * (prod - next) - prod * (features[fi][vi] - features[fi][vi + 2] << 1) > 0) {
                                inside = inside == 0 ? 1 : 0;
                            }
                        } else if (((features[fi][vi + 2] - cx << 1) - 1) * (next - prod) - next * (features[fi][vi + 2] - features[fi][vi] << 1) > 0) {
                            inside = inside == 0 ? 1 : 0;
                        }
                    }
                    prod = next;
                }
                if (inside != 0) {
                    surface = features[fi][0];
                    return;
                }
            }
        }
        surface = 0;
    }

    /**
     * Starts a new simulated shot.
     */
    public void beginShot() {
        // The start and last positions are recorded before the ball moves, and prevSurface keeps
        // the surface the shot is played from.
        startX[currentPlayer] = ballX[currentPlayer];
        startY[currentPlayer] = ballY[currentPlayer];
        lastX[currentPlayer] = ballX[currentPlayer];
        lastY[currentPlayer] = ballY[currentPlayer];
        prevSurface = surface;
        landed = false;
        hitFlagstick = false;
        spin = 0;
        // Aim is bent before launchVelocity(true) reads it: spinCurve × (10 - skill 1) ×
        // nextInt(72 for club 16, else 24) >> 10.
        aimAngle[currentPlayer] += spinCurve * (10 - skills[1]) * MathRandom.nextInt(clubIndex[currentPlayer] == 16 ? 72 : 24) >> 10;
        launchVelocity(true);
        // After launch, spinCurve is rescaled to 70% times the skill factor for stepBall's curving
        // in the air. Example: 100 with all skills 0 gives 100 × 70 / 100 = 70.
        spinCurve = spinCurve * (70 * (256 + skills[1] * 2 + skills[2] * 7 + skills[6]) >> 8) / 100;
    }

    /**
     * Builds the initial 3D velocity vector for a new shot.
     */
    public void launchVelocity(boolean fresh) {
        // Base power 1300 grows by 12, 6 and 4 per point of skill 0, skill 4 or 5, and skill 6.
        int power = 1300 + (skills[0] * 12 + skills[clubIndex[currentPlayer] <= 4 ? 4 : 5] * 6 + skills[6] * 4);
        if (fresh) {
            // For a real swing on clubs other than 16, strength up to 256 eases out as 256 - (256
            // - s)² / 256, so half strength 128 gives 192, three quarters of full power. Strength
            // above 256, or club 16, scales power linearly. The preview instead cuts power for lie
            // 1 or 2 to 244 or 228 / 256.
            if (strength <= 256 && clubIndex[currentPlayer] != 16) {
                power = power * (256 - (256 - strength) * (256 - strength) / 256) >> 8;
            } else {
                power = power * strength >> 8;
            }
        } else if (clubIndex[currentPlayer] != 16) {
            if (lieType[currentPlayer] == 1) {
                power = power * 244 >> 8;
            } else if (lieType[currentPlayer] == 2) {
                power = power * 228 >> 8;
            }
        }
        if (fresh) {
            // A real swing also loses power to the miss chance: hit chance 80 keeps 100 - 400 /
            // 100 = 96%.
            int hc = hitChance();
            power = power * (100 - (100 - hc) * (100 - hc) / 100) / 100;
        }
        int speed;
        int loft;
        // Clubs 0 to 4 map to ci 11 to 23 and loft 13 to 19. Clubs 5 to 13 map to ci 15 to 47, and
        // clubs 14 and 15 to ci 52 and 58, all with loft 25 + (ci - 25) / 2, which is 20 to 41.
        // Club 16 has loft 0.
        if (clubIndex[currentPlayer] <= 4) {
            int ci = 11 + clubIndex[currentPlayer] * 3;
            speed = power * 350 * MathRandom.sin(ci * 2 - 5) >> 18;
            loft = 15 + (ci - 15 >> 1);
        } else if (clubIndex[currentPlayer] != 16) {
            int ci;
            if (clubIndex[currentPlayer] <= 13) {
                ci = clubIndex[currentPlayer] * 4 - 5;
            } else {
                ci = clubIndex[currentPlayer] * 6 - 32;
            }
            speed = power * 280 * MathRandom.sin(ci + 5) >> 18;
            loft = 25 + (ci - 25 >> 1);
        } else {
            loft = 0;
            speed = power * 200 >> 8;
        }
        // Lie 1 halves the loft, and lie 2 moves it an eighth of the way toward 50.
        if (clubIndex[currentPlayer] != 16) {
            if (lieType[currentPlayer] == 1) {
                loft >>= 1;
            } else if (lieType[currentPlayer] == 2) {
                loft = 50 - ((50 - loft) * 7 >> 3);
            }
        }
        // The preview uses heading 180 rather than the player's aim.
        short dirAngle = fresh ? aimAngle[currentPlayer] : (short)180;
        velX = ((speed * MathRandom.cos(dirAngle) >> 2) * MathRandom.sin(loft)) >> 10;
        velY = ((speed * -MathRandom.sin(dirAngle) >> 2) * MathRandom.sin(loft)) >> 10;
        velZ = ((speed * MathRandom.cos(loft)) >> 10) / 3;
        if (fresh) {
            // Real shots keep 2/5 of the horizontal velocity and 1/5 of the vertical velocity.
            // velZ then gains the rise of the ground one step ahead, so slopes affect the launch.
            velX = (velX << 1) / 5;
            velY = (velY << 1) / 5;
            velZ = (velZ << 1) / 10;
            velZ += heightAt(ballX[currentPlayer] + (velX >> 8), ballY[currentPlayer] + (velY >> 8)) - heightAt(ballX[currentPlayer], ballY[currentPlayer]);
        }
    }

    /**
     * Advances the ball simulation and reports whether the ball is still moving.
     */
    public boolean stepBall() {
        // One call is one tick of up to two substeps (one for club 16), ending early once the ball
        // stops. velZ is saved first so the landing impact can shape the next lie.
        int velZl = velZ;
        int steps = 0;
        int remaining = clubIndex[currentPlayer] == 16 ? 1 : 2;
        while (remaining-- != 0 && steps == 0) {
            ballX[currentPlayer] += velX >> 8;
            ballY[currentPlayer] += velY >> 8;
            // Gravity takes 1 from velZ per substep. ballHeight is in half units and is compared
            // with heightAt after >> 1.
            velZ--;
            ballHeight += velZ;
            updateSurface();
            if (surface != -2) {
                int h = heightAt(ballX[currentPlayer], ballY[currentPlayer]);
                // dxh and dyh are the distance to the cup in feature units, so dist2 below 6 means
                // within about 2.4 of it.
                int dxh = cupX - ballX[currentPlayer] >> 4;
                int dyh = cupY - ballY[currentPlayer] >> 4;
                int dist2 = dxh * dxh + dyh * dyh;
                if (ballHeight >> 1 <= h) { //ball collides with ground
                    int prevVelX = velX;
                    int prevVelY = velY;
                    ballHeight = h << 1;
                    // The first touchdown turns the -4 to 4 spin setting into a spin amount scaled
                    // by the club's spinBase and by skills 1, 2 and 6, and records the velocity
                    // that spin will act along. Example: spin 2 with club 14 and all skills 0
                    // gives 128 × 65 / 100 = 83. A landing faster than 5 downward plays a sound
                    // that depends on the surface.
                    if (!landed) {
                        byte club = clubIndex[currentPlayer];
                        int spinBase;
                        if (club <= 4) {
                            spinBase = club * 5;
                        } else if (club <= 13) {
                            spinBase = 10 + (club - 5) * 5;
                        } else if (club == 14) {
                            spinBase = 65;
                        } else if (club == 15) {
                            spinBase = 70;
                        } else {
                            spinBase = 0;
                        }
                        spin = (spin << 6) * spinBase * (256 + skills[1] * 2 + skills[2] * 7 + skills[6]) >> 8;
                        spin /= 100;
                        spinVelX = velX;
                        spinVelY = velY;
                        landed = true;
                        if (velZ < -5) {
                            if (surface == 1 || surface == 8) {
                                SoundPlayer.playSound(9);
                            } else if (surface == 4) {
                                SoundPlayer.playSound(6);
                            } else if (surface != 3) {
                                SoundPlayer.playSound(10);
                            }
                        }
                    }
                    // Near the cup, a ball whose speed is under 128 (squared under 16384 in whole
                    // units) drops in and snaps to the cup. A faster ball has its speed halved, is
                    // pulled toward the cup and hops.
                    if (dist2 < 6) {
                        if ((velX >> 8) * (velX >> 8) + (velY >> 8) * (velY >> 8) < 16384) {
                            steps = 1;
                            ballX[currentPlayer] = cupX;
                            ballY[currentPlayer] = cupY;
                            SoundPlayer.playSound(12);
                        } else {
                            velX = (velX >> 1) + (cupX - ballX[currentPlayer] << 7);
                            velY = (velY >> 1) + (cupY - ballY[currentPlayer] << 7);
                            velZ += MathRandom.nextInt(2) + 1;
                        }
                    } else if (surface == 3) {
                        steps = 1;
                        SoundPlayer.playSound(11);
                    } else {
                        // A bounce scales horizontal speed by surfaceTable column 0, less 16 in
                        // bad weather. velZ follows the slope ahead plus a difference damped by
                        // column 3. The terrain gradient over ±128 units pushes the ball downhill,
                        // and spin, decayed by the same factor, adds along the landing velocity.
                        int bounce = surfaceTable[surface * 5 + 0] & 0xFF;
                        if (weatherTimer[currentPlayer] > 0 && bounce > 16) {
                            bounce -= 16;
                        }
                        velX = velX * bounce >> 8;
                        velY = velY * bounce >> 8;
                        int dh = heightAt(ballX[currentPlayer] + (velX >> 8), ballY[currentPlayer] + (velY >> 8)) - heightAt(ballX[currentPlayer], ballY[currentPlayer]);
                        velZ = dh + (dh - velZ) / surfaceTable[surface * 5 + 3];
                        velX -= (heightAt(ballX[currentPlayer] + 128, ballY[currentPlayer]) - heightAt(ballX[currentPlayer] - 128, ballY[currentPlayer])) * 3 << 6;
                        velY -= (heightAt(ballX[currentPlayer], ballY[currentPlayer] + 128) - heightAt(ballX[currentPlayer], ballY[currentPlayer] - 128)) * 3 << 6;
                        if (spin != 0) {
                            if (spin > 0) {
                                spin = spin * bounce >> 8;
                            } else {
                                spin = -(-spin * bounce >> 8);
                            }
                            velX += spinVelX * spin >> 11;
                            velY += spinVelY * spin >> 11;
                        }
                    }
                    int dvx = prevVelX - velX;
                    int dvy = prevVelY - velY;
                    // The ball stops once spin is 0, its speed is below 64 in units of 64, and
                    // this contact changed its velocity by less than 4 of those units.
                    if (spin == 0 && (velX >> 6) * (velX >> 6) + (velY >> 6) * (velY >> 6) < 4096 && (dvx >> 6) * (dvx >> 6) + (dvy >> 6) * (dvy >> 6) < 16) {
                        steps = 1;
                    }
                } else {
                    // In the air, drag keeps 250/256 of the horizontal speed. Wind pushes along
                    // its direction, harder the higher the ball, with each point of skill 6
                    // cutting it by 1/16. spinCurve then turns the velocity by a small rotation
                    // each substep.
                    velX = velX * 250 >> 8;
                    velY = velY * 250 >> 8;
                    int windK = windData[currentPlayer << 1] * (((ballHeight >> 6) + 128) * (256 - skills[6] * 16) >> 8);
                    velX += MathRandom.cos(windData[(currentPlayer << 1) + 1] << 2) * windK >> 13;
                    velY -= MathRandom.sin(windData[(currentPlayer << 1) + 1] << 2) * windK >> 13;
                    if (spinCurve != 0) {
                        int nx = velX - (3 * spinCurve * velY >> 13);
                        int ny = velY + (3 * spinCurve * velX >> 13);
                        velX = nx;
                        velY = ny;
                    }
                    int dropH = (ballHeight >> 1) - h;
                    // A ball passing less than 35 above the ground near the cup hits the
                    // flagstick: it is pushed away from the cup, drops a little, and hitFlagstick
                    // is set.
                    if (dist2 < 5 && dropH < 35) {
                        velX -= cupX - ballX[currentPlayer] << 8;
                        velY -= cupY - ballY[currentPlayer] << 8;
                        velZ -= MathRandom.nextInt(8);
                        hitFlagstick = true;
                        SoundPlayer.playSound(7);
                    } else if (surface == 5 && dropH < 96) {
                        // Below 96 over surface 5, nextInt(32 + skill 3) equal to 16 deflects
                        // the ball at half speed in a random direction; between 24 and 96 it only
                        // jitters.
                        if (MathRandom.nextInt(32 + skills[3]) == 16) {
                            int mag = MathRandom.sqrt((velX >> 8) * (velX >> 8) + (velY >> 8) * (velY >> 8)) >> 1;
                            int dirR = MathRandom.nextInt(360);
                            velX = mag * MathRandom.sin(dirR) >> 2;
                            velY = mag * MathRandom.cos(dirR) >> 2;
                            velZ -= 8 + MathRandom.nextInt(16);
                            SoundPlayer.playSound(8);
                        } else if (dropH > 24) {
                            velX = (velX * 240 >> 8) + (MathRandom.nextInt(9) - 4 << 8);
                            velY = (velY * 240 >> 8) + (MathRandom.nextInt(9) - 4 << 8);
                            velZ -= MathRandom.nextInt(2);
                        }
                    } else if (surface == 9 && dropH < 24) {
                        velX = (velX * 240 >> 8) + (MathRandom.nextInt(33) - 16 << 8);
                        velY = (velY * 240 >> 8) + (MathRandom.nextInt(33) - 16 << 8);
                        velZ -= MathRandom.nextInt(4);
                    }
                }
                // lastX and lastY follow the ball except on surface 3, so they hold its last
                // position off that surface.
                if (surface != 3) {
                    lastX[currentPlayer] = ballX[currentPlayer];
                    lastY[currentPlayer] = ballY[currentPlayer];
                }
            } else {
                // Leaving the hole bounds stops the ball.
                steps = 1;
            }
        }
        // When the ball stops anywhere except out of bounds or on surface 3, the next accuracy is
        // set between surfaceTable columns 1 and 2 by lieRoll. lieRoll is a random 0 to 256, minus
        // (5 - skill 3) × 8, minus twice the starting velZ, clamped to 0 to 256. Bad weather cuts
        // any accuracy except 100 to 224/256. Example: columns 60 and 90 with lieRoll 128 give 75.
        if (steps != 0 && surface != -2 && surface != 3) {
            int lieRoll = MathRandom.nextInt(257) - (5 - skills[3] << 3) - (velZl << 1);
            if (lieRoll < 0) {
                lieRoll = 0;
            } else if (lieRoll > 256) {
                lieRoll = 256;
            }
            accuracy[currentPlayer] = (byte)(surfaceTable[surface * 5 + 1] + ((surfaceTable[surface * 5 + 2] - surfaceTable[surface * 5 + 1]) * lieRoll >> 8));
            if (weatherTimer[currentPlayer] > 0 && accuracy[currentPlayer] != 100) {
                accuracy[currentPlayer] = (byte)(accuracy[currentPlayer] * 224 >> 8);
            }
        }
        // Returns true while the ball is still moving.
        return steps == 0;
    }

    /**
     * Copies the recorded key presses and releases into the MIDlet's key
     * flags, sets the soft-key labels for the current screen and requests a
     * repaint.
     */
    public void updateInput() {
        try {
            // A press recorded since the last call sets the MIDlet's flag and is consumed;
            // otherwise a released key clears the flag. A press and release between two calls
            // therefore still shows as held for one update, and a held key stays set.
            int idx = 0;
            while (idx < 12) {
                if (keyPressed[idx]) {
                    keyPressed[idx] = false;
                    midlet.keyPressed[idx] = true;
                } else if (keyReleased[idx]) {
                    midlet.keyPressed[idx] = false;
                }
                idx++;
            }
            // Soft-key labels are text ids chosen per screen, with -1 meaning blank. setSoftKeys
            // returns early when nothing changes, so it is safe to call on every update.
            switch (midlet.currentScreen) {
                case 0:
                case 8:
                case 11:
                case 19:
                case 20:
                case 25:
                    setSoftKeys(-1, -1);
                    break;
                case 1:
                case 2:
                case 14:
                case 15:
                case 23:
                case 24:
                case 26:
                case 27:
                case 31:
                case 33:
                case 38:
                case 42:
                    setSoftKeys(-1, 181);
                    break;
                case 3:
                    setSoftKeys(32, 181);
                    break;
                case 4:
                    {
                        // The last body item with flag 16 set gives the selection, counted in
                        // steps of 3 over bodyItems. Past slot 3, the right key uses text 18
                        // instead of 181. With no selection, the keys are left unchanged.
                        int sel = -1;
                        int xi = midlet.headerCount;
                        for (int slot = 0; slot < midlet.bodyItems.length; slot += 3) {
                            if ((midlet.items[xi].flags & 16) != 0) {
                                sel = slot;
                            }
                            xi++;
                        }
                        if (sel != -1) {
                            setSoftKeys(17, sel > 3 ? 18 : 181);
                        }
                        break;
                    }
                case 5:
                case 7:
                case 39:
                    setSoftKeys(17, 181);
                    break;
                case 6:
                    // Screen 6 updates only when the low byte of scrollPos is 0, and the high byte
                    // picks the page. On the first two pages, the right key appears only if the
                    // selected skill is below 9 and cash covers cost × (level + 1). Example: level
                    // 2 on page 0 needs 7500 × 3 = 22500.
                    if ((midlet.scrollPos & 0xFF) == 0) {
                        switch (midlet.scrollPos >> 8) {
                            case 0:
                            case 1:
                                {
                                    int sel = -1;
                                    int group = midlet.scrollPos == 0 ? 4 : 3;
                                    int groupBase = midlet.scrollPos == 0 ? 0 : 4;
                                    int cost = midlet.scrollPos == 0 ? 7500 : 5000;
                                    int pick = 0;
                                    for (int gi = 0; gi < group; gi++) {
                                        if ((midlet.items[(gi << 2) + 5].flags & 16) != 0) {
                                            pick = gi;
                                        }
                                    }
                                    if (skills[pick + groupBase] < 9 && midlet.cash >= cost * (skills[pick + groupBase] + 1)) {
                                        sel = 115;
                                    }
                                    setSoftKeys(17, sel);
                                    break;
                                }
                            case 2:
                                setSoftKeys(17, -1);
                                break;
                            case 3:
                                setSoftKeys(17, 117);
                                break;
                            case 4:
                                setSoftKeys(17, 92);
                                break;
                        }
                    }
                    break;
                case 9:
                    setSoftKeys(166, 181);
                    break;
                case 10:
                    // Screen 10 drops the left key while subState is 2.
                    setSoftKeys(midlet.subState == 2 ? -1 : 17, 181);
                    break;
                case 13:
                case 45:
                    {
                        int sel = -1;
                        int xi = midlet.headerCount;
                        for (int slot = 0; slot < midlet.bodyItems.length; slot += 3) {
                            if ((midlet.items[xi].flags & 16) != 0) {
                                sel = slot;
                            }
                            xi++;
                        }
                        if (sel != -1) {
                            setSoftKeys(-1, sel == 6 ? 18 : 181);
                        }
                        break;
                    }
                case 16:
                    setSoftKeys(156, 157);
                    break;
                case 17:
                case 18:
                case 22:
                case 44:
                    setSoftKeys(84, 83);
                    break;
                case 21:
                    setSoftKeys(25, 24);
                    break;
                case 28:
                case 29:
                case 30:
                case 32:
                case 35:
                case 43:
                    setSoftKeys(17, -1);
                    break;
                case 34:
                    setSoftKeys(17, 117);
                    break;
                case 36:
                case 40:
                    setSoftKeys(17, 30);
                    break;
                case 37:
                    {
                        int tier = midlet.scrollPos >> 8;
                        // Screen 37 offers the right key once totalEarned reaches 40000 × (tier +
                        // 1)², that is 40000, 160000, 360000 and so on, and, past tier 0, once the
                        // previous tier's roundWins entry is set.
                        setSoftKeys(17, midlet.totalEarned >= 40000 * (tier + 1) * (tier + 1) && (tier == 0 || midlet.roundWins[tier - 1] != 0) ? 181 : -1);
                        break;
                    }
                case 41:
                    setSoftKeys(17, midlet.roundWins[midlet.roundSlot / 4] != 0 ? 181 : -1);
                    break;
            }
            repaint();
        } catch (Exception ex) {
        }
    }

    /**
     * Routes dynamic command events into soft-key press flags.
     */
    public void commandAction(Command command, Displayable displayable) {
        // Discard command events while the soft keys are being rebuilt.
        if (ignoreCommands) {
            leftPressed  = false;
            rightPressed = false;
            return;
        }
        try {
            // Placeholder commands added for id -1 never set a flag.
            if (command == leftCommand && leftCommandId != -1) {
                leftPressed = true;
            } else if (command == rightCommand && rightCommandId != -1) {
                rightPressed = true;
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Rebuilds the active soft-key commands using the current string table.
     */
    public void setSoftKeys(int leftId, int rightId) {
        final int leftType = Command.SCREEN;
        final int rightType = Command.OK;
        final int leftPriority = 2;
        final int rightPriority = 1;
        try {
            // The listener is detached and ignoreCommands set while commands change, so no event
            // arrives for a half-built pair.
            setCommandListener(null);
            boolean rightChanged = false;
            boolean leftChanged = false;
            ignoreCommands = true;
            leftPressed = false;
            rightPressed = false;
            // When both ids are unchanged, the method returns at once with the listener restored.
            if (leftId == leftCommandId && rightId == rightCommandId) {
                ignoreCommands = false;
                setCommandListener(this);
                return;
            }
            // Only a side whose id changed is removed and rebuilt, and a missing command always
            // counts as changed.
            if (leftCommand != null) {
                if (leftId != leftCommandId) {
                    removeCommand(leftCommand);
                    leftCommand = null;
                    leftCommandId = -1;
                    leftChanged = true;
                }
            } else {
                leftChanged = true;
            }
            if (rightCommand != null) {
                if (rightId != rightCommandId) {
                    removeCommand(rightCommand);
                    rightCommand = null;
                    rightCommandId = -1;
                    rightChanged = true;
                }
            } else {
                rightChanged = true;
            }
            if (leftChanged) {
                if (leftId != -1) {
                    leftCommand = new Command(midlet.getText(leftId), leftType, leftPriority);
                    addCommand(leftCommand);
                } else {
                    // Id -1 still adds a command, labelled with a single space, which
                    // commandAction ignores.
                    leftCommand = new Command(" ", leftType, leftPriority);
                    addCommand(leftCommand);
                }
                leftCommandId = leftId;
            }
            if (rightChanged) {
                if (rightId != -1) {
                    rightCommand = new Command(midlet.getText(rightId), rightType, rightPriority);
                    addCommand(rightCommand);
                } else {
                    rightCommand = new Command(" ", rightType, rightPriority);
                    addCommand(rightCommand);
                }
                rightCommandId = rightId;
            }
            ignoreCommands = false;
            leftPressed = false;
            rightPressed = false;
            // After a change, the listener stays detached for 800 ms, so soft-key presses during
            // that time are lost and the calling thread blocks for as long.
            try {
                Thread.sleep(800L);
            } catch (Exception ex) {
            }
            setCommandListener(this);
        } catch (Exception ex) {
        }
    }

    /**
     * Maps a key code to the game's key index and records the press or release.
     */
    public void handleKey(int key, boolean pressed) {
        try {
            int mapped = -1;
            // Digit keys map to their own digit, pound to 10 and star to 11. Other keys go through
            // getGameAction, with up, left, fire, right and down mapped to 2, 4, 5, 6 and 8, the
            // same slots as those keypad digits, so arrows and digits act alike.
            if (key >= Canvas.KEY_NUM0 && key <= Canvas.KEY_NUM9) {
                mapped = key - Canvas.KEY_NUM0;
            } else {
                switch (key) {
                    case Canvas.KEY_STAR: mapped = 11; break;
                    case Canvas.KEY_POUND: mapped = 10; break;
                    default:
                        try { key = getGameAction(key); } catch (Exception ex) {}
                        switch (key) {
                            case Canvas.UP:    mapped = 2; break;
                            case Canvas.LEFT:  mapped = 4; break;
                            case Canvas.RIGHT: mapped = 6; break;
                            case Canvas.DOWN:  mapped = 8; break;
                            case Canvas.FIRE:  mapped = 5; break;
                        }
                        break;
                }
            }
            if (mapped != -1) {
                // keyReleased mirrors the key's current state, while keyPressed is only set here
                // and is cleared when updateInput consumes it.
                keyReleased[mapped] = !pressed;
                if (pressed) {
                    keyPressed[mapped] = true;
                }
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Canvas callback for key-down events.
     */
    protected void keyPressed(int keyCode) {
        handleKey(keyCode, true);
    }

    /**
     * Canvas callback for key-up events.
     */
    protected void keyReleased(int keyCode) {
        handleKey(keyCode, false);
    }

    /**
     * Pauses the game when the canvas is hidden.
     */
    public void hideNotify() {
        midlet.pauseApp();
    }
}
