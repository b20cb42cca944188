/*
 * Static helpers that build the views for a training-plan choice list: a title text, one radio
 * button per group member, and a vertical full-width RadioGroup on the line colour. The two
 * inflating helpers pass root only for layout params and use attachToRoot false, so the caller
 * must add each returned view itself.
 */
package cn.evvinix.run.app.trainingplan.ui;

import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import cn.evvinix.run.R;
import cn.evvinix.run.app.trainingplan.model.FriendGroup;

public class TrainingPlanViewFactory {
    public static View createTitleView(ViewGroup root, String title) {
        LayoutInflater inflater = LayoutInflater.from(root.getContext());
        TextView titleView = (TextView) inflater.inflate(R.layout.layout_training_plan_radio_group_title, root, false);
        titleView.setText(title);
        return titleView;
    }

    public static RadioButton createRadioItem(RadioGroup root, FriendGroup.Member m) {
        LayoutInflater inflater = LayoutInflater.from(root.getContext());
        RadioButton radioButton = (RadioButton) inflater.inflate(R.layout.layout_training_plan_radio_item, root, false);
        String content = m.getName();
        // Everything from the first character 0x28 to the end of the name is drawn at 14 dip (true
        // means the size is in dip). For example, a 10-character name with that character at index
        // 4 shrinks characters 4 to 9; if the character is absent, the name is shown unchanged.
        int index = content.indexOf(0x28);
        if (index >= 0) {
            SpannableString spannableString = new SpannableString(content);
            AbsoluteSizeSpan span = new AbsoluteSizeSpan(14, true);
            spannableString.setSpan(span, index, content.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            radioButton.setText(spannableString);
        } else {
            radioButton.setText(content);
        }
        return radioButton;
    }

    public static RadioGroup createRadioGroup(ViewGroup root) {
        RadioGroup radioGroup = new RadioGroup(root.getContext());
        // Plain ViewGroup.LayoutParams: full width, height wrapping the buttons.
        ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        radioGroup.setLayoutParams(lp);
        radioGroup.setOrientation(RadioGroup.VERTICAL);
        radioGroup.setBackgroundColor(root.getResources().getColor(R.color.Cline));
        return radioGroup;
    }
}
