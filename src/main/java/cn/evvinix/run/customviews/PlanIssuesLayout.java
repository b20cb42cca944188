/*
 * Shows one inflated item view per ChoiceBean in a two-column grid whose rows all take the height
 * of the first child. setPlanIssues stores the list and rebuilds the children in list order, so
 * child index and list index match. onMeasure and onLayout then place item i in column i % 2 and
 * row i / 2. A tap on an item looks up its child index and hands that index, the matching bean and
 * the item's second child TextView to the registered ItemClickListener.
 */
package cn.evvinix.run.customviews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.evvinix.run.R;
import cn.evvinix.run.message.ChoiceBean;

import java.util.List;

public class PlanIssuesLayout extends ViewGroup implements View.OnClickListener{
    public PlanIssuesLayout(Context context) {
        super(context);
    }

    /**
     * Kept in step with the children: onClick uses a child's index to read its bean from this
     * list.
     */
    private List<ChoiceBean> issues;

    @SuppressWarnings("unused")
    public PlanIssuesLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @SuppressWarnings("unused")
    public PlanIssuesLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // Each child may use at most half the width, so two fit side by side.
        measureChildren(MeasureSpec.makeMeasureSpec(width/2,MeasureSpec.AT_MOST),heightMeasureSpec);
        if(getChildCount()>0){
            // The row count rounds up: 5 children give (5-1)/2+1 = 3 rows, so the height is three
            // times the first child's measured height.
            int height = getChildAt(0).getMeasuredHeight()*((getChildCount()-1)/2 + 1);
            setMeasuredDimension(width,height);
        } else {
            setMeasuredDimension(width,0);
        }

    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Each cell is half the width and one child-height tall; for i = 3, x = 1 and y = 1, so
        // the child sits in the right column of the second row.
        int sepWidth = getWidth()/2;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            int x = i % 2;
            int y = i / 2;
            int sepHeight = child.getMeasuredHeight();
            child.layout(x*sepWidth,y*sepHeight,(x+1)*sepWidth-1,(y+1)*sepHeight-1);  //注意包含right和bottom
        }
    }

    private void addIssueView(ChoiceBean issueLabel, LayoutInflater inflater) {
        ViewGroup viewGroup;
        // Inflating with attachToRoot false still gives the item layout params from this parent,
        // but it is added only once, by the addView below.
        viewGroup = (ViewGroup)inflater.inflate(R.layout.layout_training_issue_item,this,false);
        ((TextView)viewGroup.getChildAt(0)).setText(issueLabel.topic);
        // Every item shares this view as its click listener, and onClick tells the items apart by
        // child index.
        viewGroup.setOnClickListener(this);
        addView(viewGroup);
    }

    /**
     * Each call replaces the views of the previous list with one view per entry.
     */
    public void setPlanIssues(List<ChoiceBean> issues) {

        this.issues = issues;
        // Clearing first restarts child indices at 0, so they match the positions in the new list.
        removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(getContext());
        for (int i = 0; i< issues.size(); i++) {
            addIssueView(issues.get(i),inflater);
        }
    }

    @Override
    public void onClick(View v) {
        ViewGroup viewGroup = (ViewGroup) v;
        // The position comes from this item's place among the children, not from the view itself.
        int index = indexOfChild(v);
        // A listener must be set with setOnItemClickListener before items are tapped, because it
        // is called without a null check.
        itemClickListener.onItemClick(index,issues.get(index),(TextView)viewGroup.getChildAt(1));
    }

    public void setOnItemClickListener(ItemClickListener listener) {
        itemClickListener = listener;
    }

    private ItemClickListener itemClickListener;

    public interface ItemClickListener {
        void onItemClick(int position, ChoiceBean issueLabel,TextView textView);
    }
}
