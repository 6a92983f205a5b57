/*
 * Checks that CanvasCompat.saveLayerAlphaCompat opens a layer over a given rectangle and blends
 * what is drawn in it at the given alpha once the layer is restored. Robolectric's native graphics
 * mode lets the test read the pixels back.
 */
package app.canvas;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CanvasCompatTest {
    @Test
    public void drawsTheLayerAtTheGivenAlpha() {
        Bitmap bitmap = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        int count = CanvasCompat.saveLayerAlphaCompat(canvas, 0, 0, 5, 10, 128);
        canvas.drawColor(Color.RED);
        canvas.restoreToCount(count);
        canvas.drawRect(0, 9, 10, 10, new Paint());

        assertEquals(128, Color.alpha(bitmap.getPixel(2, 2)), 1);
        // OR-ing in a full alpha byte compares only the RGB part, which the half alpha leaves red.
        assertEquals(Color.RED, bitmap.getPixel(2, 2) | 0xFF000000);
        // The layer spans x 0 to 5 only, so red never reaches column 7; the rect on row 9 comes
        // after the restore and stays opaque.
        assertEquals(0, bitmap.getPixel(7, 2));
        assertEquals(255, Color.alpha(bitmap.getPixel(2, 9)));
    }
}
