// Stand-in for the support library's LinearLayoutManager (android.support.v7.widget). The
// stand-in RecyclerView always lays its rows out vertically on the platform's own ScrollView and
// LinearLayout; this class scrolls it and reports which rows its visible area holds.
package android.support.v7.widget;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

public class LinearLayoutManager extends RecyclerView.LayoutManager {

	public LinearLayoutManager(Context context) {
	}

	public void scrollToPosition(int position) {
		// With no RecyclerView attached, the call is dropped, unlike the library, which keeps the
		// position for the next layout.
		if (recyclerView != null) {
			recyclerView.scrollToRow(position);
		}
	}

	/** The first row lying wholly inside the visible area; NO_POSITION when there is none. */
	public int findFirstCompletelyVisibleItemPosition() {
		if (recyclerView == null || recyclerView.getHeight() == 0) {
			return RecyclerView.NO_POSITION;
		}
		int top = recyclerView.getScrollY() + recyclerView.getPaddingTop();
		int bottom = recyclerView.getScrollY() + recyclerView.getHeight() - recyclerView.getPaddingBottom();
		LinearLayout rows = recyclerView.getRows();
		for (int i = 0, count = rows.getChildCount(); i < count; i++) {
			View row = rows.getChildAt(i);
			int rowTop = rows.getTop() + row.getTop();
			int rowBottom = rows.getTop() + row.getBottom();
			if (rowTop >= top && rowBottom <= bottom) {
				return i;
			}
		}
		return RecyclerView.NO_POSITION;
	}
}
