package zz.android.view;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * A tap clicks the button; a drag moves it, inside its parent, without a click, and the
 * parent's next layout keeps it there.
 */
@RunWith(RobolectricTestRunner.class)
public class ZDragImageButtonTest {
	private FrameLayout parent;
	private ZDragImageButton button;
	private int clicks = 0;

	@Before
	public void setUp() {
		final Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		parent = new FrameLayout(a);
		button = new ZDragImageButton(a);
		parent.addView(button, new FrameLayout.LayoutParams(100, 100));
		a.setContentView(parent);
		layout();
		button.setOnClickListener(v -> clicks++);
	}

	private void layout() {
		parent.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		parent.layout(0, 0, 1000, 800);
	}

	/** Down at the first point, moves through the others, up at the last. */
	private void touch(float... xy) {
		button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, xy[0], xy[1], 0));
		for (int i = 2; i < xy.length; i += 2) {
			button.dispatchTouchEvent(MotionEvent.obtain(0, i, MotionEvent.ACTION_MOVE, xy[i], xy[i + 1], 0));
		}
		button.dispatchTouchEvent(MotionEvent.obtain(0, xy.length, MotionEvent.ACTION_UP, xy[xy.length - 2], xy[xy.length - 1], 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void aTapClicksADragMovesWithoutAClick() {
		touch(50, 50);
		assertEquals(1, clicks);

		touch(50, 50, 250, 350);
		assertEquals(1, clicks);
		layout();
		assertEquals(200, button.getLeft());
		assertEquals(300, button.getTop());
	}

	@Test
	public void aDragStaysInsideTheParentAndSmallMovesStillClick() {
		touch(50, 50, -500, 5000);
		assertEquals(0, button.getLeft());
		assertEquals(700, button.getTop());
		assertEquals(800, button.getBottom());
		assertEquals(0, clicks);

		// within 8 px the touch is still a tap
		touch(50, 50, 55, 55);
		assertEquals(1, clicks);
	}
}
