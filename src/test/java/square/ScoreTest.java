/*
 * Checks how high scores reach the record store store1. A game that ends above the stored score
 * opens ScoreForm, whose save key writes a record under the typed name, and the menu's high-score
 * row reads it back. A second test captures System.out to see showScores print every record.
 */
package square;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class ScoreTest extends Phone
{
	@Test
	public void aNewHighScoreIsSavedUnderANameAndTheMenuShowsIt() throws Exception
	{
		saveRecord("Ann", "20");
		SquareCanvas game = play();
		endGame(game, 30);
		waitFor(() -> current() instanceof ScoreForm);
		// The game's key repeater thread must stop once ScoreForm replaces the game.
		waitFor(() -> !game.keyRepeater.isAlive());
		assertSame(midlet.saveCommand, softKey("SOFT2"));
		TextField name = (TextField) ((ScoreForm) current()).get(0);
		// An empty name saves nothing, so the store keeps only Ann's record.
		name.setString("");
		press("SOFT2");
		assertEquals(1, records());
		name.setString("Eve");
		press("SOFT2");
		assertEquals(2, records());

		press("SOFT1");
		MainCanvas menu = menu();
		press("DOWN", "DOWN", "SOFT2");
		assertEquals("Eve", get(menu, "playerName"));
		assertEquals("30", get(menu, "highScore"));
	}

	@Test
	public void showScoresListsEverySavedRecord() throws Exception
	{
		saveRecord("Ann", "50");
		saveRecord("Bob", "20");
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		PrintStream out = System.out;
		// System.out is swapped to capture the printout, and put back in finally even if
		// showScores throws.
		System.setOut(new PrintStream(printed, true));
		try {
			new ScoreForm(midlet, true, 0).showScores("store1");
		} finally {
			System.setOut(out);
		}
		assertTrue(printed.toString().contains("Ann 50"));
		assertTrue(printed.toString().contains("Bob 20"));
	}

	private static int records() throws Exception
	{
		RecordStore store = RecordStore.openRecordStore("store1", true);
		int count = store.getNumRecords();
		store.closeRecordStore();
		return count;
	}
}
