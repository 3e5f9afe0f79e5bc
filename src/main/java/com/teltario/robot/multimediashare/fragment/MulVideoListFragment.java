/*
 * Shows a pull-to-refresh list of videos fetched page by page from a file server, and lets the
 * user play one or mark several for a multi-select action driven by MediaMainActivity. Every load
 * goes through loadVideoList. Mode 1 starts over with an empty cursor, and mode 2 sends the last
 * row's start time as the cursor. Each reply passes through handleResponse into parseVideoList,
 * which appends rows to videoList on the UI thread. videoList is given to the adapter's
 * constructor and, as a whole, to the player activity. Loads are started by view creation, by
 * becoming visible in the pager, by a swipe, by scrolling to the last row, or by a StringHolder
 * event on the default EventBus.
 */
package com.teltario.robot.multimediashare.fragment;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.teltario.arserverapi.ArServerHelper;
import com.teltario.arserverapi.HttpClient;
import com.teltario.robot.homecam.handler.NotificationHelper;
import com.teltario.robot.homecam.utils.AuthTokenHelper;
import com.teltario.robot.multimediashare.MediaMainActivity;
import com.teltario.robot.multimediashare.R;
import com.teltario.robot.multimediashare.Utils.MulVideoData;
import com.teltario.robot.multimediashare.adapter.MulVideoListAdapter;
import com.teltario.robot.multimediashare.activity.MulVideoPlayActivity;
import com.teltario.robot.multimediashare.model.StringHolder;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MulVideoListFragment extends Fragment
{
    private static final String TAG = "MulVideoListFragment";

    private final int pageLimit = 100;
    private Toast toast;
    private Context context;

    private RelativeLayout noDataLayout;
    private SwipeRefreshLayout refreshLayout;
    private MulVideoListAdapter adapter;
    private ListView listView;
    /**
     * Rows in server order. A refresh reply clears it, and every OK reply appends to it. The same
     * list is handed to the adapter and put in the player intent.
     */
    private ArrayList<MulVideoData> videoList = new ArrayList<>();
    /**
     * Titles of marked rows; a row's title holds its fileuuid. Each add and remove first checks
     * contains, so an id appears at most once.
     */
    private List<String> selectedIds = new ArrayList<>();

    private ProgressBar progressBar;

    /**
     * Number of marked rows reported to MediaMainActivity. toggleItemSelect and setAllSelected
     * keep it in step with the rows' favorite flags.
     */
    private int selectedCount = 0;
    private int pageIndex = 1;
    /**
     * Rows asked for in each request, for both a refresh and a next page.
     */
    private int pageSize = 20;
    /**
     * Lets showProgressBar show the spinner only once, on the first load where the bar exists.
     */
    private boolean firstLoad = true;
    /**
     * Set from the reply's ThereIsData flag; onScroll asks for a next page only while it is true.
     */
    private boolean hasNextData = false;
    /**
     * Stops next-page requests from stacking while one is out. onScroll sets it, and the mode 2
     * reply clears it.
     */
    private boolean isLoadingNext = false;
    /**
     * Returned by isMultiVisible. It is true until an OK reply, false after one, and true again
     * after NO_FILE_FOUND or GET_FILELIST_FAILED.
     */
    private Boolean multiVisible = true;

    private ImageLoader imageLoader;
    private DisplayImageOptions displayOptions;
    private Handler handler = new Handler();

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate()");
        imageLoader = ImageLoader.getInstance();
        imageLoader.init(ImageLoaderConfiguration.createDefault(getContext()));

        // resetViewBeforeLoading clears a recycled row's image before its new thumbnail loads.
        // Images are cached in memory and on disk, EXIF orientation is applied, and bitmaps decode
        // at full 32-bit colour.
        displayOptions = new DisplayImageOptions.Builder()
                .resetViewBeforeLoading(true)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .bitmapConfig(Bitmap.Config.ARGB_8888)
                .build();
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        Log.d (TAG, "onAttach()");
        // Registered here and unregistered in onDetach, so StringHolder events arrive only while
        // attached. The context is kept for the notification sent from an item click.
        EventBus.getDefault().register(this);
        this.context = context;
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
        Log.d (TAG, "onDetach()");
        EventBus.getDefault().unregister(this);
        this.context = null;
    }

    /**
     * Any StringHolder posted on the default bus reloads from the first page; its payload is not
     * read.
     */
    @Subscribe
    public void onEvent(StringHolder fileTitle)
    {
        Log.d(TAG, "onDeleteEvent");
        loadVideoList(1);
    }

    @Override
    public void setMenuVisibility(final boolean visible)
    {
        Log.d(TAG, "setMenuVisibility()");
        super.setMenuVisibility(visible);

        // Acts only when shown and attached. It leaves select mode both here and in the activity,
        // so no marks survive a tab switch, then shows the spinner if this is the first load.
        if (getActivity() != null && visible)
        {
            exitSelectMode();
            ((MediaMainActivity) getActivity()).exitMultiSelect();
            showProgressBar();
            // The reload runs 500 ms later on the handler; loadVideoList returns early if the
            // fragment has been detached by then.
            handler.postDelayed(
                    new Runnable()
                    {
                        public void run()
                        {
                            loadVideoList(1);
                        }
                    }, 500);
            Log.i(TAG, "setMenuVisibility()-notifyDataSetChanged");
        }
    }

    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        Log.d(TAG, "onCreateView()");
        View rootView = inflater.inflate(R.layout.mul_fragment_videolist, container, false);

        setupViews (rootView);
        // The first load, as the photo grid does it: a pager opened on this tab makes it visible
        // before it is attached, so setMenuVisibility cannot load it then.
        loadVideoList(1);
        return rootView;
    }

    //view initialization
    private void setupViews (View contentView)
    {
        listView = (ListView) contentView.findViewById(R.id.mul_video_listView);
        refreshLayout = (SwipeRefreshLayout) contentView.findViewById(R.id.mul_video_list_swipeContainer);
        // A pull reloads from the first page; onResponse turns the indicator off when the reply
        // arrives.
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener()
        {
            @Override
            public void onRefresh()
            {
                loadVideoList(1);
            }
        });

        adapter = new MulVideoListAdapter(getContext(), videoList, imageLoader, displayOptions);
        listView.setAdapter(adapter);

        //set click event
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id)
            {
                Log.d(TAG, "onItemClick()");
                // Outside select mode a tap either plays the row or re-triggers its upload; in
                // select mode it toggles the row's mark.
                if (!adapter.isSelectionMode())
                {
                    MulVideoData data = videoList.get(position);
                    // Play count 2 is given to rows whose server status was UPLOADING, or to rows
                    // with no known status. Such a row is not played: a notice is shown, and a
                    // media-upload trigger notification is sent carrying the row's url, which
                    // holds its file name.
                    if (data.getPlayCount() == 2)
                    {
                        showToast(R.string.hc_upload_video_interrupted);

                        new NotificationHelper().sendHomeCamNotification(
                                context,
                                com.teltario.robot.commonlibs.NotificationHelper.RobotEvent.ACTION_TRIGGER_MEDIA_UPLOAD.name(),
                                data.getUrl());

                    }
                    else
                    {
                        if (position > 0)
                        {
                            // Walks back from the row above, past rows with play count 2, stopping
                            // at index 0. The block below walks forward the same way, stopping at
                            // the last index.
                            MulVideoData previousData = videoList.get(position-1);
                            int count = position-1;
                            while(count > 0 && previousData.getPlayCount() == 2)
                            {
                                previousData = videoList.get(--count);
                            }
                            previousData.getPlayCount();
                        }
                        if(position < videoList.size()-1)
                        {
                            MulVideoData nextData = videoList.get(position+1);
                            int count = position+1;
                            while(count < videoList.size()-1 && nextData.getPlayCount() == 2)
                            {
                                nextData = videoList.get(++count);
                            }
                            nextData.getPlayCount();
                        }
                        Intent intent = new Intent(getActivity().getApplicationContext(), MulVideoPlayActivity.class);
                        // The whole list and the tapped index go to the player under these two
                        // keys.
                        intent.putExtra("VIDEO_PLAY_DATA", videoList);
                        intent.putExtra("VIDEO_POSITION_OF_LIST", position);
                        startActivity(intent);
                    }
                }
                else
                {
                    // Rows with play count 2 cannot be marked.
                    if (videoList.get(position).getPlayCount() != 2)
                    {
                        toggleItemSelect(view, position);
                    }
                }
            }
        });

        listView.setOnScrollListener(new AbsListView.OnScrollListener()
        {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState)
            {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
            {
                int lastVisibleItem = firstVisibleItem + visibleItemCount;
                // True when the last row is on screen. Example: first 10, visible 10, total 20
                // gives 20 == 20. An empty list (0 + 0 == 0) is skipped, as it has no cursor.
                if (lastVisibleItem == totalItemCount && totalItemCount > 0)
                {
                    Log.i(TAG, "onScroll-LastVisibleItem=" + lastVisibleItem);
                    Log.i(TAG, "mHasNextData = " + hasNextData);
                    Log.i(TAG, "mIsNextGet = " + isLoadingNext);

                    // Example: with 20 rows and ThereIsData true, reaching row 20 sends one mode 2
                    // request. Later scroll callbacks are ignored until that reply clears
                    // isLoadingNext.
                    if (hasNextData && !isLoadingNext)
                    {
                        isLoadingNext = true;
                        loadVideoList(2);
                    }
                }
            }
        });

        progressBar = (ProgressBar) contentView.findViewById(R.id.mul_video_list_progressbar);
        noDataLayout = (RelativeLayout) contentView.findViewById(R.id.mul_video_list_layout_no_data);
    }

    //Click event for item
    private void toggleItemSelect(View convertView, int position)
    {
        Log.i(TAG, "setupItemSelect");
        // The checkbox is looked up in the tapped row view, so only that row's icon changes. The
        // row's favorite flag serves as its selected state.
        ImageView imgVideoCheckbox = (ImageView) convertView.findViewById(R.id.mul_video_checkbox);
        if (videoList.get(position).isFavorite())
        {
            if (selectedIds.contains(videoList.get(position).getTitle()))
            {
                selectedIds.remove(videoList.get(position).getTitle());
            }
            videoList.get(position).setFavorite(false);
            imgVideoCheckbox.setImageResource(R.drawable.mul_asus_zenbomobile_cn_icon_check);
            // The count follows the flag. Example: with 3 rows marked, tapping a marked row gives
            // 2, and updateSelectionCount reports it.
            setSelectedCount(selectedCount - 1);
        }
        else
        {
            if (!selectedIds.contains(videoList.get(position).getTitle()))
            {
                selectedIds.add(videoList.get(position).getTitle());
            }
            videoList.get(position).setFavorite(true);
            imgVideoCheckbox.setImageResource(R.drawable.mul_asus_zenbomobile_cn_icon_checkon);
            setSelectedCount(selectedCount + 1);
        }
        updateSelectionCount();
    }

    //select (12) or deselect (13) all items
    private void setAllSelected (int animState)
    {
        // State 12 marks every row and sets the count to the list size. State 13 clears every mark
        // and sets the count to zero. Only the 12 branch reports the count to the activity.
        Log.i(TAG, "setupAllListData");
        if (animState == 12)
        {
            for (MulVideoData data : videoList)
            {
                if (!selectedIds.contains(data.getTitle()))
                {
                    selectedIds.add(data.getTitle());
                }
                data.setFavorite(true);
            }
            setSelectedCount(videoList.size());
            updateSelectionCount();
        }
        else if (animState == 13)
        {
            for (MulVideoData data : videoList)
            {
                if (selectedIds.contains(data.getTitle()))
                {
                    selectedIds.remove(data.getTitle());
                }
                data.setFavorite(false);
            }
            setSelectedCount(0);
        }
    }

    //get video list data: 1 refreshes, 2 loads the next page
    public void loadVideoList(final int pageIndexGetData)
    {
        try
        {
            // Returns before any request when detached, because the token lookup and the server
            // helper both need the activity.
            if (getActivity() == null) return;
            Log.i(TAG, "VideoListFragment-syncServer()");

            // Reads three stored tokens. A request is sent only when all three are non-null;
            // otherwise the method does nothing and no reply arrives.
            String[] authStrings = AuthTokenHelper.getAuthTokens(getActivity(),
                    "robot_uid",
                    "cusid",
                    "userticket");

            ArServerHelper arServerHelper = new ArServerHelper(getActivity());
            ArServerHelper.FileApi fileApi = arServerHelper.getFileApi();

            HttpClient.ProgressListener progressListener = new HttpClient.ProgressListener()
            {
                @Override
                public void onResponse(Bundle data)
                {
                    // A mode 2 reply reopens scroll paging as soon as it arrives, whatever its
                    // status.
                    if (pageIndexGetData == 2)
                    {
                        isLoadingNext = false;
                    }
                    else if (pageIndexGetData == 1 && getActivity() != null)
                    {
                        // A refresh empties the list only when its reply arrives, before the
                        // new rows are appended.
                        getActivity().runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                videoList.clear();
                                adapter.notifyDataSetChanged();
                            }
                        });
                    }
                    if (data != null)
                    {
                        handleResponse(data);
                    }
                    if (refreshLayout != null)
                    {
                        refreshLayout.setRefreshing(false);
                    }
                }

                @Override
                public void onProgress(Integer... progresses) { }
            };
            if (null != authStrings[0] && null != authStrings[1] && null != authStrings[2])
            {
                if (pageIndexGetData == 1)
                {
                    // The list is cleared when the reply arrives, in onResponse.
                    int pageStatus = 1;
                    String recordCursor = "";
                    String online_type = "homecam";
                    fileApi.getFileList(authStrings[0], authStrings[1], online_type, "after", pageStatus, pageSize, String.valueOf(recordCursor), authStrings[2], progressListener);
                    Log.i(TAG, "videoList-syncServer-refresh");
                }
                else if (pageIndexGetData == 2)
                {
                    int pageStatus = 1;
                    String recordCursor = "";
                    String online_type = "homecam";
                    if (videoList.size() > 0)
                    {
                        // The cursor is the last row's duration field, which parseVideoList fills
                        // from start_time. With an empty list the cursor stays empty, the same as
                        // a refresh.
                        recordCursor = videoList.get(videoList.size() - 1).getDuration();
                    }
                    fileApi.getFileList(authStrings[0], authStrings[1],online_type,"after", pageStatus, pageSize, String.valueOf(recordCursor), authStrings[2], progressListener);
                    Log.i(TAG, "videoList-syncServer-mSyncPageIndex=" + pageIndex);
                }
            }
        }
        catch (ArServerHelper.ArServerException e)
        {
            // A server helper failure is only printed; no reply follows.
            e.printStackTrace();
        }
    }

    private void handleResponse(Bundle data)
    {
        try
        {
            if (getActivity() == null) return;

            // The reply body is the "response" string in the bundle; if it is absent, nothing
            // changes.
            String responseString = data.getString("response");

            if (responseString != null)
            {
                JSONObject response = new JSONObject(responseString);
                // org.json getString throws JSONException when the key is missing. That lands in
                // the catch below, which hides the spinner.
                String status = response.getString("status");
                Log.d("hello", response.toString());
                if (status.equals("OK"))
                {
                    ArrayList<MulVideoData> list = new ArrayList<MulVideoData>();
                    final JSONArray rows = response.getJSONArray("rows");
                    multiVisible = false;

                    // Parsing runs on the UI thread because it appends to videoList, which the
                    // adapter displays. It is followed by hiding the spinner, updating the empty
                    // view and redrawing.
                    getActivity().runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            try
                            {
                                parseVideoList(rows);
                            }
                            catch (JSONException e)
                            {
                                e.printStackTrace();
                            }
                            hideProgressBar();
                            adapter.notifyDataSetChanged();
                        }
                    });

                    // Compared ignoring case, so "True" also enables paging, and any other value
                    // disables it. A missing key throws into the catch.
                    if (response.getString("ThereIsData").equalsIgnoreCase("true"))
                    {
                        hasNextData = true;
                        adapter.setLoadMoreEnabled(true);
                    }
                    else
                    {
                        hasNextData = false;
                        adapter.setLoadMoreEnabled(false);
                    }
                }
                else if(status.equals("NO_FILE_FOUND"))
                {
                    // With no files only the spinner is hidden; hideProgressBar then shows the
                    // no-data layout if the list is empty.
                    Log.d(TAG, "status = NO_FILE_FOUND");
                    getActivity().runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            multiVisible = true;
                            hideProgressBar();
                        }
                    });
                }
                else if(status.equals("GET_FILELIST_FAILED"))
                {
                    Log.d(TAG, "status = GET_FILELIST_FAILED");
                    getActivity().runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            multiVisible = true;
                            hideProgressBar();
                            Toast.makeText(getActivity(), "status = GET_FILELIST_FAILED", Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        }
        catch (JSONException e)
        {
            e.printStackTrace();
            hideProgressBar();
        }
    }

    /**
     * Builds one MulVideoData per JSON row and appends it. The field variables are declared once
     * for the whole array, so a row missing a key reuses the previous row's value, and the first
     * row starts at play count 2.
     */
    private void parseVideoList(JSONArray data) throws JSONException
    {
        String fileUuid = null;
        String owner = null;
        String startTime = null;
        String endTime = null;
        String fileName = null;
        String thumb = null;
        String screenshot = null;
        int playCount = 2;

        for (int i = 0; i < data.length(); i++)
        {
            JSONObject object = data.getJSONObject(i);

            if (object.has("fileuuid"))
            {
                fileUuid = object.getString("fileuuid");
            }

            if (object.has("owner"))
            {
                owner = object.getString("owner");
            }

            if (object.has("start_time"))
            {
                startTime = object.getString("start_time");
            }

            if (object.has("end_time"))
            {
                endTime = object.getString("end_time");
            }

            if (object.has("filename"))
            {
                fileName = object.getString("filename");
            }

            if (object.has("thumb"))
            {
                thumb = object.getString("thumb");
            }

            if (object.has("screenshot"))
            {
                screenshot = object.getString("screenshot");
            }

            // FINISHED gives play count 1 and UPLOADING gives 2. Any other status leaves the count
            // as it was.
            if (object.has("status"))
            {
                String status = object.getString("status");
                if (status.equals("FINISHED"))
                {
                    playCount = 1;
                }
                else if (status.equals("UPLOADING"))
                {
                    playCount = 2;
                }
            }

            MulVideoData dataItem = new MulVideoData();
            // Field mapping: owner goes to thumbnailPath, fileuuid to title, start_time to
            // duration, end_time to mimeType, and filename to both genre and url. screenshot goes
            // to artist and thumb to album.
            dataItem.setThumbnailPath(owner);
            dataItem.setTitle(fileUuid);
            dataItem.setDuration(startTime);
            dataItem.setMimeType(endTime);
            dataItem.setGenre(fileName);
            dataItem.setUrl(fileName);
            dataItem.setArtist(screenshot);
            dataItem.setAlbum(thumb);
            dataItem.setPlayCount(playCount);
            // Appends only. A refresh empties videoList when its reply arrives, so rows never mix
            // with an earlier full list.
            videoList.add(dataItem);
        }
    }

    private void setSelectedCount(int count)
    {
        selectedCount = count;
    }

    private void updateSelectionCount()
    {
        if (getActivity() != null)
        {
            ((MediaMainActivity) getActivity()).updateSelectedCount(selectedCount);
        }
    }

    //Progress
    private void showProgressBar()
    {
        // firstLoad is cleared only once the bar exists and has been shown, so a call made before
        // the views exist does not use up the one spinner.
        if (firstLoad)
        {
            if (progressBar != null)
            {
                progressBar.setVisibility(View.VISIBLE);
                firstLoad = false;
            }
        }
    }

    private void hideProgressBar()
    {
        Log.i(TAG, "VideoListFragment-hideProgressBar()");
        // Hides only a visible bar, then always refreshes the empty view, so every reply path that
        // reaches here updates the no-data layout.
        if (progressBar != null && progressBar.getVisibility() == View.VISIBLE)
        {
            progressBar.setVisibility(View.INVISIBLE);
        }
        updateEmptyView();
    }

    private void updateEmptyView()
    {
        // Empty list: shows the no-data layout, hides the activity's warning message and hides its
        // multi-select view. Non-empty list: the reverse of each.
        if (noDataLayout != null && getActivity() != null)
        {
            if (videoList.size() == 0)
            {
                noDataLayout.setVisibility(View.VISIBLE);
                getActivity().findViewById(R.id.mul_video_warning_message).setVisibility(View.GONE);
                ((MediaMainActivity) getActivity()).hideMultiSelectedView();
            }
            else
            {
                noDataLayout.setVisibility(View.GONE);
                getActivity().findViewById(R.id.mul_video_warning_message).setVisibility(View.VISIBLE);
                ((MediaMainActivity) getActivity()).showMultiSelectedView();
            }
        }
    }

    public ArrayList<MulVideoData> getVideoList()
    {
        // Returns the field itself, not a copy, so callers see later appends and clears.
        return videoList;
    }

    public void showToast(int resId)
    {
        // Cancels the previous toast so repeated taps replace the message rather than queue it.
        if (toast != null)
        {
            toast.cancel();
        }
        if (getActivity() != null)
        {
            toast = Toast.makeText(getActivity(), getActivity().getResources().getString(resId), Toast.LENGTH_SHORT);
            toast.show();
        }
    }

    //Edit
    public boolean isMultiVisible()
    {
        Log.i(TAG, "getBtnMultiVisible");
        return multiVisible;
    }

    public void enterSelectMode()
    {
        // Swipe refresh is disabled while marking, so a pull cannot reload the list during
        // selection.
        adapter.setSelectionMode(true);
        adapter.notifyDataSetChanged();
        refreshLayout.setEnabled(false);
    }

    public void exitSelectMode()
    {
        // Clears every mark and resets the count to zero, sets the adapter's check state to 13,
        // leaves selection mode, and turns swipe refresh back on.
        setAllSelected(13);
        adapter.setCheckAnimState(13);
        adapter.setSelectionMode(false);
        adapter.notifyDataSetChanged();
        refreshLayout.setEnabled(true);
    }


}
