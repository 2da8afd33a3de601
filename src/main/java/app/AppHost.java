package app;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

import unnamed.Startup;

/**
 * Glue between Startup and the platform: shows screens, passes on the start and ends the MIDlet.
 */
public final class AppHost {

    /**
     * Set by Startup's constructor.
     */
    public static MIDlet midlet;

    public static final Lifecycle lifecycle = new Lifecycle();

    /**
     * The MIDlet that event 4 has ended already.
     */
    private static MIDlet ended;

    /**
     * A screen that is current already is left as it is: the emulator would notify it shown and
     * then hidden, which pauses the game again.
     */
    public static void show(Display display, Displayable screen) {
        if (display.getCurrent() != screen) {
            display.setCurrent(screen);
        }
    }

    /**
     * Event 4 ends the MIDlet, once: Startup.exitApp sends it again after destroyApp has.
     */
    public static void sendEvent(int event) {
        if (event == 4 && ended != midlet) {
            ended = midlet;
            midlet.notifyDestroyed();
        }
    }

    public static final class Lifecycle {

        /**
         * The first start builds the screen, later ones resume it.
         */
        public void onStart() {
            try {
                ((Startup) midlet).showScreen();
            } catch (MIDletStateChangeException ex) {
                ex.printStackTrace();
            }
        }
    }
}
