/*
 * Backs a list of videos by binding each MulVideoData to a recycled row. A row shows a thumbnail
 * or a not-uploaded notice, a start time, a time difference and a source icon, plus a checkbox in
 * selection mode. The owner sets the selection mode, the checkbox override and load-more through
 * setters, and getView reads those flags every time it paints a row. The last row also gets a
 * spinner when the list length is a multiple of 20 and load-more is enabled.
 */
package com.teltario.robot.multimediashare.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.teltario.robot.homecam.utils.DateFormatUtils;
import com.teltario.robot.multimediashare.R;
import com.teltario.robot.multimediashare.Utils.MulVideoData;

import java.util.List;

public class MulVideoListAdapter extends BaseAdapter {

    private boolean selectionMode;
    private boolean loadMoreEnabled;
    /**
     * Checkbox override: 12 draws every checkbox checked in selection mode, 13 draws them
     * unchecked outside it, and either one returns to the resting value 20 once the last row has
     * been drawn.
     */
    private int checkAnimState;
    private int[] viewIds = new int[]{R.id.mul_video_thumbnail, R.id.mul_video_start_time,
            R.id.mul_video_diff_time, R.id.mul_video_checkbox, R.id.mul_video_thumbnail_icon,
            R.id.mul_video_not_upload_txt};
    private final String bottomLoadTag = "BOTTOM_LOAD_TAG";
    private LayoutInflater inflater;
    private List<MulVideoData> videos;
    private Context context;
    private ImageLoader imageLoader;
    private DisplayImageOptions displayOptions;
    /**
     * Upload states, compared against MulVideoData.getPlayCount().
     */
    private int stateUploaded, stateUploading, stateNotUploaded;

    public MulVideoListAdapter(Context context, List<MulVideoData> videos,
                               ImageLoader imageLoader, DisplayImageOptions displayOptions) {
        super();
        selectionMode = false;
        loadMoreEnabled = true;
        checkAnimState = 20;
        stateUploaded = 0;
        stateUploading = 1;
        stateNotUploaded = 2;
        inflater = LayoutInflater.from(context);
        this.videos = videos;
        this.context = context;
        this.imageLoader = imageLoader;
        this.displayOptions = displayOptions;
    }

    public void setSelectionMode(boolean enable) {
        selectionMode = enable;
    }

    public boolean isSelectionMode() {
        return selectionMode;
    }

    public void setCheckAnimState(int _state) {
        checkAnimState = _state;
    }

    @Override
    public int getCount() {
        return videos.size();
    }

    public MulVideoData getVideo(int position) {
        return videos.get(position);
    }

    @Override
    public long getItemId(int position) {
        // indexOf finds the first equal element, so the id equals position unless an equal item
        // appears earlier in the list.
        return videos.indexOf(getVideo(position));
    }

    @Override
    public Object getItem(int position) {
        return getVideo(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        VideoViewHolder vh;
        // Child views are found once per inflated row and kept as the row's tag, so recycled rows
        // skip the lookups.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.mul_video_list_item, null);
            // create ViewHolder

            vh = new VideoViewHolder(
                    (ImageView) convertView.findViewById(viewIds[0]),       //image
                    (TextView) convertView.findViewById(viewIds[1]),        //start time
                    (TextView) convertView.findViewById(viewIds[2]),        //time difference
                    (ImageView) convertView.findViewById(viewIds[3]),       //checkbox
                    (ImageView) convertView.findViewById(viewIds[4]),       //video icon
                    (TextView) convertView.findViewById(viewIds[5]));      //not uploaded text

            convertView.setTag(vh);
        } else {
            vh = (VideoViewHolder) convertView.getTag();
        }

        final MulVideoData aVideo = getVideo(position);
        DateFormatUtils dateFormatUtils = new DateFormatUtils();
        // Fields come from these getters as they stand: the create date from getMimeType(), the
        // thumbnail URL from getAlbum() and the upload state from getPlayCount().
        String duration = aVideo.getDuration();
        String createDate = aVideo.getMimeType();
        String thumbnail = aVideo.getAlbum();
        int state = aVideo.getPlayCount();
        // Clearing the image stops a recycled row from showing its previous thumbnail.
        if(state == stateNotUploaded || thumbnail == null){
            vh.startTimeText.setText(R.string.hc_not_uploaded_to_the_cloud);
            vh.thumbnail.setImageBitmap(null);
        }
        else {
            imageLoader.displayImage(thumbnail, vh.thumbnail, displayOptions);
            vh.startTimeText.setText(dateFormatUtils.convertDashToSlash(createDate));
        }
        vh.diffTimeText.setText(dateFormatUtils.formatTimeDifference(duration, createDate));
        // Any other URL prefix leaves whatever image the view already shows.
        if(videos.get(position).getUrl().startsWith("Patrol"))
            vh.iconView.setImageResource(R.drawable.mul_asus_zenbomobile_cn_icon_patrol);
        else if(videos.get(position).getUrl().startsWith("homecam"))
            vh.iconView.setImageResource(R.drawable.mul_asus_zenbomobile_cn_icon_minivideo);

        if (selectionMode == true) {
            // With 12 set, every row is drawn checked whatever its isFavorite() value. Drawing the
            // last row (row 29 of 30) restores 20, so later redraws follow the items again.
            if (checkAnimState == 12) {
                vh.checkBox.setImageResource(R.drawable.mul_asus_zenbomobile_cn_icon_checkon);
                if (getCount() - 1 == position)
                    checkAnimState = 20;
            } else if (aVideo.isFavorite())
                vh.checkBox.setImageResource(R.drawable.mul_asus_zenbomobile_cn_icon_checkon);
            else
                vh.checkBox.setImageResource(R.drawable.mul_asus_zenbomobile_cn_icon_check);

            // Not-uploaded rows keep the checkbox's space but hide it.
            if (state == stateNotUploaded)
                vh.checkBox.setVisibility(View.INVISIBLE);
            else
                vh.checkBox.setVisibility(View.VISIBLE);

        } else {
            if (checkAnimState == 13) {
                vh.checkBox.setImageResource(R.drawable.mul_asus_zenbomobile_cn_icon_check);
                if (getCount() - 1 == position)
                    checkAnimState = 20;
            }
            vh.checkBox.setVisibility(View.GONE);
        }

        // A recycled view may still carry a spinner from its last use, so every row removes it
        // first and only the last row may add it again. With 40 videos the last row gets one; with
        // 45 it does not.
        if (position == getCount()-1) {
            removeBottomLoader(convertView);
            if( getCount()%20 == 0 && isLoadMoreEnabled() ) {
                addBottomLoader(convertView);
            }
        } else {
            removeBottomLoader(convertView);

        }

        return convertView;
    }

    private void addBottomLoader(View convertView) {

        // The spinner is centred below the inner frame and tagged so that removeBottomLoader can
        // find it.
        RelativeLayout layout = (RelativeLayout)convertView.findViewById(R.id.mul_outside_frame_layout_video_list);

        ProgressBar pb = new ProgressBar(context, null,
                android.R.attr.progressBarStyleSmall);
        pb.setIndeterminate(true);
        pb.setVisibility(View.VISIBLE);
        pb.setTag(bottomLoadTag);
        RelativeLayout.LayoutParams lp=new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
        lp.addRule(RelativeLayout.BELOW, R.id.hc_frame_layout_video_list);
        pb.setLayoutParams(lp);

        layout.addView(pb);
    }

    private void removeBottomLoader(View convertView) {

        RelativeLayout layout = (RelativeLayout)convertView.findViewById(R.id.mul_outside_frame_layout_video_list);

        View bottomLoadView = layout.findViewWithTag(bottomLoadTag);

        // Removing only when the tag is found makes the call harmless on rows that never had a
        // spinner.
        if (bottomLoadView != null)
            layout.removeView(bottomLoadView);

    }

    public class VideoViewHolder {
        private ImageView thumbnail;
        private TextView startTimeText;
        private TextView diffTimeText;
        private ImageView checkBox;
        private ImageView iconView;
        private TextView notUploadedText;

        public VideoViewHolder(ImageView _thumbnail, TextView _startTimeText,
                               TextView _diffTimeText, ImageView _checkBox, ImageView _iconView,
                               TextView _notUploadedText) {
            thumbnail = _thumbnail;
            startTimeText = _startTimeText;
            checkBox = _checkBox;
            diffTimeText = _diffTimeText;
            iconView = _iconView;
            notUploadedText = _notUploadedText;
        }

    }

    /**
     * When this is false, the last row gets no spinner on its next paint, even if the count is a
     * multiple of 20.
     */
    public void setLoadMoreEnabled(boolean enabled) {
        loadMoreEnabled = enabled;
    }

    private boolean isLoadMoreEnabled() {
        return loadMoreEnabled;
    }
}
