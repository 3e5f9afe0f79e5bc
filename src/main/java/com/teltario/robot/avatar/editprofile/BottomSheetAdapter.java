/*
 * Feeds a list of EditProfileActivity.SheetItem entries into a RecyclerView, one text row per
 * item, and reports a tapped row's item to an optional listener. onCreateViewHolder and
 * onBindViewHolder hand off to createHolder and bindHolder. Each ProfileViewHolder remembers the
 * item it last bound, so its click handler passes that item to the listener.
 */
package com.teltario.robot.avatar.editprofile;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.teltario.robot.avatar.R;

import java.util.List;

// the adapter of the bottom sheet list
public class BottomSheetAdapter extends RecyclerView.Adapter {
    private List<EditProfileActivity.SheetItem> profiles;
    private OnProfileSelectedListener listener;

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder only ever builds ProfileViewHolder instances.
        bindHolder((ProfileViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    /**
     * The list is kept as passed in, so its size and order at bind time decide which rows show; a
     * null listener is allowed and makes taps do nothing.
     */
    public BottomSheetAdapter(List<EditProfileActivity.SheetItem> profiles, OnProfileSelectedListener listener) {
        this.profiles = profiles;
        this.listener = listener;
    }

    public ProfileViewHolder createHolder(ViewGroup parent, int viewType) {
        return new ProfileViewHolder(LayoutInflater.from(
                parent.getContext()).inflate(R.layout.robot_bottomsheet_adapter, parent, false));
    }

    public void bindHolder(ProfileViewHolder holder, int position) {
        holder.bind(profiles.get(position));
    }

    @Override
    public int getItemCount() {
        return profiles.size();
    }

    public interface OnProfileSelectedListener {
        void onProfileSelected(EditProfileActivity.SheetItem profile);
    }

    public class ProfileViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public TextView nameView;
        public EditProfileActivity.SheetItem profile;

        public ProfileViewHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);
            nameView = (TextView) itemView.findViewById(R.id.textView);
        }

        public void bind(EditProfileActivity.SheetItem profile) {
            // Keeps the bound item so a later click reports whichever item this recycled row
            // currently shows.
            this.profile = profile;
            nameView.setText(profile.getText());
        }

        @Override
        public void onClick(View v) {
            if (listener != null) listener.onProfileSelected(profile);
        }
    }
}
