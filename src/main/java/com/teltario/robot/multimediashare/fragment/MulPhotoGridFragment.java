/*
 * Shows the account's photos from the server in a four-column grid whose first row is blank header
 * cells, with tap-to-open and multi-select. syncServer requests one page of the photo file list
 * using stored auth tokens, and the response callback hands it to parsePhotoList. parsePhotoList
 * appends rows to photoList and, while the server reports more data, calls syncServer again with
 * hasMore set so the next page starts after the last item's start time. Only after the final page
 * does it hide the progress bar and notify the adapter on the UI thread. Taps either toggle
 * selection or open MulPhotoDetailActivity, whose RESULT_OK removes the deleted photo.
 */
package com.teltario.robot.multimediashare.fragment;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.teltario.arserverapi.ArServerHelper;
import com.teltario.arserverapi.HttpClient;
import com.teltario.robot.homecam.utils.AuthTokenHelper;
import com.teltario.robot.multimediashare.MediaMainActivity;
import com.teltario.robot.multimediashare.R;
import com.teltario.robot.multimediashare.Utils.MediaItem;
import com.teltario.robot.multimediashare.activity.MulPhotoDetailActivity;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MulPhotoGridFragment extends Fragment implements AdapterView.OnItemClickListener {

    /**
     * Number of columns and also the number of blank header cells; onItemClick subtracts it
     * directly from positions, so it must equal the adapter's headerCount.
     */
    final int columnCount = 4;
    /**
     * Matches the detail screen's result in onActivityResult.
     */
    final int requestCode = 100;
    private ImageLoader imageLoader;
    private LayoutInflater inflater;
    private PhotoGridAdapter adapter;
    /**
     * Rows requested per server call; a long list takes several calls chained through
     * parsePhotoList.
     */
    private int pageSize = 30;
    private ProgressBar progressBar;
    private RelativeLayout noDataLayout;
    private SwipeRefreshLayout swipeContainer;
    /**
     * photoList index of the photo last opened in the detail screen, used when the result carries
     * no "position" extra.
     */
    private int selectedPosition = -1;
    /**
     * True only between a response whose ThereIsData is "true" and the next request. It decides
     * whether syncServer appends or reloads.
     */
    private boolean hasMore = false;
    /**
     * Read directly by the adapter, tap handling, getPhotoList and the parse callback; it is
     * cleared only when a fresh load starts.
     */
    private ArrayList<MediaItem> photoList = new ArrayList<MediaItem>();
    //是否會被隱藏
    private Boolean btnMultiVisible = true;
    /**
     * Static, so every instance of this fragment shares one multi-select flag.
     */
    private static boolean isMultiSelectMode;
    /**
     * Bound to the looper of the thread that creates the fragment; used for the posted and delayed
     * loads.
     */
    private Handler handler = new Handler();
    /**
     * Photos currently selected; sent to the host after each toggle and reset by
     * cancelMultiSelectMode.
     */
    private int selectedCount = 0;
    /**
     * True from sending a request until its response arrives; a fresh load is refused while it is
     * set.
     */
    private boolean isLoading = false;

    public MulPhotoGridFragment() {
    }

    /**
     * Caches a cell's three image views, stored as the cell's tag, so recycled cells skip
     * findViewById.
     */
    public class GridItemHolder {

        private ImageView checkView;
        private ImageView imageView;
        private ImageView whiteFilterView;

        public GridItemHolder(ImageView checkView, ImageView imageView, ImageView whiteFilterView) {
            this.checkView = checkView;
            this.imageView = imageView;
            this.whiteFilterView = whiteFilterView;
        }
    }

    /**
     * Positions below headerCount are blank cells; position p at or above it shows photoList[p -
     * headerCount]. With headerCount 4, position 6 shows photoList[2].
     */
    private class PhotoGridAdapter extends BaseAdapter {

        private final Context context;
        private AbsListView.LayoutParams itemLayoutParams;
        private DisplayImageOptions displayOptions;
        /**
         * Cell height in pixels, 0 until the first layout pass.
         */
        private int itemHeight = 0;
        /**
         * Stays 0 until the grid's width is known; while it is 0 the adapter reports no items, so
         * no cell is drawn with an unknown height.
         */
        private int headerCount = 0;

        public PhotoGridAdapter(Context context) {
            this.context = context;
            this.itemLayoutParams = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
                    AbsListView.LayoutParams.MATCH_PARENT);

            this.displayOptions = new DisplayImageOptions.Builder().resetViewBeforeLoading(true).cacheInMemory(true)
                    .cacheOnDisk(true).considerExifParams(true).bitmapConfig(Bitmap.Config.ARGB_8888).build();
        }

        @Override
        public int getCount() {

            if (getHeaderCount() == 0) {
                return 0;
            } else {
                // Example: 4 header cells and 10 photos give 14 items.
                return photoList.size() + headerCount;
            }
        }

        @Override
        public Object getItem(int position) {
            // For a photo cell the item is its thumbnail URL, stored in the title.
            return position < headerCount ? null : photoList.get(position - headerCount).getTitle();

        }

        @Override
        public long getItemId(int position) {
            // The id of a photo cell is its photoList index; onItemClick forwards it as
            // "extra_image".
            return position < headerCount ? 0 : position - headerCount;
        }

        @Override
        public int getViewTypeCount() {
            // Two types keep header cells and photo cells in separate recycle pools.
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            return (position < headerCount ? 1 : 0);
        }

        @Override
        public boolean hasStableIds() {
            // Ids are list indexes, stable only until the list changes.
            return true;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            View view = convertView;
            GridItemHolder holder;

            if (view == null) {
                // Inflated without a parent; photo cells receive itemLayoutParams further down.
                view = inflater.inflate(R.layout.mul_photo_grid_item, null);

                holder = new GridItemHolder(
                        (ImageView) view.findViewById(R.id.mul_photo_grid_check),
                        (ImageView) view.findViewById(R.id.mul_photo_grid_image),
                        (ImageView) view.findViewById(R.id.mul_photo_grid_white_filter)
                );
                view.setTag(holder);
            } else {
                holder = (GridItemHolder) view.getTag();
            }

            // mode 13 hides the selection marks
            if(viewMode == 13){
                holder.checkView.setVisibility(View.GONE);
                holder.whiteFilterView.setVisibility(View.GONE);
            }

            // Header cells reuse the inflated cell with its background view hidden, leaving a
            // blank square.
            if (position < headerCount) {
                if (view == null) {
                    view = new View(context);
                }

                view.findViewById(R.id.mul_photo_grid_image_background).setVisibility(View.GONE);
                return view;
            }

            // The marks follow the photo's own selection, so recycled cells show no stale marks.
            int mark = isMultiSelectMode && photoList.get(position - headerCount).isSelected() ? View.VISIBLE : View.GONE;
            holder.checkView.setVisibility(mark);
            holder.whiteFilterView.setVisibility(mark);
            // Applies the height computed from the grid width so every photo cell has the same
            // size.
            view.setLayoutParams(itemLayoutParams);
            // The title holds the server's "thumb" value; see parsePhotoList.
            imageLoader.displayImage(photoList.get(position - headerCount).getTitle(), holder.imageView, displayOptions);

            return view;
        }


        /**
         * A repeated height is ignored; a new one rebuilds the layout params and redraws every
         * cell.
         */
        public void setItemHeight (int height){
            if (height == itemHeight) return;
            itemHeight = height;
            itemLayoutParams = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, itemHeight);
            notifyDataSetChanged();
        }

        /**
         * Does not notify; onGlobalLayout calls setItemHeight right after, which redraws.
         */
        public void setHeaderCount(int count) {
            headerCount = count;
        }

        public int getHeaderCount() {
            return headerCount;
        }

        /**
         * Starts at 20; both setMultiSelectMode and cancelMultiSelectMode set 13.
         */
        private int viewMode = 20;
        public void setViewMode(int mode) {
            viewMode = mode;
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // The adapter's getView inflates cells through this field, not through the inflater passed
        // to onCreateView.
        inflater = LayoutInflater.from(getActivity());
        adapter = new PhotoGridAdapter(getActivity());
        imageLoader = ImageLoader.getInstance();
        // The shared loader must be configured before the adapter first calls displayImage.
        imageLoader.init(ImageLoaderConfiguration.createDefault(this.getContext()));

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container
            , Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.mul_photo_grid_fragment, container, false);
        GridView gridView = (GridView) view.findViewById(R.id.mul_photo_gridView);

        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(this);
        // Pauses image loading while the grid scrolls or flings and resumes it when scrolling
        // stops.
        gridView.setOnScrollListener(new com.nostra13.universalimageloader.core.listener.PauseOnScrollListener(imageLoader, true, true));

        progressBar = (ProgressBar) view.findViewById(R.id.mul_photo_list_progressbar);
        noDataLayout = (RelativeLayout) view.findViewById(R.id.mul_photo_list_layout_no_data);
        swipeContainer = (SwipeRefreshLayout) view.findViewById(R.id.mul_photo_list_swipeContainer);
        swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Pull-to-refresh: with hasMore false this clears the list and reloads from the
                // first page, unless a request is already running.
                syncServer();
            }
        });

        // The bar stays visible until a response, an error or NO_FILE_FOUND hides it.
        showProgressBar();

        // The first load is posted to the main thread. Swipe refresh calls syncServer from its
        // listener instead.
        handler.post(new Runnable() {
            @Override
            public void run() {
                syncServer();
            }
        });

        // The header count and cell height depend on the grid's measured width, which exists only
        // after layout.
        ViewTreeObserver vto = gridView.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
            @Override
            public void onGlobalLayout() {

                // The listener fires on every layout pass; the zero check makes it act once.
                // Example: width 1080 gives h = 1080 / 4 - 1 = 269.
                if (adapter.getHeaderCount() == 0) {
                    int w = gridView.getWidth();
                    int h = w / columnCount - 1;
                    adapter.setHeaderCount(columnCount);
                    adapter.setItemHeight(h);
                }
            }
        });

        return view;
    }

    @Override
    public void setMenuVisibility(boolean menuVisible) {
        Log.d("MulPhotoGridFragment", "setMenuVisibility()");
        super.setMenuVisibility(menuVisible);
        if (getActivity() != null) {
            // Each time the menu becomes visible while attached: leave multi-select, tell the
            // host, show progress and reload after 500 ms.
            if (menuVisible) {
                cancelMultiSelectMode();
                ((MediaMainActivity) getActivity()).exitMultiSelect();
                showProgressBar();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Two fresh loads can overlap, such as this one and the one posted from
                        // onCreateView; isLoading makes the later one return while the first is
                        // still waiting for its response.
                        syncServer();
                    }
                }, 500);
                Log.i("MulPhotoGridFragment", "setMenuVisibility()-notifyDataSetChanged");
            }
        }
    }

    @Override
    public void onResume() {

        super.onResume();
        // Redraws with the current list and selection state, for example after the detail screen
        // returns.
        adapter.notifyDataSetChanged();
    }


    @Override
    public void onPause() {

        super.onPause();
    }

    @Override
    public void onDestroy() {

        super.onDestroy();
    }

    public boolean getBtnMultiVisible(){
        Log.i("MulPhotoGridFragment","getBtnMultiVisible");
        return btnMultiVisible;
    }

    /**
     * Does not redraw; cells pick up the mode on their next getView or tap.
     */
    public void setMultiSelectMode() {
        Log.i("MulPhotoGridFragment","setMultiSelectMode");
        isMultiSelectMode = true;
        adapter.setViewMode(13);
    }

    public void cancelMultiSelectMode() {
        Log.i("MulPhotoGridFragment","cancelMultiSelectMode");
        isMultiSelectMode = false;
        selectedCount = 0;
        // Clearing every item's flag, then redrawing, removes all marks from visible and recycled
        // cells.
        for (MediaItem item : photoList) item.setSelected(false);
        adapter.setViewMode(13);
        adapter.notifyDataSetChanged();
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The first columnCount positions are blank header cells, so taps on them do nothing.
        if (position < columnCount) {
            return;
        }
        if(isMultiSelectMode){
            Log.i("MulPhotoGridFragment","onItemClick, isMultiSelectMode = true");
            // The holder of the tapped cell lets its marks change at once without a full redraw;
            // the host then receives the new count.
            GridItemHolder holder = (GridItemHolder) view.getTag();
            // The tapped photo's tracked selection decides the toggle.
            if(photoList.get(position - columnCount).isSelected()){
                holder.checkView.setVisibility(View.GONE);
                holder.whiteFilterView.setVisibility(View.GONE);
                selectedCount--;
                photoList.get(position - columnCount).setSelected(false);
            }else{
                holder.checkView.setVisibility(View.VISIBLE);
                holder.whiteFilterView.setVisibility(View.VISIBLE);
                selectedCount++;
                photoList.get(position - columnCount).setSelected(true);
            }
            ((MediaMainActivity)getActivity()).updateSelectedCount(selectedCount);
        }else {
            Log.i("MulPhotoGridFragment","onItemClick, isMultiSelectMode = false");
            // The detail screen receives the photoList index, the whole list and the adapter id,
            // which for a photo cell is the same index. Example: position 6 sends 2 and 2.
            Intent intent = new Intent(getActivity(), MulPhotoDetailActivity.class);
            intent.putExtra("position", position - columnCount);
            intent.putExtra("imageUrl", photoList);
            intent.putExtra("extra_image", (int) id);
            // The detail screen reports the position of the photo it deleted, which is this one
            // unless the user swiped to another.
            selectedPosition = position - columnCount;
            startActivityForResult(intent, requestCode);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.i("MulPhotoGridFragment","onActivityResult");
        if (requestCode == this.requestCode && resultCode == Activity.RESULT_OK) {
            // remove(int) removes by index, so later photos shift down one. Example: a returned
            // position 3 drops photoList[3].
            photoList.remove(data.getIntExtra("position", selectedPosition));
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Fetches one page. A fresh load (hasMore false) clears the list and starts with an empty
     * cursor; a continued load reads the cursor from the last item. It needs an attached activity.
     */
    public void syncServer() {
        try {
            if (getActivity() == null) {
                return;
            }
            Log.i("MulPhotoGridFragment","MulPhotoGridFragment-syncServer()");
            // A request goes out only if all three tokens are found; they fill the first two
            // arguments and the last argument of the request.
            String[] tokens = AuthTokenHelper.getAuthTokens(getActivity(),
                    "robot_uid", "cusid", "userticket");

            ArServerHelper arServerHelper = new ArServerHelper(getActivity());
            ArServerHelper.FileApi fileApi = arServerHelper.getFileApi();
            // Clears isLoading, parses the response and stops the pull-to-refresh spinner.
            HttpClient.ProgressListener httpResponeListener = new HttpClient.ProgressListener() {

                @Override
                public void onResponse(Bundle msgBundle) {
                    isLoading = false;
                    if (msgBundle != null) {
                        Log.v("MulPhotoGridFragment", msgBundle.toString());
                        parsePhotoList(msgBundle);
                    }
                    if (MulPhotoGridFragment.this.swipeContainer != null)
                        MulPhotoGridFragment.this.swipeContainer.setRefreshing(false);
                }

                @Override
                public void onProgress(Integer... progress) {

                }
            };

            // With any token missing the method returns without a request and leaves the loading
            // UI as it is.
            if (tokens[0] != null && tokens[1] != null && tokens[2] != null) {
                String start = "";

                // Paging cursor: getDuration returns the last photo's start_time (see
                // parsePhotoList).
                if (hasMore) {
                    start = photoList.get(photoList.size() - 1).getDuration();
                } else {
                    // A fresh load starts from an empty list and an empty cursor. A load already
                    // running is left to finish.
                    if (isLoading) {
                        return;
                    }
                    photoList.clear();
                }

                // Asks for up to pageSize photo entries "after" the cursor value.
                fileApi.getFileList(tokens[0], tokens[1], "photo"
                        , "after", 1, pageSize, String.valueOf(start), tokens[2], httpResponeListener);
                // Both flags are set after the request is issued: hasMore is set again only by a
                // response that reports more data, and isLoading holds off fresh loads until
                // onResponse clears it.
                hasMore = false;
                isLoading = true;
            }

        } catch (ArServerHelper.ArServerException e) {
            e.printStackTrace();
            // A failed request clears the progress bar and spinner.
            resetLoadingUi();
        }

    }


    /**
     * Returns the live list, so changes made by the caller appear in the grid.
     */
    public ArrayList<MediaItem> getPhotoList(){
        Log.i("MulPhotoGridFragment", "getImagesArray()");
        return photoList;
    }


    /**
     * Parses the JSON held under "response". Status "OK" appends rows and either chains the next
     * page or finishes the UI; "NO_FILE_FOUND" and "GET_FILELIST_FAILED" only hide progress, the
     * second with a toast.
     */
    private void parsePhotoList(Bundle bundle) {
        Log.i("MulPhotoGridFragment", "parsePhotoList()");
        try {
            if (getActivity() == null) {
                return;
            }
            String resp = bundle.getString("response");

            if (resp != null) {
                JSONObject respJSONObject = new JSONObject(resp);
                String statusValue = respJSONObject.getString("status");
                Log.d("MulPhotoGridFragment", respJSONObject.toString());

                if (statusValue.equals("OK")) {
                    btnMultiVisible = false;
                    JSONArray rowsArray = respJSONObject.getJSONArray("rows");
                    // Declared outside the loop, so a key missing from a row keeps the previous
                    // row's value; a row with no "thumb" reuses the previous row's thumbnail URL.
                    String pathValue = null;
                    String fileUuidValue = null;
                    String screenshotValue = null;
                    String thumbValue = null;
                    String uploadStatusValue = null;
                    String startTimeValue = null;

                    for (int i = 0; i < rowsArray.length(); i++) {
                        JSONObject itemObject = rowsArray.getJSONObject(i);

                        if (itemObject.has("fileuuid"))
                            fileUuidValue = itemObject.getString("fileuuid");

                        if (itemObject.has("screenshot")) {
                            screenshotValue = itemObject.getString("screenshot");
                            // A row whose screenshot is the literal string "null" is not added.
                            if (screenshotValue.equals("null"))
                                continue;
                        }

                        if (itemObject.has("thumb"))
                            thumbValue = itemObject.getString("thumb");

                        if (itemObject.has("status"))
                            uploadStatusValue = itemObject.getString("status");

                        if (itemObject.has("start_time"))
                            startTimeValue = itemObject.getString("start_time");

                        if (itemObject.has("filename"))
                            pathValue = itemObject.getString("filename");

                        // Fields are stored in renamed slots: title holds the thumb URL shown by
                        // the adapter, duration holds start_time used as the paging cursor,
                        // description holds the upload status.
                        MediaItem photo = new MediaItem();
                        photo.setPath(pathValue);
                        photo.setName(fileUuidValue);
                        photo.setThumbnail(screenshotValue);
                        photo.setTitle(thumbValue);
                        photo.setDescription(uploadStatusValue);
                        photo.setDuration(startTimeValue);
                        photoList.add(photo);

                    }

                    // The next page is fetched from this callback before the adapter is notified,
                    // so the grid redraws only after the last page. A missing ThereIsData key
                    // throws and is caught below, which clears the progress bar.
                    if (respJSONObject.getString("ThereIsData").equalsIgnoreCase("true")) {
                        // Chains the next page; syncServer sees hasMore and continues from the
                        // start_time of the row just appended.
                        hasMore = true;
                        syncServer();
                    } else {
                        // The final page switches to the UI thread to hide progress and redraw.
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                hideProgressBar();
                                adapter.notifyDataSetChanged();
                            }
                        });
                    }
                } else if (statusValue.equals("NO_FILE_FOUND")) {
                    Log.d("MulPhotoGridFragment", "status = NO_FILE_FOUND");

                    // The list keeps whatever it holds, which is empty after a fresh load, so
                    // setupNoData shows the no-data panel.
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            hideProgressBar();
                        }
                    });
                } else if (statusValue.equals("GET_FILELIST_FAILED")) {
                    Log.d("MulPhotoGridFragment", "status = GET_FILELIST_FAILED");

                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getActivity(), "status = GET_FILELIST_FAILED", Toast.LENGTH_SHORT).show();

                            hideProgressBar();
                        }
                    });
                }
                // Runs after every response with a status, including each intermediate page; an
                // empty list re-enables btnMultiVisible.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if(photoList.isEmpty()){
                            btnMultiVisible = true;
                        }
                    }
                });
            }

        } catch (JSONException e) {
            e.printStackTrace();
            // A response that is not valid JSON, or lacks "status" or "rows", ends here and clears
            // the loading UI.
            resetLoadingUi();
        }
    }

    /**
     * Common cleanup after a failure: hides progress, redraws and stops the refresh spinner on the
     * UI thread; a detached fragment is skipped.
     */
    private void resetLoadingUi() {
        if (getActivity() == null) {
            return;
        }
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                hideProgressBar();
                adapter.notifyDataSetChanged();
                if (swipeContainer != null)
                    swipeContainer.setRefreshing(false);
            }
        });
    }

    private void showProgressBar() {
        Log.i("MulPhotoGridFragment", "showProgressBar()");
        // Before onCreateView the views are null and this does nothing; it also hides the no-data
        // panel.
        if (progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
            noDataLayout.setVisibility(View.GONE);
        }
    }

    private void hideProgressBar() {
        Log.i("MulPhotoGridFragment", "hideProgressBar()");

        if (progressBar != null) {
            if (progressBar.getVisibility() == View.VISIBLE) {
                // INVISIBLE keeps the bar's layout space, so the grid does not shift.
                progressBar.setVisibility(View.INVISIBLE);
            }
        }
        setupNoData();
    }


    /**
     * An empty list shows the no-data panel and hides the warning message and the host's
     * multi-select view; a non-empty list reverses all three. The host must be MediaMainActivity.
     */
    private void setupNoData() {
        Log.i("MulPhotoGridFragment","setupNoData");
        if (noDataLayout != null) {
            if (photoList.isEmpty()) {
                noDataLayout.setVisibility(View.VISIBLE);
                getActivity().findViewById(R.id.mul_photo_warning_message).setVisibility(View.GONE);
                ((MediaMainActivity)getActivity()).hideMultiSelectedView();

            } else {
                noDataLayout.setVisibility(View.GONE);

                getActivity().findViewById(R.id.mul_photo_warning_message).setVisibility(View.VISIBLE);
                ((MediaMainActivity)getActivity()).showMultiSelectedView();

            }
        }
    }

}
