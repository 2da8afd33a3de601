/*
 * Drives the game through the real MIDlet that Emulator starts, reading and writing LevelGame's
 * package fields directly. Before each test, holdAtTitle fetches the current canvas and game,
 * stops the loop's ticking through paused and backs out to TITLE with commands, because state
 * carries from one test to the next. command and key raise input the way the canvas does and then
 * tick by hand. Name order puts job10, which ends the MIDlet, last.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;

import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.app.launcher.Launcher;

/**
 * One test a job, through the real start. The frame loop is held still and the test ticks the
 * game itself; the last test ends the MIDlet.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameTest {

    private GameCanvas canvas;
    private LevelGame game;

    @Before
    public void holdAtTitle() throws InterruptedException {
        // Fetched again each time because job08 builds a new canvas and game.
        canvas = Emulator.canvas();
        game = canvas.getGame();
        hold();
        while (game.screen != LevelGame.TITLE) {
            // One step out of each screen. QUIT cancels back to where it came from; PAUSED resumes
            // and CLEARED starts the next level, both reaching PLAY; PLAY and GAME_OVER go back to
            // TITLE. yesCommand is read at call time, so on PAUSED it is the Resume command that
            // open put there.
            command(game.screen == LevelGame.QUIT ? LevelGame.cancelCommand
                    : game.screen == LevelGame.PAUSED ? LevelGame.yesCommand
                    : game.screen == LevelGame.CLEARED ? LevelGame.nextAltCommand
                    : LevelGame.backCommand);
        }
    }

    private void hold() throws InterruptedException {
        // The loop is not to tick while paused, and forceUpdate false asks for no extra frame.
        game.paused = true;
        game.forceUpdate = false;
        // lets a frame that is under way finish
        Thread.sleep(200);
    }

    private void command(Command c) {
        // Raises the request flag; the tick then acts on it, as the loop would on its next frame.
        canvas.commandAction(c, canvas);
        game.tick(0);
    }

    private void key(int keyCode, int ticks) {
        canvas.keyPressed(keyCode);
        // The key stays held for exactly this many ticks.
        for (int i = 0; i < ticks; i++) {
            game.tick(0);
        }
        canvas.keyReleased(keyCode);
    }

    /**
     * Clears the level in play, as the last hit would.
     */
    private void clearLevel() {
        // The next tick's play finds no targets and opens CLEARED, as long as lives are left.
        game.targetCount = 0;
        game.tick(0);
        assertEquals(LevelGame.CLEARED, game.screen);
    }

    @Test
    public void job01StartShowsTheTitle() {
        assertSame(canvas, Display.getDisplay(Startup.midlet).getCurrent());
        assertTrue(game.running);
        assertEquals(LevelGame.TITLE, game.screen);
    }

    @Test
    public void job02FrameLoopKeepsTheGameRate() throws InterruptedException {
        game.paused = false;
        Thread.sleep(5000);
        long fps = canvas.getMeasuredFps();
        hold();
        // The measured rate is in thousandths: 20 frames a second, within 15 percent either way.
        assertTrue("fps x 1000: " + fps, fps > 17000 && fps < 23000);
        long shown = canvas.getFpsFixed() >> 10;
        assertTrue("shown fps: " + shown, shown >= 17 && shown <= 23);
    }

    @Test
    public void job03ChooseLevelBetweenOneAndTheSavedLevel() {
        // Starts the title's level. Saving from CLEARED stores level + 1, and after Next and Back
        // the title offers that as its top.
        command(LevelGame.yesCommand);
        clearLevel();
        command(LevelGame.saveCommand);
        int top = game.level + 1;
        command(LevelGame.nextAltCommand);
        command(LevelGame.backCommand);

        assertEquals(top, game.chosenLevel);
        // Next stops at the saved level.
        command(LevelGame.nextCommand);
        assertEquals(top, game.chosenLevel);
        // top - 1 Prevs reach level 1; one more stays there.
        for (int i = 1; i < top; i++) {
            command(LevelGame.prevCommand);
        }
        command(LevelGame.prevCommand);
        assertEquals(1, game.chosenLevel);
        command(LevelGame.nextCommand);
        assertEquals(2, game.chosenLevel);

        command(LevelGame.yesCommand);
        assertEquals(LevelGame.PLAY, game.screen);
        assertEquals(2, game.level);
        // Level 2 has 2 + 2 targets.
        assertEquals(4, game.targetCount);
    }

    @Test
    public void job04MoveTurnAndFireRemovesTheTargetHit() {
        command(LevelGame.yesCommand);
        int x = game.cannonX;
        // Three ticks of 3 pixels each.
        key(canvas.getKeyCode(Canvas.LEFT), 3);
        assertEquals(x - 9, game.cannonX);
        // Two ticks of 3 degrees take the angle from 90 to 96. Here FIRE turns the other way, back
        // to 93, while UP fires below.
        key(Canvas.KEY_NUM8, 2);
        assertEquals(96 << 10, game.angle);
        key(canvas.getKeyCode(Canvas.FIRE), 1);
        assertEquals(93 << 10, game.angle);

        // a target standing still on the barrel's line
        game.targetX[0] = (game.cannonX << 10) + SinTable.cos(game.angle) * 80;
        game.targetY[0] = game.cannonY - (SinTable.sin(game.angle) * 80 >> 10);
        game.targetSpeed[0] = 0;
        int count = game.targetCount;
        key(canvas.getKeyCode(Canvas.UP), 1);
        assertTrue(game.shellFlying);
        // The shell starts 14 pixels out and moves 6 a tick, so 80 pixels take about 11 ticks; 30
        // is a ceiling.
        for (int i = 0; i < 30 && game.shellFlying; i++) {
            game.tick(0);
        }
        assertEquals(count - 1, game.targetCount);
    }

    @Test
    public void job05ClearedLevelLeadsToTheNext() {
        command(LevelGame.yesCommand);
        int level = game.level;
        clearLevel();
        // On CLEARED, KEY_NUM0 starts the next level, which has (level + 1) + 2 targets.
        key(Canvas.KEY_NUM0, 1);
        assertEquals(LevelGame.PLAY, game.screen);
        assertEquals(level + 1, game.level);
        assertEquals(level + 3, game.targetCount);
    }

    @Test
    public void job05BombsCostLivesUntilGameOver() {
        command(LevelGame.yesCommand);
        // Waits up to 1000 ticks for the level's Random to start a bomb, then lets it fall until
        // it hits or leaves. The test expects it to hit, leaving 2 of the 3 lives.
        for (int i = 0; i < 1000 && !game.bombFalling; i++) {
            game.tick(0);
        }
        while (game.bombFalling) {
            game.tick(0);
        }
        assertEquals(2, game.lives);
        for (int i = 0; i < 5000 && game.screen == LevelGame.PLAY; i++) {
            game.tick(0);
        }
        assertEquals(LevelGame.GAME_OVER, game.screen);
        assertEquals(0, game.lives);
        key(Canvas.KEY_NUM0, 1);
        assertEquals(LevelGame.TITLE, game.screen);
    }

    @Test
    public void job06PauseCommandFreezesTheLevelUntilResume() {
        command(LevelGame.yesCommand);
        command(LevelGame.pauseCommand);
        assertEquals(LevelGame.PAUSED, game.screen);
        int x = game.targetX[0];
        // PAUSED does not call play, so nothing moves. A fresh level never has a target speed of
        // 0, so a tick after resuming moves it.
        game.tick(0);
        assertEquals(x, game.targetX[0]);
        command(LevelGame.yesCommand);
        assertEquals(LevelGame.PLAY, game.screen);
        game.tick(0);
        assertTrue(x != game.targetX[0]);
    }

    @Test
    public void job07PlatformPauseFreezesAndShowRestoresTheStep() throws InterruptedException {
        command(LevelGame.yesCommand);
        Startup midlet = (Startup) Startup.midlet;
        // After pauseApp, hidden checks that the fixed step is off and that the loop has stopped
        // after one extra frame. shown waits for the tick that turns the step back on, and since
        // the screen was PLAY, that tick opens PAUSED.
        midlet.pauseApp();
        hidden();
        int x = game.targetX[0];
        Thread.sleep(200);
        assertEquals(x, game.targetX[0]);
        midlet.startApp();
        shown();
        assertEquals(LevelGame.PAUSED, game.screen);

        // a command chosen from the emulator's menu, which hides the screen, still counts
        command(LevelGame.yesCommand);
        canvas.hideNotify();
        hidden();
        // The flag is raised while the screen is hidden. The tick after showing handles Back
        // before its PLAY-to-PAUSED rule, so the game ends on TITLE.
        canvas.commandAction(LevelGame.backCommand, canvas);
        canvas.showNotify();
        shown();
        assertEquals(LevelGame.TITLE, game.screen);
    }

    /**
     * The view runs free, and the loop draws one more frame before it stops ticking.
     */
    private void hidden() throws InterruptedException {
        assertFalse(game.fixedStep);
        // Waits up to 2 seconds for the loop's tick to clear forceUpdate.
        for (int i = 0; i < 100 && game.forceUpdate; i++) {
            Thread.sleep(20);
        }
        assertFalse(game.forceUpdate);
    }

    /**
     * The loop's next tick puts the fixed step back.
     */
    private void shown() throws InterruptedException {
        // Waits up to 2 seconds. hold then stops the loop again, since paused is false once the
        // screen is shown again.
        for (int i = 0; i < 100 && !game.fixedStep; i++) {
            Thread.sleep(20);
        }
        hold();
        assertTrue(game.fixedStep);
    }

    @Test
    public void job08SaveKeepsTheLevelForTheNextStart() throws Exception {
        command(LevelGame.yesCommand);
        clearLevel();
        command(LevelGame.saveCommand);
        int next = game.level + 1;

        // the next start builds a new screen and game
        Startup midlet = (Startup) Startup.midlet;
        midlet.reset();
        midlet.showScreen();
        holdAtTitle();
        // The new game read its saved level back from the record store.
        assertEquals(next, game.chosenLevel);
    }

    @Test
    public void job09BackLeadsToTheTitle() {
        command(LevelGame.yesCommand);
        command(LevelGame.backCommand);
        assertEquals(LevelGame.TITLE, game.screen);

        command(LevelGame.yesCommand);
        // With no lives left, one tick of play opens GAME_OVER.
        game.lives = 0;
        game.tick(0);
        assertEquals(LevelGame.GAME_OVER, game.screen);
        command(LevelGame.backCommand);
        assertEquals(LevelGame.TITLE, game.screen);
    }

    @Test
    public void job10QuitThenCancelReturnsAndYesEndsTheMidlet() {
        command(LevelGame.yesCommand);
        // QUIT remembers PLAY, so Cancel goes back to it.
        command(LevelGame.quitCommand);
        assertEquals(LevelGame.QUIT, game.screen);
        command(LevelGame.cancelCommand);
        assertEquals(LevelGame.PLAY, game.screen);

        command(LevelGame.quitCommand);
        command(LevelGame.yesCommand);
        assertFalse(game.running);
        // Yes sets running to false and asks the view to exit, after which the MIDlet has no
        // context.
        assertNull(MIDletBridge.getMIDletContext(Startup.midlet));
        // the phone goes on to its launcher
        assertTrue(MIDletBridge.getCurrentMIDlet() instanceof Launcher);
    }
}
