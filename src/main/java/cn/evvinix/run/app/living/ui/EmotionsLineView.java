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

/**
 * Horizontal row of emotion views fed by a BaseAdapter. Both constructors share initialize.
 */
public class EmotionsLineView extends LinearLayout {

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
	 * The observer is registered only when the adapter changes, because registering the same
	 * observer twice on one adapter throws. The adapter must not be null. notifyDataSetChanged
	 * runs in both cases, so the row always refreshes.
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
}
