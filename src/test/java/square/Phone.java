/*
 * Boots MicroEmulator's headless device for each test, presses its buttons through the input
 * method, and reads pixels from the emulated screen. After each event it waits for the display's
 * queue by sending callSerially markers. Reflection helpers reach private fields, and saveRecord
 * writes straight into the record store the game reads. Each game fetched through newGame is kept
 * so that the @After step can stop its repeater thread.
 */
package square;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Before;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.impl.SoftButton;
import org.microemu.device.j2se.J2SEButton;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * Starts the MIDlet in MicroEmulator's windowless phone, anew with an empty record store for each
 * test, and plays it through the phone's buttons.
 */
public abstract class Phone
{
	SquareMIDlet midlet;
	/**
	 * Games handed out by newGame, kept so stopGames can reach them.
	 */
	private final List<SquareCanvas> games = new ArrayList<SquareCanvas>();

	@Before
	public void startPhone()
	{
		// The cast below works because --appclassloader system loads the MIDlet through the same
		// loader as the tests.
		Headless.main(new String[] {"--appclassloader", "system", "square.SquareMIDlet"});
		midlet = (SquareMIDlet) MIDletBridge.getCurrentMIDlet();
		waitFor(() -> current() != null);
	}

	/**
	 * For each game from newGame, stops its key repeater thread and clears falling, resolving and
	 * menuOpen. Games not fetched through newGame are not reached.
	 */
	@After
	public void stopGames()
	{
		for (SquareCanvas game : games) {
			game.keyRepeater.stopPolling();
			game.falling = false;
			game.resolving = false;
			game.menuOpen = false;
		}
	}

	Displayable current()
	{
		return midlet.display.getCurrent();
	}

	boolean ended()
	{
		// The bridge reports a different MIDlet once this one has ended.
		return MIDletBridge.getCurrentMIDlet() != midlet;
	}

	/** The menu canvas on screen, moved past its splash timer. */
	MainCanvas menu() throws Exception
	{
		waitFor(() -> current() instanceof MainCanvas);
		MainCanvas menu = (MainCanvas) current();
		set(menu, "phase", 3);
		// phase is set by reflection to skip the splash timer, and repaint followed by sync makes
		// sure the menu is drawn before pixels are read.
		menu.repaint();
		sync();
		return menu;
	}

	/** The right soft key on the menu row under the cursor, when that row is new game. */
	SquareCanvas newGame()
	{
		press("SOFT2");
		waitFor(() -> current() instanceof SquareCanvas);
		SquareCanvas game = (SquareCanvas) current();
		games.add(game);
		return game;
	}

	/** A game started with 开始 at level 0, where the piece falls a row every two seconds. */
	SquareCanvas play() throws Exception
	{
		menu();
		SquareCanvas game = newGame();
		// The level is lowered to 0 before 开始 (SOFT2) so the slow fall gives tests time between
		// steps.
		game.level = 0;
		press("SOFT2");
		return game;
	}

	/** Ends the game at a score: fills the third column to the top row and lands the piece on it. */
	void endGame(SquareCanvas game, int score)
	{
		game.score = score;
		// Rows 2 to 12 alternate colours 1 and 2 so nothing clears. Game column 3 is board column
		// 2, so the piece at row 0 lands at the top.
		for (int r = 2; r < 13; r++) {
			game.board[2][r] = 1 + r % 2;
		}
		game.column = 3;
		game.row = 0;
		press("8");
	}

	/** Presses and releases phone buttons by name: SOFT1, SOFT2, UP, DOWN, LEFT, RIGHT, 0 to 9. */
	void press(String... names)
	{
		for (String name : names) {
			release(hold(name));
		}
	}

	J2SEButton hold(String name)
	{
		J2SEButton button = button(name);
		// '\0' is passed as the key's character. sync returns once the press is handled, and the
		// button is returned so a test can keep holding it and release it later.
		input().buttonPressed(button, '\0');
		sync();
		return button;
	}

	void release(J2SEButton button)
	{
		input().buttonReleased(button, '\0');
		// The 80 ms sleep gives threads outside the event queue time to react, since sync only
		// waits on the queue.
		pause(80);
		sync();
	}

	/** The command the soft key shows now. */
	static Command softKey(String name)
	{
		// Only soft buttons carry a command, so any other name fails the cast.
		return ((SoftButton) button(name)).getCommand();
	}

	private static J2SEButton button(String name)
	{
		for (Object button : DeviceFactory.getDevice().getButtons()) {
			if (((J2SEButton) button).getName().equals(name)) {
				return (J2SEButton) button;
			}
		}
		// A name that no device button has throws with that name.
		throw new IllegalArgumentException(name);
	}

	private static J2SEInputMethod input()
	{
		return (J2SEInputMethod) DeviceFactory.getDevice().getInputMethod();
	}

	/** Waits until the phone has handled the events sent so far, and those they sent in turn. */
	void sync()
	{
		// Runs three marker rounds because a handled event can queue more. Each round waits up to
		// 2 s, a timeout is not treated as a failure, and no rounds run once the MIDlet has ended.
		for (int i = 0; i < 3 && !ended(); i++) {
			CountDownLatch done = new CountDownLatch(1);
			midlet.display.callSerially(done::countDown);
			try {
				done.await(2, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	static void waitFor(BooleanSupplier condition)
	{
		// Polls every 10 ms and fails with timed out after 10 seconds.
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			pause(10);
		}
	}

	static void pause(long millis)
	{
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	/** The colour on the phone's screen at x, y. */
	static int pixel(int x, int y)
	{
		int[] rgb = new int[1];
		((J2SEDeviceDisplay) DeviceFactory.getDevice().getDeviceDisplay()).getDisplayImage()
				.getRGB(rgb, 0, 1, x, y, 1, 1);
		// Drops the alpha byte so values compare with plain RGB such as 0x003366.
		return rgb[0] & 0xFFFFFF;
	}

	/** The colour of a picture the game shows, at x, y within it. */
	static int pixel(String image, int x, int y) throws Exception
	{
		int[] rgb = new int[1];
		Image.createImage(image).getRGB(rgb, 0, 1, x, y, 1, 1);
		return rgb[0] & 0xFFFFFF;
	}

	static Object get(Object owner, String name) throws Exception
	{
		// Only fields declared on the object's own class are found, not inherited ones, and
		// setAccessible opens private ones.
		Field field = owner.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field.get(owner);
	}

	static void set(Object owner, String name, Object value) throws Exception
	{
		Field field = owner.getClass().getDeclaredField(name);
		field.setAccessible(true);
		field.set(owner, value);
	}

	/** Adds a record to store1 as ScoreForm saves it. */
	static void saveRecord(String name, String score) throws Exception
	{
		// One record is two writeUTF strings, name then score. The store is created if missing and
		// closed after adding.
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream data = new DataOutputStream(bytes);
		data.writeUTF(name);
		data.writeUTF(score);
		RecordStore store = RecordStore.openRecordStore("store1", true);
		store.addRecord(bytes.toByteArray(), 0, bytes.size());
		store.closeRecordStore();
	}
}
