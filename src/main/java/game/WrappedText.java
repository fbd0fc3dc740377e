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
         new TextRenderer();
         TextRenderer.load();
      }

   public static void drawText(Graphics g, String str, int x, int y, Image ext_onutoff)
      {
         TextRenderer.drawString(g, str, x, y, GameAssets.textStyle, ext_onutoff);
      }

      public static void drawTextCentered(Graphics g, String str, int x, int y, Image ext_onutoff)
      {
         TextRenderer.drawString(g, str, x + TextRenderer.stringWidth(str) / 2, y, GameAssets.textStyle, ext_onutoff);
      }

      public static void drawTextRight(Graphics g, String str, int x, int y, Image ext_onutoff)
      {
         TextRenderer.drawString(g, str, x - TextRenderer.stringWidth(str) / 2, y, GameAssets.textStyle, ext_onutoff);
      }

   public final void drawLines(Graphics graphics, final int dx, final int dy, Image ext_on)
      {
         final int gend = lines.length;
         for (int i = 0; i < gend; i++)
            if ((lines[i]) != null) {
               drawText( graphics, lines[i], width / 2, dx + i * dy, ext_on);
            }
      }

   public final void setText(String thetext, int ext_prop)
   {
      final int startIdx = 0;
      final String delim  = " ";

      final Vector vect = new Vector();
      // split the text into words at each space
      int lastDelim = startIdx;
      for (int i = thetext.indexOf(delim); i < thetext.length() && i != -1; i = thetext.indexOf(delim, i + delim.length()))
      {
        vect.addElement(thetext.substring(lastDelim, i));

        lastDelim = i + delim.length();
      }

      vect.addElement(thetext.substring(lastDelim + 1 - delim.length()));

      String[] sarr = new String[vect.size()];
      for (int i = 0; i < vect.size(); i++)
         sarr[i] = (String)vect.elementAt(i);

      lines = wrapLines(sarr, 20);    // line length in characters

      }

      private static String[] wrapLines(String[] wordArr, int limit)
      {
         String s2 = "";
         String s3 = "";

         Vector vect = new Vector();

         for (int i = 0; i < wordArr.length; i++)
         {
            s2 = s3.length() == 0 ? wordArr[i] : s3 + " " + wordArr[i];
            if (s2.length() > limit)
            {
               vect.addElement(s3);
               s2 = wordArr[i];
            }
            s3 = s2;
         }

         vect.addElement(s2);

            String[] s4 = new String[vect.size() + 1];

            for (int j = 0; j < vect.size(); j++)
               s4[j] = (String)vect.elementAt(j);
            return s4;
         }
   }
