/*
 * Turns touch strokes over a grid of dots into an ordered list of cells and draws it. Touch events
 * feed detectCell, which maps a point to a cell and passes it to addCell, together with any cells
 * skipped on a straight line. addCell marks the used array, appends to pattern and tells the
 * listener. onDraw reads the same used array and pattern list, so the two must be reset together,
 * as clearPattern does. The path colour and the cell sizes are set only through applyStyle, which
 * setDisplayMode and onSizeChanged call; after setSize or setPatternStyle it must be called by
 * hand.
 */
package com.fennodex.fastapplocker.lock;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * A size x size grid of dots; the user draws a pattern by dragging over them. Each cell joins the
 * pattern at most once, and a cell skipped on a straight line between two cells joins too.
 */
public class PatternView extends View {
    public enum DisplayMode {
        Correct,
        Wrong
    }

    /**
     * An immutable grid position with no equals of its own, so two Cells with the same row and
     * column do not compare equal.
     */
    public static class Cell {
        public final int row;
        public final int column;

        private Cell(int row, int column) {
            this.row = row;
            this.column = column;
        }

        public static Cell of(int row, int column) {
            return new Cell(row, column);
        }
    }

    public interface PatternListener {
        /** Before the first cell of a stroke is added. */
        void onPatternStart();
        void onPatternCellAdded(List<Cell> pattern);
        /** Touch up; the pattern stays shown until cleared. */
        void onPatternDetected(List<Cell> pattern);
        void onPatternCleared();
    }

    /** Dot and path colours of each lock style (selectorType), PasswordView's keys too; a wrong pattern is drawn red. */
    static final int[] STYLE_COLORS = {0xFFFFFFFF, 0xFF2196F3, 0xFF4CAF50, 0xFFFF9800};
    private static final int WRONG_COLOR = 0xFFF44336;

    /**
     * The chosen cells in stroke order, kept in step with used, which answers whether a cell is
     * already taken in constant time.
     */
    private final List<Cell> pattern = ListFactory.newList();
    /**
     * Runs clearRunnable on the main thread, where the view's state is read and drawn.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable clearRunnable = new Runnable() {
        @Override
        public void run() {
            clearPattern();
        }
    };
    private final Paint dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint pathPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private PatternListener listener;
    private DisplayMode displayMode = DisplayMode.Correct;
    private int size = 3;
    /**
     * used[row][column] is true once that cell is in pattern; its dimensions must match size, so
     * setSize and clearPattern rebuild it.
     */
    private boolean[][] used = new boolean[3][3];
    private int style;
    private boolean tactileFeedback;
    private boolean inVisibleMode;
    private boolean inProgress;
    /**
     * Cell sizes in pixels: the padded area divided by size, zero until the view is laid out and
     * onSizeChanged runs applyStyle.
     */
    private float cellWidth;
    private float cellHeight;
    /**
     * The last finger position, for the loose line drawn from the last cell while a stroke is in
     * progress.
     */
    private float touchX;
    private float touchY;

    public PatternView(Context context, AttributeSet attrs) {
        super(context, attrs);
        pathPaint.setStyle(Paint.Style.STROKE);
        pathPaint.setStrokeCap(Paint.Cap.ROUND);
        pathPaint.setStrokeJoin(Paint.Join.ROUND);
        applyStyle();
    }

    public void setOnPatternListener(PatternListener listener) {
        this.listener = listener;
    }

    public void setTactileFeedbackEnabled(boolean enabled) {
        tactileFeedback = enabled;
    }

    /** True draws the path and the chosen dots; false keeps the pattern hidden. */
    public void setInVisibleMode(boolean visible) {
        inVisibleMode = visible;
        invalidate();
    }

    /** Takes effect with a new, empty pattern. */
    public void setSize(int size) {
        this.size = size;
        used = new boolean[size][size];
        pattern.clear();
    }

    public void setPatternStyle(int style) {
        this.style = style;
    }

    /** Re-applies the style and sizes after the setters. */
    public void applyStyle() {
        // For a 300 px wide view with 15 px padding on each side and size 3, cellWidth is (300 -
        // 30) / 3 = 90.
        cellWidth = (getWidth() - getPaddingLeft() - getPaddingRight()) / (float) size;
        cellHeight = (getHeight() - getPaddingTop() - getPaddingBottom()) / (float) size;
        // The stroke is a twelfth of the smaller cell side: 90 x 90 cells give 7.5 px.
        pathPaint.setStrokeWidth(Math.min(cellWidth, cellHeight) / 12);
        // style is wrapped by the array length, so style 5 picks index 1.
        pathPaint.setColor(displayMode == DisplayMode.Wrong ? WRONG_COLOR : STYLE_COLORS[style % STYLE_COLORS.length]);
        invalidate();
    }

    public void setDisplayMode(DisplayMode displayMode) {
        this.displayMode = displayMode;
        applyStyle();
    }

    /** One char per cell, numbered row * size + column. "" when empty. */
    public String getPatternString() {
        StringBuilder sb = new StringBuilder();
        for (Cell cell : pattern) {
            // Each cell becomes the char with code row * size + column: on a 3 x 3 grid the
            // diagonal (0,0), (1,1), (2,2) gives codes 0, 4, 8.
            sb.append((char) (cell.row * size + cell.column));
        }
        return sb.toString();
    }

    /** Clears now, cancelling a pending delayed clear. */
    public void clearPattern() {
        cancelClearDelay();
        boolean wasShown = !pattern.isEmpty();
        pattern.clear();
        used = new boolean[size][size];
        // A cleared pattern always returns to the normal colour, which the applyStyle call below
        // repaints with.
        displayMode = DisplayMode.Correct;
        applyStyle();
        // Only a clear that removed cells is reported, so a listener may clear from onPatternCleared.
        if (wasShown && listener != null) {
            listener.onPatternCleared();
        }
    }

    public void clearPatternDelayed(long ms) {
        cancelClearDelay();
        // Only one delayed clear is ever pending, since any earlier one is removed first.
        handler.postDelayed(clearRunnable, ms);
    }

    public void cancelClearDelay() {
        handler.removeCallbacks(clearRunnable);
    }

    public void release() {
        // Drops every pending message of this handler, the delayed clear included, so none runs
        // after the view is let go.
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        applyStyle();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // A new stroke wipes the previous pattern and any pending delayed clear, so a
                // pattern shown as Wrong vanishes on the next touch.
                clearPattern();
                inProgress = true;
                // fall through: the touch point itself may hit a cell
            case MotionEvent.ACTION_MOVE:
                // One MOVE can batch several points; testing each one keeps a fast swipe from
                // skipping a cell it crossed.
                for (int i = 0; i < event.getHistorySize(); i++) {
                    detectCell(event.getHistoricalX(i), event.getHistoricalY(i));
                }
                detectCell(event.getX(), event.getY());
                touchX = event.getX();
                touchY = event.getY();
                invalidate();
                // Returning true for DOWN is what makes Android send the rest of the gesture to
                // this view.
                return true;
            case MotionEvent.ACTION_UP:
                inProgress = false;
                if (!pattern.isEmpty() && listener != null) {
                    // Listeners get a copy, so keeping or changing it leaves the view's list
                    // untouched.
                    listener.onPatternDetected(new ArrayList<>(pattern));
                }
                invalidate();
                return true;
            case MotionEvent.ACTION_CANCEL:
                inProgress = false;
                // A cancelled gesture ends with nothing shown and no detection reported.
                clearPattern();
                return true;
        }
        return false;
    }

    /** Adds the cell under (x, y), if any and not yet used, with the cells skipped on the way. */
    private void detectCell(float x, float y) {
        // Float division, then truncation: with 15 px padding and 90 px cells, x = 200 gives 185 /
        // 90 = 2.05, column 2. A point at x = 10 in the padding gives -0.06, which truncates to 0,
        // so the radius test below is what rejects it (50 px from centre 60).
        int column = (int) ((x - getPaddingLeft()) / cellWidth);
        int row = (int) ((y - getPaddingTop()) / cellHeight);
        if (row < 0 || row >= size || column < 0 || column >= size || used[row][column]) {
            return;
        }
        // Only the inner part of a cell counts, so a diagonal move can pass between dots.
        float radius = Math.min(cellWidth, cellHeight) / 3;
        // With 90 px cells the radius is 30, so a touch 40 px from a dot's centre is ignored
        // although it lies inside that cell.
        if (Math.hypot(x - centerX(column), y - centerY(row)) > radius) {
            return;
        }
        if (!pattern.isEmpty()) {
            Cell last = pattern.get(pattern.size() - 1);
            int dRow = row - last.row;
            int dColumn = column - last.column;
            // steps counts the grid steps along the line: (0,0) to (2,2) gives gcd 2, so k = 1
            // adds (1,1); (0,0) to (0,2) adds (0,1); (0,0) to (1,2) gives 1 and adds nothing, as
            // no grid point lies between.
            int steps = gcd(Math.abs(dRow), Math.abs(dColumn));
            for (int k = 1; k < steps; k++) {
                // steps divides both deltas exactly, so every r, c is a grid cell on the line.
                int r = last.row + dRow / steps * k;
                int c = last.column + dColumn / steps * k;
                // A skipped cell that is already used is stepped over, keeping each cell in the
                // pattern once.
                if (!used[r][c]) {
                    addCell(Cell.of(r, c));
                }
            }
        }
        // The in-between cells go in before the touched one, so the list follows the finger's
        // path.
        addCell(Cell.of(row, column));
    }

    private void addCell(Cell cell) {
        // onPatternStart fires only for the first cell of a stroke, before that cell is counted.
        if (pattern.isEmpty() && listener != null) {
            listener.onPatternStart();
        }
        used[cell.row][cell.column] = true;
        pattern.add(cell);
        if (tactileFeedback) {
            // The two flags make the tap fire whenever tactileFeedback is on, whatever the view's
            // and the system's haptic settings say.
            performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY,
                    HapticFeedbackConstants.FLAG_IGNORE_VIEW_SETTING
                            | HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING);
        }
        if (listener != null) {
            listener.onPatternCellAdded(new ArrayList<>(pattern));
        }
    }

    private static int gcd(int a, int b) {
        // Euclid's algorithm; gcd(n, 0) = n, so a move along a single row or column counts its
        // full length.
        return b == 0 ? a : gcd(b, a % b);
    }

    private float centerX(int column) {
        return getPaddingLeft() + cellWidth * (column + 0.5f);
    }

    private float centerY(int row) {
        return getPaddingTop() + cellHeight * (row + 0.5f);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Dots take a tenth of the smaller cell side, and chosen dots are drawn 1.5 times that
        // size.
        float dotRadius = Math.min(cellWidth, cellHeight) / 10;
        for (int row = 0; row < size; row++) {
            for (int column = 0; column < size; column++) {
                boolean chosen = inVisibleMode && used[row][column];
                // Chosen dots take the path colour, so they turn red along with the path in Wrong
                // mode; setAlpha must follow setColor, because setColor also sets alpha.
                dotPaint.setColor(chosen ? pathPaint.getColor() : STYLE_COLORS[style % STYLE_COLORS.length]);
                dotPaint.setAlpha(chosen ? 255 : 160);
                canvas.drawCircle(centerX(column), centerY(row), chosen ? dotRadius * 1.5f : dotRadius, dotPaint);
            }
        }
        // Hidden mode draws only the plain dots, giving no hint of which ones were chosen.
        if (!inVisibleMode || pattern.isEmpty()) {
            return;
        }
        for (int i = 1; i < pattern.size(); i++) {
            Cell from = pattern.get(i - 1);
            Cell to = pattern.get(i);
            canvas.drawLine(centerX(from.column), centerY(from.row), centerX(to.column), centerY(to.row), pathPaint);
        }
        // The trailing segment to the finger shows only during a stroke, so after touch up the
        // finished pattern is drawn alone.
        if (inProgress) {
            Cell last = pattern.get(pattern.size() - 1);
            canvas.drawLine(centerX(last.column), centerY(last.row), touchX, touchY, pathPaint);
        }
    }
}
