package unnamed;

import javax.microedition.lcdui.Display;

import org.microemu.app.Headless;

/**
 * Starts the real MIDlet once in this JVM, in the emulator with no display.
 */
final class Emulator {

    private static boolean started;

    /**
     * The screen that the display shows now.
     */
    static synchronized GameCanvas canvas() throws InterruptedException {
        if (!started) {
            started = true;
            Headless.main(new String[] {"--appclassloader", "system", "unnamed.Startup"});
        }
        for (int i = 0; i < 200; i++) {
            if (Startup.midlet != null
                    && Display.getDisplay(Startup.midlet).getCurrent() instanceof GameCanvas) {
                break;
            }
            Thread.sleep(50);
        }
        return (GameCanvas) Display.getDisplay(Startup.midlet).getCurrent();
    }
}
