/*
 * Backs a single-choice ringtone list. It keeps the checked row in selectedPosition and a vibrate
 * flag in vibrateOn. getView rebinds each recycled row from these two fields. When
 * showVibrateSwitch is set, row 0 shows a vibrate switch instead of a radio button, and toggling
 * it updates vibrateOn. selectRingtone changes the selection and uses getViewAtPosition to reach
 * the rows on screen. The caller reads the outcome back through getSelectedPosition and
 * isVibrateChecked.
 */
package com.teltario.robot.avatar.setting;

import android.content.Context;
import android.os.Build;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Switch;
import android.widget.TextView;

import com.teltario.robot.avatar.R;

import java.util.ArrayList;

public class RingtonePickerAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    private ArrayList<RingtoneItem> ringtones;
    /**
     * Index into ringtones of the checked row. A value that matches no position leaves every radio
     * button unchecked.
     */
    private int selectedPosition;
    /**
     * The initial state comes from the hasVibrateSwitch argument, and the row 0 switch listener
     * updates it later.
     */
    private boolean vibrateOn;
    private boolean showVibrateSwitch;
    /**
     * Only selectRingtone uses this; if it is null, selectRingtone ignores every call.
     */
    private ListView listView;
    private Context context;

    public RingtonePickerAdapter(final Context context, ListView listView, ArrayList<RingtoneItem> ringtones, final boolean hasVibrateSwitch, int selectedPosition, boolean showVibrateSwitch) {
        inflater = LayoutInflater.from(context);
        this.ringtones = ringtones;
        this.vibrateOn = hasVibrateSwitch;
        this.selectedPosition = selectedPosition;
        this.showVibrateSwitch = showVibrateSwitch;
        this.listView = listView;
        this.context = context;
    }

    @Override
    public int getCount() {
        return ringtones.size();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public Object getItem(int position) {
        return ringtones.get(position);
    }

    private class PickerViewHolder {
        RadioButton radioButton;
        TextView titleView;
        Switch vibrateSwitch;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        PickerViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.robot_ringtonepicker_dialog_item, parent, false);
            holder = new PickerViewHolder();
            holder.titleView = (TextView) convertView.findViewById(R.id.tv_title);
            holder.vibrateSwitch = (Switch) convertView.findViewById(R.id.switch_vibrate);
            holder.radioButton = (RadioButton) convertView.findViewById(R.id.rb_ringtone_select);
            convertView.setTag(holder);
        } else {
            holder = (PickerViewHolder) convertView.getTag();
        }

        // Both the visibility branches and the checked state are set on every bind, because a
        // recycled convertView still carries the state of the row it last showed.
        if (showVibrateSwitch && position == 0) {
            holder.vibrateSwitch.setVisibility(View.VISIBLE);
            holder.radioButton.setVisibility(View.GONE);
            // This runs while the previous bind's listener is still attached, but that listener
            // only writes vibrateOn = isChecked, which is the value just set, so the flag is
            // unchanged.
            holder.vibrateSwitch.setChecked(vibrateOn);
        } else {
            holder.vibrateSwitch.setVisibility(View.GONE);
            holder.radioButton.setVisibility(View.VISIBLE);
        }
        holder.titleView.setText(ringtones.get(position).title);
        if (selectedPosition == position) {
            holder.radioButton.setChecked(true);
        } else {
            holder.radioButton.setChecked(false);
        }

        // The listener is replaced on every bind so that each row's switch writes to this
        // adapter's flag. It is attached on every row, but the switch is only visible on row 0.
        holder.vibrateSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                Log.d("zxc", "switch_vibrate, onCheckedChanged, isChecked = " + isChecked);
                vibrateOn = isChecked;
            }
        });

        if (holder.vibrateSwitch.getVisibility() == View.VISIBLE) {
            // setShowText needs API 21 (LOLLIPOP); older devices get the text appearance without
            // that call.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                holder.vibrateSwitch.setShowText(true);
            }
            holder.vibrateSwitch.setSwitchTextAppearance(context, R.style.MySwitchStyle);
        }
        return convertView;
    }

    /**
     * Flips the radio buttons on the new and old rows right away, then notifies a change so every
     * row rebinds from selectedPosition in place. Does nothing when there is no list, or when the
     * position is unchanged.
     */
    public void selectRingtone(int newSelect) {
        Log.d("zxc", "selectRingtone, position = " + newSelect + ", currentSelect = " + selectedPosition);

        if (listView == null) {
            return;
        }

        // The old index is saved before selectedPosition is overwritten, so that the old row can
        // be found and unchecked afterwards.
        int oldSelect = selectedPosition;
        if (newSelect == selectedPosition) {
            return;
        }

        selectedPosition = newSelect;
        View newSelectedView = getViewAtPosition(newSelect, listView);
        if (newSelectedView != null) {
            RadioButton rb = (RadioButton) newSelectedView.findViewById(R.id.rb_ringtone_select);
            if (rb != null) {
                rb.setChecked(true);
            }
        }

        View oldSelectedView = getViewAtPosition(oldSelect, listView);
        if (oldSelectedView != null) {
            RadioButton rb = (RadioButton) oldSelectedView.findViewById(R.id.rb_ringtone_select);
            if (rb != null) {
                rb.setChecked(false);
            }
        }
        notifyDataSetChanged();
    }

    // Returns the visible child for the position, or a freshly built view if it is off screen.
    public View getViewAtPosition(int position, ListView listview) {
        int firstVisiblePosition = listview.getFirstVisiblePosition();
        // Example: if the first visible position is 3 and there are 5 children, lastPosition is 7,
        // and position 5 maps to child index 5 - 3 = 2.
        int lastPosition = firstVisiblePosition + listview.getChildCount() - 1;

        // A view built for an off-screen position is not attached. Checking its radio changes
        // nothing on screen; the change notice covers that row.
        if (position < firstVisiblePosition || position > lastPosition) {
            return listview.getAdapter().getView(position, null, listview);
        } else {
            final int childIndex = position - firstVisiblePosition;
            return listview.getChildAt(childIndex);
        }
    }

    /**
     * Reflects the latest switch toggle, or the constructor value if the switch was never touched.
     */
    public boolean isVibrateChecked() {
        return vibrateOn;
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }
}
