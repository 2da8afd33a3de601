package unnamed;

import javax.microedition.lcdui.Display;

import org.microemu.app.Headless;

/**
 * Starts the real MIDlet once in this JVM, in the emulator with no display.
 */
final class Emulator {

    private static boolean started;

    static synchronized void start() throws InterruptedException {
        if (started) {
            return;
        }
        started = true;
        Headless.main(new String[] {"--appclassloader", "system", "unnamed.Startup"});
        for (int i = 0; i < 200 && !(Startup.midlet != null
                && Display.getDisplay(Startup.midlet).getCurrent() instanceof GameCanvas); i++) {
            Thread.sleep(50);
        }
    }

    /**
     * The screen that the display shows now.
     */
    static GameCanvas canvas() throws InterruptedException {
        start();
        return (GameCanvas) Display.getDisplay(Startup.midlet).getCurrent();
    }
}
