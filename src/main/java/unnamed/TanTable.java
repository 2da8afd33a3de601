package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Table stores the tan for a subset of angle
 */

public final class TanTable {

    private static String resourcePath = "/newtan.dat";
    public static boolean loaded = false;
    private static int[] tanLookup;
    private static int[] tanTable;

    public static void load() throws IOException {

        if(loaded == true) {
            return;
        }

        InputStream rawArrayStream = Startup.midlet.getClass().getResourceAsStream(resourcePath);
        DataInputStream   is = new DataInputStream(rawArrayStream);
        // Resource layout: an int count of at most 46, then tan of 0 to 45 degrees as ints in
        // 10-bit fixed point, as the 1048576 inversion below assumes.
        int tableSize = is.readInt();   // Read length
        tanTable = new int[361];
        int[] halfTable = new int[46];

        //Load the halftable from file
        for (int i = 0; i < tableSize; i++) {
            halfTable[i] = is.readInt();  // Read values
        }
        is.close();

        //set the first table from 0-45 based on the first half of the table

        for (int i = 0; i <= 45; i ++) {
            tanTable[i] = halfTable[i];
        }

        //from 46 to 89 take 1 / tanTable[90 - i]
        for (int i = 46; i <= 89; i ++) {
            int invAngle = 90 - i;
            // tan(90-x) = 1/tan(x); 1048576 is 1024*1024, so the result stays in 10-bit fixed
            // point. Entries 1 to 44 must be nonzero.
            tanTable[i] = 1048576 / tanTable[invAngle]; //get the inverse
        }

        //from 90 - 180 negate the mirrored value
        for (int i = 90; i <= 180; i ++) {
            int midAngle = 180 - i;
            tanTable[i] = -1 * tanTable[midAngle];
        }

        //from 181 to 360 repeat with a period of 180
        for (int i = 181; i <= 360; i ++) {
            // Tan has period 180.
            tanTable[i] = tanTable[i - 180];
        }

        //add an angle for every tan value from 1 - 1024 -
        //this will help us find the angle for a tan between table entries,
        //we just find the closest.
        tanLookup = new int[1025];

        //specify the first values
        tanLookup[0] = 0;

        int k = 0;
        // For each ratio 1..1024 (up to tan 45) walk forward to the nearest degree. k only grows,
        // so this relies on the first 46 entries rising. Stored as degrees<<10.
        for (int i = 1; i < 1025; i ++) {
            int j = tanTable[k]; //test number
            // 99999 is too far to be nearest, so the walk stops at 45.
            int nextJ = 99999;       //test number 2
            int nextNextJ = 99999;   //test number 2

            if (k < 45) {
                nextJ = tanTable[k + 1];

                if (k < 44) {
                    nextNextJ = tanTable[k + 2];
                }
            }

            //Math.abs We find the smallest diff between i and j k and l
            if ((Math.abs(j-i) < Math.abs(nextJ-i)) && (Math.abs(j-i) < Math.abs(nextNextJ-i))) {
                //closest is k stay on this one
            }
            ////Math.abs second case found closest between second to j and the next one to K
            //in this case our next J is just one down so +1
            else if (Math.abs(nextJ-i) < Math.abs(nextNextJ-i)) {
                k++;
            } else {
                k += 2;
            }
            tanLookup[i] = k << 10;
        }

        loaded = true;
    }

    /**
     * Looks up the fixed point angle for a fixed point tan value.
     */
    public static int atan(int ratio) {

        // Takes a tan ratio times 1024 and returns its angle in degrees<<10. Ratios above 1024 use
        // atan(r) = 90 - atan(1/r), so 2048 looks up 512. Negative ratios give the mirrored
        // negative angle.
        if (ratio < 0) {
            int absRatio = Math.abs(ratio);

            if (absRatio > 1024) {
                int inverseVal = 1048576 / absRatio;
                return -1 * ((90 << 10) - tanLookup[inverseVal]);
            }
            return -1 * tanLookup[absRatio];
        } else if (ratio > 1024) {
            int inv = 1048576 / ratio;
            return (90 << 10) - tanLookup[inv];
        }

        return tanLookup[ratio];
    }
}
