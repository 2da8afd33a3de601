/*
 * MIDlet entry point that picks and shows the game screen. showScreen runs setup only while
 * needsInit is set, which the first call and reset arrange. Setup sets Startup.midlet, which the
 * table loaders read resources through. It builds a class named NokiaGameScreen when the Nokia
 * FullCanvas class exists and falls back to GameCanvas on any exception. Later calls show the same
 * screen again and unpause its game.
 */
package unnamed;

import app.AppHost;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 *
 * Starts up the game
 */

public class Startup extends MIDlet {

    private GameView screen;
    public static MIDlet midlet;
    private boolean needsInit;
    private boolean initialized;

    public void reset() {
        needsInit = true;
        screen = null;
    }

    /**
     * Initialize a canvas based on the platform we are running on.
     * If the Nokia FullCanvas class is available we run a NokiaGameScreen.
     * Otherwise we run a GameCanvas which extends Canvas.
     */
    public void showScreen() throws MIDletStateChangeException {
        if (!initialized) {
             initialized = true;
             reset();
        }

        Display display = Display.getDisplay(this);

        if (needsInit) {
            Startup.midlet = this;
            try {
                // Class.forName throws when the Nokia class is absent, sending control to the
                // catch that builds a GameCanvas. A failure inside NokiaGameScreen's own init
                // lands there too.
                Class.forName("com.nokia.mid.ui.FullCanvas");
                screen = (GameView) Class.forName("NokiaGameScreen").newInstance();
                screen.init(this);
            } catch (Exception e) {
                screen = new GameCanvas();
                screen.init(this);
            }
            
            AppHost.show(display, (Displayable) screen);
            needsInit = false;
        } else {
            AppHost.show(display, (Displayable) screen);
            screen.getGame().paused = false;
        }
    }

    public void destroyApp(boolean unconditional)
            throws MIDletStateChangeException {
        AppHost.sendEvent(4);
    }

    public final void exitApp() {
        try {
            destroyApp(true);
        } catch (Exception ex) {
        }
        AppHost.sendEvent(4);
    }

    public void pauseApp() {
        screen.getGame().setFixedStep(false);
    }

    public void startApp() {
        AppHost.lifecycle.onStart();
    }

    public Startup() {
        AppHost.midlet = this;
    }
}
