/*
 * Plays the falling-block game through the emulated keypad and checks its rules. 2 rotates the
 * three-cell piece, 4 and 6 move it, and 8 drops it. Three or more alike in a line clear, and
 * clears caused by falling blocks raise the multiplier. Each test stages a position by writing
 * SquareCanvas's fields (board, column, row, currentPieces, score), presses a key, then waits on
 * falling to see the outcome. The clear masks show that the piece's cells lie in board column
 * column - 1, rows row - 1 to row + 1, with row 12 as the floor.
 */
package square;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.device.j2se.J2SEButton;

public class GameTest extends Phone
{
	@Test
	public void keysMoveRotateAndDropThePieceAndAHeldKeyRepeats() throws Exception
	{
		SquareCanvas game = play();
		assertTrue(game.falling);
		assertSame(midlet.menuCommand, softKey("SOFT2"));
		// A pause and the platform's resume keep the game on screen.
		MIDletAccess platform = MIDletBridge.getMIDletAccess(midlet);
		platform.pauseApp();
		platform.startApp();
		sync();
		assertSame(game, current());

		// Rotation moves the last colour to the front, so {1, 2, 3} becomes {3, 1, 2}.
		game.currentPieces = new int[] {1, 2, 3};
		press("2");
		assertArrayEquals(new int[] {3, 1, 2}, game.currentPieces);
		press("4", "4", "4");
		assertEquals(1, game.column);

		// Holding RIGHT for 800 ms must step more than once through the repeater, so from column 1
		// the column reaches at least 3 but stays below 6.
		J2SEButton right = hold("RIGHT");
		pause(800);
		release(right);
		int column = game.column;
		assertTrue("repeated", column >= 3 && column < 6);
		// After the release the repeat must stop, so 700 ms later the column is unchanged.
		pause(700);
		assertEquals(column, game.column);

		while (game.column > 2) {
			press("4");
		}
		// Fills board column 2 (game column 3) from row 4 to the floor with alternating colours 1,
		// 2, 1, and so on, so no three alike line up and nothing clears.
		for (int r = 4; r < 13; r++) {
			game.board[2][r] = 1 + r % 2;
		}
		// With row 5 the piece covers rows 4 to 6, which overlap the filled column to its right,
		// so 6 cannot move it.
		game.row = 5;
		press("6");
		assertEquals(2, game.column);

		// Waiting for a gravity step first puts the next step two seconds away at level 0, so only
		// 8's two-row move shows in the count.
		int row = game.row;
		waitFor(() -> game.row != row);
		press("8");
		assertEquals(row + 2, game.row);
	}

	@Test
	public void linesClearTheBlocksAboveFallAndAChainRaisesTheMultiplier() throws Exception
	{
		SquareCanvas game = play();
		int red = 1, yellow = 2, green = 3, blue = 4, pink = 5;
		game.board[0][12] = green;
		game.board[0][11] = red;
		game.board[1][12] = yellow;
		game.board[1][11] = pink;
		game.board[2][12] = blue;
		game.board[2][11] = pink;
		// Three reds in the first column clear at multiplier 1, the pink on top falls beside the
		// other two, and that row clears at multiplier 2: 3 + 3 x 2.
		land(game, 1, 9, pink, red, red);
		assertEquals(9, game.score);
		assertEquals(6, game.clearedCount);
		assertEquals(3, blocks(game));
		assertEquals(green, game.board[0][12]);

		// Red, yellow, red on the floor of board column 4 makes no line of three, so the score
		// stays at 9 and three blocks join the three left before.
		land(game, 5, 11, red, yellow, red);
		assertEquals(9, game.score);
		assertEquals(6, blocks(game));
	}

	@Test
	public void levelRisesAtItsClearedCountAndTheSpecialPieceClearsTheColourBelowIt() throws Exception
	{
		SquareCanvas game = play();
		// The three 1s landed on the floor of board column 0 take the count from 67 to 70 and the
		// level from 0 to 1, and the next piece comes as the special piece {0, 0, 0}.
		game.clearedCount = 67;
		game.board[2][12] = 4;
		game.board[4][12] = 4;
		game.board[5][10] = 4;
		game.board[5][11] = 2;
		game.board[5][12] = 2;
		game.column = 1;
		game.currentPieces = new int[] {1, 1, 1};
		game.row = 11;
		press("8");
		waitFor(() -> game.falling);
		assertEquals(1, game.level);
		assertArrayEquals(new int[] {0, 0, 0}, game.currentPieces);

		// The special piece lands in board column 2 on the colour-4 block at row 12. It clears its
		// own three cells and all three colour-4 cells, so 70 + 6 = 76, leaving only the two 2s in
		// board column 5.
		land(game, 3, 10, 0, 0, 0);
		assertEquals(0, game.board[2][12] + game.board[4][12] + game.board[5][10]);
		assertEquals(2, blocks(game));
		assertEquals(76, game.clearedCount);
	}

	@Test
	public void matchRules() throws Exception
	{
		menu();
		SquareCanvas game = newGame();
		game.currentPieces = new int[] {1, 2, 3};
		// Each line is a list of column, row pairs: a vertical three, a horizontal four, a
		// diagonal and an anti-diagonal.
		int[][] lines = {
			{0, 10, 0, 11, 0, 12},
			{1, 12, 2, 12, 3, 12, 4, 12},
			{0, 0, 1, 1, 2, 2},
			{5, 3, 4, 4, 3, 5},
		};
		for (int[] line : lines) {
			game.board = new int[6][13];
			for (int i = 0; i < line.length; i += 2) {
				game.board[line[i]][line[i + 1]] = 6;
			}
			game.board[5][0] = 6;
			// markMatches returns false when it has marked cells to clear and true when nothing
			// matched. A same-coloured cell at [5][0], not on the line, must stay unmarked.
			assertFalse(game.markMatches());
			for (int i = 0; i < line.length; i += 2) {
				assertTrue(game.clearMask[line[i]][line[i + 1]]);
			}
			assertFalse(game.clearMask[5][0]);
		}

		// Two 1s side by side, a 2 after them and a 1 above that 2 form no line of three, so
		// nothing is marked.
		game.board = new int[6][13];
		game.board[0][12] = 1;
		game.board[1][12] = 1;
		game.board[2][12] = 2;
		game.board[2][11] = 1;
		assertTrue(game.markMatches());

		// The special piece on the floor has no colour below it: only its own cells clear.
		game.currentPieces = new int[] {0, 0, 0};
		game.column = 2;
		game.row = 11;
		assertFalse(game.markMatches());
		assertTrue(game.clearMask[1][10] && game.clearMask[1][11] && game.clearMask[1][12]);
		assertFalse(game.clearMask[0][12] || game.clearMask[2][12]);
	}

	@Test
	public void inGameMenuResumesRestartsTogglesSoundAndOpensHelp() throws Exception
	{
		SquareCanvas game = play();
		press("SOFT2");
		assertTrue(game.menuOpen);
		assertSame(midlet.selectCommand, softKey("SOFT2"));
		press("UP");
		assertEquals(1, game.menuIndex);
		// The in-game menu has items 1 to 4 (继续, 重新开始, sound, help), and DOWN past the fourth
		// wraps to the first.
		press("DOWN", "DOWN", "DOWN");
		assertEquals(4, game.menuIndex);
		press("DOWN");
		assertEquals(1, game.menuIndex);

		// The piece lands while the menu is open; 继续 still goes on to the next piece.
		game.row = 11;
		waitFor(() -> !game.falling);
		press("SOFT2");
		assertFalse(game.menuOpen);
		waitFor(() -> game.falling && game.row == 0);

		// 重新开始 while the landed piece waits to be cleared still goes on to the next piece.
		press("SOFT2", "DOWN");
		game.row = 11;
		waitFor(() -> !game.falling);
		game.score = 30;
		game.level = 3;
		press("SOFT2");
		assertFalse(game.menuOpen);
		assertEquals(0, game.score);
		// Restart sets the level back to 1, not to the 0 that play() set.
		assertEquals(1, game.level);
		assertEquals(0, blocks(game));
		// Waits until row is 0 or more again, that is, until a new piece is in play.
		waitFor(() -> game.row >= 0);

		press("SOFT2", "DOWN", "SOFT2");
		assertFalse(game.soundOn);
		// Toggling sound leaves the menu open on item 3, so one DOWN reaches help.
		press("DOWN", "SOFT2");
		assertTrue(game.helpOpen);
		// In-game help wraps over three pages, so three DOWNs come back to page 1.
		press("DOWN", "DOWN", "DOWN");
		assertEquals(1, game.helpPage);
		press("SOFT2");
		assertFalse(game.helpOpen || game.menuOpen);
		assertSame(midlet.menuCommand, softKey("SOFT2"));
	}

	@Test
	public void gameOverBelowTheHighScoreShowsItsPictureAndReplayStartsAfresh() throws Exception
	{
		saveRecord("Ann", "50");
		SquareCanvas game = play();
		// A score of 50 equal to the stored 50 is not a new high score, so the game-over picture
		// shows instead of ScoreForm.
		endGame(game, 50);
		assertEquals(pixel("/gameover.png", 5, 5), pixel(64, 64));
		assertSame(midlet.replayCommand, softKey("SOFT2"));

		press("SOFT2");
		assertTrue(game.falling);
		assertEquals(0, game.score);
		assertEquals(1, game.level);
		assertEquals(0, blocks(game));
		// The mg.png colour at (20, 64) shows that the game screen is drawn again.
		assertEquals(pixel("/mg.png", 5, 5), pixel(20, 64));
	}

	@Test
	public void exitInTheGameEndsTheMidlet() throws Exception
	{
		menu();
		newGame();
		press("SOFT1");
		assertTrue(ended());
	}

	@Test
	public void keyRepeatStopsForItsOwnKeyOrWhenStopped() throws Exception
	{
		// The repeater calls back from its own thread, which is why the list is synchronized.
		List<Integer> calls = Collections.synchronizedList(new ArrayList<Integer>());
		PollingThread repeater = new PollingThread(calls::add);
		repeater.setDelay(20);
		repeater.start();
		// Key 5 is pending, and acknowledging key 2 must not stop it, so calls keep coming every
		// 20 ms.
		repeater.setPending(5);
		repeater.acknowledge(2);
		waitFor(() -> calls.size() >= 2);
		repeater.acknowledge(5);
		// Acknowledging the pending key stops the repeats. The 60 ms settle lets a call already
		// under way finish before counting.
		pause(60);
		int count = calls.size();
		pause(100);
		assertEquals(count, calls.size());
		// stopPolling must end the thread, which join allows a second for.
		repeater.stopPolling();
		repeater.join(1000);
		assertFalse(repeater.isAlive());
	}

	/** Puts the piece at a column and row, lands it with 8 and waits for the next piece. */
	private void land(SquareCanvas game, int column, int row, int... pieces)
	{
		game.column = column;
		game.currentPieces = pieces;
		game.row = row;
		press("8");
		// falling turns true again only when the next piece is in play, so the asserts that follow
		// see the finished clears.
		waitFor(() -> game.falling);
	}

	private static int blocks(SquareCanvas game)
	{
		// Counts occupied cells, where 0 is an empty cell.
		int count = 0;
		for (int[] column : game.board) {
			for (int cell : column) {
				count += cell > 0 ? 1 : 0;
			}
		}
		return count;
	}
}
