/*
 * Shows a dialog that lists map names for the user to pick from. The names come from a
 * comma-separated string passed in or, when that string is empty, from the "home_mapping" setting
 * fetched through ArServerHelper. The constructor parses or starts the fetch before it builds the
 * dialog, so a cloud reply may arrive before or after the views exist. hasCloudData and
 * hasLocalData carry that outcome into showMapDialog, and every view helper accepts null views.
 * Cloud names are appended to the same list the MapAdapter holds, and a row tap or the cancel
 * button reports to the MapSelectListener.
 */
package com.teltario.robot.homecam.widget;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.teltario.arserverapi.ArServerHelper;
import com.teltario.arserverapi.HttpClient;
import com.teltario.robot.homecam.R;
import com.teltario.robot.homecam.adapter.MapAdapter;
import com.teltario.robot.homecam.utils.AuthTokenHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MapSelectDialog {

    private Activity activity;

    private MapSelectListener listener;

    /**
     * The MapAdapter holds this same list object. It is a fixed-size list from Arrays.asList when
     * names were passed in, and the growable ArrayList otherwise, which is the only case in which
     * cloud names are added to it.
     */
    private List<String> mapNames;
    private MapAdapter mapAdapter;
    /**
     * Set when a cloud reply or a fetch error arrives; together with hasLocalData it tells
     * showMapDialog whether loading is already over.
     */
    private boolean hasCloudData = false;
    private boolean hasLocalData = false;

    private ProgressBar progressBar;
    private TextView noMapView;
    private ImageButton cancelButton;


    private AlertDialog dialog;

    /**
     * mapNames is a comma-separated string, so "Kitchen,Hall" gives two rows, and null or empty
     * starts the cloud fetch. The dialog is shown from here, so setListener can only be called
     * once it is already visible.
     */
    public MapSelectDialog(Activity activity, String mapNames) {
        this.activity = activity;
        this.mapNames = new ArrayList<>();

        // Parsing decides whether a fetch is needed, and both run before showMapDialog, so the
        // flags they set are in place when the progress bar is first shown.
        if (!parseMapNames(mapNames)) {
            fetchCloudMapData();
        }
        showMapDialog(activity);
    }

    private void showMapDialog(Activity activity) {
        if (activity != null) {

            LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View mapContentView = inflater.inflate(R.layout.hc_dialog_map_content, null);
            ListView list = (ListView) mapContentView.findViewById(R.id.hc_map_list);
            mapAdapter = new MapAdapter(activity, mapNames);
            list.setAdapter(mapAdapter);
            list.setOnItemClickListener(itemClickListener);

            noMapView = (TextView) mapContentView.findViewById(R.id.hc_map_no_map);
            cancelButton = (ImageButton) mapContentView.findViewById(R.id.hc_dialog_btn_cancel);

            dialog = new AlertDialog.Builder(activity, R.style.Theme_HomeCam_Dialog_Alert_No_Background)
                    .setView(mapContentView)
                    .create();
            dialog.show();

            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    notifyCancel();
                }
            });

            // With data already present the spinner is hidden, and the empty-list message is shown
            // if no names were found; otherwise the spinner stays until a cloud reply hides it.
            progressBar = (ProgressBar) mapContentView.findViewById(R.id.hc_map_progressbar);
            if (hasCloudData || hasLocalData) {
                hideProgress();
                if (mapNames.isEmpty()) showNoMapView();
            } else {
                showProgress();
            }

            // Grows the content's width and height by half of the cancel button's width as read at
            // this point, after show().
            FrameLayout.LayoutParams contentViewLayoutParams = (FrameLayout.LayoutParams) mapContentView.getLayoutParams();
            contentViewLayoutParams.width += cancelButton.getWidth() / 2;
            contentViewLayoutParams.height += cancelButton.getWidth() / 2;
            mapContentView.setLayoutParams(contentViewLayoutParams);
        }
    }

    public void setListener(MapSelectListener listener) {
        this.listener = listener;
    }

    private void notifyCancel() {
        if (listener != null) {
            listener.onCancel();
        }
    }

    /**
     * The chosen name is read from the row's title text rather than looked up in mapNames by
     * position.
     */
    private void onMapItemClick(View view, int position) {
        TextView titleView = (TextView) view.findViewById(R.id.hc_map_title);
        if (listener != null) {
            listener.onMapSelected(titleView.getText().toString());
        }
        dialog.dismiss();
    }

    AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            Log.d("HomeCam","MapDialogView-onItemClick()");
            onMapItemClick(view,position);
        }
    };


    /**
     * A request is sent only when both tokens from AuthTokenHelper are non-null; without them no
     * request is made and neither flag changes.
     */
    private void fetchCloudMapData() {
        try {

            if (activity == null) return;

            String[] authToken = AuthTokenHelper.getAuthTokens(activity, "robot_uid", "userticket");
            ArServerHelper arServerHelper = new ArServerHelper(activity);
            ArServerHelper.UserApi userApi = arServerHelper.getUserApi();
            HttpClient.ProgressListener listener = new HttpClient.ProgressListener() {
                @Override
                public void onProgress(Integer... values) {

                }

                @Override
                public void onResponse(Bundle map) {
                    // The flag is set before parsing, so a dialog built after this reply still
                    // starts with its spinner hidden.
                    hasCloudData = true;
                    if (map != null) {
                        parseCloudMapData(map);
                    }else {
                        hideProgress();
                    }
                }
            };
            if (authToken[0] != null && authToken[1] != null) {
                userApi.setZenWatchSetting(authToken[0], "GET", "home_mapping", "", authToken[1], listener);
            }
        } catch (ArServerHelper.ArServerException e) {
            e.printStackTrace();
            // If this fails before showMapDialog runs, hideProgress has no bar to hide, and the
            // flag makes showMapDialog hide it instead.
            hasCloudData = true;
            hideProgress();
        }
    }

    /**
     * Reads the JSON text stored under "response"; a null entry changes nothing.
     */
    private void parseCloudMapData(Bundle map) {
        try {
            String response = map.getString("response");
            if (response != null) {
                JSONObject jsonObject = new JSONObject(response);
                // A missing "status" throws JSONException, which is handled as an empty result.
                String status = jsonObject.getString("status");
                if (status.equals("OK")) {
                    // Every string value except empty ones and "OK" becomes a map name, which also
                    // skips the "status" entry itself. For {"status":"OK","a":"Kitchen","b":""}
                    // only "Kitchen" is added, and non-string values throw ClassCastException and
                    // are skipped.
                    Iterator<String> iter = jsonObject.keys();
                    while (iter.hasNext()) {
                        String key = iter.next();
                        try {
                            String value = (String) jsonObject.get(key);
                            if (!TextUtils.isEmpty(value) && !value.equals("OK")) {
                                mapNames.add(value);
                            }
                        } catch (JSONException | ClassCastException e) {
                        }
                    }

                    // only the "status" entry is present
                    if (jsonObject.length() - 1 == 0) {
                        showNoMapView();
                    }

                    // The adapter holds mapNames itself, so notifying it is enough to show the
                    // added rows. It is null if the reply comes before showMapDialog, which then
                    // reads the list directly.
                    if (mapAdapter != null) {
                        mapAdapter.notifyDataSetChanged();
                    }
                } else if (status.equals("NO_DATA_FOUND")) {
                    showNoMapView();
                }
                // Any status other than OK or NO_DATA_FOUND only hides the spinner and leaves the
                // list unchanged.
                hideProgress();
                Log.d("HomeCam", "ParserCloudMapData-mNameDataSet = " + mapNames.toString());
            }

        } catch (JSONException e) {
            e.printStackTrace();
            showNoMapView();
            hideProgress();
        }
    }

    private void showProgress() {
        if (progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Because visibility is checked first, repeated calls or calls made before the bar exists
     * change nothing.
     */
    private void hideProgress() {
        if (progressBar != null && progressBar.getVisibility() == View.VISIBLE) {
            progressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Does nothing until showMapDialog has assigned noMapView.
     */
    private void showNoMapView() {
        if (noMapView != null) {
            noMapView.setVisibility(View.VISIBLE);
        }
    }

    private boolean parseMapNames(String mapNames) {

        if (TextUtils.isEmpty(mapNames)) {
            hasLocalData = false;
            return false;
        } else {
            // split keeps empty pieces between commas but drops trailing ones, so "A,,B" yields
            // three rows including an empty one, while "A,B," yields two.
            this.mapNames = Arrays.asList(mapNames.split(","));
            Log.d("HomeCam", "ParserSendMapData-mNameDataSet = " + this.mapNames.toString());
            hasLocalData = true;
        }

        return true;
    }


    //interface
    public interface MapSelectListener {
        /**
         * Called only from the cancel button, after the dialog is dismissed.
         */
        void onCancel();

        /**
         * Receives the tapped row's title text, before the dialog is dismissed.
         */
        void onMapSelected(String mapName);
    }
}
