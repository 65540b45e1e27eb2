package square;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public class SquareMIDlet extends MIDlet implements CommandListener
{

	public Command exitCommand;
	public Command startCommand;
	public Command replayCommand;
	public Command selectCommand;
	public Command saveCommand;
	public Command replayExitCommand;
	public Command returnToGameCommand;
	public Command menuCommand;
	public Display display;
	private MainCanvas menuCanvas;
	private SquareCanvas gameCanvas;
	private ScoreForm scoreForm;
	private static SquareMIDlet instance;
	private boolean paused;

	public void startApp()
	{
		// The platform calls startApp again to resume after pauseApp; the screen on show is kept.
		if (paused) {
			paused = false;
			return;
		}
		// startApp also runs again from the score screen on replay. Each such call rebuilds every
		// command and shows a fresh menu canvas. The static instance lets quit() reach the running
		// MIDlet.
		instance = this;
		display = Display.getDisplay(this);
		// A lower priority number asks the device to place that command earlier.
		exitCommand = new Command("\u9000\u51FA", Command.EXIT, 1);
		startCommand = new Command("\u5F00\u59CB", Command.SCREEN, 2);
		menuCommand = new Command("\u83DC\u5355", Command.SCREEN, 2);
		replayCommand = new Command("\u91CD\u73A9", Command.SCREEN, 2);
		selectCommand = new Command("\u9009\u62E9", Command.SCREEN, 2);
		saveCommand = new Command("\u4FDD\u5B58", Command.SCREEN, 2);
		replayExitCommand = new Command("\u91CD\u73A9", Command.EXIT, 1);
		returnToGameCommand = new Command("\u56DE\u6E38\u620F", Command.SCREEN, 1);

		menuCanvas = new MainCanvas(this);
		display.setCurrent(menuCanvas);
	}

	public void pauseApp()
	{
		paused = true;
	}

	public void destroyApp(boolean unconditional)
	{
	}

	public void commandAction(Command command, Displayable displayable)
	{
		if (command == exitCommand) {
			notifyDestroyed();
		}
	}

	public void showGame(boolean soundOn, int level)
	{
		// The menu canvas is released before the game canvas is built, so the collector can
		// reclaim its images first.
		menuCanvas = null;
		System.gc();
		gameCanvas = new SquareCanvas(this, soundOn, level);
		gameCanvas.addCommand(exitCommand);
		gameCanvas.addCommand(startCommand);
		gameCanvas.setCommandListener(gameCanvas);
		Display.getDisplay(this).setCurrent(gameCanvas);
	}

	public void showScore(boolean soundOn, int score)
	{
		gameCanvas = null;
		System.gc();
		scoreForm = new ScoreForm(this, soundOn, score);
		scoreForm.addCommand(saveCommand);
		scoreForm.addCommand(replayExitCommand);
		scoreForm.setCommandListener(scoreForm);
		Display.getDisplay(this).setCurrent(scoreForm);
	}

	public static void quit()
	{
		instance.destroyApp(false);
		instance.notifyDestroyed();
		// After this, instance is null, so a second quit() call would throw a
		// NullPointerException.
		instance = null;
	}
}
