package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Table stores the sin for every integer degree from 0 - 360 degrees
 *
 */
public final class SinTable {
    private static String resourcePath = "/newsin.dat";
    public static boolean loaded = false;
    private static int[] sinTable;
    /**
     * A quarter turn in the same degrees<<10 units as the angles passed in.
     */
    private static int quarterTurn = 90 << 10;
    private static int[] sinLookup;

    /**
     * The fixed angle becomes a table index through LevelGame.fixedToInt and is wrapped to 0..359,
     * so slot 360 is never read here.
     */
    public static int sin(int angle) {
        return sinTable[normalizeAngle(LevelGame.fixedToInt(angle))];
    }

    public static void load() throws IOException {
        if(loaded == true) {
            return;
        }
        InputStream rawArrayStream = Startup.midlet.getClass().getResourceAsStream(resourcePath);
        DataInputStream   is = new DataInputStream(rawArrayStream);
        int tableSize = is.readInt();   // Read length
        sinTable = new int[361];
        // Resource layout: an int count of at most 91, then sin of 0 to 90 degrees as ints.
        int[] halfTable = new int[91];

        //Load the halftable from file
        for (int i = 0; i < tableSize; i++) {
            halfTable[i] = is.readInt();  // Read values
        }

        //set the first table from 0-90 based on the first half of the table
        for (int i = 0; i <= 90; i ++) {
            sinTable[i] = halfTable[i];
        }

        //from 91 - 180 mirror the values of 0 - 90
        for (int i = 91; i <= 180; i ++) {
            int midAngle = 180 - i;
            // sin(180-x) = sin(x).
            sinTable[i] = halfTable[midAngle];
        }

        //from 181 to 360 negate the values of 1 - 180
        for (int i = 181; i <= 360; i ++) {
            // sin(x+180) = -sin(x).
            sinTable[i] = -1 * sinTable[i - 180];
        }

        //add an angle for every sin value from 1 - 1024 -
        //this will help us find the angle for a sin between table entries, we just find the closest.
        sinLookup = new int[1025];

        //specify the first values
        sinLookup[0] = 0;

        int k = 0;

        // Nearest-degree walk for sin values 1..1024, stored as degrees<<10. k only grows, and
        // 99999 stops it at the end of the table.
        for (int i = 1; i < 1025; i ++) {
            int j = sinTable[k]; //test number
            int nextJ = 99999;       //test number 2
            int nextNextJ = 99999;   //test number 2

            if (k < 360) {
                nextJ = sinTable[k + 1];

                if (k < 359) {
                    nextNextJ = sinTable[k + 2];
                }
            }

            //Math.abs We find the smallest j between i and k and l
            if ((Math.abs(j-i) < Math.abs(nextJ-i)) && (Math.abs(j-i) < Math.abs(nextNextJ-i))) {
                //closest is k stay on this one
            }

            //Math.abs second case found closest between second to k and the next one to K
            ////in this case our next J is just one down so +1
            else if (Math.abs(nextJ-i) < Math.abs(nextNextJ-i)) {
                k++;
            } else {
                k += 2;
            }
            sinLookup[i] = k << 10;

        }
        is.close();
        loaded =true;
    }

    /**
     * Java % keeps the sign of the angle, so -30 becomes 330.
     */
    private static int normalizeAngle( int angle ) {
        int val = angle % 360;
        if (val < 0) { val += 360; }
        return val;
    }

    /**
     * Adds the quarter turn before conversion, so cos shares sin's table.
     */
    public static int cos(int angle) {
          // cos(a) = sin(a + 90)
          return sinTable[normalizeAngle(LevelGame.fixedToInt(angle + quarterTurn))];
    }
}
