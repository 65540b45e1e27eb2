/*
 * Drives the start-up menu: the splash pictures, a six-row cursor list (new game, level, high
 * score, sound, help, exit) and the screens each row opens. Results are read from screen pixels
 * and from MainCanvas's private fields through Phone's reflection helpers. Rows sit 15 pixels
 * apart from y = 24, so row n of 0 to 5 has its cursor at y = 24 + 15n; exit, row 5, is at 99.
 */
package square;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;

import org.junit.Test;

public class MenuTest extends Phone
{
	@Test
	public void startShowsTheThreeSplashScreensThenTheMenu() throws Exception
	{
		// Each picture's colour at (5, 5) is compared with the screen, so the order link, logo,
		// title, then the menu cursor can be waited for in turn.
		int link = pixel("/link.png", 5, 5), logo = pixel("/logo.png", 5, 5), title = pixel("/title.png", 5, 5);
		int cursor = cursor();
		waitFor(() -> pixel(5, 50) == link);
		waitFor(() -> pixel(5, 5) == logo);
		waitFor(() -> pixel(5, 5) == title);
		waitFor(() -> pixel(4, 24) == cursor);
		assertEquals(0x003366, pixel(120, 5));
	}

	@Test
	public void upAndDownMoveTheCursorARowAndStopAtTheFirstAndLastRows() throws Exception
	{
		menu();
		// UP on the first row keeps the cursor there. DOWN moves it to y 39, and the old spot no
		// longer shows it.
		press("UP");
		assertEquals(cursor(), pixel(4, 24));
		press("DOWN");
		assertEquals(cursor(), pixel(4, 39));
		assertNotEquals(cursor(), pixel(4, 24));
		// The five DOWNs would pass the last row but stop at exit, y 99.
		press("DOWN", "DOWN", "DOWN", "DOWN", "DOWN");
		assertEquals(cursor(), pixel(4, 99));
		press("UP");
		assertEquals(cursor(), pixel(4, 84));
	}

	@Test
	public void newGameShowsTheGameScreenWithTheMenuSettings() throws Exception
	{
		MainCanvas menu = menu();
		SquareCanvas game = newGame();
		assertFalse("the loading loop ends", (Boolean) get(menu, "loading"));
		// A fresh game gets sound on and level 1 by default, with exit and start on its soft keys.
		assertTrue(game.soundOn);
		assertEquals(1, game.level);
		assertSame(midlet.exitCommand, softKey("SOFT1"));
		assertSame(midlet.startCommand, softKey("SOFT2"));
	}

	@Test
	public void levelFormSetsTheLevelOfTheNextGame() throws Exception
	{
		menu();
		press("DOWN", "SOFT2");
		waitFor(() -> current() instanceof Form);
		Gauge gauge = (Gauge) ((Form) current()).get(0);
		// The gauge starts at 1, so two RIGHTs make 3.
		press("RIGHT", "RIGHT");
		assertEquals(3, gauge.getValue());
		press("SOFT1");
		waitFor(() -> current() instanceof MainCanvas);
		// Back on the menu the cursor is still on the level row, so UP reaches new game.
		press("UP");
		assertEquals(3, newGame().level);
	}

	@Test
	public void highScoreShowsTheLastSavedRecordOrTheDefaults() throws Exception
	{
		MainCanvas menu = menu();
		press("DOWN", "DOWN", "SOFT2");
		// With an empty store the defaults are Blockworks and 0.
		assertEquals("Blockworks", get(menu, "playerName"));
		assertEquals("0", get(menu, "highScore"));
		press("SOFT1");
		assertEquals(cursor(), pixel(4, 54));

		saveRecord("Ann", "50");
		saveRecord("Bob", "20");
		press("SOFT2");
		// After Ann 50 and Bob 20, Bob 20 shows: the last saved record, not the best.
		assertEquals("Bob", get(menu, "playerName"));
		assertEquals("20", get(menu, "highScore"));
	}

	@Test
	public void soundRowTogglesTheSoundTheGameGets() throws Exception
	{
		menu();
		press("DOWN", "DOWN", "DOWN", "SOFT2");
		// Three SOFT2 presses on the sound row show sound1.png, then sound.png, and leave sound
		// off for the game started afterwards.
		assertEquals(pixel("/sound1.png", 5, 5), pixel(25, 76));
		press("SOFT2");
		assertEquals(pixel("/sound.png", 5, 5), pixel(25, 76));
		press("SOFT2", "UP", "UP", "UP");
		assertFalse(newGame().soundOn);
	}

	@Test
	public void helpHasThreePagesAndTheLeftSoftKeyGoesBack() throws Exception
	{
		MainCanvas menu = menu();
		// UP on the first help page stays at 1, and DOWN stops at page 3 instead of wrapping as
		// the in-game help does.
		press("DOWN", "DOWN", "DOWN", "DOWN", "SOFT2", "UP");
		assertEquals(1, get(menu, "helpPage"));
		press("DOWN");
		assertEquals(2, get(menu, "helpPage"));
		press("DOWN", "DOWN");
		assertEquals(3, get(menu, "helpPage"));
		press("SOFT1");
		// Leaving help resets it to page 1 and keeps the cursor on the help row, y 84.
		assertEquals(1, get(menu, "helpPage"));
		assertEquals(cursor(), pixel(4, 84));
	}

	@Test
	public void exitRowEndsTheMidlet() throws Exception
	{
		menu();
		press("DOWN", "DOWN", "DOWN", "DOWN", "DOWN");
		assertFalse(ended());
		press("SOFT2");
		assertTrue(ended());
	}

	private static int cursor() throws Exception
	{
		// The cursor picture's colour, used to tell which row the cursor is on.
		return pixel("/fk.png", 5, 5);
	}
}
