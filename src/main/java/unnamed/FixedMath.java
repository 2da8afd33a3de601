/*
 * Fixed-point angle and square-root math, with angles held as degrees shifted left 10 bits, so 90
 * degrees is 92160. atan2 sorts a point by axis and quadrant, takes a reference angle from
 * TanTable.atan on |y|/|x| scaled by 1024, and folds it into 0 up to but not including 360
 * degrees. loadTables must run before sqrt, and only after Startup.midlet is set.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Fixed point math
 */
public final class FixedMath {
    
    private static int angle90 = 90 << 10;
    private static int angle180 = 180 << 10;
    private static int angle270 = 270 << 10;
    private static int angle360 = 360 << 10;
    private static long[] sqrtTable;
    private static boolean loaded = false;

    /**
     * Load the tables that we will need
     */
    public static void loadTables() throws IOException {
        
        // Repeat calls return early. loaded is set only after the whole table is read, so a failed
        // read leaves it false and a later call reads again.
        if(loaded == true) {
            return;
        }
        InputStream rawArrayStream = Startup.midlet.getClass().getResourceAsStream("/newsqrt.dat");
        DataInputStream   is = new DataInputStream(rawArrayStream);
        int tableSize = is.readInt();   // Read length
        sqrtTable = new long[tableSize];
        for (int i = 0; i < tableSize; i++) {
            sqrtTable[i] = is.readLong();  // Read values
        }
        is.close();

        loaded = true;
    }

    /**
     * Takes x before y. Points on an axis get exact multiples of 90 degrees, and the origin gets
     * 0.
     */
    public static int atan2(int x, int y) {

        //exclude axis
        if (x == 0) {
            if (y == 0) {
                return 0;
            } else if (y > 0) {
                return angle90;
            } else {
                //y = -something
                return angle270;

            }
        } else if (y == 0) {
            if (x > 0) {
                return 0;
            } else {
                return angle180;
            }
        }

        /*
         * Quadrants:
         *
         *      2 | 1
         *      --|--
         *      3 | 4
         */

        int tanQuotient = (Math.abs(y) << 10) / Math.abs(x);

        int angle = 0;
        int atan = 0;
        int multiply = 0;

        // 2 or 3 (left)
        if (x < 0) {
            // 3 (left bottom)
            if (y < 0) {
                // In the left half, quadrant 3 gives 180 degrees plus the reference angle r.
                // Quadrant 2 negates -180 + r into 180 - r.
                atan = angle180 + TanTable.atan(tanQuotient);
                multiply = 1;
                // 2 (left top)
            } else {
                atan = -angle180 + TanTable.atan(tanQuotient);
                multiply = -1;
            }
            // 1or4 (right)
        } else {
            // 4 (right bottom)
            if (y < 0) {
                atan = TanTable.atan(tanQuotient);
                // Quadrant 4 negates r, and the wrap below turns -r into 360 - r; r = 30 degrees
                // gives 330 << 10 = 337920.
                multiply = -1;
                // 1 (right top)
            } else {
                atan = TanTable.atan(tanQuotient);
                multiply = 1;
            }
        }

        angle = (multiply * atan) % angle360;

        if (angle < 0) {
            angle = angle + angle360;
        }

        //angle 360 equals 0
        if (angle == angle360) {
            angle = 0;
        }

        return angle;
    }

    /**
     * The bands use sqrt(a) = sqrt(a / 100^n) * 10^n, so one table serves every size. For example,
     * 5000 reads entry 50 times 10, and digits below the divisor are dropped.
     */
    public static long sqrt(long a) {
        if (a > 1000000000L) {
            // scale down by 2^20, the root is then scaled back by 2^10
            return FixedMath.sqrt(a / 1048576L) << 10;
        }
        int aInt = (int) a;

        if (aInt <= 1000) {
            return sqrtTable[aInt];
        } else if (aInt <= 100000) {
            return sqrtTable[aInt / 100] * 10L;
        } else if (aInt <= 10000000) {
            return sqrtTable[aInt / 10000] * 100L;
        } else if (aInt <= 1000000000) {
            return sqrtTable[aInt / 1000000] * 1000L;
        } else {
            return 33000L;
        }
    }
}
