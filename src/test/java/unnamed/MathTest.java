/*
 * Checks SinTable, TanTable and FixedMath against known values. The tables are loaded by the
 * game's constructor during Emulator.start, which runs once per JVM.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The fixed-point maths, on the tables that the started game loaded. Angles are degrees<<10 and
 * ratios are times 1024.
 */
public class MathTest {

    @BeforeClass
    public static void start() throws InterruptedException {
        Emulator.start();
    }

    @Test
    public void sinAndCosInEachQuadrant() {
        // sin 30 degrees is 0.5, which is 512 on the 1024 scale. Each quadrant gives the same
        // value with its sign, and -30 matches 330.
        assertEquals(512, SinTable.sin(30 << 10));
        assertEquals(512, SinTable.sin(150 << 10));
        assertEquals(-512, SinTable.sin(210 << 10));
        assertEquals(-512, SinTable.sin(330 << 10));
        assertEquals(-512, SinTable.sin(-30 << 10));
        assertEquals(512, SinTable.cos(60 << 10));
        assertEquals(-512, SinTable.cos(120 << 10));
        assertEquals(-512, SinTable.cos(240 << 10));
        assertEquals(512, SinTable.cos(300 << 10));
    }

    @Test
    public void atanGivesTheAngleOfARatio() {
        // tan 30 is about 0.577, which times 1024 gives 591, and tan 60 gives 1774. atan is odd.
        assertEquals(30 << 10, TanTable.atan(591));
        assertEquals(45 << 10, TanTable.atan(1024));
        assertEquals(60 << 10, TanTable.atan(1774));
        assertEquals(-(30 << 10), TanTable.atan(-591));
        assertEquals(-(60 << 10), TanTable.atan(-1774));
    }

    @Test
    public void atan2OnTheAxesAndInEachQuadrant() {
        // The first argument is x and the second is y, as LevelGame passes them: 1024 over 1774 is
        // tan 30. Results run from 0 to 360, and (0, 0) gives 0.
        assertEquals(0, FixedMath.atan2(0, 0));
        assertEquals(0, FixedMath.atan2(5, 0));
        assertEquals(90 << 10, FixedMath.atan2(0, 5));
        assertEquals(180 << 10, FixedMath.atan2(-5, 0));
        assertEquals(270 << 10, FixedMath.atan2(0, -5));
        assertEquals(30 << 10, FixedMath.atan2(1774, 1024));
        assertEquals(150 << 10, FixedMath.atan2(-1774, 1024));
        assertEquals(210 << 10, FixedMath.atan2(-1774, -1024));
        assertEquals(330 << 10, FixedMath.atan2(1774, -1024));
    }

    @Test
    public void sqrtInEachRange() {
        // Exact squares of small and large size give exact roots.
        assertEquals(30, FixedMath.sqrt(900));
        assertEquals(300, FixedMath.sqrt(90000));
        assertEquals(3000, FixedMath.sqrt(9000000));
        assertEquals(30000, FixedMath.sqrt(900000000));
        // 2^40 is scaled down to 2^20, whose coarse root 1000 is scaled back up by 2^10
        assertEquals(1000 << 10, FixedMath.sqrt(1L << 40));
    }
}
