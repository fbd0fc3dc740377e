/*
 * Splits text into words at single spaces, wraps them greedily into lines of at most 20
 * characters, and draws those lines one below another with the bitmap-font renderer. setText must
 * run before drawLines, which reads the stored lines. The static draw helpers work without an
 * instance.
 */
package game;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import unnamed.GameAssets;

   public final class WrappedText
   {
      private String[] lines;
      private int width;

      public WrappedText(int width, int height)
      {
         this.width = width;
         TextRenderer.load();
      }

   public static void drawText(Graphics g, String str, int x, int y, Image font)
      {
         TextRenderer.drawString(g, str, x, y, GameAssets.letterSpacing, font);
      }

      public static void drawTextCentered(Graphics g, String str, int x, int y, Image font)
      {
         // Shifts x right by half the string's measured width before drawing; drawTextRight below
         // shifts it left by the same amount.
         TextRenderer.drawString(g, str, x + TextRenderer.stringWidth(str) / 2, y, GameAssets.letterSpacing, font);
      }

      public static void drawTextRight(Graphics g, String str, int x, int y, Image font)
      {
         TextRenderer.drawString(g, str, x - TextRenderer.stringWidth(str) / 2, y, GameAssets.letterSpacing, font);
      }

   public final void drawLines(Graphics graphics, final int top, final int lineHeight, Image font)
      {
         for (int i = 0; i < lines.length; i++)
            if ((lines[i]) != null) {
               // Each line is drawn at half the stored width and lineHeight pixels below the
               // previous one. Null entries, including the trailing slot wrapLines leaves, are
               // skipped.
               drawText( graphics, lines[i], width / 2, top + i * lineHeight, font);
            }
      }

   public final void setText(String text, int lineLength)
   {
      final String delim  = " ";

      final Vector vect = new Vector();
      // split the text into words at each space
      int lastDelim = 0;
      // Trace "ab cd": the space at index 2 adds "ab" and moves lastDelim to 3. The next search
      // fails, so the tail "cd" is added after the loop. Two spaces in a row yield an empty word.
      for (int i = text.indexOf(delim); i < text.length() && i != -1; i = text.indexOf(delim, i + delim.length()))
      {
        vect.addElement(text.substring(lastDelim, i));

        lastDelim = i + delim.length();
      }

      vect.addElement(text.substring(lastDelim + 1 - delim.length()));

      String[] words = new String[vect.size()];
      for (int i = 0; i < vect.size(); i++)
         words[i] = (String)vect.elementAt(i);

      lines = wrapLines(words, 20);    // line length in characters

      }

      private static String[] wrapLines(String[] wordArr, int limit)
      {
         String line = "";
         String current = "";

         Vector vect = new Vector();

         for (int i = 0; i < wordArr.length; i++)
         {
            // Greedy fill with limit 20: "the quick brown fox jumps" builds "the quick brown fox"
            // (19 characters). Adding "jumps" would make 25, so that line is stored and "jumps"
            // starts the next one.
            line = current.length() == 0 ? wordArr[i] : current + " " + wordArr[i];
            if (line.length() > limit)
            {
               vect.addElement(current);
               line = wordArr[i];
            }
            current = line;
         }

         vect.addElement(line);

            // One slot more than there are lines, left null; drawLines skips it.
            String[] result = new String[vect.size() + 1];

            for (int j = 0; j < vect.size(); j++)
               result[j] = (String)vect.elementAt(j);
            return result;
         }
   }
