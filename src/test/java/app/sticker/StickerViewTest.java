/*
 * Drives a StickerView inside a FrameLayout with synthetic touch events and checks each outcome by
 * drawing the view into a bitmap and locating pixels of known colours. The 120 by 80 image is cyan
 * on its left half and magenta on its right, so the colour bounds show position, size and whether
 * the image is mirrored. Listener callbacks are recorded as strings in calls, so tests can check
 * which operations a touch fired and in what order. Touch points are taken from the drawn bounds,
 * so no test depends on where the view first places the image.
 */
package app.sticker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.idealapp.cutpaste.photo.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StickerViewTest {
    /**
     * The two halves get distinct colours, so the side each one lands on shows a horizontal flip.
     */
    private static final int LEFT_COLOR = Color.CYAN;
    private static final int RIGHT_COLOR = Color.MAGENTA;
    /**
     * Margin drawn around the view's area so that icons past the image edge, or a moved sticker,
     * still fall inside the bitmap at negative view coordinates.
     */
    private static final int OFFSET = 400;

    private Activity activity;
    private FrameLayout layout;
    private StickerView sticker;
    /**
     * JUnit builds a new instance for each test, so every test starts with an empty list.
     */
    private final List<String> calls = new ArrayList<>();

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        layout = new FrameLayout(activity);
        activity.setContentView(layout);
        // With false, the image is placed at its own size, as placesTheImageAtFullSizeOrFitted
        // checks; the one-argument constructor scales it instead.
        sticker = new StickerView(activity, false);
        layout.addView(sticker);
        // A second child after the sticker, so bringing the sticker to front has a visible effect:
        // it must become the last child.
        layout.addView(new View(activity));
        sticker.setOperationListener(new StickerView.OperationListener() {
            public void onDelete() { calls.add("delete"); }
            public void onStickerTouched(StickerView s) { calls.add("touched"); }
            public void onBringToFront(StickerView s) { calls.add(s == sticker ? "front" : "front of another"); }
        });
        // Magenta fills the whole bitmap, then the 60-column clip limits the cyan fill to the left
        // half.
        Bitmap image = bitmapOf(120, 80, RIGHT_COLOR);
        Canvas left = new Canvas(image);
        left.clipRect(0, 0, 60, 80);
        left.drawColor(LEFT_COLOR);
        sticker.setImage(image, 0);
    }

    /** Draws the view and returns the bounds of its pixels of the given colour, in the view's coordinates. */
    private static Rect find(StickerView view, int color) {
        // Covers a 320 by 470 area of view coordinates plus OFFSET on every side.
        Bitmap bitmap = Bitmap.createBitmap(2 * OFFSET + 320, 2 * OFFSET + 470, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.translate(OFFSET, OFFSET);
        view.draw(canvas);
        int width = bitmap.getWidth();
        int[] pixels = new int[width * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, bitmap.getHeight());
        Rect bounds = new Rect();
        // Index i is column i % width and row i / width; subtracting OFFSET gives view
        // coordinates. With width 1120, i = 1120 × 410 + 415 is view point (15, 10). Only exact
        // colour matches count, so edge pixels blended with another colour are left out.
        for (int i = 0; i < pixels.length; i++) {
            if (pixels[i] == color) {
                bounds.union(i % width - OFFSET, i / width - OFFSET, i % width - OFFSET + 1, i / width - OFFSET + 1);
            }
        }
        return bounds;
    }

    /**
     * Bounds of the whole image, both halves together.
     */
    private Rect find() {
        Rect bounds = find(sticker, LEFT_COLOR);
        bounds.union(find(sticker, RIGHT_COLOR));
        return bounds;
    }

    /**
     * Feeds one single-pointer event straight to the view and reports whether it was consumed.
     */
    private boolean touch(int action, float x, float y) {
        MotionEvent event = MotionEvent.obtain(0, 0, action, x, y, 0);
        boolean consumed = sticker.onTouchEvent(event);
        event.recycle();
        return consumed;
    }

    @Test
    public void placesTheImageAtFullSizeOrFitted() {
        Rect full = find();
        assertEquals(120, full.width(), 3);
        assertEquals(80, full.height(), 3);
        assertTrue(full.left >= 0 && full.right <= 320 && full.top >= 0 && full.bottom <= 470);

        StickerView fitted = new StickerView(activity);
        // Integer division makes 320 / 6 equal 53, so the expected width is 200 × (0.265 + 1.6) /
        // 6, about 62 pixels.
        fitted.setImage(bitmapOf(200, 100, LEFT_COLOR), 0);
        // (minScale + maxScale) / 6 with minScale = (320 / 6) / 200 and maxScale = 320 / 200
        assertEquals(200 * (320 / 6 / 200F + 1.6F) / 6, find(fitted, LEFT_COLOR).width(), 3);

        StickerView icon = new StickerView(activity, false);
        icon.setImageResource(R.mipmap.icon_flip);
        // The icon is measured by the pixels of one colour it contains.
        assertEquals(64, find(icon, Color.rgb(253, 216, 53)).width(), 3);
    }

    @Test
    public void dragMovesTheStickerByTheFingersPath() {
        Rect start = find();
        assertTrue(touch(MotionEvent.ACTION_DOWN, start.centerX(), start.centerY()));
        assertTrue(touch(MotionEvent.ACTION_MOVE, start.centerX() + 30, start.centerY() + 20));
        assertTrue(touch(MotionEvent.ACTION_UP, start.centerX() + 30, start.centerY() + 20));

        Rect moved = new Rect(start);
        moved.offset(30, 20);
        assertEquals(moved, find());
        // Each of the three events fires onStickerTouched once, and no other callback fires.
        assertEquals(List.of("touched", "touched", "touched"), calls);
    }

    @Test
    public void cornerTapsDeleteAndBringToFront() {
        Rect start = find();
        touch(MotionEvent.ACTION_DOWN, start.left + 3, start.top + 3);
        // A tap on the top-left corner deletes before it reports the touch.
        assertEquals(List.of("delete", "touched"), calls);

        calls.clear();
        touch(MotionEvent.ACTION_DOWN, start.right - 3, start.top + 3);
        // The sticker was the first child and is now the last one.
        assertSame(sticker, layout.getChildAt(layout.getChildCount() - 1));
        assertEquals(List.of("front", "touched"), calls);
    }

    @Test
    public void flipMirrorsTheSticker() {
        Rect start = find();
        // A tap on the bottom-left corner mirrors the image in place: the bounds stay the same,
        // but magenta now starts at the left edge.
        touch(MotionEvent.ACTION_DOWN, start.left + 3, start.bottom - 3);
        assertEquals(start, find());
        assertEquals(start.left, find(sticker, RIGHT_COLOR).left, 1);

        sticker.flipHorizontal();
        // A second flip undoes the first, so cyan is back on the left.
        assertEquals(start.left, find(sticker, LEFT_COLOR).left, 1);
    }

    @Test
    public void cornerHandleResizesUpToTheLargestScaleAndTurns() {
        Rect start = find();
        touch(MotionEvent.ACTION_DOWN, start.right, start.bottom);
        // The move (12, 8) follows the image's 3:2 diagonal, so the centre-to-corner vector goes
        // from (60, 40) to (72, 48), a scale of 1.2 and a width of 144.
        touch(MotionEvent.ACTION_MOVE, start.right + 12, start.bottom + 8);
        assertEquals(144, find().width(), 3);
        // further out along the diagonal, it grows no more than its largest scale, 320 / 120
        for (int step = 2; step <= 20; step++) {
            // By step 20, the pointer lies far enough out that an uncapped scale would exceed 320
            // pixels of width.
            touch(MotionEvent.ACTION_MOVE, start.right + 12 * step, start.bottom + 8 * step);
        }
        assertTrue(find().width() > 290 && find().width() <= 323);
        // Lifting the finger ends the gesture, so the next press starts a new one.
        touch(MotionEvent.ACTION_UP, 0, 0);

        Rect grown = find();
        touch(MotionEvent.ACTION_DOWN, grown.right, grown.bottom);
        // Moving the corner off the diagonal rotates the image, so its bounding box loses the 2:3
        // height-to-width ratio.
        touch(MotionEvent.ACTION_MOVE, grown.right - 30, grown.bottom + 45);
        Rect turned = find();
        assertNotEquals(2 / 3F, turned.height() / (float) turned.width(), 0.1F);
    }

    @Test
    public void pinchEnlargesTheSticker() {
        Rect start = find();
        touch(MotionEvent.ACTION_DOWN, start.centerX(), start.centerY());
        // Second finger goes down: ACTION_POINTER_DOWN with pointer index 1 packed above
        // ACTION_POINTER_INDEX_SHIFT.
        twoFingers(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), start, 30);
        // Spreading the fingers from 30 to 90 pixels triples their distance, which the formula
        // below turns into a factor of 1.18, about 142 pixels wide.
        twoFingers(MotionEvent.ACTION_MOVE, start, 90);
        // 1 + (90 / 30 - 1) * 0.09
        assertEquals(120 * 1.18F, find().width(), 3);
    }

    /**
     * Builds a two-pointer event: pointer 0 at the start centre and pointer 1 the given distance
     * to its right on the same row.
     */
    private void twoFingers(int action, Rect start, int apart) {
        MotionEvent.PointerProperties[] properties = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        for (int i = 0; i < 2; i++) {
            properties[i].id = i;
            coords[i].x = start.centerX() + i * apart;
            coords[i].y = start.centerY();
        }
        // Remaining arguments are pointer count 2, meta state, button state, x and y precision of
        // 1, device id, edge flags, source and flags.
        MotionEvent event = MotionEvent.obtain(0, 0, action, 2, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
        sticker.onTouchEvent(event);
        event.recycle();
    }

    @Test
    public void touchOutsideIsNotConsumed() {
        Rect start = find();
        // A point 100 pixels below the image is outside it: the event is not consumed and no
        // callback fires.
        assertFalse(touch(MotionEvent.ACTION_DOWN, start.centerX(), start.bottom + 100));
        assertEquals(List.of(), calls);
    }

    @Test
    public void editModeDrawsTheFrameAndIcons() {
        Rect start = find();
        // In edit mode, the delete icon's colour covers the top-left corner and the resize icon's
        // colour covers the bottom-right corner.
        int delete = Color.rgb(229, 57, 53);
        int resize = Color.rgb(67, 160, 71);
        assertTrue(find(sticker, delete).contains(start.left, start.top));
        assertTrue(find(sticker, resize).contains(start.right, start.bottom));

        sticker.setInEdit(false);
        assertTrue(find(sticker, delete).isEmpty());
        assertTrue(find(sticker, resize).isEmpty());
        // Out of edit mode there are no icons, and the image's colours reach one pixel further on
        // every side.
        assertEquals(new Rect(start.left - 1, start.top - 1, start.right + 1, start.bottom + 1), find());

        // Returning to edit mode restores both the original bounds and the icons.
        sticker.setInEdit(true);
        assertEquals(start, find());
        assertFalse(find(sticker, delete).isEmpty());
    }

    private static Bitmap bitmapOf(int width, int height, int color) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        return bitmap;
    }
}
