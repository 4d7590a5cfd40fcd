/*
 * Builds its children from the adapter only after a data change, passing each old child as the
 * convert view for the same index. Then, on every layout, it measures each child to the view's
 * height and places the children side by side, shifted left by the scroll offset. The adapter's
 * observer flags the rebuild and requests layout. Dragging changes the offset through scrollTo,
 * which clamps it and requests layout again. Selection is not supported.
 */
package com.dradavex.newsflash.layouts.layoutcomponents;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * An AdapterView that lays its items out in one row, left to right, each as wide as it wants and
 * as tall as the view. A drag scrolls the row; a tap on an item calls the item click listener with
 * that item's position.
 */
public class HorizontalListView extends AdapterView<ListAdapter> {
	private ListAdapter adapter;
	private int scrollPosition = 0;
	private int contentWidth = 0;
	private boolean dataChanged = false;

	private final DataSetObserver observer = new DataSetObserver() {
		@Override
		public void onChanged() {
			dataChanged = true;
			requestLayout();
			invalidate();
		}

		@Override
		public void onInvalidated() {
			onChanged();
		}
	};

	private final GestureDetector gestures;

	public HorizontalListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				// Claiming the down event keeps the detector tracking the gesture, so it can
				// report scrolls and taps.
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				// distanceX is the previous x minus the current one, so dragging the finger left
				// gives a positive value and moves the row toward its later items.
				scrollTo(scrollPosition + (int) distanceX);
				return true;
			}

			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				Rect bounds = new Rect();
				for (int i = 0; i < getChildCount(); i++) {
					View child = getChildAt(i);
					child.getHitRect(bounds);
					if (bounds.contains((int) e.getX(), (int) e.getY())) {
						// The child's index doubles as its adapter position because children are
						// added in adapter order, one per item.
						performItemClick(child, i, adapter.getItemId(i));
						return true;
					}
				}
				return false;
			}
		});
	}

	@Override
	public ListAdapter getAdapter() {
		return adapter;
	}

	@Override
	public void setAdapter(ListAdapter newAdapter) {
		if (adapter != null) {
			adapter.unregisterDataSetObserver(observer);
		}
		adapter = newAdapter;
		if (adapter != null) {
			adapter.registerDataSetObserver(observer);
		}
		// Flags a rebuild even when the same adapter is set again.
		observer.onChanged();
	}

	@Override
	public View getSelectedView() {
		return null;
	}

	@Override
	public void setSelection(int position) {
	}

	public int getCurrentScrollPosition() {
		return scrollPosition;
	}

	/** Scrolls the row so that x is its left edge, within the row's width. */
	public void scrollTo(int x) {
		// E.g. 900 px of items in a 300 px view allow 0 to 600. When the items are narrower than
		// the view, the upper bound is negative and the position becomes 0.
		scrollPosition = Math.max(0, Math.min(x, contentWidth - getWidth()));
		requestLayout();
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		// The detector sees every event first, and since onDown always returns true, children
		// never receive a down event; taps reach items only through onSingleTapUp.
		return gestures.onTouchEvent(event) || super.dispatchTouchEvent(event);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		if (adapter == null) {
			return;
		}
		int height = bottom - top;
		if (dataChanged) {
			dataChanged = false;
			List<View> old = new ArrayList<>();
			for (int i = 0; i < getChildCount(); i++) {
				old.add(getChildAt(i));
			}
			removeAllViewsInLayout();
			for (int i = 0; i < adapter.getCount(); i++) {
				View child = adapter.getView(i, i < old.size() ? old.get(i) : null, this);
				LayoutParams params = child.getLayoutParams();
				if (params == null) {
					params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
				}
				addViewInLayout(child, -1, params, true);
			}
		}
		int x = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			// A positive fixed width is measured exactly; wrap or match widths are measured
			// unconstrained, so each item takes its natural width.
			int widthSpec = (child.getLayoutParams().width > 0)
					? MeasureSpec.makeMeasureSpec(child.getLayoutParams().width, MeasureSpec.EXACTLY)
					: MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
			child.measure(widthSpec, MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
			x += child.getMeasuredWidth();
		}
		contentWidth = x;
		// Re-clamps because the content width may have shrunk since the last scroll.
		scrollPosition = Math.max(0, Math.min(scrollPosition, contentWidth - getWidth()));
		x = -scrollPosition;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			child.layout(x, 0, x + child.getMeasuredWidth(), height);
			x += child.getMeasuredWidth();
		}
	}
}
