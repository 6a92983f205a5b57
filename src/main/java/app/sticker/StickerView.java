package app.sticker;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.widget.ImageView;

import androidx.core.view.MotionEventCompat;

import util.MathUtils;

/**
 * StickerView represents a movable, scalable, rotatable sticker that can be placed on the screen.
 * Handles drawing, transformations and user interactions for the sticker.
 */
public class StickerView  extends ImageView {
    // Interface for observing sticker operations
    public interface OperationListener {
        void onDelete();
        void onStickerTouched(StickerView sticker);
        void onBringToFront(StickerView sticker);
    }

    // Constants for drawing and dimensions
    private static final float SCALE_SENSITIVITY = 0.09F;
    /**
     * Minimum finger spread in pixels to start a pinch and for a pinch step to scale.
     */
    private static final float MIN_SCALE_DELTA = 20.0F;

    // Sticker transformation properties
    private boolean fitOnLoad; // Whether to scale the sticker down when it is loaded
    private boolean multiTouch; // Whether multi-touch gesture is active
    private boolean rotating; // Whether sticker is being rotated
    private boolean dragging; // Whether sticker is being dragged
    private boolean flipped; // Whether the sticker is flipped
    private boolean inEdit; // Whether sticker is in edit mode

    // Interaction variables
    private float lastX; // Last X position for dragging
    private float lastY; // Last Y position for dragging
    private float startAngle; // Starting angle for rotation
    private float lastDistance; // Last distance for scaling
    private float pinchStartDistance; // Starting distance for pinch gesture
    private float minScale; // Minimum scale limit
    private  float maxScale; // Maximum scale limit
    /**
     * Unscaled image width, the denominator of the pinch ratio.
     */
    private float baseWidth; // Original width of sticker
    private int screenWidth; // Device screen width
    private  int screenHeight; // Device screen height
    /**
     * Distance from center to a corner at scale 1. Dragging the corner handle therefore makes
     * distanceToCenter / halfDiagonal track the current scale.
     */
    private double halfDiagonal; // Half of sticker diagonal length

    private PointF center = new PointF(); // Center point of sticker

    // Bitmaps for sticker components
    private Bitmap image;
    private Bitmap topBitmap;
    private Bitmap deleteBitmap;
    private Bitmap flipBitmap;
    private Bitmap resizeBitmap;

    private Paint paint; // Paint for drawing sticker borders
    private Matrix matrix; // Transformation matrix
    private Rect deleteRect; // Clickable area for delete button
    private Rect resizeRect; // Clickable area for resize button
    private Rect flipRect; // Clickable area for flip button
    private Rect topRect; // Clickable area for bring-to-front button

    private OperationListener operationListener; // Listener for sticker operations
    private DisplayMetrics displayMetrics; // Screen metrics

    // Dimensions for buttons and icons
    private int deleteWidth;
    private int deleteHeight;
    private  int resizeWidth;
    private  int resizeHeight;
    private  int flipWidth;
    private  int flipHeight;
    private  int topWidth;
    private  int topHeight;
    private  long startTime;

    public StickerView(Context context) {
        super(context);
        this.fitOnLoad = true; // Default to scaling the sticker down on load
        this.flipped = false;
        this.rotating = false;
        this.inEdit = true;
        this.matrix = new Matrix();
        this.minScale = 0.5F;
        this.maxScale = 1.2F;
        this.baseWidth = 0;
        this.startTime = 0;

        this.init();
    }
    public StickerView(Context context,boolean fit) {
        super(context);
        this.fitOnLoad = fit;
        this.flipped = false;
        this.rotating = false;
        this.inEdit = true;
        this.matrix = new Matrix();
        this.minScale = 0.5F;
        this.maxScale = 1.2F;
        this.baseWidth = 0;
        this.startTime = 0;

        this.init();
    }

    /**
     * Calculate distance from the first touch point to center of sticker
     */
    private float distanceToCenter(MotionEvent event) {
        float dx = event.getX(0) - center.x;
        float dy = event.getY(0) - center.y;
        return (float)Math.hypot(dx, dy);
    }

    // Initialize objects for drawing
    private void init() {
        deleteRect = new Rect();
        resizeRect = new Rect();
        flipRect = new Rect();
        topRect = new Rect();

        // Setup paint for drawing the border
        paint = new Paint();
        paint.setColor(Color.parseColor("#1e87e4"));  // Blue border color
        paint.setAntiAlias(true);
        paint.setDither(true);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2.0F);

        // Get screen dimensions
        displayMetrics = getResources().getDisplayMetrics();
        screenWidth = displayMetrics.widthPixels;
        screenHeight = displayMetrics.heightPixels;
    }



    /**
     * Scale limits come from the image's longer side measured against the screen width. Example:
     * 1080 px screen, 540 px wide image gives minDimension 180 (integer division), minScale 0.333,
     * maxScale 2.
     */
    private void loadIcons() {
        if (image.getWidth() >= image.getHeight()) {
            final float minDimension = (float) (screenWidth / 6);

            // Images smaller than a sixth of the screen width cannot shrink below their own size.
            if (image.getWidth() < (int) minDimension) {
                minScale = 1; // Giữ nguyên nếu quá nhỏ

            } else {
                minScale = 1.0F * minDimension / image.getWidth();
            }

            // Images wider than the screen get maxScale 1, so the resize handle cannot grow them
            // past their own size.
            if (image.getWidth() <= screenWidth) {
                maxScale = 1.0F * screenWidth / image.getWidth(); // Scale lớn nhất

            } else {
                maxScale = 1; // Giữ nguyên nếu quá lớn

            }

        } else {

            // The taller side is compared with screenWidth too, not screenHeight.
            final float minDimension = (float) (screenWidth / 6);
            if (image.getHeight() < (int) minDimension) {
                minScale = 1; // Giữ nguyên nếu quá nhỏ


            } else {
                minScale = 1.0F * minDimension / image.getHeight();

            }

            if (image.getHeight() <= screenWidth) {
                maxScale = 1.0F * screenWidth / image.getHeight(); // Scale lớn nhất

            } else {
                maxScale = 1; // Giữ nguyên nếu quá lớn

            }

        }
        // Load icons

        topBitmap = BitmapFactory.decodeResource(getResources(), com.idealapp.cutpaste.photo.R.mipmap.icon_top_enable);
        deleteBitmap = BitmapFactory.decodeResource(getResources(), com.idealapp.cutpaste.photo.R.mipmap.icon_delete);
        flipBitmap = BitmapFactory.decodeResource(getResources(), com.idealapp.cutpaste.photo.R.mipmap.icon_flip);
        resizeBitmap = BitmapFactory.decodeResource(getResources(), com.idealapp.cutpaste.photo.R.mipmap.icon_resize);

        // Calculate the size of icons
        deleteWidth = (int)(deleteBitmap.getWidth() * 0.7F);
        deleteHeight = (int)(deleteBitmap.getHeight() * 0.7F);
        resizeWidth = (int)(resizeBitmap.getWidth() * 0.7F);
        resizeHeight = (int)(resizeBitmap.getHeight() * 0.7F);
        flipWidth = (int)(flipBitmap.getWidth() * 0.7F);
        flipHeight = (int)(flipBitmap.getHeight() * 0.7F);
        topWidth = (int)(topBitmap.getWidth() * 0.7F);
        topHeight = (int)(topBitmap.getHeight() * 0.7F);
    }

    /**
     * Check if a point is inside the image area
     */
    private boolean isInsideImage(MotionEvent event) {
        // Get transformation matrix values
        float [] values = new float[9];
        matrix.getValues(values);

        // Calculate the position of four corners of the image
        float x1 =  values[0] * 0 + values[1] * 0 + values[2];
        float y1 =  values[3] * 0 + values[4] * 0 + values[5];

        float x2 =  values[0] * image.getWidth() + values[1] * 0 + values[2];
        float y2 =  values[3] * image.getWidth() + values[4] *  0 + values[5];

        float x3 =  values[0] * 0 + values[1] * image.getHeight() + values[2];
        float y3 =  values[3] * 0 + values[4] * image.getHeight() + values[5];

        float x4 =  values[0] * image.getWidth() + values[1] * image.getHeight() + values[2];
        float y4 =  values[3] * image.getWidth() + values[4] * image.getHeight() + values[5];

        // Collect the corners into arrays
        float[] xCorners = new float[4];
        float[] yCorners = new float[4];
        // Corners are stored in perimeter order, not computation order, because isPointInQuad
        // treats consecutive entries as sides.
        xCorners[0] = x1;  // Top-left
        xCorners[1] = x2;  // Top-right
        xCorners[2] = x4;  // Bottom-right
        xCorners[3] = x3;  // Bottom-left

        yCorners[0] = y1;
        yCorners[1] = y2;
        yCorners[2] = y4;
        yCorners[3] = y3;

        // Check if the point is inside the quad formed by these points
        return this.isPointInQuad(xCorners, yCorners, event.getX(0), event.getY(0));
    }

    /**
     * Check if a point is inside a rectangle
     */
    private boolean isInsideRect(MotionEvent event, Rect rect) {
        int left = rect.left;
        int right = rect.right;
        int top = rect.top;
        int bottom = rect.bottom;

        return event.getX(0) >= (float)left && event.getX(0) <= (float)right &&
                event.getY(0) >= (float)top && event.getY(0) <= (float)bottom;
    }

    /**
     * The resize handle hit area is padded by 20 px per side. The same area decides whether a
     * blocked resize ends.
     */
    private boolean isInsideResizeArea(MotionEvent event) {
        int left = this.resizeRect.left - 20;
        int top = this.resizeRect.top - 20;
        int right = this.resizeRect.right + 20;
        int bottom = this.resizeRect.bottom + 20;

        return event.getX(0) >= (float)left && event.getX(0) <= (float)right &&
                event.getY(0) >= (float)top && event.getY(0) <= (float)bottom;
    }

    /**
     * Calculate the center of the image
     */
    private void getImageCenter(PointF center) {
        // The midpoint of opposite mapped corners is the center of any affine-mapped rectangle.
        float[] values = new float[9];
        matrix.getValues(values);

        float x1 = values[0] * 0 + values[1] * 0 + values[2];
        float y1 = values[3] * 0 + values[4] * 0 + values[5];

        float x2 = values[0] * image.getWidth() + values[1] * image.getHeight() + values[2];
        float y2 = values[3] * image.getWidth() + values[4] * image.getHeight() + values[5];

        center.set((x1 + x2) / 2.0F, (y1 + y2) / 2.0F);
    }

    /**
     * Calculate center between image and hold finger
     */
    private void updateCenter(MotionEvent event) {
        // The pivot is the midpoint of the mapped top-left corner and pointer 0. With the finger
        // on the bottom-right handle, that is the image center.
        float[] matrixValues = new float[9];
        matrix.getValues(matrixValues);

        // Get the top-left corner of the image
        float imageLeft = matrixValues[0] * 0 + matrixValues[1] * 0 + matrixValues[2];
        float imageTop = matrixValues[3] * 0 + matrixValues[4] * 0 + matrixValues[5];

        // Add the position of touch point to get center
        float centerX = imageLeft + event.getX(0);
        float centerY = imageTop + event.getY(0);

        center.set(centerX / 2.0F, centerY / 2.0F);
    }

    /**
     * Check if a point is inside a quadrilateral using area calculation
     */
    private boolean isPointInQuad(float[] xPoints, float[] yPoints, float pointX, float pointY) {
        // Calculate lengths of the four sides
        double ab = Math.hypot((double) (xPoints[0] - xPoints[1]), (double) (yPoints[0] - yPoints[1]));
        // ab * bc equals the quad area only while the corners form a rectangle, which rotation,
        // uniform scaling, translation and the horizontal flip all preserve.
        double bc = Math.hypot((double) (xPoints[1] - xPoints[2]), (double) (yPoints[1] - yPoints[2]));
        double cd = Math.hypot((double) (xPoints[3] - xPoints[2]), (double) (yPoints[3] - yPoints[2]));
        double da = Math.hypot((double) (xPoints[0] - xPoints[3]), (double) (yPoints[0] - yPoints[3]));

        // Calculate distances from point to four corners
        double pa = Math.hypot((double) (pointX - xPoints[0]), (double) (pointY - yPoints[0]));
        double pb = Math.hypot((double) (pointX - xPoints[1]), (double) (pointY - yPoints[1]));
        double pc = Math.hypot((double) (pointX - xPoints[2]), (double) (pointY - yPoints[2]));
        double pd = Math.hypot((double) (pointX - xPoints[3]), (double) (pointY - yPoints[3]));

        // Semi-perimeters of the four triangles formed by the point and each side
        double s1 = (ab + pa + pb) / 2.0D;
        // Each triangle area uses Heron's formula sqrt(s(s-a)(s-b)(s-c)). For a point inside, the
        // four triangles tile the quad and their sum equals its area; outside, the sum is larger.
        // The 0.5 tolerance absorbs rounding. A slightly negative product gives NaN, which fails
        // the comparison and counts as outside.
        double s2 = (bc + pb + pc) / 2.0D;
        double s3 = (cd + pc + pd) / 2.0D;
        double s4 = (da + pd + pa) / 2.0D;

        // Calculate the area of the quadrilateral
        double areaQuad = ab * bc;

        // Calculate sum of four triangle areas
        double areaTriangles = Math.sqrt((s1 - ab) * s1 * (s1 - pa) * (s1 - pb)) +
                Math.sqrt((s2 - bc) * s2 * (s2 - pb) * (s2 - pc)) +
                Math.sqrt((s3 - cd) * s3 * (s3 - pc) * (s3 - pd)) +
                Math.sqrt((s4 - da) * s4 * (s4 - pd) * (s4 - pa));

        // If difference is less than threshold, point is inside quad
        return Math.abs(areaQuad - areaTriangles) < 0.5D;
    }

    /**
     * Calculate the angle between touch point and the top-left corner of the sticker
     */
    private float getAngle(MotionEvent event) {
        // Degrees from -180 to 180. Screen y grows downward, so increasing angles turn clockwise.
        float[] matrixValues = new float[9];
        matrix.getValues(matrixValues);

        // Get the top-left corner of the image
        float imageLeft = matrixValues[0] * 0 + matrixValues[1] * 0 + matrixValues[2];
        float imageTop = matrixValues[3] * 0 + matrixValues[4] * 0 + matrixValues[5];

        // Calculate the angle and convert to degrees
        float deltaY = event.getY(0) - imageTop;
        float deltaX = event.getX(0) - imageLeft;
        return (float) Math.toDegrees(Math.atan2(deltaY, deltaX));
    }

    /**
     * Calculate half of the image's diagonal length
     */
    private void updateHalfDiagonal() {
        // Example: a 300 x 400 image gives 250.
        this.halfDiagonal = Math.hypot(image.getWidth(), image.getHeight()) / 2.0;
    }

    /**
     * Calculate the pinch gesture distance
     */
    private float getPinchDistance(MotionEvent event) {
        // Only pointers 0 and 1 are measured. With three or more fingers, 0 is returned and the
        // pinch step leaves scale at 1.
        if (event.getPointerCount() == 2) {
            float deltaX = event.getX(0) - event.getX(1);
            float deltaY = event.getY(0) - event.getY(1);
            return (float) Math.sqrt(deltaX * deltaX + deltaY * deltaY);
        } else {
            return 0.0F; // Return 0 unless exactly 2 fingers are present
        }
    }

    /**
     * Flip the sticker horizontally
     */
    public void flipHorizontal() {
        // Mirroring about the current center keeps the sticker in place. Flipping twice restores
        // the matrix.
        PointF center = new PointF();
        getImageCenter(center);
        matrix.postScale(-1.0F, 1.0F, center.x, center.y);
        this.flipped = !this.flipped; // Toggle flip state
        invalidate();
    }

    /**
     * Load image and position it on screen
     */
    public void setImage(Bitmap mBitmap, int widthHeight) {
        // The matrix is reset, so earlier moves, rotations and flips are discarded. Limits and
        // icons must be loaded before the placement below, which reads minScale and maxScale.
        matrix.reset();
        image = mBitmap;
        updateHalfDiagonal();
        loadIcons();

        // Get size of image
        int imageWidth = image.getWidth();
        int imageHeight = image.getHeight();
        baseWidth = imageWidth; // Save base width for scaling
        if (!fitOnLoad) {
            // Place at random position
            float deltaX = MathUtils.randomInt(0, Math.abs(screenWidth - imageWidth));
            // The vertical bound is half the screen width, e.g. 540 on a 1080 px wide screen.
            float deltaY = MathUtils.randomInt(0, Math.abs(screenWidth - screenWidth / 2));
            matrix.postTranslate(deltaX, deltaY);
        } else {
            // Scale image smaller
            float scale = (minScale + maxScale) / 6.0F;
            matrix.postScale(scale, scale, imageWidth / 2, imageHeight / 2);

            // Place at random position
            float deltaX = MathUtils.randomInt(imageWidth, Math.abs(screenWidth - imageWidth));
            float deltaY = MathUtils.randomInt(imageWidth, Math.abs(screenWidth - screenWidth / 2));
            matrix.postTranslate(deltaX, deltaY);
        }

        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Nothing is drawn until setImage has been called.
        if (image != null) {
            // Get transformation matrix values
            float[] values = new float[9];
            matrix.getValues(values);

            // Calculate the position of the four corners
            float deleteX  = values[0] * 0 + values[1] * 0 + values[2]; // Top-left corner for delete
            float deleteY  = values[3] * 0 + values[4] * 0 + values[5];

            float topX = values[0] * image.getWidth() + values[1] * 0 + values[2]; // Top-right corner for bring-to-front
            float topY =  values[3] * image.getWidth() + values[4] * 0 + values[5];

            float flipX = values[0] * 0 + values[1] * image.getHeight() + values[2]; // Bottom-left corner for flip
            float flipY = values[3] * 0 + values[4] * image.getHeight() + values[5];

            float resizeX = values[0] * image.getWidth() + values[1] * image.getHeight() + values[2]; // Bottom-right corner for resize
            float resizeY =  values[3] * image.getWidth() + values[4] * image.getHeight() + values[5];

            // Save canvas state
            canvas.save();

            // Draw the sticker image with transformations applied
            canvas.drawBitmap(image, matrix, null);

            // Update topRect with the position for the bring-to-front button
            topRect.left = (int) (topX - deleteWidth / 2);
            // Hit rectangles are rebuilt only in onDraw, so touch tests use the handle positions
            // of the last drawn frame.
            topRect.right = (int) (topX + deleteWidth / 2);
            topRect.top = (int) (topY - deleteHeight / 2);
            topRect.bottom = (int) (topY + deleteHeight / 2);

            // Update resizeRect with the position for the resize button
            resizeRect.left = (int) (resizeX - resizeWidth / 2);
            resizeRect.right = (int) (resizeX + resizeWidth / 2);
            resizeRect.top = (int) (resizeY - resizeHeight / 2);
            resizeRect.bottom = (int) (resizeY + resizeHeight / 2);

            // Update deleteRect with the position for the delete button
            deleteRect.left = (int) (deleteX - flipWidth / 2);
            deleteRect.right = (int) (deleteX + flipWidth / 2);
            deleteRect.top = (int) (deleteY - flipHeight / 2);
            deleteRect.bottom = (int) (deleteY + flipHeight / 2);

            // Update flipRect with the position for the flip button
            flipRect.left = (int) (flipX - topWidth / 2);
            flipRect.right = (int) (flipX + topWidth / 2);
            flipRect.top = (int) (flipY - topHeight / 2);
            flipRect.bottom = (int) (flipY + topHeight / 2);

            // Draw borders and control icons when in edit mode
            if (inEdit) {
                // Draw border lines connecting the corner points
                canvas.drawLine(deleteX, deleteY, topX, topY, paint);
                canvas.drawLine(topX, topY, resizeX, resizeY, paint);
                canvas.drawLine(flipX, flipY, resizeX, resizeY, paint);
                canvas.drawLine(flipX, flipY, deleteX, deleteY, paint);

                // Draw control icons (resize, delete)
                canvas.drawBitmap(resizeBitmap, null, resizeRect, null);
                canvas.drawBitmap(deleteBitmap, null, deleteRect, null);
            }

            // Restore canvas state
            canvas.restore();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Get the action masked from the event
        int action = MotionEventCompat.getActionMasked(event);
        // Only a DOWN that misses every handle and the image returns false, which makes Android
        // send the rest of that gesture elsewhere. Every other event is consumed.
        boolean consumed = true;
        float scale;

        // Handle different touch actions
        if (action == MotionEvent.ACTION_DOWN) {
            // Check if delete button was touched
            if (isInsideRect(event, deleteRect)) {
                // This view does not remove itself; it only calls onDelete.
                if (operationListener != null) {
                    operationListener.onDelete();
                }
            } else if (isInsideResizeArea(event)) {
                // Check if resize/rotate area was touched
                rotating = true;
                // Angle, pivot and distance are captured together, so an unmoved finger produces
                // no rotation and scale 1.
                startAngle = getAngle(event);
                updateCenter(event);
                lastDistance = distanceToCenter(event);
            } else if (isInsideRect(event, flipRect)) {
                // Check if flip button was touched
                flipHorizontal();
            } else if (isInsideRect(event, topRect)) {
                // Check if bring-to-front button was touched
                bringToFront();
                // View.bringToFront reorders this view within its parent before the listener is
                // told.
                if (operationListener != null) {
                    operationListener.onBringToFront(this);
                }
            } else if (isInsideImage(event)) {
                // Check if image area was touched for dragging
                dragging = true;
                lastX = event.getX(0);
                lastY = event.getY(0);
            } else {
                consumed = false; // Touch was outside sticker
            }
        } else if (action != MotionEvent.ACTION_UP && action != MotionEvent.ACTION_CANCEL) {
            if (action == MotionEvent.ACTION_MOVE) {
                if (!multiTouch) {
                    if (rotating) {
                        // Handle rotation and scaling for corner resize handle
                        matrix.postRotate((getAngle(event) - startAngle) * 2.0F, center.x, center.y);
                        // Re-read after the rotation moved the top-left corner, so each MOVE
                        // applies only its own increment.
                        startAngle = getAngle(event);
                        scale = distanceToCenter(event) / lastDistance;

                        // Apply scaling with limits
                        float finalScale = 1.0F;
                        // A step is dropped when it would shrink below minScale or grow past
                        // maxScale, with distance / halfDiagonal standing for the current scale;
                        // steps back toward the range always pass. Example: halfDiagonal 250 and
                        // distance 100 give 0.4, so with minScale 0.5 only growth is applied.
                        // lastDistance advances only on accepted steps.
                        if (!(distanceToCenter(event) / halfDiagonal <= minScale && scale < 1.0F) &&
                                !(distanceToCenter(event) / halfDiagonal >= maxScale && scale > 1.0F)) {
                            lastDistance = distanceToCenter(event);
                            finalScale = scale;
                        } else if (!isInsideResizeArea(event)) {
                            rotating = false;
                        }

                        matrix.postScale(finalScale, finalScale, center.x, center.y);
                        invalidate();
                    } else if (dragging) {
                        // Handle dragging
                        float xPos = event.getX(0);
                        float yPos = event.getY(0);
                        matrix.postTranslate(xPos - lastX, yPos - lastY);
                        lastX = xPos;
                        lastY = yPos;
                        invalidate();
                    }
                } else {
                    // Handle pinch-to-zoom
                    float pinchDistance = getPinchDistance(event);
                    scale = 1.0F;

                    if (pinchDistance != 0.0F && pinchDistance >= MIN_SCALE_DELTA) {
                        // The spread ratio is damped by SCALE_SENSITIVITY and applied again on
                        // every MOVE against the fixed starting spread, so holding a wide spread
                        // keeps growing the sticker. Example: start 200 px, now 300 px gives 1 +
                        // 0.5 * 0.09 = 1.045 per event.
                        scale = 1.0F + (pinchDistance / pinchStartDistance - 1.0F) * SCALE_SENSITIVITY;
                    }

                    // Calculate current scale ratio
                    float currentRatio = (float) Math.abs(flipRect.left - resizeRect.left) * scale / baseWidth;

                    // Apply scaling with limits, keep the size when beyond them
                    float finalScale = 1.0F;
                    // currentRatio is the horizontal span between the flip and resize rectangles
                    // times the pending scale, over baseWidth. Example: 270 px, scale 1.045,
                    // baseWidth 540 gives about 0.52. Out of range, the step is dropped, not
                    // clamped.
                    if (!(currentRatio <= minScale && scale < 1.0F) &&
                            !(currentRatio >= maxScale && scale > 1.0F)) {
                        lastDistance = distanceToCenter(event);
                        finalScale = scale; // Apply calculated scale
                    }

                    matrix.postScale(finalScale, finalScale, center.x, center.y);
                    invalidate();
                }
            } else if (action == MotionEvent.ACTION_POINTER_DOWN) {
                // Handle second finger down for multi-touch
                if (getPinchDistance(event) > MIN_SCALE_DELTA) {
                    pinchStartDistance = getPinchDistance(event);
                    multiTouch = true;
                    updateCenter(event);
                } else {
                    multiTouch = false;
                }
                dragging = false;
                rotating = false;
            }
        } else {
            // Reset all interaction states
            rotating = false;
            // UP and CANCEL end every gesture without applying a transform.
            dragging = false;
            multiTouch = false;
        }

        // Notify listener when sticker is touched
        if (consumed && operationListener != null) {
            // Fires for every consumed event, so listeners get many calls per gesture.
            operationListener.onStickerTouched(this);
        }

        return consumed;
    }

    @Override
    public void setImageResource(int resId) {
        // Resource images go through setImage for matrix, limits and icons; ImageView's own
        // drawable is never set.
        Bitmap mBitmap = BitmapFactory.decodeResource(getResources(), resId);
        setImage(mBitmap, 0);
    }

    public void setInEdit(boolean editMode) {
        // Affects drawing only; touch handling ignores inEdit, so hidden handles still react.
        inEdit = editMode;
        invalidate();
    }

    public void setOperationListener(OperationListener listener) {
        operationListener = listener;
    }
}
