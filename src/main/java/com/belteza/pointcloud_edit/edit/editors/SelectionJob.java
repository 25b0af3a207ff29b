/*
 * Options for one edit pass. The type field picks the operation, and the public fields carry the
 * colour, intensity, tolerance, spacing, jitter, brightness, contrast and invert settings it
 * reads. colourPoint applies the paint, brightness and contrast types to a point in place.
 */
package com.belteza.pointcloud_edit.edit.editors;

import com.belteza.pointcloud_api.KPoint;

public class SelectionJob {

   public static final int SELECT = 0;

   public static final int UNSELECT = 1;

   public static final int PAINT = 2;

   public static final int BRIGHTNESS = 3;

   public static final int CONTRAST = 4;

   public static final int PATCH = 5;

   public int type = SELECT;

   /**
    * Red, green and blue, plus colour[3] as the paint opacity in percent, from 0 to 100.
    */
   public int[] colour = new int[4];

   public int[] matchColour = new int[4];

   public float matchColourTolerance = 5;

   public int matchIntensity = 0;

   public int paintIntensity = 10;

   public float matchIntensityTolerance = 5;

   public boolean byColour = false;

   public boolean byIntensity = false;

   public double spacing = 0.01f;

   public boolean jitter = true;

   public int brightness = 0;

   public int contrast = 0;

   public boolean invert = false;

   /**
    * Scratch value that each colourPoint call overwrites, channel by channel.
    */
   private double tempColour = 0;

   public SelectionJob() {
   }

   public boolean isSelectType() {
      return type == SELECT || type == UNSELECT;
   }

   /**
    * Only PAINT, BRIGHTNESS and CONTRAST change the point. Any other type leaves it untouched.
    */
   public void colourPoint(KPoint point) {
      if (type == PAINT) {
         // Channels are read unsigned via & 0xff and blended with the paint colour by opacity:
         // colour 200 at 50 percent over 100 gives 200*0.5 + 100*0.5 = 150.
         point.r = (byte) (colour[0] * (colour[3] / 100f) + (point.r & 0xff) * (1 - colour[3] / 100f));
         point.g = (byte) (colour[1] * (colour[3] / 100f) + (point.g & 0xff) * (1 - colour[3] / 100f));
         point.b = (byte) (colour[2] * (colour[3] / 100f) + (point.b & 0xff) * (1 - colour[3] / 100f));

      } else if (type == BRIGHTNESS) {
         // The brightness offset is added and the sum clamped to 0..255, so 250 + 10 gives 255 and
         // 5 - 10 gives 0.
         tempColour = (point.r & 0xff) + brightness;
         tempColour = Math.max(tempColour, 0);
         tempColour = Math.min(tempColour, 255);
         point.r = (byte) tempColour;
         tempColour = (point.g & 0xff) + brightness;
         tempColour = Math.max(tempColour, 0);
         tempColour = Math.min(tempColour, 255);
         point.g = (byte) tempColour;
         tempColour = (point.b & 0xff) + brightness;
         tempColour = Math.max(tempColour, 0);
         tempColour = Math.min(tempColour, 255);
         point.b = (byte) tempColour;

      } else if (type == CONTRAST) {
         tempColour = (point.r & 0xff);
         tempColour /= 255;
         tempColour -= 0.5;
         // Each channel is scaled about mid-grey by (contrast + 100) / 100. Contrast 100 doubles
         // the spread: 191 becomes (0.749 - 0.5) * 2 + 0.5 = 0.998, times 255 gives 254.5, and the
         // cast truncates it to 254. Contrast -100 turns every channel grey.
         tempColour *= (contrast + 100f) / 100;
         tempColour += 0.5;
         tempColour *= 255;
         tempColour = Math.max(tempColour, 0);
         tempColour = Math.min(tempColour, 255);
         point.r = (byte) tempColour;
         tempColour = (point.g & 0xff);
         tempColour /= 255;
         tempColour -= 0.5;
         tempColour *= (contrast + 100f) / 100;
         tempColour += 0.5;
         tempColour *= 255;
         tempColour = Math.max(tempColour, 0);
         tempColour = Math.min(tempColour, 255);
         point.g = (byte) tempColour;
         tempColour = (point.b & 0xff);
         tempColour /= 255;
         tempColour -= 0.5;
         tempColour *= (contrast + 100f) / 100;
         tempColour += 0.5;
         tempColour *= 255;
         tempColour = Math.max(tempColour, 0);
         tempColour = Math.min(tempColour, 255);
         point.b = (byte) tempColour;
      }
   }
}
