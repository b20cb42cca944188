/*
 * Shows every item of an adapter as a child of one horizontal row. The whole row is rebuilt
 * whenever the adapter reports a change, and removed children are reused as convert views. A tap
 * on a child is reported with the child's index, which equals the adapter position because
 * children are added in adapter order.
 */
package cn.evvinix.run.app.living.ui;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Adapter;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;

import java.util.LinkedList;
import java.util.Queue;

public class EmotionsLineView extends LinearLayout {

	/**
	 * FIFO store of removed children that is never cleared, so leftovers from a shrinking rebuild
	 * become the first convert views of the next one.
	 */
	Queue<View> recycleQueue;
	
	BaseAdapter adapter;
	private DataSetObserver dataObserver;

	EmotionItemClickListener itemClickListener;
	OnClickListener childClickListener;

	public EmotionsLineView(Context context) {
		super(context);
		initialize();
	}

	public EmotionsLineView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialize();
	}

	private void initialize() {
		setOrientation(HORIZONTAL);
		
		dataObserver = new AdapterDataObserver(this);
		recycleQueue = new LinkedList<View>();
		childClickListener = new EmotionClickListener(this);
	}

	public Adapter getAdapter() {
		return adapter;
	}

	public int getVisibleItemCount() {
		return getChildCount();
	}

	/**
	 * The observer is registered only for a new adapter, but notifyDataSetChanged runs on every
	 * call, so each call rebuilds the row at once.
	 */
	public void setAdapter(BaseAdapter adapter) {
		if (this.adapter != adapter) {
			this.adapter = adapter;
			this.adapter.registerDataSetObserver(dataObserver);
		}
		this.adapter.notifyDataSetChanged();
	}

	public void setOnItemClickListener(EmotionItemClickListener listener) {
		this.itemClickListener = listener;
	}

	public interface EmotionItemClickListener {
		void onItemClick(EmotionsLineView parent, View view, int position);
	}

	/**
	 * Rebuilds the row from the adapter: the old children go to recycleQueue and are handed back
	 * to getView as convert views.
	 */
	static class AdapterDataObserver extends DataSetObserver {
		private final EmotionsLineView line;

		AdapterDataObserver(EmotionsLineView line) {
			this.line = line;
		}

		@Override
		public void onChanged() {
			// With 5 old children and 3 items, positions 0 to 2 reuse children 0 to 2, and
			// children 3 and 4 stay queued for the next rebuild.
			for (int i = 0; i < line.getChildCount(); i++) {
				line.recycleQueue.offer(line.getChildAt(i));
			}
			line.removeAllViews();
			for (int i = 0; i < line.adapter.getCount(); i++) {
				// poll returns null once the queue is empty, so getView must then create a view
				// itself.
				View child = line.adapter.getView(i, line.recycleQueue.poll(), line);
				child.setOnClickListener(line.childClickListener);
				line.addView(child);
			}
		}

		@Override
		public void onInvalidated() {
			line.removeAllViews();
		}
	}

	/**
	 * Hands a tap on a child to the item listener with the child's position in the row.
	 */
	static class EmotionClickListener implements OnClickListener {
		private final EmotionsLineView line;

		EmotionClickListener(EmotionsLineView line) {
			this.line = line;
		}

		@Override
		public void onClick(View view) {
			if (line.itemClickListener != null) {
				line.itemClickListener.onItemClick(line, view, line.indexOfChild(view));
			}
		}
	}
}
