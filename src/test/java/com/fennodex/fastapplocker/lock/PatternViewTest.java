/*
 * Robolectric tests of PatternView driven by synthetic touch events. grid sizes and lays out the
 * view so each cell is 100 px square, touch sends one MotionEvent at a cell centre, and draw sends
 * DOWN, then MOVEs, then UP through a list of cells. A listener records start, each added cell
 * with the pattern so far, detection and clearing as strings in events. The tests cover event
 * order, filling in a cell skipped on a straight line, the pattern string, the PatternCodec round
 * trip and the delayed clear on the main looper.
 */
package com.fennodex.fastapplocker.lock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PatternViewTest {
    private PatternView view;
    private final List<String> events = new ArrayList<>();

    @Before
    public void setUp() {
        view = new PatternView(RuntimeEnvironment.getApplication(), null);
        view.setOnPatternListener(new PatternView.PatternListener() {
            @Override
            public void onPatternStart() {
                events.add("start");
            }

            @Override
            public void onPatternCellAdded(List<PatternView.Cell> pattern) {
                events.add("added " + cells(pattern));
            }

            @Override
            public void onPatternDetected(List<PatternView.Cell> pattern) {
                events.add("detected " + cells(pattern));
            }

            @Override
            public void onPatternCleared() {
                events.add("cleared");
            }
        });
        grid(3);
    }

    /** Cells of 100 x 100 px, so cell (r, c) is centred at (100c + 50, 100r + 50). */
    private void grid(int n) {
        view.setSize(n);
        // Exact measure and layout give the view real bounds to map touches onto. setSize runs
        // first so the new grid size is laid out.
        view.measure(View.MeasureSpec.makeMeasureSpec(100 * n, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(100 * n, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 100 * n, 100 * n);
    }

    /**
     * Writes row then column digits for each cell, separated by spaces; for example (0,0),(1,2)
     * gives "00 12". trim removes the trailing space, and an empty list gives "".
     */
    private static String cells(List<PatternView.Cell> pattern) {
        StringBuilder sb = new StringBuilder();
        for (PatternView.Cell cell : pattern) {
            sb.append(cell.row).append(cell.column).append(' ');
        }
        return sb.toString().trim();
    }

    private void touch(int action, int row, int column) {
        // Down time, event time and metaState are all 0. x comes from the column and y from the
        // row, so cell (1, 2) is touched at (250, 150).
        MotionEvent event = MotionEvent.obtain(0, 0, action, 100 * column + 50, 100 * row + 50, 0);
        view.dispatchTouchEvent(event);
        // MotionEvents come from a shared pool, so each one is recycled after dispatch.
        event.recycle();
    }

    /** Draws a stroke through the given cells, as {row, column} pairs. */
    private void draw(int[]... path) {
        touch(MotionEvent.ACTION_DOWN, path[0][0], path[0][1]);
        for (int i = 1; i < path.length; i++) {
            touch(MotionEvent.ACTION_MOVE, path[i][0], path[i][1]);
        }
        // UP repeats the last cell's point, so it adds no cell. A one-cell path sends DOWN and
        // then UP on the same point.
        touch(MotionEvent.ACTION_UP, path[path.length - 1][0], path[path.length - 1][1]);
    }

    @Test
    public void drawingReportsStartEachCellAndThePatternInOrder() {
        draw(new int[] {0, 0}, new int[] {0, 1}, new int[] {1, 2});
        // Each "added" event carries the whole pattern so far, and detection comes only after the
        // UP.
        assertEquals(List.of("start", "added 00", "added 00 01", "added 00 01 12", "detected 00 01 12"), events);
    }

    @Test
    public void cellSkippedOnAStraightLineIsAdded() {
        draw(new int[] {0, 0}, new int[] {2, 2});
        // The stroke moves straight from 00 to 22 through 11, so the detected pattern includes 11
        // even though no touch landed there.
        assertEquals("detected 00 11 22", events.get(events.size() - 1));
    }

    @Test
    public void patternStringIsEqualForTheSamePathAndDiffersForAnotherOnA4x4Grid() {
        grid(4);
        // Under row * 3 + column both paths would read 3, 4.
        draw(new int[] {1, 0}, new int[] {1, 1});
        // The string is read after each stroke ends. Redrawing the same path must give the same
        // string, and the path 03 then 11 must give a different one.
        String first = view.getPatternString();
        draw(new int[] {1, 0}, new int[] {1, 1});
        assertEquals(first, view.getPatternString());
        draw(new int[] {0, 3}, new int[] {1, 1});
        assertNotEquals(first, view.getPatternString());
        // clearPattern empties the pattern, so its string becomes "".
        view.clearPattern();
        assertEquals("", view.getPatternString());
    }

    @Test
    public void patternCodecDecodesTheCellsItEncoded() {
        List<PatternView.Cell> drawn = List.of(PatternView.Cell.of(0, 0), PatternView.Cell.of(1, 1), PatternView.Cell.of(2, 1));
        // Encoding then decoding must keep the cells and their order: 00, 11, 21 go in and 00, 11,
        // 21 come out.
        assertEquals("00 11 21", cells(PatternCodec.decode(PatternCodec.encode(drawn))));
    }

    @Test
    public void delayedClearClearsAfterTheDelay() {
        draw(new int[] {0, 0}, new int[] {0, 1});
        view.clearPatternDelayed(600);
        // Advancing the paused main looper by exactly 600 ms runs the posted clear, which also
        // fires onPatternCleared.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals("", view.getPatternString());
        assertEquals("cleared", events.get(events.size() - 1));
    }

    @Test
    public void newStrokeCancelsAPendingDelayedClear() {
        draw(new int[] {0, 0}, new int[] {0, 1});
        view.clearPatternDelayed(600);
        // A DOWN while the clear is pending must cancel it, so idling 1000 ms, well past the 600
        // ms delay, must not wipe the new stroke.
        touch(MotionEvent.ACTION_DOWN, 2, 2);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        touch(MotionEvent.ACTION_UP, 2, 2);
        // The last event is the detection of the single cell 22, so no "cleared" event arrived
        // after the new stroke began.
        assertEquals("detected 22", events.get(events.size() - 1));
    }
}
