/*
 * Collects a name and e-mail for a finished game and keeps a five-entry high-score table in the
 * record store DX as one UTF string. OK with both fields filled copies them to the MIDlet, then
 * either saves the score and returns to the menu or builds a fresh HighScoreScreen. Cancel returns
 * to the menu without saving. The static loadScores must run before any save, because it creates
 * record 1, which saveScores and saveAnonymous overwrite. Both share the static store handle that
 * closeStore releases.
 */
package game;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class ScoreEntryForm extends Form implements CommandListener {

  private TextField nameField;
  private TextField emailField;
  /**
   * Set through setResult before the form is shown; saveScores inserts this value into the table.
   */
  int score;
  private Command cancelCommand;

  private GameMIDlet midlet;
  private Command okCommand;
  /**
   * False means OK saves at once and goes back to the menu. True hands over to the high-score
   * screen instead, without saving here.
   */
  private boolean continueApp;
  private static RecordStore  rs = null;
  static String scoreString;

  public ScoreEntryForm(GameMIDlet midlet) {

    super("Submit Your Score");
    this.midlet = midlet;

    okCommand =
     new Command("OK", Command.SCREEN, 1);
    cancelCommand =
      new Command("Cancel", Command.CANCEL, 1);

    nameField =
      new TextField("Your name:", "", 15, TextField.ANY);
    emailField =
      new TextField("Email:", "", 30, TextField.ANY);

    nameField.setString(midlet.playerName);
    emailField.setString(midlet.email);

    addCommand(okCommand);
    addCommand(cancelCommand);
    append(nameField);
    append(emailField);
    setCommandListener(this);
  }

  /**
   * Sets whether OK goes on to the high-score screen, and the score to save.
   * @param continueApp
   * @param score
   */

  final void setResult(boolean continueApp, int score) {
    this.continueApp = continueApp;
    this.score = score;
  }

  public final void commandAction(Command c, Displayable s) {
    if (c == okCommand) {

      String name = nameField.getString();
      String email = emailField.getString();
      // If either field is empty, the form stays in place behind a 3-second error alert and
      // nothing is stored.
      if (name.length() == 0 || email.length() == 0) {
        Alert requestAlert = new Alert("ERROR");
        requestAlert.setString("Please fill in your name and e-mail address");
        requestAlert.setType(AlertType.ERROR);
        requestAlert.setTimeout(3000);
        midlet.display.setCurrent(requestAlert);
        return;
      }
      midlet.playerName = name;
      midlet.email = email;

      if (continueApp == false) {
        saveScores();
        midlet.canvas.returnToMenu();
        return;
      }

      midlet.playerName   = nameField.getString();
      midlet.email  = emailField.getString();

      if (midlet.highScoreScreen != null)
      {
        midlet.highScoreScreen.release();
      }
      midlet.highScoreScreen = null;
      // Any earlier screen is released first so only one instance holds its resources. If the new
      // one isn't ready, showScreen(null) is called instead of showing it.
      midlet.highScoreScreen = new HighScoreScreen(midlet);

      if (midlet.highScoreScreen.ready) {
        midlet.display.setCurrent(midlet.highScoreScreen);
      }
      else {
        midlet.showScreen(null);
      }
    }
    else if (c == cancelCommand) {
      midlet.canvas.returnToMenu();
    }
  }

    /**
   * Saves the score under the placeholder name and e-mail "AAA".
   */
  public final void saveAnonymous()
  {
      // Fills both fields with AAA so the name that goes into the table and the stored string is
      // AAA, whatever was typed.
      nameField.setString("AAA");
      emailField.setString("AAA");
        midlet.playerName   = nameField.getString();
        midlet.email  = emailField.getString();
    saveScores();

  }
  private void saveScores()
  {
    // insert the new score into the top five, shifting lower entries down
    int carriedScore = score;
    String carriedName = midlet.playerName;
    for (int i = 0; i < 5; i++) {
      // The strict comparison keeps the earlier entry ahead on a tie. Example: table
      // 50,40,30,20,10 and score 35 become 50,40,35,30,20. The carried 10 drops off after slot 4,
      // and a score at or below every entry changes nothing.
      if (midlet.highScores[i] < carriedScore) {
        int lowerScore = midlet.highScores[i];
        midlet.highScores[i] = carriedScore;
        carriedScore = lowerScore;

        String lowerName = midlet.highScoreNames[i];
        midlet.highScoreNames[i] = carriedName;
        carriedName = lowerName;
      }
    }

    // Record layout: five name/score pairs, with each name ended by @ * ^ ) # in turn and each
    // score by / ~ ( ! %. Then come the player name, & e-mail, $ country and a closing +. The
    // default record in loadScores has the same shape.
    scoreString = midlet.highScoreNames[0] + "@" +  midlet.highScores[0] +
       "/" + midlet.highScoreNames[1] +
       "*" + midlet.highScores[1] +
       "~" + midlet.highScoreNames[2] +
       "^" + midlet.highScores[2] +
       "(" + midlet.highScoreNames[3] +
       ")" + midlet.highScores[3] +
       "!" + midlet.highScoreNames[4] +
       "#" + midlet.highScores[4] +
       "%" + midlet.playerName +
       "&" + midlet.email  +
       "$" + midlet.country  + "+";

      try {
        byte[] buffer = null;

        try {
          // The RMS data store only persists arrays of bytes, we have to convert our data into
          // a byte array and use that
          ByteArrayOutputStream baos = new ByteArrayOutputStream();
          DataOutputStream dos = new DataOutputStream(baos);

          // writeUTF prefixes a two-byte length, so loadScores must read the record back with
          // readUTF.
          dos.writeUTF(scoreString);   // new score

          buffer = baos.toByteArray();
          dos.close();
        }
        catch (IOException ioe) {

          // Pass the exception on up a level
          throw new RecordStoreException();
        }
        rs = RecordStore.openRecordStore("DX", true);

        // setRecord replaces record 1 in place and throws if that record doesn't exist. The
        // handler below only closes the store, so the save is skipped.
        rs.setRecord(1, buffer, 0, buffer.length);
      }
      catch (RecordStoreException rse) {
            System.out.println("xxxxxxxxx");
            closeStore();
            return;
      }

      closeStore();

  }

   /**
    * Loads the score string from the record store, creating a default record when it is empty.
    */
  static void loadScores()
   {
        try // open the databse, if it fails create it...
        {

            // Opening with createIfNecessary true makes the store on first run, so an empty store
            // gets the default record below.
            rs = RecordStore.openRecordStore("DX", true);
            // this means there is nothing there yet.
            if(rs.getNumRecords() == 0)
            {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                DataOutputStream dos = new DataOutputStream(baos);
                try
                {
                    byte[] buffer;
                    try
                    {
                        // The RMS data store only persists arrays of bytes, we have to convert our data into
                        // a byte array and use that
                        scoreString = "A@0/B*0~C^0(D)0!E#0%&$+";
                        dos.writeUTF(scoreString);
                        buffer = baos.toByteArray();
                        dos.close();
                    }
                    catch(IOException ioe)
                    {
                        // Pass the exception on up a level
                        System.out.println(ioe);
                        throw new RecordStoreException();
                    }
                    // The first record added to a new store gets id 1, the id every later
                    // setRecord and getRecord uses.
                    rs.addRecord(buffer, 0, buffer.length);
                }
                catch(RecordStoreException rse)
                {
                    closeStore();
                    System.out.println(rse);
                }
            }
            else
            {
                byte[] buffer = rs.getRecord(1);
                if(buffer != null)
                {
                    try
                    {
                        ByteArrayInputStream bais = new ByteArrayInputStream(buffer);
                        DataInputStream dis = new DataInputStream(bais);
                        // An IOException while reading leaves scoreString as it was.
                        scoreString = dis.readUTF();
                        dis.close();
                        // A stored empty string falls back to the same default table, so callers
                        // get the full layout.
                        if(scoreString.equals("")) {
                   scoreString = "A@0/B*0~C^0(D)0!E#0%&$+";

                         }

                    }
                    catch(IOException ioe)
                    {
                    }
                }
            }
        }
        catch(RecordStoreException rse)
        {
            System.out.println(rse);
        }
    // closeStore nulls the handle, so this second call after an inner failure does nothing.
    closeStore();
   }

    private static void closeStore()
   {
        // The handle is cleared even if closing throws, so the next open starts fresh.
        if(rs != null)
        {
            try
            {
                rs.closeRecordStore();
            }
            catch(RecordStoreException rse) {}
            rs = null;
        }
   }
}
