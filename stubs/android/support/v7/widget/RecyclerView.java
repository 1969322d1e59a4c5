// Stand-in for the support library's RecyclerView (android.support.v7.widget). It does its work
// on the platform's own classes: a ScrollView holding a vertical LinearLayout, with one row view
// per adapter item, made by the adapter's onCreateViewHolder and filled by its onBindViewHolder.
// notifyDataSetChanged makes and binds the rows afresh. Rows are not recycled.
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.util.ArrayList;

public class RecyclerView extends ScrollView {

	public static final int NO_POSITION = -1;

	private LinearLayout rows;
	private final ArrayList<ViewHolder> holders = new ArrayList<ViewHolder>();
	private Adapter<?> adapter;
	private LayoutManager layoutManager;
	private int pendingScrollPosition = NO_POSITION;

	public RecyclerView(Context context) {
		super(context);
		init(context);
	}

	public RecyclerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public RecyclerView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init(context);
	}

	private void init(Context context) {
		rows = new LinearLayout(context);
		rows.setOrientation(LinearLayout.VERTICAL);
		addView(rows, new ScrollView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
	}

	/** Rows here always take their own size, so there is nothing to set. */
	public void setHasFixedSize(boolean hasFixedSize) {
	}

	public void setAdapter(Adapter<?> adapter) {
		if (this.adapter != null) {
			this.adapter.recyclerView = null;
		}
		this.adapter = adapter;
		if (adapter != null) {
			adapter.recyclerView = this;
		}
		// Rows are made here even with no LayoutManager set, where the library lays nothing out
		// until one is.
		fillRows();
	}

	public Adapter<?> getAdapter() {
		return adapter;
	}

	public void setLayoutManager(LayoutManager layoutManager) {
		if (this.layoutManager != null) {
			this.layoutManager.recyclerView = null;
		}
		this.layoutManager = layoutManager;
		if (layoutManager != null) {
			layoutManager.recyclerView = this;
		}
	}

	void fillRows() {
		for (ViewHolder holder : holders) {
			holder.position = NO_POSITION;
		}
		holders.clear();
		rows.removeAllViews();
		if (adapter != null) {
			adapter.fill(this);
		}
	}

	void addRow(ViewHolder holder, int position) {
		holder.position = position;
		holders.add(holder);
		rows.addView(holder.itemView);
	}

	LinearLayout getRows() {
		return rows;
	}

	/** Scrolls row position to the top, now if laid out, else after the next layout. */
	void scrollToRow(int position) {
		if (isLaidOut() && !isLayoutRequested()) {
			scrollToRowNow(position);
		} else {
			pendingScrollPosition = position;
		}
	}

	private void scrollToRowNow(int position) {
		if (position >= 0 && position < rows.getChildCount()) {
			scrollTo(0, rows.getTop() + rows.getChildAt(position).getTop());
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		if (pendingScrollPosition != NO_POSITION) {
			int position = pendingScrollPosition;
			pendingScrollPosition = NO_POSITION;
			scrollToRowNow(position);
		}
	}

	public abstract static class Adapter<VH extends ViewHolder> {
		RecyclerView recyclerView;

		public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

		public abstract void onBindViewHolder(VH holder, int position);

		public abstract int getItemCount();

		public int getItemViewType(int position) {
			return 0;
		}

		public final void notifyDataSetChanged() {
			if (recyclerView != null) {
				recyclerView.fillRows();
			}
		}

		void fill(RecyclerView view) {
			for (int position = 0, count = getItemCount(); position < count; position++) {
				// The parent given to onCreateViewHolder is the inner LinearLayout, not the
				// RecyclerView as in the library, so views inflated against it get LinearLayout
				// params.
				VH holder = onCreateViewHolder(view.getRows(), getItemViewType(position));
				view.addRow(holder, position);
				onBindViewHolder(holder, position);
			}
		}
	}

	public abstract static class ViewHolder {
		public final View itemView;
		int position = NO_POSITION;

		public ViewHolder(View itemView) {
			// A null itemView is not checked here; the library's constructor throws
			// IllegalArgumentException for it.
			this.itemView = itemView;
		}

		/** The item this row shows; NO_POSITION once the row is gone from the list. */
		public final int getAdapterPosition() {
			return position;
		}
	}

	public abstract static class LayoutManager {
		RecyclerView recyclerView;
	}
}
