/*
 * Shows the player's details and score. On Submit it sends them over HTTP and then saves the local
 * top-five table to the DX record store. The first constructor shows a text summary. The second
 * shows an optional image and makes Back reopen a fresh HighScoreScreen when that image was given.
 * Submit switches the form to a waiting message, asks the high-score screen to submit its pending
 * data, and runs submitScore on a new thread that returns to the menu when done. The saved record
 * uses the same string layout as ScoreEntryForm.
 */
package game;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import unnamed.GameAssets;

/**
 * Form that sends the player's score to the online score server and
 * stores the updated local high-score table.
 */
public final class ScoreSubmitForm extends Form implements CommandListener
{
   private Command cancelCommand;
   private Command submitCommand;

   private HighScoreScreen hss;
   private GameMIDlet midlet;
   private int m_iScore;
   private Image m_img;
   private TextField nameField;
   private TextField emailField;
   /**
    * Kept as a field so commandAction can pass it to the high-score screen; it is only assigned
    * inside submitScore.
    */
   private HttpConnection hc;
   private static RecordStore  rs = null;
   private static String scoreString;
   /**
    * True only when the second constructor received a non-null image; it decides what Back does.
    */
   private boolean    m_bWithImg = false;


   public ScoreSubmitForm(GameMIDlet midlet, int score, HighScoreScreen hss)
    {
      super("Submit Your Score");
      this.midlet = midlet;
      this.m_iScore = score;
      this.hss = hss;
      m_bWithImg = false;

      submitCommand = new Command("Submit", Command.SCREEN, 1);
      cancelCommand = new Command("Cancel", Command.CANCEL, 1);

      // Neither constructor appends these fields to the form, so they can't be edited, and Submit
      // reads back the MIDlet's current name and e-mail.
      nameField = new TextField("Your name:", "", 15, TextField.ANY);
      emailField =  new TextField("Email:", "", 30, TextField.ANY);
      nameField.setString(midlet.playerName);
      emailField.setString(midlet.email);

      addCommand(submitCommand);
      addCommand(cancelCommand);

      append("Name:" + midlet.playerName + "\nEmail: " + midlet.email + "\nContrystr: " +  midlet.country + "\nScore: " + score  + "\n");
      setCommandListener(this);
   }
   public ScoreSubmitForm(GameMIDlet midlet, int score, HighScoreScreen hss, Image img)
    {
      super("Submit Your Score");
      this.midlet = midlet;
      this.m_iScore = score;
      this.hss = hss;
      m_img = null;
      if (img != null)
         {
            m_img = img;
            m_bWithImg = true;
         }
      submitCommand = new Command("Submit", Command.SCREEN, 1);
      cancelCommand = new Command("Back", Command.CANCEL, 1);

      nameField = new TextField("Your name:", "", 15, TextField.ANY);
      emailField =  new TextField("Email:", "", 30, TextField.ANY);
      nameField.setString(midlet.playerName);
      emailField.setString(midlet.email);

      addCommand(submitCommand);
      addCommand(cancelCommand);
      if (m_img != null)
         {
            append(m_img);
         }
      setCommandListener(this);
   }
   public final void commandAction(Command c, Displayable s)
   {
      if (c == submitCommand)
         {
            // Removing the items and both commands leaves only the waiting message, so the user
            // can't submit twice while the request runs.
            deleteAll();
            removeCommand(submitCommand);
            removeCommand(cancelCommand);
            setTitle("Message");
            append("Sending...");
            append("\n");
            append("Please waiting...");
            midlet.display.setCurrent(this);
            midlet.playerName  = nameField.getString();
            midlet.email  = emailField.getString();
            try
               {
                  // A failure from the screen's own submit is only printed, so the score request
                  // below still goes ahead.
                  if (hss != null && hss.pending != null)
                     {
                        hss.submit(hc, hss.pending);
                     }
               }
            catch (Exception e)
               {
                  System.out.print(e);
               }
            // the request waits on the network, so it runs apart from the screen's events
            new Thread()
               {
                  public void run()
                  {
                     submitScore();
                     midlet.canvas.returnToMenu();
                     System.gc();
                  }
               }.start();
         }
      else if (c == cancelCommand)
         {
            // Only the image variant goes back to a new high-score screen, releasing the old one
            // first; the plain variant returns to the menu.
            if (m_bWithImg)
               {
                  if (hss != null)
                     {
                        hss.release();
                     }
                  hss = null;
                  hss = new HighScoreScreen(midlet);
                  midlet.display.setCurrent(hss);
               }
            else
               {
                  midlet.canvas.returnToMenu();
               }
         }
   }

   /**
    * Percent-encodes the UTF-8 bytes of s and keeps letters, digits and - _ . ~ unchanged. For
    * example, "a b" becomes "a%20b" and é becomes "%C3%A9". String.valueOf turns null into the
    * text "null" rather than failing.
    */
   private static String encodeParam(String s) throws IOException
   {
      byte[] b = String.valueOf(s).getBytes("UTF-8");
      StringBuffer sb = new StringBuffer(b.length);
      for (int i = 0; i < b.length; i++)
         {
            // Masking with 0xff maps signed bytes to 0–255 so the hex digits come out right; byte
            // 0xC3 would otherwise be negative.
            int c = b[i] & 0xff;
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
                || c == '-' || c == '_' || c == '.' || c == '~')
               {
                  sb.append((char)c);
               }
            else
               {
                  sb.append('%');
                  sb.append("0123456789ABCDEF".charAt(c >> 4));
                  sb.append("0123456789ABCDEF".charAt(c & 0xf));
               }
         }
      return sb.toString();
   }

   private void submitScore()
   {
      append("Please wait while retrieving online scores...");
      try
         {
            StringBuffer url = new StringBuffer("http://www.scores.example/backend/scoresubmission.asp?game=");
            url.append(GameAssets.gameId);
            url.append("&name=");
            // Spaces in the name become underscores before encoding, so "A B" is sent as "A_B"
            // rather than "A%20B".
            url.append(encodeParam(midlet.playerName.replace(' ', '_')));
            url.append("&score=");
            url.append(m_iScore);
            url.append("&series=");
            url.append(GameAssets.series);
            url.append("&email=");
            url.append(encodeParam(midlet.email));
            url.append("&country=");
            url.append(encodeParam(midlet.country));

            hc = (HttpConnection)Connector.open(url.toString());
            // Reading the response code makes the request actually go out. The code itself isn't
            // checked, so any reply counts as success.
            hc.getResponseCode();
            hc.close();
            // On success the waiting text and the Submit command are removed, leaving an empty
            // form until the thread returns to the menu.
            while (size() > 0)
               {
                  delete(size() - 1);
               }
            removeCommand(submitCommand);
         }
      catch (Exception e)
         {
            e.printStackTrace();
            // Any failure, including an unreachable server, replaces the text with a failure
            // notice, but the local save below still runs.
            while (size() >= 1)
               {
                  delete(size() - 1);
               }
            append("Connection Failed\n");
         }
      // insert the new score into the top five, shifting lower entries down
      int carriedScore = m_iScore;
      String carriedName = midlet.playerName;
      // Same top-five insertion as ScoreEntryForm: a strictly higher score takes the slot and
      // pushes the rest down, so 35 inserted into 50,40,30,20,10 gives 50,40,35,30,20.
      for (int i = 0; i < 5; i++)
         {
            if (midlet.highScores[i] < carriedScore)
               {
                  int lowerScore = midlet.highScores[i];
                  midlet.highScores[i] = carriedScore;
                  carriedScore = lowerScore;

                  String lowerName = midlet.highScoreNames[i];
                  midlet.highScoreNames[i] = carriedName;
                  carriedName = lowerName;
               }
         }
      scoreString =
     midlet.highScoreNames[0] + "@" + midlet.highScores[0] +
     "/" + midlet.highScoreNames[1] + "*" + midlet.highScores[1] +
     "~" + midlet.highScoreNames[2] + "^" + midlet.highScores[2] +
     "(" + midlet.highScoreNames[3] + ")" + midlet.highScores[3] +
     "!" + midlet.highScoreNames[4] + "#" + midlet.highScores[4] +
     "%" + midlet.playerName + "&" + midlet.email +
     "$" + midlet.country +
     "+";

      try
         {
            byte[] buffer = null;

            try
               {
                  // The RMS data store only persists arrays of bytes, we have to convert our data into
                  // a byte array and use that
                  ByteArrayOutputStream baos = new ByteArrayOutputStream();
                  DataOutputStream dos = new DataOutputStream(baos);

                  dos.writeUTF(scoreString); // new score

                  buffer = baos.toByteArray();
                  dos.close();
               }
            catch (IOException ioe)
               {
                  throw new RecordStoreException();
               }
            rs = RecordStore.openRecordStore("DX", true);
            // Overwrites record 1, which ScoreEntryForm.loadScores creates on first run. If that
            // record is missing, the RecordStoreException path returns without saving.
            rs.setRecord(1, buffer, 0, buffer.length);
         }
      catch (RecordStoreException rse)
         {
            System.out.println("xxxxxxxxx");
            return;
         }
      finally
         {
            // The finally block closes the store on every path, including the early return above.
            if (rs != null)
               {
                  try
                     {
                        rs.closeRecordStore();
                     }
                  catch (RecordStoreException rse) {}
                  rs = null;
               }
         }
   }
}
