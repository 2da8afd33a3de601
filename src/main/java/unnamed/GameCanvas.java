package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Game canvas that draws into an off-screen buffer sized to the current screen.
 *
 * Fixed Step Algorithm
 * The start time of each frame is recorded in a ring of 60 samples.
 * During warmup the average lag between the requested and the actual sleep time is measured.
 * After that the measured speed is compared with the target and the lag
 * compensation is adjusted by 1 ms at a time.
 */

public final class GameCanvas extends Canvas
        implements GameView, Runnable, CommandListener {

    private int frameNumber = 0;
    private LevelGame game;
    private Startup midlet;
    private Graphics backBuffer;
    private boolean repaintPending = false;
    private long startTime;
    private long frameCounter;
    /**
     * Lag is how many ms longer Thread.sleep took than asked; avgLag is the average lag,
     * taken off every fixed-step sleep.
     */
    private long lagTime = 0;
    private long totalLag = 0;
    private long avgLag = 0;
    private long warmupCount = 0;
    private boolean fixedStep = true;
    /**
     * Target frame length in ms.
     */
    private long frameDelay = 0;
    /**
     * Target rate, compared with getMeasuredFps, so it is in frames per second times 1000.
     */
    private long targetFps = 0;
    /**
     * These count down 60 consecutive too-slow or too-fast frames before avgLag moves by 1 ms.
     */
    private int slowCountdown = 60;
    private int fastCountdown = 60;
    /**
     * Caps one warmup lag sample at 10 ms so a single long stall can't dominate the average.
     */
    private int maxLagStep = 10;
    private Image backImage;
    private boolean samplesFull = false;
    private int sampleIndex = 0;
    /**
     * Ring of frame start times; sampleIndex always names the slot written last.
     */
    private long[] frameTimes = new long[60];
    private boolean sampleWrapped = false;
    private static boolean inPaint;        // used to protect the canvas paint code
    private static boolean paintPending = false;

    /**
     * repaintPending makes only the first hide switch to free running; it is cleared after the
     * next frame is shown.
     */
    public final void hideNotify() {
        if (game != null && game.running && repaintPending == false) {
            repaintPending = true;
            game.setFixedStep(false);
        }
    }

    public final void showNotify() {
        if (game != null && game.running == true) {
            game.paused = false;
        }
    }

    /**
     * The back buffer is sized once, here. Timing is reset and the loop thread started even if
     * setup threw.
     */
    public final void init(Startup midlet) {
        this.midlet = midlet;
        try {
            backImage = Image.createImage(getWidth(), getHeight());
            backBuffer = backImage.getGraphics();
            startTime = 0;
            frameCounter = 0;
            game = new LevelGame(this);
            this.setCommandListener(this);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        lagTime = 0;
        totalLag = 0;
        avgLag = 0;
        warmupCount = 0;
        startTime = System.currentTimeMillis();
        frameCounter = 0;
        resetTiming();
        Thread t = new Thread(this);
        t.start();
    }

    public final void exit() {
        midlet.exitApp();
    }

    /**
     * Every slot gets the reset time so early fps readings span from the reset rather than from
     * zero; warmup starts over.
     */
    public final void resetTiming() {
        startTime = System.currentTimeMillis();
        frameCounter = 0;
        lagTime = 0;
        totalLag = 0;
        avgLag = 0;
        warmupCount = 0;
        for (int i = 0; i < frameTimes.length; i++) {
            frameTimes[i] = startTime;
        }
        sampleIndex = 0;
        samplesFull = false;
        sampleWrapped = false;
    }

    public final void setFixedStep(boolean val) {
        this.fixedStep = val;
    }

    public final void setFrameTargets(long delay, long targetFps) {
        frameDelay = delay;
        this.targetFps = targetFps;
    }

    public final void run() {
        resetTiming();

        long loopStartTime = 0;
        long loopEndTime = 0;
        long endTime = 0;
        long actualDelayTime = 0;
        long sleptTime = 0;
        long sleepTime = 0;

        while (true) {
        	/*
             * SAMPLE MAINTENANCE - records the frame start time over the oldest sample
             */

            loopStartTime = System.currentTimeMillis();
            // Advance before writing, so sampleIndex is the newest sample and the slot after it
            // the oldest.
            sampleIndex++;
            sampleIndex = sampleIndex % 60;
            frameTimes[sampleIndex] = loopStartTime;

            // From the first pass through slot 59 on, all 60 slots hold real samples.
            if (sampleIndex == 59) {
                sampleWrapped = true;
            }

            /*
             * RENDERING - generate the next possible frame
             */

            try {
                // forceUpdate lets a frame render while paused.
                if (!game.paused || game.forceUpdate) {
                    frameNumber++;

                    // inPaint keeps paint() from copying a half-drawn buffer; clearing
                    // paintPending allows one copy of this frame.
                    inPaint = true;
                    paintPending = false;
                    game.tick(frameNumber);
                    game.paint(backBuffer);
                    inPaint = false;
                    repaint();
                    // Blocks until paint() has run, so the next tick never draws over a frame
                    // still being copied.
                    serviceRepaints();
                    repaintPending = false;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            /**
             * SLEEP TIME CALC - Determine how long we will sleep for
             */

            endTime = System.currentTimeMillis();
            actualDelayTime = endTime - loopStartTime;

            frameCounter++;

            if (fixedStep) {
                // Example: frameDelay 50, 30 ms of work and avgLag 4 give a 16 ms sleep.
                sleepTime = (frameDelay - actualDelayTime) - avgLag;
            } else {
                sleepTime = 1;
            }

            // Never sleep zero or less; at least 1 ms lets other threads run.
            if (sleepTime <= 0) {
                sleepTime = 1;
            }

            try {
                Thread.sleep(sleepTime);
            } catch (Exception e) {
                System.out.println("exception sleeping:" + e);
            }

            loopEndTime = System.currentTimeMillis();
            sleptTime = loopEndTime - endTime;

            /***************************************************************
             * REGULATOR - Add the new lag and re calculate the actual speed
             * *************************************************************
             */
            if (sleepTime <= 0) {
                continue;	//don't do the regulator calc if we didnt sleep
            }

            // Warmup: the first 61 sleeps measure the lag and the next pass only ends warmup.
            // Example: asked 16 ms, slept 19, lag 3.
            if (samplesFull == false) {
                if (warmupCount > 60) {
                    samplesFull = true;
                    continue;
                }

                warmupCount++;
                // Capped only above, so an early wake gives a negative lag that lowers the
                // average.
                lagTime = sleptTime - sleepTime;
                lagTime = Math.min(lagTime, maxLagStep);
                totalLag += lagTime;
                avgLag = totalLag / warmupCount;
                continue;
            }

            long fps = getMeasuredFps();

            /***************************************************************
             * REGULATOR - 
             */

            //TOO SLOW ADJUSTMENT
            //in regulator mode
            //if avg lag is not negative
            //and we are slower than the target speed, sleep less

            if (fixedStep && avgLag >= 0) {
                // Slower than target by over 1 fps: after 60 such frames add 1 ms of lag so sleeps
                // shorten. Resetting fastCountdown restarts the fast tally.
                if (targetFps - fps > 1000) {
                    slowCountdown--;

                    if (slowCountdown <= 0) {
                        slowCountdown = 60;
                        avgLag += 1;
                    }

                    fastCountdown = 60;
                    continue;
                }
            }

            //TOO FAST ADJUSTMENT
            //we are faster than the target speed, sleep more
            if (fixedStep && fps - targetFps > 1000) {
                // Faster than target by over 1 fps: after 60 such frames remove 1 ms of lag, never
                // going below 1.
                fastCountdown--;

                if (fastCountdown <= 0) {
                    fastCountdown = 60;
                    avgLag -= 1;
                }

                slowCountdown = 60;
                avgLag = Math.max(1, avgLag);
            }
        }
    }

    /**
     * This is the sample written last, the most recent frame start.
     */
    private long getNewestTime() {
        return frameTimes[sampleIndex];
    }

    /**
     * The slot after the last write is the next to be overwritten, so it holds the earliest
     * sample; before the ring wraps it holds the reset time.
     */
    private long getOldestTime() {
        // + 1 to allow for the fact that the first number may not be the one that we just
        // wrote into - thats the next one
        return frameTimes[(sampleIndex + 1) % 60];
    }

    /**
     * Number of frame intervals covered: 59 between 60 samples once wrapped.
     */
    private int getSampleCount() {
        if (sampleWrapped == true) {
            return 59;
        }
        return sampleIndex;
    }

    /**
     * Frames per second times 1024. Example: 59 intervals over 983 ms give (59<<20)/(984*1024/1000
     * = 1007) = 61436, about 60 fps. The +1 keeps the divisor at least 1.
     */
    public final long getFpsFixed() {

        long timeDiff = getNewestTime() - getOldestTime();

        long frameCountMultiplier = getSampleCount();

        // frames per second scaled by 1024
        long fps = (frameCountMultiplier << 20) / (((timeDiff + 1) << 10) / 1000);

        return fps;
    }

    /**
     * Frames per second times 1000; needs a span of at least 1 ms. Example: 59 intervals over 983
     * ms give 60020.
     */
    public final long getMeasuredFps() {
        long timeDiff = getNewestTime() - getOldestTime();
        return (1000000 * getSampleCount()) / timeDiff;
    }

    /**
     * Copies the back buffer at most once per rendered frame, and never while the game is drawing
     * into it.
     */
    public final void paint(Graphics g) {
        if (inPaint == false && paintPending == false) {
            paintPending = true;
            g.drawImage(backImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        }
    }

    // Called when a key is pressed.
    public final void keyPressed(int keyCode) {

        // Game actions are checked first and return; only keys with no game action reach the
        // keypad switch, where corner keys set two flags.
        int gameAction = getGameAction(keyCode);
        LevelGame.keyDown = true;

        switch (gameAction) {
            case UP:
                LevelGame.setFirePressed(true);
                return;

            case LEFT:
                LevelGame.moveLeft = true;
                return;

            case RIGHT:
                LevelGame.moveRight = true;
                return;

            case DOWN:
                LevelGame.setLeftPressed(true);
                return;

            case FIRE:
                LevelGame.setRightPressed(true);
                return;

            default:
                break;
        }

        switch (keyCode) {
            case KEY_NUM1:
                LevelGame.setFirePressed(true);
                LevelGame.moveLeft = true;
                break;

            case KEY_NUM2:
                LevelGame.setFirePressed(true);
                break;

            case KEY_NUM3:
                LevelGame.setFirePressed(true);
                LevelGame.moveRight = true;
                break;

            case KEY_NUM4:
                LevelGame.moveLeft = true;
                break;

            case KEY_NUM5:
                LevelGame.setRightPressed(true);
                break;

            case KEY_NUM6:
                LevelGame.moveRight = true;
                break;

            case KEY_NUM7:
                LevelGame.setLeftPressed(true);
                LevelGame.moveLeft = true;
                break;

            case KEY_NUM8:
                LevelGame.setLeftPressed(true);
                break;

            case KEY_NUM9:
                LevelGame.setLeftPressed(true);
                LevelGame.moveRight = true;
                break;

            default:
                break;
        }
    }

    public final void keyReleased(int keyCode) {

        int gameAction = getGameAction(keyCode);
        // Cleared on any release, even while another key is still held.
        LevelGame.keyDown = false;

        switch (gameAction) {
            case UP:
                LevelGame.setFirePressed(false);
                return;

            case LEFT:
                LevelGame.moveLeft = false;
                return;

            case RIGHT:
                LevelGame.moveRight = false;
                return;

            case DOWN:
                LevelGame.setLeftPressed(false);
                return;

            case FIRE:
                LevelGame.setRightPressed(false);
                return;

            default:
                break;
        }

        switch (keyCode) {
            case KEY_NUM1:
                LevelGame.setFirePressed(false);
                LevelGame.moveLeft = false;
                break;

            case KEY_NUM2:
                LevelGame.setFirePressed(false);
                break;

            case KEY_NUM3:
                LevelGame.setFirePressed(false);
                LevelGame.moveRight = false;
                break;

            case KEY_NUM4:
                LevelGame.moveLeft = false;
                break;

            case KEY_NUM5:
                LevelGame.setRightPressed(false);
                break;

            case KEY_NUM6:
                LevelGame.moveRight = false;
                break;

            case KEY_NUM7:
                LevelGame.setLeftPressed(false);
                LevelGame.moveLeft = false;
                break;

            case KEY_NUM8:
                LevelGame.setLeftPressed(false);
                break;

            case KEY_NUM9:
                LevelGame.setLeftPressed(false);
                LevelGame.moveRight = false;
                break;

            default:
                break;
        }
    }

    public final int getScreenWidth() {
        return getWidth();
    }

    public final int getScreenHeight() {
        return getHeight();
    }

    public final void registerCommand(Command command) {
        this.addCommand(command);
    }

    /*
     * If we are in game and we get a button press, then set
     * the appropriate event - bubbled up whilst back buffer was painting
     */
    public final void commandAction(Command c, Displayable s) {
        // Commands only raise flags for the game to act on; the Alt commands map to the same next
        // and prev flags.
        if (c == LevelGame.backCommand) {
            LevelGame.backRequested = true;
        } else if (c == LevelGame.saveCommand) {
            LevelGame.saveRequested = true;
        } else if (c == LevelGame.quitCommand) {
            LevelGame.quitRequested = true;
        } else if (c == LevelGame.retryCommand) {
            // no event for these commands
        } else if (c == LevelGame.powerUpCommand) {
        } else if (c == LevelGame.helpCommand) {
        } else if (c == LevelGame.testCommand) {
        } else if (c == LevelGame.detailsCommand) {
        } else if (c == LevelGame.rewardsCommand) {
        } else if (c == LevelGame.totalsCommand) {
        } else if (c == LevelGame.pauseCommand) {
            LevelGame.pauseRequested = true;
        } else if (c == LevelGame.cancelCommand) {
            LevelGame.cancelRequested = true;
        } else if (c == LevelGame.yesCommand) {
            LevelGame.yesRequested = true;
        } else if (c == LevelGame.nextCommand) {
            LevelGame.nextRequested = true;
        } else if (c == LevelGame.prevCommand) {
            LevelGame.prevRequested = true;
        } else if (c == LevelGame.nextAltCommand) {
            LevelGame.nextRequested = true;
        } else if (c == LevelGame.prevAltCommand) {
            LevelGame.prevRequested = true;
        }
    }

    /**
     * Affects only text drawn into the back buffer.
     */
    public final void setFont(Font font) {
        this.backBuffer.setFont(font);
    }

    public final LevelGame getGame() {
        return this.game;
    }

}
