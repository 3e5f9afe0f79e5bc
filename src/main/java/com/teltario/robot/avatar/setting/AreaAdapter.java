/*
 * Backs a drag-and-drop list of areas, each an id and name pair, in two modes: a checkbox mode
 * over every area and a move mode over only the checked ones. The constructor seeds allAreas and
 * selectedAreas. The checkbox listener edits selectedAreas, and setMoveMode swaps which of the two
 * lists is handed to setItemList. Leaving move mode writes the order of selectedAreas back into
 * the slots the checked areas held in allAreas. getSelectedAreas then reports a checked flag per
 * area in that order, and unchecking is refused when it would leave no area checked.
 */
package com.teltario.robot.avatar.setting;

import android.app.Activity;
import android.support.v4.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.teltario.robot.avatar.R;
import com.tencent.mm.opensdk.utils.Log;
import com.woxthebox.draglistview.DragItemAdapter;

import java.util.ArrayList;

class AreaAdapter extends DragItemAdapter<Pair<Long, String>, AreaAdapter.AreaHolder> {
    private final String logTag = "ItemAdapter";
    /**
     * Full list in display order for checkbox mode; setMoveMode(false) rewrites its order.
     */
    private ArrayList<Pair<Long, String>> allAreas = new ArrayList<Pair<Long, String>>();
    /**
     * Checked areas; membership is tested with indexOf, so matches rely on Pair equality of both
     * id and name.
     */
    private ArrayList<Pair<Long, String>> selectedAreas = new ArrayList<Pair<Long, String>>();
    private ArrayList<Integer> checkStates = new ArrayList<Integer>();
    private boolean moveMode = false;
    private int itemLayoutId;
    private int grabHandleId;
    private boolean dragOnLongPress;
    private AreaHolder lastHolder;
    private Activity activity;

    /**
     * checkedItems holds one flag per area, 1 for checked, and must be at least as long as list.
     */
    AreaAdapter(Activity activity, ArrayList<Pair<Long, String>> list,
            ArrayList<Integer> checkedItems, int layoutId, int handleId, boolean dragOnLongPress) {
        this.activity = activity;
        this.itemLayoutId = layoutId;
        this.grabHandleId = handleId;
        this.dragOnLongPress = dragOnLongPress;
        // Stable ids come from getUniqueItemId, which returns the pair's Long id, so ids must be
        // unique across areas.
        setHasStableIds(true);
        checkStates.addAll(checkedItems);
        for (int index = 0; index < list.size(); index++) {
            if (checkedItems.get(index) == 1) {
                selectedAreas.add(list.get(index));
            }
        }
        // allAreas keeps its own copy of the order, while the caller's list is what setItemList
        // receives.
        allAreas.addAll(list);
        setItemList(list);
    }

    @Override
    public AreaHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(itemLayoutId, parent, false);
        lastHolder = new AreaHolder(view);
        return lastHolder;
    }

    @Override
    public void onBindViewHolder(AreaHolder holder, int position) {
        super.onBindViewHolder(holder, position);
        Log.d(logTag, "onBindViewHolder");
        String title = mItemList.get(position).second;
        holder.titleView.setText(title);
        // The listener is removed first because holders are recycled; otherwise setChecked below
        // would fire the previous listener and edit selectedAreas during binding.
        holder.checkBox.setOnCheckedChangeListener(null);
        // The checkbox id carries the bound position, which the listener reads back to find its
        // item in mItemList.
        holder.checkBox.setId(position);
        holder.checkBox.setChecked(selectedAreas.indexOf(mItemList.get(position)) != -1);
        if (checkStates != null) {
            if (position == 1) {
                Log.d(logTag, "isChecked");
            }
            // checkStates is set to null once the last position is bound; the checkbox state
            // always follows selectedAreas.
            if (checkStates.size()-1 == position) {
                checkStates = null;
            }
            Log.d(logTag, "area_checked = " + checkStates);
        }
        holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                int id = buttonView.getId();
                if (isChecked) {
                    // The indexOf guard prevents duplicates, including on the nested call fired
                    // when the branch below forces the box back to checked.
                    if (selectedAreas.indexOf(mItemList.get(id)) == -1) {
                        selectedAreas.add(mItemList.get(id));
                    }
                } else {
                    // Unchecking the only selected area is refused: the box is re-checked, a toast
                    // explains why, and a full rebind restores the row.
                    if (selectedAreas.size() == 1) {
                        buttonView.setChecked(true);
                        Toast.makeText(activity, activity.getString(R.string.robot_settings_regular_patrol_area_at_least_toast), Toast.LENGTH_SHORT).show();
                        notifyDataSetChanged();
                    } else {
                        selectedAreas.remove(mItemList.get(id));
                    }
                }
                if (id == 1) {
                    Log.d(logTag, "isChecked");
                }
                Log.d(logTag, "area_choice.size = " + selectedAreas.size());
                Log.d(logTag, "area_choice = " + selectedAreas.toString());
                Log.d(logTag, "area_all.size = " + allAreas.size());
                Log.d(logTag, "area_all = " + allAreas.toString());
            }
        });

        // Move mode shows the drag icon in place of the checkbox, so checked states can't change
        // while reordering.
        if (moveMode) {
            holder.moveIcon.setVisibility(View.VISIBLE);
            holder.checkBox.setVisibility(View.GONE);
        } else {
            holder.moveIcon.setVisibility(View.GONE);
            holder.checkBox.setVisibility(View.VISIBLE);
        }

        holder.itemView.setTag(mItemList.get(position));
    }

    @Override
    public long getUniqueItemId(int position) {
        return (long) mItemList.get(position).first;
    }

    /**
     * Entering move mode rebuilds selectedAreas in allAreas order and shows it. For example, with
     * allAreas [A,B,C,D] and C then A checked, it becomes [A,C]. Leaving move mode, each checked
     * slot of allAreas takes the next entry of selectedAreas in turn. So if selectedAreas is now
     * [C,A], the result is [C,B,A,D], and B and D keep their slots.
     */
    public void setMoveMode(boolean ison) {
        Log.d(logTag, "switchckb2iv");
        moveMode = ison;
        if (ison) {
            ArrayList<Pair<Long, String>> area_choice = new ArrayList<Pair<Long, String>>();
            for (int j = 0; j < allAreas.size(); j++) {
                if (selectedAreas.indexOf(allAreas.get(j)) != -1) {
                    area_choice.add(allAreas.get(j));
                }
            }
            selectedAreas.clear();
            selectedAreas.addAll(area_choice);
            setItemList(selectedAreas);
        } else {
            ArrayList<Pair<Long, String>> area_all = new ArrayList<Pair<Long, String>>();
            int k = 0;
            for (int i = 0; i < allAreas.size(); i++) {
                if (selectedAreas.indexOf(allAreas.get(i)) != -1) {
                    area_all.add(selectedAreas.get(k));
                    k++;
                } else {
                    area_all.add(allAreas.get(i));
                }
            }
            allAreas.clear();
            allAreas.addAll(area_all);
            setItemList(allAreas);
        }
        notifyDataSetChanged();
    }

    /**
     * Returns one pair per area in allAreas order: 1 or 0 for checked, plus the name, without the
     * id. For example, [A,B,C] with B checked gives (0,A),(1,B),(0,C).
     */
    public ArrayList<Pair<Integer, String>> getSelectedAreas() {
        Log.d(logTag, "getChoiceArea");
        ArrayList<Pair<Integer, String>> area_checked = new ArrayList<Pair<Integer, String>>();
        for (int i = 0; i < allAreas.size(); i++) {
            if (selectedAreas.indexOf(allAreas.get(i)) != -1) {
                area_checked.add(new Pair<Integer, String>(1, allAreas.get(i).second));
            } else {
                area_checked.add(new Pair<Integer, String>(0, allAreas.get(i).second));
            }
        }
        return area_checked;
    }

    class AreaHolder extends DragItemAdapter.ViewHolder {
        LinearLayout areaLayout;
        CheckBox checkBox;
        ImageView moveIcon;
        TextView titleView;

        AreaHolder(View view) {
            // The grab handle id and long-press flag are passed to the library holder to configure
            // how a drag starts.
            super(view, grabHandleId, dragOnLongPress);
            areaLayout = (LinearLayout) view.findViewById(R.id.area_layout);
            checkBox = (CheckBox) view.findViewById(R.id.area_checkbox);
            moveIcon = (ImageView) view.findViewById(R.id.image_move);
            titleView = (TextView) view.findViewById(R.id.area_title);
        }

        @Override
        public void onItemClicked(View view) {
        }

        /**
         * Returning true consumes the long click.
         */
        @Override
        public boolean onItemLongClicked(View view) {
            return true;
        }
    }
}
