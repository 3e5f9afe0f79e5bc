/*
 * Adapts a list of strings to rows with a title and a radio button, where the button is checked
 * only on the row at selectedPosition. Rows are recycled through a ViewHolder kept in each view's
 * tag.
 */
package com.teltario.robot.avatar.choice;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatRadioButton;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.teltario.robot.avatar.R;

import java.util.ArrayList;

public class SingleChoiceAdapter extends BaseAdapter {

  private Context context;
  private LayoutInflater inflater;
  private ArrayList<String> items;
  /**
   * A value that matches no position, such as -1, leaves every button unchecked.
   */
  private int selectedPosition;

  private ListView listView;

  public SingleChoiceAdapter(Context context, ListView listView, ArrayList<String> items, int selectedPosition) {
    this.context = context;
    this.inflater = LayoutInflater.from(context);
    this.listView = listView;

    this.items = items;
    this.selectedPosition = selectedPosition;
  }

  @Override
  public int getCount() {
    return items.size();
  }

  @Override
  public Object getItem(int position) {
    return items.get(position);
  }

  @Override
  public long getItemId(int position) {
    // Ids are positions, so they are not stable when the list changes.
    return position;
  }

  /**
   * Only stores the value. Rows already on screen change after the list redraws them, for example
   * after notifyDataSetChanged.
   */
  public void setSelectedPosition(int selectedPosition) {
    this.selectedPosition = selectedPosition;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    final ViewHolder mHolder;
    if (convertView == null) {
      convertView = inflater.inflate(R.layout.robot_single_choice_dialog_item, parent, false);
      mHolder = new ViewHolder();
      mHolder.textView = (TextView) convertView.findViewById(R.id.tv_title);
      mHolder.radioButton = (AppCompatRadioButton) convertView.findViewById(R.id.rb_select);
      convertView.setTag(mHolder);
    } else {
      mHolder = (ViewHolder) convertView.getTag();
    }
    mHolder.textView.setText(items.get(position));
    if (selectedPosition == position) {
      mHolder.radioButton.setChecked(true);
    } else {
      // Needed because a recycled row keeps the checked state of the item it showed before.
      mHolder.radioButton.setChecked(false);
    }

    // The tint is reapplied on every bind, for new and recycled rows alike.
    mHolder.radioButton.setSupportButtonTintList(ContextCompat.getColorStateList(context, R.color.robot_single_choice_color_selector));
    return convertView;
  }

  private class ViewHolder {
    TextView textView;
    AppCompatRadioButton radioButton;
  }


}
