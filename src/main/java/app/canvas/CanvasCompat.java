package app.canvas;

import android.graphics.Canvas;
import android.os.Build;

public class CanvasCompat {
    public static int saveLayerAlphaCompat(Canvas canvas, float bounds0, float bounds1, float bounds2, float bounds3, int alpha) {
        if (Build.VERSION.SDK_INT > 21) {
            return canvas.saveLayerAlpha(bounds0, bounds1, bounds2, bounds3, alpha);
        }
        return canvas.saveLayerAlpha(bounds0, bounds1, bounds2, bounds3, alpha, 31);
    }
}
