/*
 * A square 16x16 dot-matrix drawing view. Each Grid cell holds its column and row, its on-screen
 * box and its colour. onMeasure forces a square size, updateLayout derives the cell size and
 * offsets and positions every cell, and onDraw paints one circle per cell. A touch-down paints the
 * cell under the finger, and each move paints every cell that the segment from the previous point
 * crosses, in the colour chosen by the paint mode. getImageContent and setImageContent convert the
 * grid to and from 768 RGB bytes in row order, and erase-colour changes are applied later through
 * a Handler that recolours erased cells.
 */
package com.fennetec.supertshirt16library.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.fennetec.supertshirt16library.ByteBuilder;
import com.fennetec.supertshirt16library.Logger;

import java.util.ArrayList;
import java.util.List;

public class PaintView extends View {

    private static final String TAG = PaintView.class.getSimpleName();

    public PaintView(Context context) {
        this(context, null);
    }

    public PaintView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    Context context;

    /**
     * Cells are created before any size is known; their coordinates stay zero until onMeasure
     * triggers updateLayout.
     */
    public PaintView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        resetGrids();
        initPaint();
    }

    /**
     * One dot: posX is the column and posY the row, left/top/right/bottom bound a square of side
     * cellSize around the centre, and color is what drawGrids paints.
     */
    private class Grid {
        public final int posX;
        public final int posY;
        public int left;
        public int top;
        public int right;
        public int bottom;
        private int centerX;
        private int centerY;
        public int color;

        /**
         * 是否被橡皮擦擦除
         */
        public boolean isErased = false;

        public Grid(int x, int y) {
            posX = x;
            posY = y;
        }

        public Grid(int x, int y, int centerX, int centerY) {
            posX = x;
            posY = y;
            setCenter(centerX, centerY);
        }

        public int getCenterX() {
            return centerX;
        }

        public int getCenterY() {
            return centerY;
        }

        /**
         * Reads the outer cellSize at call time, so it must run after updateLayout has set it.
         * With cellSize 30 and centre (45, 45) the box is 30..60, while an odd size such as 31
         * still gives half-width 15.
         */
        public void setCenter(int centerX, int centerY) {
            this.centerX = centerX;
            this.centerY = centerY;
            int w = cellSize / 2;
            left = centerX - w;
            right = centerX + w;
            top = centerY - w;
            bottom = centerY + w;
        }

        public int getLeft() {
            return left;
        }

        public int getTop() {
            return top;
        }

        public int getRight() {
            return right;
        }

        public int getBottom() {
            return bottom;
        }

        /**
         * Vertical and horizontal segments are tested only against the cell's x or y span. Other
         * lines count as crossing when their y at the left or right edge lies between top and
         * bottom, or their x at the top edge lies between left and right. The segment is treated
         * as an infinite line.
         */
        public boolean isCrossedByLine(float x1, float y1, float x2, float y2) {
            // Vertical and horizontal lines are handled first, because solveLineY divides by x2 -
            // x1. (x1 - left) * (x1 - right) <= 0 holds exactly when x1 lies within [left, right].
            if (x1 == x2) {
                if ((x1 - left) * (x1 - right) <= 0) {
                    return true;
                } else {
                    return false;
                }
            }
            if (y1 == y2) {
                if ((y1 - top) * (y1 - bottom) <= 0) {
                    return true;
                } else {
                    return false;
                }
            }
            // Each value is an edge's y minus the line's y at a corner x, so a product <= 0
            // between two corners of one edge means the line meets that edge. The pairs cover the
            // left edge, the top edge and the right edge in turn.
            float y0l = PaintView.solveLineY(x1, x2, y1, y2, left, top);
            float y0r = PaintView.solveLineY(x1, x2, y1, y2, right, top);
            float y3l = PaintView.solveLineY(x1, x2, y1, y2, left, bottom);
            float y3r = PaintView.solveLineY(x1, x2, y1, y2, right, bottom);

            if (y0l * y3l <= 0 || y0l * y0r <= 0) {
                return true;
            } else if (y0r * y3r <= 0) {
                return true;
            } else {
                return false;
            }
        }

        public boolean isTheSame(Grid grid) {
            if (this.posX == grid.posX && this.posY == grid.posY) {
                return true;
            }
            return false;
        }
    }

    private int defaultColor = Color.GRAY;
    private int eraseColor = Color.BLACK;
    private int paintColor = Color.WHITE;
    /**
     * currentColor is what paintGrid writes into cells; setPaintMode, setPaintColor and
     * setEraseColor keep it matched to the mode.
     */
    private int currentColor = paintColor;

    /**
     * 是否能够绘制
     */
    private boolean canDraw = true;

    private int offsetX;
    private int offsetY;

    private int cellSize;
    private int dotRadius;

    /**
     * Dot radius as a fraction of half a cell; dotRadius is derived from it only inside
     * updateLayout, which skips work when the size has not changed.
     */
    private float fillRate = 0.9f;

    private int width;
    private int height;

    private int gridAreaSize;

    /**
     * Indexed as [row][column].
     */
    private Grid[][] grids = new Grid[16][16];

    private Paint paint;
    private PaintMode paintMode = PaintMode.PAINT;
    private Canvas canvas;

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int sizeForBothView;
        // Passes whichever spec has the smaller size for both dimensions, so the view measures
        // square: a 1080 x 1500 offer uses the width spec twice.
        if (MeasureSpec.getSize(widthMeasureSpec) > MeasureSpec.getSize(heightMeasureSpec)) {
            sizeForBothView = heightMeasureSpec;
        } else {
            sizeForBothView = widthMeasureSpec;
        }
        super.onMeasure(sizeForBothView, sizeForBothView);
        // Runs after super.onMeasure so getMeasuredWidth and getMeasuredHeight already hold the
        // new size.
        updateLayout();
    }

    private void resetGrids() {
        initGrids(true);
    }

    /**
     * With resetArray true, new Grid objects replace the old ones and lose their layout
     * coordinates. With false, the existing cells keep their positions and are only recoloured to
     * eraseColor and marked erased.
     */
    private void initGrids(boolean resetArray) {
        for (int i = 0; i < grids.length; i++) {
            if (resetArray) {
                grids[i] = new Grid [16];
            }
            for (int j = 0; j < grids[i].length; j++) {
                if (resetArray) {
                    grids[i][j] = new Grid(j, i);
                }
                grids[i][j].color = eraseColor;
                grids[i][j].isErased = true;
            }
        }
    }

    private void layoutGrids() {
        for (int i = 0; i < grids.length; i++) {
            // x is the centre of column 0; each later column adds one cellSize, and y does the
            // same per row.
            int x = offsetX + cellSize / 2;
            int y = offsetY + cellSize / 2 + i * cellSize;
            for (int ii = 0; ii < grids[i].length; ii++) {
                grids[i][ii].setCenter(x + cellSize * ii, y);
            }
        }
    }

    private void drawGrids(Canvas canvas) {
        for (int i = 0; i < grids.length; i++) {
            for (int ii = 0; ii < grids[i].length; ii++) {
                Grid g = grids[i][ii];
                paint.setColor(g.color);
                canvas.drawCircle(g.centerX, g.centerY, dotRadius, paint);
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawGrids(canvas);
        this.canvas = canvas;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
    }

    private synchronized void updateLayout() {
        int w = getMeasuredWidth() - getPaddingLeft() - getPaddingRight();
        int h = getMeasuredHeight() - getPaddingTop() - getPaddingBottom();
        // Returns early when the padded size is unchanged, so repeated measure passes do not
        // re-lay out the cells.
        if (width == w && height == h) {
            return;
        }
        width = w;
        height = h;
        gridAreaSize = Math.min(width, height);
        // Example with a 500 x 500 inner area: cellSize is 31, dotRadius is (31 / 2) * 0.9 = 13,
        // fillArea is 500 - 496 = 4, gridAreaSize becomes 496, and the grid is centred with offset
        // padding + 2.
        cellSize = gridAreaSize / 16;
        dotRadius = (int) (cellSize / 2 * fillRate);

        int fillArea = gridAreaSize - cellSize * 16;
        gridAreaSize -= fillArea;

        offsetX = getPaddingLeft() + (width - gridAreaSize) / 2;
        offsetY = getPaddingTop() + (height - gridAreaSize) / 2;
        layoutGrids();
    }

    private void initPaint() {
        paint = new Paint();
        paint.setColor(Color.WHITE);
        paint.setStyle(Paint.Style.FILL);
    }

    private Grid findGrid(float x, float y) {
        // The int cast truncates toward zero, so a point up to one cell left of or above the grid
        // still maps to index 0.
        int cellX = (int) (x - offsetX) / cellSize;
        int cellY = (int) (y - offsetY) / cellSize;
        // A touch exactly on the right or bottom border passes the ACTION_DOWN bounds check but
        // gives index 16, so nothing is painted.
        if (cellX >= 16 || cellX < 0 || cellY >= 16 || cellY < 0) {
            return null;
        }
        return grids[cellY][cellX];
    }

    /**
     * Clamps instead of returning null, so a move that leaves the area still maps its endpoint to
     * a border cell.
     */
    private Grid findClampedGrid(float x, float y) {
        int cellX = (int) (x - offsetX) / cellSize;
        int cellY = (int) (y - offsetY) / cellSize;
        if (cellX >= 16) {
            cellX = 15;
        } else if (cellX < 0) {
            cellX = 0;
        }
        if (cellY >= 16) {
            cellY = 15;
        } else if (cellY < 0) {
            cellY = 0;
        }
        return grids[cellY][cellX];
    }

    /**
     * Collects every cell in the bounding box of the two endpoint cells, column by column, as
     * candidates for filterCrossedGrids.
     */
    private List<Grid> gridsInRect(float x1, float y1, float x2, float y2) {
        Grid grid1 = findClampedGrid(x1, y1);
        Grid grid2 = findClampedGrid(x2, y2);
        int minX = Math.min(grid1.posX, grid2.posX);
        int maxX = Math.max(grid1.posX, grid2.posX);
        int minY = Math.min(grid1.posY, grid2.posY);
        int maxY = Math.max(grid1.posY, grid2.posY);

        List<Grid> result = new ArrayList<>();
        for (int i = minX; i <= maxX; i++) {
            for (int j = minY; j <= maxY; j++) {
                result.add(grids[j][i]);
            }
        }
        return result;
    }

    /**
     * Keeps the candidates that the infinite line through the points crosses. Because candidates
     * come only from the endpoints' bounding box, the line's extension beyond the segment cannot
     * reach cells outside it.
     */
    private Grid[] filterCrossedGrids(float x1, float y1, float x2, float y2,
                                      List<Grid> grids) {
        List<Grid> filteredGrids = new ArrayList<>();
        for (Grid g : grids) {
            if (g.isCrossedByLine(x1, y1, x2, y2)) {
                filteredGrids.add(g);
            }
        }
        return filteredGrids.toArray(new Grid [filteredGrids.size()]);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        return super.dispatchTouchEvent(event);
    }

    /**
     * The previous touch point, where the next ACTION_MOVE segment starts.
     */
    private float lastX;
    private float lastY;

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (canDraw) {
            float cX = event.getX();
            float cY = event.getY();

            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // Only the initial press is bounds-checked; moves rely on clamping in
                    // gridsInRect.
                    if (cX >= offsetX && cX <= (offsetX + gridAreaSize) &&
                            cY >= offsetY && cY <= (offsetY + gridAreaSize)) {
                        paintAt(cX, cY);
                    }
                    lastX = cX;
                    lastY = cY;
                    break;

                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    lastX = 0;
                    lastY = 0;
                    break;

                case MotionEvent.ACTION_MOVE:
                    // Painting the whole segment from the previous point leaves no gaps when the
                    // finger moves faster than one cell per event.
                    paintLine(lastX, lastY, cX, cY);
                    lastX = cX;
                    lastY = cY;
                    break;
            }
            // Returning true consumes ACTION_DOWN, so the rest of the gesture is delivered here.
            return true;
        } else {
            return super.onTouchEvent(event);
        }

    }

    private void paintGrid(Grid grid) {
        // Cells already in the current colour are skipped, avoiding needless invalidation.
        // isErased records whether the cell was last set in ERASE mode, and only the dot's own
        // square is redrawn.
        if (grid.color != currentColor) {
            grid.color = currentColor;
            grid.isErased = paintMode == PaintMode.ERASE;
            this.postInvalidate(grid.centerX - dotRadius, grid.centerY - dotRadius,
                    grid.centerX + dotRadius, grid.centerY + dotRadius);
        }
    }

    private void paintAt(float x, float y) {
        Grid g = findGrid(x, y);
        if (g == null) {
            return;
        }
        paintGrid(g);
    }

    private void paintLine(float x1, float y1, float x2, float y2) {
        List<Grid> rangeGrids = gridsInRect(x1, y1, x2, y2);
        Grid[] grid = filterCrossedGrids(x1, y1, x2, y2, rangeGrids);
        for (Grid g : grid) {
            paintGrid(g);
        }
    }

    private byte[] colorToBytes(int color) {
        // Drops alpha and keeps red, green, blue: 0xFF102030 becomes {0x10, 0x20, 0x30}.
        return new byte[] {
                (byte) ((color & 0x00FF0000 )  >> 16),
                (byte) ((color & 0x0000FF00) >> 8),
                (byte) (color & 0x000000FF)
        };
    }

    private int bytesToColor(byte... bytes) {
        // The & 0xFF undoes sign extension, so byte 0xF0 (-16) becomes 240; Color.rgb makes the
        // result fully opaque.
        return Color.rgb(bytes[0] & 0xFF, bytes[1] & 0xFF, bytes[2] & 0xFF);
    }

    /**
     * Recolours only cells still marked erased to the current eraseColor, so erased dots follow a
     * new erase colour while painted ones keep theirs.
     */
    private void clearErasedGrids() {
        boolean modified = false;
        for (int y = 0; y < grids.length; y++) {
            for (int x = 0; x < grids[y].length; x++) {
                if (grids[y][x].isErased) {
                    grids[y][x].color = eraseColor;
                    modified = true;
                }
            }
        }
        if (modified) {
            invalidate();
        }
    }

    /**
     * Created without a Looper argument, so the handler runs on the thread that constructed the
     * view.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            clearErasedGrids();
        }
    };

    private synchronized void scheduleRedraw() {
        // Removing a pending message first collapses several quick setEraseColor calls into one
        // recolour pass.
        handler.removeMessages(0);
        handler.sendEmptyMessage(0);
    }

    public int getEraseColor() {
        return eraseColor;
    }

    /**
     * currentColor changes only in ERASE mode, and existing erased cells are recoloured later,
     * through the handler.
     */
    public void setEraseColor(int eraseColor) {
        this.eraseColor = eraseColor;
        if (paintMode == PaintMode.ERASE) {
            currentColor = this.eraseColor;
        }
        scheduleRedraw();
    }

    public PaintMode getPaintMode() {
        return paintMode;
    }

    public void setPaintMode(PaintMode paintMode) {
        this.paintMode = paintMode;
        if (paintMode == PaintMode.PAINT) {
            currentColor = paintColor;
        } else if (paintMode == PaintMode.ERASE) {
            currentColor = eraseColor;
        }
    }

    public void setPaintColor(int paintColor) {
        this.paintColor = paintColor;
        if (paintMode == PaintMode.PAINT) {
            currentColor = this.paintColor;
        }
    }

    public int getPaintColor() {
        return paintColor;
    }

    /**
     * Produces 16 rows × 16 cells × 3 bytes = 768 bytes, row by row, each cell as R, G, B.
     */
    public ByteBuilder getImageContent() {
        ByteBuilder data = new ByteBuilder();
        for (int y = 0; y < grids.length; y++) {
            for (int x = 0; x< grids[y].length; x++) {
                data.append(colorToBytes(grids[y][x].color));
            }
        }
        Logger.logError(data.toHexString());
        return data;
    }

    /**
     * Reads size/3 whole triples and ignores a trailing partial one. It expects at most 768 bytes.
     * Loaded dots count as painted, so a new erase colour leaves them.
     */
    public void setImageContent(ByteBuilder data) {
        for (int i = 0; i < data.size() / 3; i++) {
            int color = bytesToColor(data.byteAt(i * 3), data.byteAt(i * 3 + 1),
                    data.byteAt(i * 3 + 2));
            // Triple i goes to row i / 16 and column i % 16: i = 17 reads bytes 51..53 into row 1,
            // column 1.
            grids[i / 16][i % 16].color = color;
            grids[i / 16][i % 16].isErased = false;
        }
        invalidate();
    }

    /**
     * 擦除整张图片
     */
    public void eraseAll() {
        // Keeps the laid-out cells and only recolours and marks them, so no re-layout is needed.
        initGrids(false);
        postInvalidate();
    }

    /**
     * 获得填充率.
     */
    public float getFillRate() {
        return fillRate;
    }

    /**
     * 设置填充率.
     */
    public void setFillRate(float fillRate) {
        this.fillRate = fillRate;
    }

    /**
     * 获得是否可以绘制
     */
    public boolean isCanDraw() {
        return canDraw;
    }

    /**
     * 设置是否可以绘制
     */
    public void setCanDraw(boolean canDraw) {
        this.canDraw = canDraw;
    }

    /**
     * Returns yS minus the line's y at xS; callers must ensure x1 != x2. For the line from (0, 0)
     * to (10, 10) with xS 5 and yS 0, yL is 50, k is 10, and the result is 0 - 5 = -5.
     */
    private static float solveLineY(float x1, float x2, float y1, float y2, float xS, float yS) {
        float yL = (y2 - y1) * xS + (x2 * y1 - x1 * y2);
        float k = x2 - x1;
        return yS - yL / k;
    }
}
