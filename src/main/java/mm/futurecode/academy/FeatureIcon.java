/*
 * Draws a small decorative icon picked by an integer kind: a faint rounded tile in the given
 * color, then an outline figure stroked in the full color on top. All drawing uses a 32-unit grid,
 * so the line helper and the shape calls share one set of coordinates at any pixel size. The one
 * paint switches from fill to stroke between the two layers.
 */
package mm.futurecode.academy;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

final class FeatureIcon extends View {
    private final int kind;
    private final int color;
    /**
     * One paint serves both layers, and onDraw resets its style and color on every pass, so the
     * order of the setters there decides how each layer looks.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

    FeatureIcon(Context context, int kind, int color) {
        super(context);
        this.kind = kind;
        this.color = color;
        // The icon adds no meaning of its own, so accessibility services skip it.
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
    }

    /**
     * Strokes an open polyline through x,y pairs, so points must have an even length of at least
     * two or the indexing runs past the array. Figures that look closed repeat their first point
     * at the end, as kind 0 returns to 10,20.
     */
    private void line(Canvas canvas, float... points) {
        Path path = new Path();
        path.moveTo(points[0], points[1]);
        for (int i = 2; i < points.length; i += 2) path.lineTo(points[i], points[i + 1]);
        canvas.drawPath(path, paint);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.save();
        // Icons are drawn on a 32x32 grid scaled to the view size.
        canvas.scale(getWidth() / 32f, getHeight() / 32f);
        paint.setStyle(Paint.Style.FILL);
        // Keeps the color's RGB and forces alpha to 0x18. For example 0xFF2196F3 becomes
        // 0x182196F3, a faint tile of the same hue.
        paint.setColor(0x18000000 | (color & 0x00FFFFFF));
        canvas.drawRoundRect(0, 0, 32, 32, 9, 9, paint);
        paint.setColor(color);
        paint.setStyle(Paint.Style.STROKE);
        // Stroke width is in grid units and scales with the canvas, so a 64-pixel view draws it
        // about 3.4 pixels wide.
        paint.setStrokeWidth(1.7f);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);

        // Kinds 0 to 9 each have a figure, and any other value, negatives included, falls through
        // to the default circle figure.
        switch (kind) {
            case 0:
                line(canvas, 10, 20, 14, 10, 24, 7, 21, 17, 12, 22, 10, 20);
                canvas.drawCircle(19, 12, 2, paint);
                line(canvas, 9, 23, 7, 25, 8, 21);
                break;
            case 1:
                line(canvas, 17, 6, 19, 12, 25, 14, 19, 16, 17, 22, 15, 16, 9, 14, 15, 12, 17, 6);
                line(canvas, 8, 21, 8, 27); line(canvas, 5, 24, 11, 24);
                break;
            case 2:
                canvas.drawRect(7, 7, 25, 25, paint);
                line(canvas, 7, 13, 25, 13); line(canvas, 16, 13, 16, 25); canvas.drawCircle(10, 10, .5f, paint);
                break;
            case 3:
                line(canvas, 5, 16, 10, 10, 16, 8, 22, 10, 27, 16, 22, 22, 16, 24, 10, 22, 5, 16);
                canvas.drawCircle(16, 16, 4, paint);
                break;
            case 4:
                line(canvas, 6, 11, 6, 25, 26, 25, 26, 10, 16, 10, 13, 7, 6, 7, 6, 11);
                break;
            case 5:
                line(canvas, 20, 7, 16, 11, 20, 15, 25, 10, 25, 16, 21, 19, 17, 19, 9, 27, 5, 23, 13, 15, 13, 10, 16, 7, 20, 7);
                break;
            case 6:
                canvas.drawRoundRect(7, 6, 25, 27, 3, 3, paint);
                line(canvas, 10, 13, 12, 15, 16, 10); line(canvas, 10, 22, 12, 24, 16, 19); line(canvas, 19, 13, 22, 13); line(canvas, 19, 22, 22, 22);
                break;
            case 7:
                canvas.drawRoundRect(5, 7, 27, 23, 4, 4, paint);
                line(canvas, 11, 23, 8, 27, 8, 22); line(canvas, 11, 13, 21, 13); line(canvas, 11, 18, 18, 18);
                break;
            case 8:
                line(canvas, 5, 14, 27, 6, 22, 27, 15, 20, 11, 25, 11, 17, 27, 6);
                break;
            case 9:
                canvas.drawRoundRect(10, 5, 23, 28, 3, 3, paint); line(canvas, 14, 8, 19, 8); canvas.drawCircle(16.5f, 25, .7f, paint);
                break;
            default:
                canvas.drawCircle(16, 16, 10, paint); line(canvas, 12, 12, 15, 10, 19, 11, 20, 14, 16, 17, 16, 19); canvas.drawCircle(16, 23, .5f, paint);
                break;
        }
        canvas.restore();
    }
}
