/*
 * Interface through which Startup drives the game screen, whether GameCanvas or a class loaded by
 * name, covering setup, frame timing, fps readouts, screen size, commands and font.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;

public interface GameView {

    public void init(Startup midlet);
    public void exit();
	public void setFrameTargets(long delay, long targetFps);
	public void resetTiming();
	public void setFixedStep(boolean val);
    public long getFpsFixed();
	public long getMeasuredFps();
    public int getScreenWidth();
    public int getScreenHeight();
    public void registerCommand(Command command);
    public void removeCommand(Command command);
    public void setFont(Font font);
    public LevelGame getGame();
}
