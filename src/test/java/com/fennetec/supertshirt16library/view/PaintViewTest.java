package com.fennetec.supertshirt16library.view;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import com.fennetec.supertshirt16library.ByteBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PaintViewTest {
    private PaintView view;

    /** Touches the dot at column, row; the grid is 320 px, 20 px a dot, 20 px in. */
    private void touch(int action, float column, float row) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 30 + column * 20, 30 + row * 20, 0));
    }

    private int colorAt(int column, int row) {
        byte[] image = view.getImageContent().toArray();
        int i = (row * 16 + column) * 3;
        return Color.rgb(image[i] & 0xFF, image[i + 1] & 0xFF, image[i + 2] & 0xFF);
    }

    @Test
    public void dotsAreDrawnByTouch() {
        view = new PaintView(RuntimeEnvironment.getApplication());
        view.setPadding(20, 20, 20, 20);
        int size = View.MeasureSpec.makeMeasureSpec(360, View.MeasureSpec.EXACTLY);
        view.measure(size, size);
        view.layout(0, 0, 360, 360);
        assertEquals(768, view.getImageContent().size());

        view.setPaintColor(Color.RED);
        touch(MotionEvent.ACTION_DOWN, 2, 3);
        touch(MotionEvent.ACTION_MOVE, 5, 3);
        touch(MotionEvent.ACTION_UP, 5, 3);
        for (int column = 2; column <= 5; column++)
            assertEquals(Color.RED, colorAt(column, 3));
        assertEquals(Color.BLACK, colorAt(6, 3));
        assertEquals(Color.BLACK, colorAt(2, 4));

        // A slanted drag paints the dots its line crosses, not the whole box around it.
        touch(MotionEvent.ACTION_DOWN, 2, 6);
        touch(MotionEvent.ACTION_MOVE, 5, 8);
        for (int[] dot : new int[][]{{3, 6}, {3, 7}, {4, 7}, {4, 8}, {5, 8}})
            assertEquals(Color.RED, colorAt(dot[0], dot[1]));
        assertEquals(Color.BLACK, colorAt(5, 6));
        assertEquals(Color.BLACK, colorAt(2, 8));
        // A steep one paints each dot it runs through from top to bottom.
        touch(MotionEvent.ACTION_DOWN, 10, 2);
        touch(MotionEvent.ACTION_MOVE, 11, 6);
        for (int row = 3; row <= 5; row++)
            assertEquals(Color.RED, colorAt(row < 4 ? 10 : 11, row));

        // A press on the padding, outside the grid, paints nothing.
        touch(MotionEvent.ACTION_DOWN, -1.2f, -1.2f);
        assertEquals(Color.BLACK, colorAt(0, 0));

        view.setPaintMode(PaintMode.ERASE);
        view.setEraseColor(Color.BLUE);
        touch(MotionEvent.ACTION_DOWN, 3, 3);
        assertEquals(Color.BLUE, colorAt(3, 3));
        assertEquals(Color.RED, colorAt(4, 3));

        view.setCanDraw(false);
        touch(MotionEvent.ACTION_DOWN, 4, 3);
        assertEquals(Color.RED, colorAt(4, 3));

        ByteBuilder image = view.getImageContent();
        view.eraseAll();
        assertEquals(Color.BLUE, colorAt(4, 3));
        view.setImageContent(image);
        assertArrayEquals(image.toArray(), view.getImageContent().toArray());
        // A loaded dot counts as painted: a new erase colour leaves the image as it is.
        view.setEraseColor(Color.GREEN);
        shadowOf(Looper.getMainLooper()).idle();
        assertArrayEquals(image.toArray(), view.getImageContent().toArray());
    }
}
