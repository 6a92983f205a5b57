/*
 * Runs the sticker, canvas and sign-in code the way an app would and prints what happens instead
 * of asserting anything. A StickerView holding a magenta image is added to a layout, drawn,
 * dragged, drawn again and saved as a PNG. It is then tapped at its top-left corner, where the
 * listener removes it. Every drawing goes through a half-alpha layer, so locate matches pixels on
 * colour alone. Last, it writes an account into the sign-in preferences and reads its email back
 * through GoogleSignInCache.
 */
package example;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Looper;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import app.canvas.CanvasCompat;
import app.signin.GoogleSignInCache;
import app.sticker.StickerView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;

/** The library in use, as an app does it: run with `mvn -q test -Dtest=StickerExample`. It asserts nothing. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StickerExample {
    private static final int COLOR = Color.MAGENTA;

    @Test
    public void run() throws IOException {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout layout = new FrameLayout(activity);
        activity.setContentView(layout);
        StickerView sticker = new StickerView(activity, false);
        layout.addView(sticker);
        // Only onDelete acts: it removes the sticker, the layout's only child, so it prints a
        // count of 0.
        sticker.setOperationListener(new StickerView.OperationListener() {
            public void onDelete() {
                layout.removeView(sticker);
                System.out.println("deleted: the layout holds " + layout.getChildCount() + " views");
            }
            public void onStickerTouched(StickerView s) { }
            public void onBringToFront(StickerView s) { }
        });
        Bitmap image = Bitmap.createBitmap(120, 80, Bitmap.Config.ARGB_8888);
        image.eraseColor(COLOR);
        sticker.setImage(image, 0);
        // Runs the main looper's pending tasks so the layout has a width and height before draw
        // sizes its bitmap from them.
        Shadows.shadowOf(Looper.getMainLooper()).idle();

        Rect placed = locate(draw(layout));
        System.out.println("sticker placed at " + placed);
        sticker.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, placed.centerX(), placed.centerY(), 0));
        sticker.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, placed.centerX() + 40, placed.centerY() + 30, 0));
        sticker.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, placed.centerX() + 40, placed.centerY() + 30, 0));
        Bitmap picture = draw(layout);
        Rect dragged = locate(picture);
        System.out.println("dragged to " + dragged);
        File file = new File("target/example.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("picture at half alpha: " + file.getAbsolutePath());
        // This tap lands near the dragged sticker's top-left corner, the delete spot, and so
        // triggers onDelete.
        sticker.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, dragged.left + 3, dragged.top + 3, 0));

        // Writes the two keys the cache reads: the default id, then the JSON record stored under
        // that id.
        activity.getSharedPreferences("com.google.android.gms.signin", Context.MODE_PRIVATE).edit()
                .putString("defaultGoogleSignInAccount", "1001")
                .putString("googleSignInAccount:1001", "{\"id\":\"1001\",\"email\":\"ana@example.com\",\"displayName\":\"Ana\","
                        + "\"expirationTime\":\"1900000000\",\"obfuscatedIdentifier\":\"ana\",\"grantedScopes\":[\"profile\"]}")
                .commit();
        System.out.println("signed in as " + GoogleSignInCache.getInstance(activity).getDefaultSignInAccount().getEmail());
    }

    /**
     * Renders the whole layout inside a layer at alpha 128 covering the full bitmap, so every
     * drawn pixel comes out half transparent.
     */
    private static Bitmap draw(FrameLayout layout) {
        Bitmap bitmap = Bitmap.createBitmap(layout.getWidth(), layout.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        int count = CanvasCompat.saveLayerAlphaCompat(canvas, 0, 0, bitmap.getWidth(), bitmap.getHeight(), 128);
        layout.draw(canvas);
        canvas.restoreToCount(count);
        return bitmap;
    }

    private static Rect locate(Bitmap bitmap) {
        Rect bounds = new Rect();
        for (int y = 0; y < bitmap.getHeight(); y++) {
            for (int x = 0; x < bitmap.getWidth(); x++) {
                // OR-ing in full alpha ignores the halved alpha, so only the RGB part is compared
                // with COLOR.
                if ((bitmap.getPixel(x, y) | 0xFF000000) == COLOR) bounds.union(x, y, x + 1, y + 1);
            }
        }
        return bounds;
    }
}
