package com.garlalia.openhouse;

import android.graphics.Bitmap;

//utilities class

class Utils {
	public static final String DEBUG_TAG = "oscar";
	
	public static final int FRAGMENT_SEARCH = 0;
	public static final int FRAGMENT_NEARME = 1;
	public static final int FRAGMENT_BYDATE = 2;
	public static final int FRAGMENT_SAVED = 3;
	public static final int FRAGMENT_ITINERARIES = 4;
	public static final int FRAGMENT_ABOUT = 5;
	
	//convert to title case
	public static String toTitleCase(String s) {
		// Only spaces separate words, and all other letters in a word become lower case. Example:
		// "123 MAIN ST" becomes "123 Main St". Empty input returns "".
		String returnString = "";
		boolean newWord = true;
		for(int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if(c==' ') {
				newWord = true;
				returnString += " ";
			} else if(newWord) {
				newWord = false;
				returnString += Character.toString(c).toUpperCase();
			} else
				returnString += Character.toString(c).toLowerCase();
		}
		return returnString;
	}
	
	public static String toSentenceCase(String s) {
		// The first letter after . ! or ? is upper-cased, skipping spaces, and every other letter
		// is lowered. Example: "SOLD. CALL NOW!" becomes "Sold. Call now!".
		String returnString = "";
		boolean newSentence = true;
		for(int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if(c=='.' || c=='!' || c=='?') {
				newSentence = true;
				returnString += c;
			} else if(c==' ')
				returnString += " ";
			else if(newSentence) {
				newSentence = false;
				returnString += Character.toString(c).toUpperCase();
			} else
				returnString += Character.toString(c).toLowerCase();
		}
		return returnString;
	}
	
	//trims uniform borders around an image
	//assumes largely centered photos
	public static Bitmap getCroppedImage(Bitmap src) {
		// The scan moves inward from each edge while the middle pixel of a line matches both of
		// its ends within TOLERANCE. src is recycled unless it is itself returned (nothing to crop),
		// so callers must use only the returned bitmap.
		final double TOLERANCE = 0.1;
		//image height
		final int maxHeight = src.getHeight();
		final int halfHeight = maxHeight / 2;
		
		//image width
		final int maxWidth = src.getWidth();
		final int halfWidth = maxWidth / 2;
		
		//set cropping boundaries; right and bottom hold the resulting width and height
		int top = 0;
		int left = 0;
		int bottom = maxHeight;
		int right = maxWidth;
		
		//left
		for(int x = 0; x < maxWidth - 1; x++) {
			int colorMin = src.getPixel(x, 0);
			int colorMiddle = src.getPixel(x, halfHeight);
			int colorMax = src.getPixel(x, maxHeight - 1);
			if(colorWithinTolerance(colorMiddle, colorMin, TOLERANCE) && colorWithinTolerance(colorMiddle, colorMax, TOLERANCE)) {
				left++;
				right--;
			} else {
				break;
			}
		}

		//right
		for(int x = maxWidth - 1; x > left; x--) {
			int colorMin = src.getPixel(x, 0);
			int colorMiddle = src.getPixel(x, halfHeight);
			int colorMax = src.getPixel(x, maxHeight - 1);
			if(colorWithinTolerance(colorMiddle, colorMin, TOLERANCE) && colorWithinTolerance(colorMiddle, colorMax, TOLERANCE)) {
				right--;
			} else {
				break;
			}
		}
		
		//top
		for(int y = 0; y < maxHeight - 1; y++) {
			int colorMin = src.getPixel(0, y);
			int colorMiddle = src.getPixel(halfWidth, y);
			int colorMax = src.getPixel(maxWidth - 1, y);
			if(colorWithinTolerance(colorMiddle, colorMin, TOLERANCE) && colorWithinTolerance(colorMiddle, colorMax, TOLERANCE)) {
				top++;
				bottom--;
			} else {
				break;
			}
		}
		
		//bottom
		for(int y = maxHeight - 1; y > top; y--) {
			int colorMin = src.getPixel(0, y);
			int colorMiddle = src.getPixel(halfWidth, y);
			int colorMax = src.getPixel(maxWidth - 1, y);
			if(colorWithinTolerance(colorMiddle, colorMin, TOLERANCE) && colorWithinTolerance(colorMiddle, colorMax, TOLERANCE)) {
				bottom--;
			} else {
				break;
			}
		}
	
		Bitmap dest = Bitmap.createBitmap(src, left, top, right, bottom);
		if (dest != src) src.recycle();
		return dest;
	}
	
	//used by getCroppedImage; compares color with tolerance
	private static boolean colorWithinTolerance(int color1, int color2, double tolerance)
    {
        // >>> keeps alpha in 0..255 even when the top bit is set.
        int a1 = ((color1 & 0xff000000) >>> 24);
        int r1 = ((color1 & 0x00ff0000) >>> 16);
        int g1 = ((color1 & 0x0000ff00) >>> 8);
        int b1 = (color1 & 0x000000ff);

        int a2 = ((color2 & 0xff000000) >>> 24);
        int r2 = ((color2 & 0x00ff0000) >>> 16);
        int g2 = ((color2 & 0x0000ff00) >>> 8);
        int b2 = (color2 & 0x000000ff);

        double distance = Math.sqrt((a1 - a2) * (a1 - a2) + (r1 - r2) * (r1 - r2) +
                           (g1 - g2) * (g1 - g2) + (b1 - b2) * (b1 - b2));

        // 510 is the maximum distance between two colors
        // (0,0,0,0 -> 255,255,255,255)
        double percentAway = distance / 510.0d;
        // A tolerance of 0.1 allows a distance up to 51. Grays that differ by 25 in each of r, g
        // and b are sqrt(1875), about 43, apart and match.
        return percentAway <= tolerance;
    }
}
