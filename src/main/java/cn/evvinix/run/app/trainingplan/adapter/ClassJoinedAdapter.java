/*
 * List adapter for joined training programs, one row per TrainProgramResultBean, reusing rows
 * through a view holder stored in the row's tag. Each row shows the program image, then the name
 * with its formatted start and end dates, the completion as a whole percentage, and the weight
 * loss in kg to one decimal.
 */
package cn.evvinix.run.app.trainingplan.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.evvinix.run.MyApplication;
import cn.evvinix.run.R;
import cn.evvinix.run.message.TrainProgramResultBean;
import cn.evvinix.run.utils.TimeHelper;
import cn.evvinix.run.utils.ViewUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ClassJoinedAdapter extends BaseAdapter {
    private List<TrainProgramResultBean> joinedClasses = new ArrayList<>();

    /**
     * Copies the given items into the adapter's own list, so the caller's list can change
     * afterwards without affecting the rows.
     */
    public void setClasses(List<TrainProgramResultBean> list) {
        joinedClasses.clear();
        joinedClasses.addAll(list);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return joinedClasses.size();
    }

    @Override
    public Object getItem(int position) {
        return joinedClasses.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        JoinedClassViewHolder holder;
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            convertView = inflater.inflate(R.layout.adapter_training_class_joined, parent, false);
            holder = new JoinedClassViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (JoinedClassViewHolder) convertView.getTag();
        }
        holder.bind(position);
        return convertView;
    }

    private class JoinedClassViewHolder {
        private final ImageView postView;
        private final TextView nameView;
        private final TextView completionView;
        private final TextView weightLossView;

        public JoinedClassViewHolder(View view) {
            postView = (ImageView) view.findViewById(R.id.iv_class_post);
            nameView = (TextView) view.findViewById(R.id.tv_class_name_and_period);
            completionView = (TextView) view.findViewById(R.id.tv_class_completion);
            weightLossView = (TextView) view.findViewById(R.id.tv_class_weight_loss);
            ViewUtil.enableTouchDim(postView);

        }

        public void bind(int position) {
            // Looks the item up by position in the adapter's list when binding, instead of being
            // handed the item.
            TrainProgramResultBean result = joinedClasses.get(position);
            MyApplication.displayWithDefaults(result.backPic, postView);

            String begin = TimeHelper.formatDate(result.startTime);
            String end = TimeHelper.formatDate(result.endTime);
            // Produces the name, two spaces, then the two dates joined by a tilde inside
            // parentheses.
            String label = result.trainName + "  (" + begin + " ~ " + end + ")";
            nameView.setText(label);

            // The ratio is multiplied by 100 and the int cast cuts off the fraction, so 0.876
            // shows 87 and 0.999 shows 99. The double percent sign prints a literal percent sign.
            int completion = (int) (result.completeRatio * 100);
            completionView.setText(String.format(Locale.getDefault(), "完成度 : %d %%", completion));

            // %.1f rounds to one decimal in the default locale, so 2.46 shows 2.5, and some
            // locales print a comma as the decimal separator.
            weightLossView.setText(String.format(Locale.getDefault(), "减重 : %.1f kg", result.weightLoss));
        }
    }
}
