/*
 * Runs the splash sequence and main menu on one canvas. A background thread steps phase through
 * the link, logo and title screens on timers, and then paint hands all drawing to drawMenu, which
 * draws according to menuState. Keys move cursorY and switch menuState. Choosing start clears
 * images and asks the MIDlet for the game. The level screen swaps in a Form whose OK command
 * writes level back. High scores are read from a record store as two UTF strings per record, the
 * layout ScoreForm saves. run also holds loops for the loading and scrolling flags, which are
 * reached only after the phase loop ends.
 */
package square;

import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Splash and main menu screen. cursorY holds the y position of the selected row, from 25 to 100 in
 * steps of 15. menuState 1 is the menu; 2, 3, 4 and 6 are the start, level, high score and help
 * screens.
 */
public class MainCanvas extends FullCanvas
	implements Runnable, CommandListener
{

	private SquareMIDlet midlet;
	private Image newImage;
	private Image chooseImage;
	private Image highestImage;
	private Image logoImage;
	private Image titleImage;
	private Image aboutImage;
	private Image soundImage;
	private Image soundOffImage;
	private Image cursorImage;
	private Image menuImage;
	private Image goImage;
	private Image backImage;
	private Image linkImage;
	private Image exitImage;
	/**
	 * Milliseconds between phase steps. Phase 0 waits 1000 ms more, so the logo appears after 4000
	 * ms and the title 3000 ms after that.
	 */
	private int splashDelay;
	private int phase;
	private boolean running;
	private boolean loading;
	private boolean soundOn;
	private boolean scrolling;
	private int cursorY;
	private int menuState;
	/**
	 * Holds the help page, 1 to 3, chosen by the up and down keys. The scrolling loop in run uses
	 * it as an offset that falls by 3 each second and wraps to 100 once it is no longer above -95.
	 */
	private int helpPage;
	/**
	 * Width in pixels of the loading bar, which grows by 10 every 400 ms while loading is true.
	 */
	private int loadWidth;
	private String highScore;
	private String playerName;
	/**
	 * Difficulty passed to showGame. The gauge lets the user choose from 0 to 7 and starts at 1.
	 */
	private int level;
	private Form levelForm;
	private Gauge levelGauge;
	private Thread loaderThread;
	private Command okCommand;
	private String recordStoreName;

	public MainCanvas(SquareMIDlet owner)
	{
		loading = false;
		soundOn = true;
		scrolling = false;
		recordStoreName = "highscore";
		midlet = owner;
		splashDelay = 3000;
		phase = 0;
		running = true;
		cursorY = 25;
		menuState = 1;
		helpPage = 1;
		level = 1;
		levelForm = new Form("\u9009\u62E9\u96BE\u5EA6\u7EA7\u522B");
		okCommand = new Command("\u786E\u5B9A", Command.BACK, 1);
		levelGauge = new Gauge("\u7EA7\u522B:", true, 7, 1);
		levelForm.append(levelGauge);
		levelForm.addCommand(okCommand);
		(new Thread(this)).start();
		SoundManager.playSound(0, false);

		// Only the title and logo load here, because phases 1 and 2 draw them. The menu images
		// load in showNotify. A failed load leaves the field null.
		try {
			titleImage = Image.createImage("/title.png");
			logoImage = Image.createImage("/logo.png");
		}
		catch (Exception exception) { }
	}

	public void paint(Graphics g)
	{
		int anchor = Graphics.TOP | Graphics.LEFT;
		// phase advances 0 to 3 on the timer thread. Phase 3 hands all drawing to drawMenu.
		switch (phase) {
			case 0:
				// linkImage is loaded in showNotify, which the platform calls when this canvas
				// becomes current.
				g.drawImage(linkImage, 0, 45, 0);
				break;
			case 1:
				g.drawImage(logoImage, 0, 0, anchor);
				g.setColor(210, 210, 210);
				applyFont(g, 0);
				g.drawString("@2003 Blockworks", 20, 95, anchor);
				g.drawString("All Rights Reserved", 14, 105, anchor);
				break;
			case 2:
				drawBackground(g);
				g.drawImage(titleImage, 0, 0, anchor);
				break;
			case 3:
				drawMenu(g);
			default:
				break;
		}
	}

	public void run()
	{
		// Each pass sleeps and then advances phase by one. At phase 3 one more sleep passes before
		// running is cleared, so the loop ends about 4000 + 3000 + 3000 + 3000 = 13000 ms after
		// start.
		while (running) {
			try {
				if (phase == 0) {
					Thread.sleep(splashDelay + 1000);
				} else {
					Thread.sleep(splashDelay);
				}
				if (phase == 0) {
					phase = 1;
					repaint();
				} else if (phase == 1) {
					phase = 2;
					repaint();
				} else if (phase == 2) {
					phase = 3;
					repaint();
				} else if (phase == 3) {
					running = false;
				}
			}
			catch (Exception exception) { }
		}
		// Reached only once running is false. Clearing loading, which clearImages does, ends this
		// loop in whichever thread is in it.
		while (loading) {
			try {
				Thread.sleep(400L);
				loadWidth += 10;
				repaint();
			} catch (Exception e) { }
		}
		while (scrolling) {
			try {
				Thread.sleep(1000L);
				if (helpPage > -95) {
					helpPage -= 3;
					repaint();
				} else {
					helpPage = 100;
					repaint();
				}
			} catch (Exception e) { }
		}
	}

	public void keyPressed(int keyCode)
	{
		// Key codes -1 and -2 act as up and down, -6 as back and -7 as select. Each changes state
		// only in phase 3.
		switch (keyCode) {
			case -1:
				// Example: from 40 one press gives 25, and a further press leaves it at 25.
				if (cursorY > 25 && phase == 3 && menuState == 1) {
					cursorY -= 15;
				}
				if (menuState == 6 && phase == 3) {
					// Help pages stay within 1 to 3: up stops at 1 and down stops at 3.
					if (helpPage > 1) {
						helpPage--;
					} else {
						helpPage = 1;
					}
				}
				repaint();
				break;
			case -2:
				if (cursorY < 100 && phase == 3 && menuState == 1) {
					cursorY += 15;
				}
				if (menuState == 6 && phase == 3) {
					if (helpPage < 3) {
						helpPage++;
					} else {
						helpPage = 3;
					}
				}
				repaint();
				break;
			case -6:
				// Back returns to the menu from the high score or help screen. Help also stops
				// scrolling and resets to page 1, so the next visit starts on the first page.
				if (menuState == 4 && phase == 3) {
					phase = 3;
					menuState = 1;
					repaint();
				} else if (menuState == 6 && phase == 3) {
					scrolling = false;
			         phase = 3;
					menuState = 1;
					helpPage = 1;
					repaint();
				}
				break;
			case -7:
				// menu rows are 15 pixels apart, starting at 25
				if (menuState == 1 && phase == 3 && cursorY != 70 && cursorY != 85 && cursorY != 100) {
					// Example: cursorY 25 gives state 2, 40 gives 3, and 55 gives 4. Rows 70, 85
					// and 100 are excluded here because they toggle sound, open help and exit.
					menuState = (cursorY - 25) / 15 + 2;
					repaint();
				} else if (menuState == 1 && phase == 3 && cursorY == 70) {
					// Row 70 flips the sound flag. drawMenu shows it as soundImage or
					// soundOffImage, and it is passed on to showGame.
					if (soundOn) {
					  soundOn = false;
					  repaint();
					}
					else {
						soundOn = true;
						repaint();
					}
				} else if (menuState == 1 && phase == 3 && cursorY == 85) {
					menuState = 6;
					repaint();
				} else if (menuState == 1 && phase == 3 && cursorY == 100) {
					midlet.notifyDestroyed();
				}
				break;
			default:
				break;
		}
	}

	public void drawMenu(Graphics g)
	{
		int anchor = Graphics.TOP | Graphics.LEFT;
		switch (menuState) {
			case 1:
				drawBackground(g);
				g.setColor(255, 255, 255);
				applyFont(g, 1);
				g.drawImage(menuImage, 35, 0, 0);
				// The cursor is drawn 3 pixels above the row value; for example, cursorY 25 draws
				// it at y 22.
				g.drawImage(cursorImage, 2, cursorY - 3, 0);
				g.setColor(210, 210, 210);
				applyFont(g, 2);
				g.drawImage(newImage, 20, 21, 0);
				g.drawImage(chooseImage, 20, 39, 0);
				g.drawImage(highestImage, 20, 57, 0);
				if (soundOn) {
					g.drawImage(soundImage, 20, 74, 0);
				}
				else {
					g.drawImage(soundOffImage, 20, 74, 0);
				}
				g.drawImage(aboutImage, 20, 90, 0);
				g.drawImage(exitImage, 19, 107, 0);
				g.drawImage(goImage, 84, 102, 0);
				break;
			case 2: // 开始游戏
				drawBackground(g);
				g.setColor(210, 210, 210);
				// Setting loading before starting the thread lets that thread's run enter the
				// loading loop once running is false.
				loading = true;
				applyFont(g, 2);
				g.drawString("\u8BF7\u7A0D\u7B49...", 25, 50, anchor);
				(new Thread(this)).start();
				g.setColor(0, 0, 0);
				g.fillRect(10, 40, loadWidth, 10);
				// Drops the images and clears loading before the MIDlet replaces this canvas with
				// the game.
				clearImages();
				midlet.showGame(soundOn, level);
				break;
			case 3:
				// The gauge shows the current level. commandAction reads it back when OK is
				// pressed, and this canvas is not current in the meantime.
				levelGauge.setValue(level);
				levelForm.setCommandListener(this);
				midlet.display.setCurrent(levelForm);
				break;
			case 4:
				drawBackground(g);
				g.setColor(255, 255, 255);
				applyFont(g, 1);
				g.drawString("\u6700\u9AD8\u5206", 35, 0, anchor);
				applyFont(g, 2);
				g.setColor(210, 210, 210);
				// The store is read on every repaint of this screen. An empty store leaves
				// playerName as it was, and while it is null the defaults below apply.
				loadScore("store1");
				if (playerName == null) {
					playerName = "Blockworks";
					highScore = "0";
				}
				g.drawString("\u59D3\u540D: " + playerName, 6, 30, 0);
				g.drawString("\u6700\u9AD8\u5206: " + highScore, 6, 50, anchor);
				g.drawImage(backImage, 8, 100, 0);
				break;
			case 6:
				drawBackground(g);
				applyFont(g, 1);
				g.setColor(210, 210, 210);
				g.drawString("\u6E38\u620F\u5E2E\u52A9", 30, 0, anchor);
				applyFont(g, 2);
				// Pages 1 and 2 draw a downward triangle at the bottom right, and pages 2 and 3
				// draw an upward one at the top right, marking the direction of further pages.
				if (helpPage == 1) {
					g.drawString("\u6E38\u620F\u89C4\u5219:", 8, 20, 0);
					g.drawString("\u6709\u5E8F\u6392\u5217\u843D\u4E0B\u7684\u65B9\u5757", 8, 35, 0);
					g.drawString("\u5728\u6A2A\u3001\u7AD6\uFF0C\u659C45\u5EA6\u4E0A", 8, 50, 0);
					g.drawString("\u4E09\u4E2A\u53CA\u4E09\u4E2A\u4EE5\u4E0A\u76F8\u540C", 8, 65, 0);
					g.drawString("\u989C\u8272\u65B9\u5757\u53EF\u6D88\u53BB\u3002", 8, 80, 0);
					g.drawLine(100, 100, 106, 100);
					g.drawLine(100, 100, 103, 106);
					g.drawLine(106, 100, 103, 106);
				} else if (helpPage == 2) {
					g.drawLine(100, 20, 106, 20);
					g.drawLine(100, 20, 103, 14);
					g.drawLine(106, 20, 103, 14);
					g.drawString("\u6309\u952E\u8BF4\u660E:", 8, 20, 0);
					g.drawString("\u6570\u5B57\u952E4\u5DE6\u79FB", 8, 35, 0);
					g.drawString("\u6570\u5B57\u952E6\u53F3\u79FB", 8, 50, 0);
					g.drawString("\u952E8\u52A0\u5FEB\u4E0B\u843D\u901F\u5EA6", 8, 65, 0);
					g.drawString("\u952E2\u6539\u53D8\u65B9\u5757\u6392\u5217", 8, 80, 0);
					g.drawLine(100, 100, 106, 100);
					g.drawLine(100, 100, 103, 106);
					g.drawLine(106, 100, 103, 106);
				} else if (helpPage == 3) {
					g.drawLine(100, 20, 106, 20);
					g.drawLine(100, 20, 103, 14);
					g.drawLine(106, 20, 103, 14);
					g.drawString("Blockworks Ltd.", 8, 20, 0);
					g.drawString("Nokia 6610,7210", 8, 35, 0);
					g.drawString("www.blockworks.example", 8, 50, 0);
					g.drawString("blockworks  2003-04", 8, 65, 0);
					g.drawString("All right reserved.", 8, 80, 0);
				}
				g.drawImage(backImage, 8, 100, 0);
			default:
				break;
		}
	}

	public void drawBackground(Graphics g)
	{
		g.setColor(0, 51, 102);
		// The square is a fixed 128 by 128 pixels and is not sized from the canvas.
		g.fillRect(0, 0, 128, 128);
	}

	public void applyFont(Graphics g, int fontType)
	{
		// Small is the default, so type 2 and any unknown type give the same font; only type 1
		// selects medium.
		Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		switch (fontType) {
			case 1:
				font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
				break;
			case 2:
				font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
				break;
			default:
				break;
		}
		g.setFont(font);
	}

	public void commandAction(Command command, Displayable displayable)
	{
		if (command == okCommand) {
			// The gauge value becomes the level later passed to showGame. Making this canvas
			// current with menuState 1 shows the menu again.
			level = levelGauge.getValue();
			midlet.display.setCurrent(this);
			phase = 3;
			menuState = 1;
			repaint();
		}
	}

	public void showNotify()
	{
		// Runs each time the canvas becomes current, so images dropped by clearImages load again
		// on the next showing. A failure stops the remaining loads and leaves those fields
		// unchanged.
		try {
			menuImage = Image.createImage("/menu.png");
			newImage = Image.createImage("/new.png");
			chooseImage = Image.createImage("/choose.png");
			soundImage = Image.createImage("/sound.png");
			soundOffImage = Image.createImage("/sound1.png");
			highestImage = Image.createImage("/highest.png");
			aboutImage = Image.createImage("/about.png");
			cursorImage = Image.createImage("/fk.png");
			goImage = Image.createImage("/go.png");
			backImage = Image.createImage("/back.png");
			linkImage = Image.createImage("/link.png");
			exitImage = Image.createImage("/exit.png");
		}
		catch (Exception exception) {
			exception.printStackTrace();
		}
	}

	public void loadScore(String storeName)
	{
		try {
			byte record[];
			ByteArrayInputStream byteStream;
			DataInputStream dataStream;
			RecordStore recordStore = RecordStore.openRecordStore(storeName, true);
			int numRecords = recordStore.getNumRecords();
			// Reads record ids 1 up to the record count, and each record overwrites playerName and
			// highScore, so the last record read is the one shown. Each record holds the name and
			// then the score as UTF strings.
			for (int i = 1; i <= numRecords; i++) {
				record = recordStore.getRecord(i);
				byteStream = new ByteArrayInputStream(record);
				dataStream = new DataInputStream(byteStream);
				playerName = dataStream.readUTF();
				highScore = dataStream.readUTF();
			}

			recordStore.closeRecordStore();
		}
		catch (Exception exception) {
			System.out.println(exception);
		}
	}

	public void clearImages()
	{
		// Every image field except linkImage is released here.
		aboutImage = null;
		backImage = null;
		chooseImage = null;
		cursorImage = null;
		logoImage = null;
		titleImage = null;
		highestImage = null;
		menuImage = null;
		newImage = null;
		goImage = null;
		soundOffImage = null;
		soundImage = null;
		exitImage = null;
		// Clearing loaderThread only drops the reference; clearing loading ends the loading loop.
		loaderThread = null;
		loading = false;
		System.gc();
	}
}
