/*
 * Shows DownloadTask items in a list, one inflated row each, with a title, a left drawable, an
 * optional remote icon and a badge. Items are held as SerializableBase by BaseListAdapter and cast
 * to DownloadTask on every access, so any other item type causes a ClassCastException. getItemById
 * and getPositionById search the list linearly by task id.
 */
package cn.evvinix.run.app.main.drawer;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import cn.evvinix.run.MyApplication;
import cn.evvinix.run.R;
import cn.evvinix.run.app.base.BaseListAdapter;
import cn.evvinix.run.app.base.SerializableBase;
import cn.evvinix.run.app.main.data.DownloadTask;
import cn.evvinix.run.utils.LogUtil2;

import java.util.List;

public class DrawerAdapter extends BaseListAdapter {

  public DrawerAdapter(Activity context, List<SerializableBase> list) {
      super(context, list);
  }

  public DownloadTask getDrawerItem(int position) {
      return (DownloadTask) super.getItem(position);
  }

  public DownloadTask getItemAt(int position) {
      return getDrawerItem(position);
  }

  /**
   * Unlike getPositionById, a missing id throws instead of returning a marker value.
   */
  public DownloadTask getItemById(int id) {
      for (SerializableBase item : getItems()) {
        DownloadTask st = (DownloadTask) item;
          if (id == st.getId()) return st;
      }
      throw new IllegalArgumentException("invalid index");
  }

  /**
   * Returns -1 when no item has the id.
   */
  public int getPositionById(int id) {
      for (int i = 0; i < getItems().size(); i++) {
          if (getItemAt(i).getId() == id) return i;
      }
      return -1;
  }

  @Override
  public Object getItem(int position) {
      return getDrawerItem(position);
  }

  @SuppressLint("ViewHolder")
  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
      LogUtil2.debug("BaseRAAdapter", "getview called!!!!!!!!!!");
      // A new row is inflated on every call and convertView is not reused, hence the lint
      // suppression.
      convertView = LayoutInflater.from(context).inflate(R.layout.list_item_drawer, parent,
              false);
      TextView title = (TextView) convertView.findViewById(R.id.tv_emotion_name);
      TextView flagView = (TextView) convertView.findViewById(R.id.tv_flag);
      ImageView iconView = (ImageView) convertView.findViewById(R.id.iv_ext_icon);

      DownloadTask item = getDrawerItem(position);
      title.setText(item.getTitle());

      // getTotal is passed as the left drawable resource id; 0 shows no drawable.
      title.setCompoundDrawablesWithIntrinsicBounds(item.getTotal(), 0, 0, 0);

      String imageUrl = item.getUrl();
      if (imageUrl != null) {
          iconView.setVisibility(View.VISIBLE);
          MyApplication.displayWithDefaults(imageUrl, iconView);
      } else {
          iconView.setVisibility(View.GONE);
      }

      // Example: percent 3 shows "3" on the big dot; finished with percent 0 shows the empty small
      // dot; otherwise the badge is hidden.
      if (item.isFinished() || item.getPercent() > 0) {
          flagView.setVisibility(View.VISIBLE);
          if (item.getPercent() > 0) {
            flagView.setBackgroundResource(R.drawable.img_red_dot_big);
            flagView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10);
            flagView.setText(String.valueOf(item.getPercent()));
          } else {
            flagView.setBackgroundResource(R.drawable.img_red_dot_small);
            flagView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 2);
            flagView.setText("");
          }
      } else {
        flagView.setVisibility(View.GONE);
      }
      return convertView;
  }

  /**
   * Row clicks are ignored here.
   */
  @Override
  public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
  }
}
