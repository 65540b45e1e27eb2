/*
 * Shows a name field and a score item after a game and writes them to a record store. saveScore
 * appends one record of two UTF strings, the name and then the score text, to the store it is
 * given. commandAction saves to "store1", the store MainCanvas reads high scores from, and on
 * replay restarts the MIDlet through startApp. showScores loads each stored record into the same
 * two items in turn and prints it.
 */
package square;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

public class ScoreForm extends Form
	implements CommandListener
{

	private SquareMIDlet midlet;
	private TextField nameField;
	private boolean soundOn;
	private int score;
	private StringItem scoreItem;

	public ScoreForm(SquareMIDlet owner, boolean soundOn, int score)
	{
		super("Score");
		midlet = owner;
		this.soundOn = soundOn;
		this.score = score;
		// The name field starts with a default entry and accepts up to 30 characters of any kind.
		// The score is held as its decimal text.
		nameField = new TextField("\u59D3\u540D :", "Blockworks", 30, TextField.ANY);
		scoreItem = new StringItem("\u6700\u9AD8\u5206 :", Integer.toString(this.score));
		append(nameField);
		append(scoreItem);
	}

	public void showScores(String storeName)
	{
		try {
			RecordStore recordStore = RecordStore.openRecordStore(storeName, true);
			byte record[];
			ByteArrayInputStream byteStream;
			DataInputStream dataStream;
			System.out.println("Name Score");
			System.out.println("--------------");
			int numRecords = recordStore.getNumRecords();
			// Each record is written into the form's own items, so they end holding the last
			// record read.
			for (int i = 1; i <= numRecords; i++) {
				record = recordStore.getRecord(i);
				byteStream = new ByteArrayInputStream(record);
				dataStream = new DataInputStream(byteStream);
				nameField.setString(dataStream.readUTF());
				scoreItem.setText(dataStream.readUTF());
				System.out.println(nameField.getString() + " " + scoreItem.getText());
			}

			recordStore.closeRecordStore();
		}
		catch (Exception exception) {
			System.out.println(exception);
		}
	}

	public void saveScore(String storeName)
	{
		// An empty name or empty score text skips the save entirely.
		if (scoreItem.getText().length() != 0 && nameField.getString().length() != 0) {
			RecordStore recordStore = null;
			try {
				ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
				DataOutputStream dataStream = new DataOutputStream(byteStream);
				recordStore = RecordStore.openRecordStore(storeName, true);
				dataStream.writeUTF(nameField.getString());
				dataStream.writeUTF(scoreItem.getText());
				// Each save appends a new record and never replaces an earlier one, so a reader
				// that walks ids 1 to the record count ends on the newest.
				recordStore.addRecord(byteStream.toByteArray(), 0, byteStream.size());
				recordStore.closeRecordStore();
			}
			catch (Exception exception) {
				System.out.println(exception);
				// A failed add still closes the store it opened.
				try {
					// If the open itself failed, recordStore is still null, and the exception this
					// close raises is swallowed by the inner catch.
					recordStore.closeRecordStore();
				}
				catch (Exception closeException) { }
			}
		}
	}

	public void commandAction(Command command, Displayable displayable)
	{
		if (command == midlet.saveCommand) {
			saveScore("store1");
		}
		else if (command == midlet.replayExitCommand) {
			// startApp rebuilds the commands and shows a new menu canvas.
			midlet.startApp();
		}
	}
}
