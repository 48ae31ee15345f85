package com.dorvarel.lagu_wali_band.offline;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * A grid that, once attached and measured, picks the column count whose cell width is closest to
 * screen width divided by the requested columns.
 */
public class ColumnGridLayoutManager extends GridLayoutManager
{
	/**
	 * Has no initializer. If the superclass constructor calls setSpanCount, an initializer would
	 * run afterwards and overwrite that value.
	 */
	protected int spanCount;
	protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<>(null);
	/**
	 * The columns asked for, from which each attach recalculates.
	 */
	protected final int columns;

	public ColumnGridLayoutManager(final Context context, final int columns) {
		super(context, columns);
		this.columns = columns;
	}

	protected final int calculateSpanCount(final int columns) {
		int result = columns;

		// If we don't have a RecyclerView to calculate sizes, we're likely not attached to
		// a RecyclerView yet. Let's return the given columns.
		RecyclerView recyclerView = recyclerViewRef.get();
		if (recyclerView == null) {
			return result;
		}

		// If the RecyclerView hasn't got a width yet, just defer calculation until it has it.
		if (recyclerView.getWidth() == 0) {
			// The listener removes itself after the first layout and recalculates once.
			recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new GlobalLayoutListener(recyclerView));
			return result;
		}

		Context context = recyclerView.getContext();
		if (DisplayUtils.canUseScreenWidth(context)) {
			// Pick the column count whose cell width comes closest to the target cell width.
			final int recyclerViewWidth = recyclerView.getWidth();
			// columns must be positive, since it is used as a divisor. Example: screen 1080 with 2
			// columns gives a 540 px target. In a 1600 px RecyclerView, 2 columns give 800 (gap
			// 260), 3 give 533 (gap 7) and 4 give 400 (gap 140). The search stops at 4 and keeps
			// 3.
			final int cellWithinThisManyPixels = DisplayUtils.getScreenWidth(context) / columns;

			int lastNoOfColumns = columns;
			int minGap = Integer.MAX_VALUE;
			int previousGap = Integer.MAX_VALUE;
			// Tries at most columns to columns+8, and stops once the gap starts growing.
			for (int i = 0; i < 9; i ++) {
				int noOfColumns = columns + i;
				int newGap = Math.abs(recyclerViewWidth / noOfColumns - cellWithinThisManyPixels);
				if (newGap < minGap) {
					minGap = newGap;
					lastNoOfColumns = noOfColumns;
				} else if (newGap > previousGap) {
					break;
				}
				previousGap = newGap;
			}
			result = lastNoOfColumns;
		}
		// Otherwise keep the given columns.
		else {
			result = columns;
		}

		return result;
	}

	@Override
	public void onAttachedToWindow(RecyclerView view) {
		super.onAttachedToWindow(view);
		recyclerViewRef = new WeakReference<>(view);

		// Recalculates from the requested columns each time the grid is attached.
		setSpanCount(calculateSpanCount(columns));
	}

	@Override
	public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
		super.onDetachedFromWindow(view, recycler);
		recyclerViewRef = new WeakReference<>(null);
	}

	@Override
	public void setSpanCount(int spanCount) {
		super.setSpanCount(spanCount);
		this.spanCount = spanCount;
	}

	protected final class GlobalLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener
	{
		private RecyclerView recyclerView;

		public GlobalLayoutListener(RecyclerView recyclerView) { this.recyclerView = recyclerView; }

		@Override
		public final void onGlobalLayout()
		{
			if(Build.VERSION.SDK_INT < 16)
			{
				recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
			}
			else
			{
				recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
			}

			final GridLayoutManager layoutManager = (GridLayoutManager) recyclerView.getLayoutManager();
			layoutManager.setSpanCount(calculateSpanCount(columns));
		}
	}
}
