/*
 * Runs a shooting game as a machine of six screens. Once per frame, tick takes every request flag,
 * acts for the current screen and, on PLAY, calls play to step the cannon, the targets, one shell
 * and one bomb. Every change of screen goes through open, which keeps the registered commands in
 * step with the screen, and startLevel rebuilds a level from its number alone. paint only reads
 * the same fields, and the saved level is kept as text in a record store, read once at
 * construction and rewritten by Save.
 */
package unnamed;

import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

/**
 * The game: levels of targets shot from a cannon at the bottom of the screen.
 *
 * Positions that move by fractions of a pixel are kept shifted left 10 bits, like the angles.
 * Commands and keys only raise flags; tick acts on them once per frame.
 */
public final class LevelGame {

    /**
     * paused and forceUpdate are also written from outside. setFixedStep sets both, and tick
     * clears forceUpdate on entry. tick reads paused only to notice the return after a platform
     * pause.
     */
    public boolean running, paused, forceUpdate;

    /**
     * moveLeft and moveRight shift the cannon on each tick of play while they are set. keyDown
     * counts as a confirm on TITLE, CLEARED and GAME_OVER, and every open clears it.
     */
    public static boolean keyDown, moveLeft, moveRight;
    /**
     * Set only through the setters below. In play, left and right turn the barrel, and fire
     * launches a shell when none is out.
     */
    private static boolean firePressed, leftPressed, rightPressed;

    public static Command backCommand = new Command("Back", Command.BACK, 1);
    public static Command saveCommand = new Command("Save", Command.SCREEN, 2);
    public static Command quitCommand = new Command("Quit", Command.EXIT, 3);
    public static Command retryCommand = new Command("Retry", Command.SCREEN, 1);
    public static Command powerUpCommand = new Command("Power up", Command.SCREEN, 1);
    public static Command helpCommand = new Command("Help", Command.HELP, 1);
    public static Command testCommand = new Command("Test", Command.SCREEN, 1);
    public static Command detailsCommand = new Command("Details", Command.SCREEN, 1);
    public static Command rewardsCommand = new Command("Rewards", Command.SCREEN, 1);
    public static Command totalsCommand = new Command("Totals", Command.SCREEN, 1);
    public static Command pauseCommand = new Command("Pause", Command.SCREEN, 1);
    public static Command cancelCommand = new Command("Cancel", Command.CANCEL, 1);
    public static Command yesCommand = new Command("Yes", Command.OK, 1);
    public static Command nextCommand = new Command("Next", Command.SCREEN, 1);
    public static Command prevCommand = new Command("Prev", Command.SCREEN, 2);
    public static Command nextAltCommand = new Command("Next", Command.OK, 1);
    public static Command prevAltCommand = new Command("Prev", Command.SCREEN, 2);

    /**
     * Raised outside tick; tick copies and clears all of them each frame.
     */
    public static boolean backRequested, saveRequested, quitRequested, pauseRequested,
            cancelRequested, yesRequested, nextRequested, prevRequested;

    /**
     * Screen numbers index yesCommands and lines, so each must stay equal to its array position.
     */
    static final int TITLE = 0, PLAY = 1, PAUSED = 2, CLEARED = 3, GAME_OVER = 4, QUIT = 5;

    /**
     * yesCommand is relabelled for each screen that shows it; commandAction compares with the
     * current one.
     */
    private static final Command[] yesCommands = {
        new Command("Play", Command.OK, 1), null, new Command("Resume", Command.OK, 1), null, null,
        yesCommand
    };
    /**
     * The caption drawn mid-screen for each screen. It is null for TITLE, whose line is built from
     * chosenLevel, and for PLAY, which shows none.
     */
    private static final String[] lines = { null, null, "Paused", "Level cleared", "Game over",
        "Quit?" };

    /**
     * Pixel sizes. A shell or bomb hits when its whole-pixel distance to a centre is at most the
     * radius.
     */
    private static final int CANNON_RADIUS = 8, BARREL = 14, TARGET_RADIUS = 7;
    /**
     * Speeds are pixels a tick along the aim. With BOMB_CHANCE 60, a new bomb starts on one tick
     * in 60 on average while none is falling, which is about every 3 seconds at 20 frames a
     * second.
     */
    private static final int SHELL_SPEED = 6, BOMB_SPEED = 3, BOMB_CHANCE = 60;
    /**
     * MOVE_STEP is whole pixels a tick; TURN_STEP is 3 degrees in angle units.
     */
    private static final int MOVE_STEP = 3, TURN_STEP = 3 << 10;
    private static final String STORE = "progress";

    private GameView view;
    private Font font;
    /**
     * The commands registered now, kept so that open can remove exactly these.
     */
    private Command[] shown = new Command[0];
    /**
     * returnScreen is where Cancel on QUIT goes back to, and it is what paint draws under the quit
     * question.
     */
    int screen, returnScreen;
    /**
     * Mirrors the view's fixed step; false from a platform pause until the game shows again.
     */
    boolean fixedStep = true;
    /**
     * savedLevel caps the title's choice, chosenLevel is that choice, and level is the one being
     * played. lives carry over from level to level and are reset to 3 only when a game starts from
     * the title.
     */
    int savedLevel, chosenLevel, level, lives;
    private Random random;

    /**
     * The cannon is in whole pixels. angle is degrees shifted left 10 bits, where 90 points
     * straight up, and play keeps it within 10 to 170.
     */
    int cannonX, cannonY, angle;
    int targetCount;
    /**
     * targetX is shifted left 10 bits but targetY is whole pixels. Only the first targetCount
     * entries are live.
     */
    int[] targetX, targetY, targetSpeed;
    boolean shellFlying, bombFalling;
    /**
     * All shifted left 10 bits; the speeds are added once a tick.
     */
    int shellX, shellY, shellSpeedX, shellSpeedY;
    int bombX, bombY, bombSpeedX, bombSpeedY;

    public LevelGame(GameView view) throws IOException {
        this.view = view;
        // Loaded before open and any tick, since play and paint read these tables.
        SinTable.load();
        TanTable.load();
        FixedMath.loadTables();
        // 50 ms a frame, 20 fps
        view.setFrameTargets(50, 20000);
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        view.setFont(font);
        // Read before open(TITLE), which copies savedLevel into chosenLevel.
        savedLevel = loadLevel();
        open(TITLE);
        running = true;
    }

    public static int fixedToInt(int fixed) {
        // An arithmetic shift, so it rounds down: 2560 gives 2 and -512 gives -1.
        return fixed >> 10;
    }

    public static void setFirePressed(boolean pressed) {
        firePressed = pressed;
    }

    public static void setLeftPressed(boolean pressed) {
        leftPressed = pressed;
    }

    public static void setRightPressed(boolean pressed) {
        rightPressed = pressed;
    }

    /**
     * False runs the view free and freezes the game after one more frame; the next tick after
     * paused is cleared puts fixed step and timing back, and a level in play goes to Paused.
     */
    public void setFixedStep(boolean val) {
        fixedStep = val;
        view.setFixedStep(val);
        // Only turning the step off sets paused. tick's own call with true leaves paused false, as
        // tick found it.
        if (!val) {
            paused = true;
            forceUpdate = true;
        }
    }

    public void tick(int frameNumber) {
        forceUpdate = false;
        // True on a single tick after a platform pause: paused has been cleared but the fixed step
        // is still off, and setFixedStep(true) just below ends that state.
        boolean shownAgain = !paused && !fixedStep;
        if (shownAgain) {
            setFixedStep(true);
            view.resetTiming();
        }

        // Every flag is taken, so a command that this screen does not show is dropped.
        boolean back = backRequested, save = saveRequested, quit = quitRequested;
        boolean pause = pauseRequested, cancel = cancelRequested, yes = yesRequested;
        boolean next = nextRequested, prev = prevRequested;
        backRequested = saveRequested = quitRequested = pauseRequested = false;
        cancelRequested = yesRequested = nextRequested = prevRequested = false;

        switch (screen) {
            case TITLE:
                // For example, with savedLevel 3, Next stops chosenLevel at 3 and Prev stops it at
                // 1.
                if (next && chosenLevel < savedLevel) {
                    chosenLevel++;
                }
                if (prev && chosenLevel > 1) {
                    chosenLevel--;
                }
                if (yes || keyDown) {
                    // Lives are set only here, so a level reached through CLEARED keeps what is
                    // left.
                    lives = 3;
                    startLevel(chosenLevel);
                }
                break;

            case PLAY:
                // Save is handled before Pause or Back, so it still counts when one of those came
                // in the same tick.
                if (save) {
                    saveLevel(level);
                }
                // Pause wins over Back, and a tick that changes screen does not step the game.
                if (pause) {
                    open(PAUSED);
                } else if (back) {
                    open(TITLE);
                } else {
                    play();
                }
                break;

            case PAUSED:
                if (yes) {
                    open(PLAY);
                }
                break;

            case CLEARED:
                if (save) {
                    // level + 1 is the level that Next starts, so saving here makes it choosable
                    // from the title.
                    saveLevel(level + 1);
                }
                if (next || keyDown) {
                    startLevel(level + 1);
                }
                break;

            case GAME_OVER:
                if (back || keyDown) {
                    open(TITLE);
                }
                break;

            case QUIT:
                if (yes) {
                    running = false;
                    view.exit();
                } else if (cancel) {
                    // open registers that screen's commands again; going back to TITLE also resets
                    // chosenLevel to savedLevel.
                    open(returnScreen);
                }
                break;
        }

        // Checked after the switch, so returnScreen is the screen this tick ended on. A Quit that
        // arrives on QUIT itself is dropped.
        if (quit && screen != QUIT) {
            returnScreen = screen;
            open(QUIT);
        }
        // After the commands, so that one chosen from a menu that hid the screen still counts.
        if (shownAgain && screen == PLAY) {
            open(PAUSED);
        }
    }

    /**
     * Swaps the last screen's commands for the new screen's. Opening a screen uses up keyDown.
     */
    private void open(int next) {
        // Every command of the last screen is removed before the new ones are added, so no screen
        // keeps a command it does not handle.
        for (int i = 0; i < shown.length; i++) {
            view.removeCommand(shown[i]);
        }
        // Only TITLE, PAUSED and QUIT have an entry, giving Play, Resume and the first Yes. On the
        // other screens yesCommand keeps its last label but is not shown.
        if (yesCommands[next] != null) {
            yesCommand = yesCommands[next];
        }
        switch (next) {
            case TITLE:
                // The title always starts at the saved level.
                chosenLevel = savedLevel;
                shown = new Command[] { yesCommand, nextCommand, prevCommand, quitCommand };
                break;
            case PLAY:
                shown = new Command[] { pauseCommand, saveCommand, backCommand, quitCommand };
                break;
            case PAUSED:
                shown = new Command[] { yesCommand, quitCommand };
                break;
            case CLEARED:
                shown = new Command[] { nextAltCommand, saveCommand, quitCommand };
                break;
            case GAME_OVER:
                shown = new Command[] { backCommand, quitCommand };
                break;
            default:
                shown = new Command[] { yesCommand, cancelCommand };
                break;
        }
        for (int i = 0; i < shown.length; i++) {
            view.registerCommand(shown[i]);
        }
        screen = next;
        // Without this, a key still flagged from the last screen would act at once on the new one.
        // For example, it would take GAME_OVER to TITLE and then start a game on the next tick.
        keyDown = false;
    }

    /**
     * Level n has n + 2 targets in the upper half, placed by a Random seeded with n; the same
     * Random later drops the bombs.
     */
    private void startLevel(int n) {
        int w = view.getScreenWidth();
        int h = view.getScreenHeight();
        level = n;
        // Seeding with n lays out the same targets every time that level starts.
        random = new Random(n);
        targetCount = n + 2;
        targetX = new int[targetCount];
        targetY = new int[targetCount];
        targetSpeed = new int[targetCount];
        int top = font.getHeight() + TARGET_RADIUS;
        for (int i = 0; i < targetCount; i++) {
            // x runs from 7 to w - 8 pixels; nextInt needs w to be over 14.
            targetX[i] = (TARGET_RADIUS + random.nextInt(w - 2 * TARGET_RADIUS)) << 10;
            // y lies between top and half the height less a radius. max(1, ...) keeps nextInt's
            // bound positive on a short screen, where every target then sits at top. For example,
            // h 320 with a 16-pixel font gives top 23 and rows 23 to 152.
            targetY[i] = top + random.nextInt(Math.max(1, h / 2 - top - TARGET_RADIUS));
            // three quarters of a pixel a tick on level 1, a quarter more each level
            targetSpeed[i] = (512 + 256 * n) * (random.nextInt(2) == 0 ? 1 : -1);
        }
        cannonX = w / 2;
        cannonY = h - CANNON_RADIUS;
        angle = 90 << 10;
        shellFlying = false;
        bombFalling = false;
        // open also clears the keyDown left by the key that started the level.
        open(PLAY);
    }

    private void play() {
        int w = view.getScreenWidth();
        int h = view.getScreenHeight();

        if (moveLeft) {
            // Clamped from 8 to w - 8 so the whole cannon stays on screen.
            cannonX = Math.max(CANNON_RADIUS, cannonX - MOVE_STEP);
        }
        if (moveRight) {
            cannonX = Math.min(w - CANNON_RADIUS, cannonX + MOVE_STEP);
        }
        if (leftPressed) {
            // Left raises the angle, turning the barrel toward the left edge up to 170 degrees;
            // right lowers it to 10.
            angle = Math.min(170 << 10, angle + TURN_STEP);
        }
        if (rightPressed) {
            angle = Math.max(10 << 10, angle - TURN_STEP);
        }
        // Only one shell is out at a time; holding fire fires again as soon as the last shell is
        // gone.
        if (firePressed && !shellFlying) {
            shellFlying = true;
            // cos and sin are ratios times 1024, so multiplied by BARREL they give 14 pixels in
            // fixed point, and the shell starts at the barrel's tip. At 90 degrees it starts 14
            // pixels above the cannon and moves 6 pixels up a tick. The minus is there because
            // screen y grows downwards.
            shellX = (cannonX << 10) + SinTable.cos(angle) * BARREL;
            shellY = (cannonY << 10) - SinTable.sin(angle) * BARREL;
            shellSpeedX = SinTable.cos(angle) * SHELL_SPEED;
            shellSpeedY = -SinTable.sin(angle) * SHELL_SPEED;
        }

        for (int i = 0; i < targetCount; i++) {
            targetX[i] += targetSpeed[i];
            int x = targetX[i] >> 10;
            // A target turns only while it is past an edge and still heading out, so one that
            // overshoots for several ticks turns once instead of flipping back and forth.
            if ((x < TARGET_RADIUS && targetSpeed[i] < 0)
                    || (x > w - TARGET_RADIUS && targetSpeed[i] > 0)) {
                targetSpeed[i] = -targetSpeed[i];
            }
        }

        if (shellFlying) {
            shellX += shellSpeedX;
            shellY += shellSpeedY;
            // Once the shell leaves the screen it is dropped and the loop below does not run.
            shellFlying = onScreen(shellX, shellY, w, h);
            // The loop stops at the first hit, so one shell removes at most one target.
            for (int i = 0; shellFlying && i < targetCount; i++) {
                if (near(shellX, shellY, targetX[i], targetY[i] << 10, TARGET_RADIUS)) {
                    // the last target takes the place of the one hit
                    targetCount--;
                    targetX[i] = targetX[targetCount];
                    targetY[i] = targetY[targetCount];
                    targetSpeed[i] = targetSpeed[targetCount];
                    shellFlying = false;
                }
            }
        }

        if (bombFalling) {
            bombX += bombSpeedX;
            bombY += bombSpeedY;
            bombFalling = onScreen(bombX, bombY, w, h);
            // A bomb that hits costs one life and ends; one that leaves the screen ends at no
            // cost.
            if (bombFalling && near(bombX, bombY, cannonX << 10, cannonY << 10, CANNON_RADIUS)) {
                bombFalling = false;
                lives--;
            }
        } else if (targetCount > 0 && random.nextInt(BOMB_CHANCE) == 0) {
            int i = random.nextInt(targetCount);
            bombFalling = true;
            bombX = targetX[i];
            bombY = targetY[i] << 10;
            // aimed at the cannon; y grows upwards for atan2, downwards on screen
            int bombAngle = FixedMath.atan2(cannonX - (bombX >> 10), (bombY >> 10) - cannonY);
            bombSpeedX = SinTable.cos(bombAngle) * BOMB_SPEED;
            bombSpeedY = -SinTable.sin(bombAngle) * BOMB_SPEED;
        }

        // Lives are checked first, so losing the last life on the tick of the last hit ends the
        // game rather than the level.
        if (lives <= 0) {
            open(GAME_OVER);
        } else if (targetCount == 0) {
            open(CLEARED);
        }
    }

    private static boolean onScreen(int x, int y, int w, int h) {
        // x and y are tested while still shifted; a negative fixed value already fails the first
        // two checks.
        return x >= 0 && y >= 0 && (x >> 10) < w && (y >> 10) < h;
    }

    /**
     * Whether two points, shifted left 10 bits, lie within radius pixels of each other.
     */
    private static boolean near(int x1, int y1, int x2, int y2, int radius) {
        // The differences are cut to whole pixels before squaring. For example, points 3 and 4
        // pixels apart give 25, whose root 5 is inside a target's 7.
        long dx = (x1 - x2) >> 10;
        long dy = (y1 - y2) >> 10;
        return FixedMath.sqrt(dx * dx + dy * dy) <= radius;
    }

    public void paint(Graphics g) {
        int w = view.getScreenWidth();
        int h = view.getScreenHeight();
        g.setColor(0x000000);
        g.fillRect(0, 0, w, h);
        // On QUIT, the screen behind it is drawn with the question over it.
        int under = screen == QUIT ? returnScreen : screen;

        if (under != TITLE) {
            g.setColor(0xff4040);
            for (int i = 0; i < targetCount; i++) {
                // targetX is shifted and targetY is not, so only x is shifted back.
                g.fillArc((targetX[i] >> 10) - TARGET_RADIUS, targetY[i] - TARGET_RADIUS,
                        2 * TARGET_RADIUS, 2 * TARGET_RADIUS, 0, 360);
            }
            g.setColor(0x40ff40);
            // The arc from 0 to 180 degrees draws the upper half disc, centred on the cannon's
            // point.
            g.fillArc(cannonX - CANNON_RADIUS, cannonY - CANNON_RADIUS, 2 * CANNON_RADIUS,
                    2 * CANNON_RADIUS, 0, 180);
            // At 90 degrees the barrel runs from (cannonX, cannonY) to (cannonX, cannonY - 14).
            g.drawLine(cannonX, cannonY, cannonX + (SinTable.cos(angle) * BARREL >> 10),
                    cannonY - (SinTable.sin(angle) * BARREL >> 10));
            g.setColor(0xffffff);
            if (shellFlying) {
                g.fillRect((shellX >> 10) - 1, (shellY >> 10) - 1, 3, 3);
            }
            g.drawString("Level " + level + "  Lives " + lives + "  " + (view.getFpsFixed() >> 10)
                    + " fps", 1, 1, Graphics.TOP | Graphics.LEFT);
            g.setColor(0xffff00);
            if (bombFalling) {
                g.fillRect((bombX >> 10) - 2, (bombY >> 10) - 2, 4, 4);
            }
        }

        // TITLE builds its caption from the chosen level; a null entry in lines draws nothing.
        String line = screen == TITLE ? "Level " + chosenLevel : lines[screen];
        if (line != null) {
            g.setColor(0xffffff);
            g.drawString(line, w / 2, h / 2, Graphics.TOP | Graphics.HCENTER);
        }
    }

    /**
     * The saved level, or 1 when nothing is saved.
     */
    private static int loadLevel() {
        try {
            // true creates the store if it is missing. Record 1 holds the level as decimal text
            // and is the one saveLevel writes.
            RecordStore store = RecordStore.openRecordStore(STORE, true);
            int saved = 1;
            if (store.getNumRecords() > 0) {
                saved = Integer.parseInt(new String(store.getRecord(1)));
            }
            store.closeRecordStore();
            return saved;
        } catch (Exception ex) {
            ex.printStackTrace();
            return 1;
        }
    }

    private void saveLevel(int n) {
        try {
            RecordStore store = RecordStore.openRecordStore(STORE, true);
            byte[] data = Integer.toString(n).getBytes();
            // The first save adds record 1 and later saves overwrite it. So the store keeps the
            // last level saved, not the highest: saving on level 2 after reaching 5 leaves 2 as
            // the title's top.
            if (store.getNumRecords() > 0) {
                store.setRecord(1, data, 0, data.length);
            } else {
                store.addRecord(data, 0, data.length);
            }
            store.closeRecordStore();
            // Set only after the write succeeded, so the title's range follows what is stored; on
            // failure it stays as it was.
            savedLevel = n;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
