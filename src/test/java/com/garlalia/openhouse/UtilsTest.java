/*
 * Tests the text and image helpers in Utils: title case and sentence case of feed text, and the
 * cropping of a uniform border from a picture. The crop tests build pictures with framed and check
 * the size, the corner pixel and whether the source bitmap was recycled.
 */
package com.garlalia.openhouse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    @Test
    public void titleCaseStartsEachSpaceSeparatedWord() {
        assertEquals("123 Main St", Utils.toTitleCase("123 MAIN ST"));
        // Only a space starts a word, so letters after an apostrophe or hyphen are lowered, and
        // the double space is kept.
        assertEquals("O'neil  Ave-west", Utils.toTitleCase("o'NEIL  AVE-WEST"));
        assertEquals("", Utils.toTitleCase(""));
    }

    @Test
    public void sentenceCaseStartsEachSentence() {
        assertEquals("Sold. Call now!", Utils.toSentenceCase("SOLD. CALL NOW!"));
        // Each !, ? or . ends a sentence, so the next letter is raised even after several marks or
        // two spaces.
        assertEquals("Big yard!! Pool? Yes.  Garage", Utils.toSentenceCase("BIG YARD!! POOL? YES.  GARAGE"));
        assertEquals("3 beds", Utils.toSentenceCase("3 BEDS"));
    }

    /** A width by height picture of one colour inside a border of another. */
    static Bitmap framed(int width, int height, int border, int inside, int frame) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < width; x++) {
            for (int y = 0; y < height; y++) {
                // A pixel is inside when it lies at least border pixels from each edge; with
                // border 0, every pixel is inside.
                boolean in = x >= border && x < width - border && y >= border && y < height - border;
                bitmap.setPixel(x, y, in ? inside : frame);
            }
        }
        return bitmap;
    }

    @Test
    public void croppingTakesOffAUniformBorder() {
        Bitmap source = framed(20, 10, 2, Color.RED, Color.WHITE);
        Bitmap cropped = Utils.getCroppedImage(source);
        // A 20 by 10 picture with a 2 pixel frame crops to 20 − 2·2 = 16 by 10 − 2·2 = 6.
        assertEquals(16, cropped.getWidth());
        assertEquals(6, cropped.getHeight());
        assertEquals(Color.RED, cropped.getPixel(0, 0));
        // The source is recycled once a cropped copy has been made; it is not recycled when the
        // picture is kept whole.
        assertTrue(source.isRecycled());

        // Shades within the tolerance of each other count as one border colour.
        Bitmap shaded = framed(20, 10, 2, Color.RED, Color.rgb(200, 200, 200));
        // These two corners differ from the frame's 200 by 15 each way, and the crop is still the
        // same 16 wide.
        shaded.setPixel(0, 0, Color.rgb(215, 215, 215));
        shaded.setPixel(19, 9, Color.rgb(185, 185, 185));
        assertEquals(16, Utils.getCroppedImage(shaded).getWidth());

        // A picture with no uniform border is kept whole.
        Bitmap photo = Bitmap.createBitmap(20, 10, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < 20; x++) {
            for (int y = 0; y < 10; y++) {
                // Red rises by 12 per column and green by 25 per row, so no two neighbouring
                // pixels match and no edge is uniform.
                photo.setPixel(x, y, Color.rgb(x * 12, y * 25, 0));
            }
        }
        Bitmap kept = Utils.getCroppedImage(photo);
        assertEquals(20, kept.getWidth());
        assertEquals(10, kept.getHeight());
        assertFalse(kept.isRecycled());

        // A picture of one colour, such as a blank placeholder, keeps a pixel of it.
        Bitmap blank = Utils.getCroppedImage(framed(20, 10, 0, Color.GRAY, Color.GRAY));
        assertEquals(1, blank.getWidth() * blank.getHeight());
        assertEquals(Color.GRAY, blank.getPixel(0, 0));
    }
}
