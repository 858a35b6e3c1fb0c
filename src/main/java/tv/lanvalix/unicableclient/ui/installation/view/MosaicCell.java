/*
 * Draws a view split along its anti-diagonal into two filled triangles, each held in an inner Cell
 * with its own color, paint and path. Construction gives both cells a color read from a resource.
 * onMeasure copies the spec sizes into both cells and rebuilds both paths, and onDraw paints the
 * upper triangle, then the lower one. Callers recolor one half through getUpperCell or
 * getLowerCell and setColor, which repaints the whole view.
 */
package tv.lanvalix.unicableclient.ui.installation.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import tv.lanvalix.unicableclient.R;
import tv.lanvalix.unicableclient.helper.ResourceHelper;

public class MosaicCell extends View {

    /**
     * Static, so every new instance writes the same resource color here again, and all instances
     * share it.
     */
    public static int DEFAULT_COLOR;

    private Cell upperCell = new Cell();
    private Cell lowerCell = new Cell();

    public class Cell {
        int width;
        int height;
        private int color;
        private Paint paint;
        private Path path;

        public void setColor(int color) {
            this.color = color;

            // A new Paint is built on every call, and invalidate on the outer view makes onDraw
            // run again with it.
            paint = new Paint();
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(this.color);
            invalidate();
        }

        void setPath(Path p) {
            path = p;
        }

        void draw(Canvas canvas) {
            canvas.drawPath(path, paint);
        }

    }

    public MosaicCell(Context context) {
        super(context);
        postCreate();
    }

    public MosaicCell(Context context, AttributeSet attrs) {
        super(context, attrs);
        postCreate();
    }

    public MosaicCell(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        postCreate();
    }

    public MosaicCell(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        postCreate();
    }

    public Cell getUpperCell() {
        return upperCell;
    }

    public Cell getLowerCell() {
        return lowerCell;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // Sizes come straight from the specs, not from the measured dimensions, so both cells
        // cover the same rectangle.
        upperCell.width = MeasureSpec.getSize(widthMeasureSpec);
        lowerCell.width = MeasureSpec.getSize(widthMeasureSpec);

        upperCell.height = MeasureSpec.getSize(heightMeasureSpec);
        lowerCell.height = MeasureSpec.getSize(heightMeasureSpec);

        // Paths are rebuilt on every measure pass, and onDraw relies on them having been built
        // here.
        init();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        upperCell.draw(canvas);
        lowerCell.draw(canvas);
    }

    private void postCreate() {

        DEFAULT_COLOR = new ResourceHelper(getContext())
                .getColorForResource(R.color.colorSelectedBackgroundLight);

        upperCell.setColor(DEFAULT_COLOR);
        lowerCell.setColor(DEFAULT_COLOR);
    }

    // Splits the view diagonally into an upper-left and a lower-right triangle.
    private void init() {

        Path myPath = new Path();
        // The path starts at the origin, so for a 100x60 view the upper triangle is (0,0),
        // (100,0), (0,60). The lower one below is (100,60), (0,60), (100,0), and the two share the
        // edge from (100,0) to (0,60).
        myPath.lineTo(upperCell.width, 0);
        myPath.lineTo(0, upperCell.height);
        myPath.close();
        upperCell.setPath(myPath);

        myPath = new Path();
        myPath.moveTo(lowerCell.width, lowerCell.height);
        myPath.lineTo(0, lowerCell.height);
        myPath.lineTo(lowerCell.width, 0);
        myPath.close();
        lowerCell.setPath(myPath);
    }
}
