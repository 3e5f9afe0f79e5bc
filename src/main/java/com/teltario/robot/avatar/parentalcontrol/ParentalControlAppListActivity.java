/*
 * Shows a parental-control list of apps and records which ones are blocked for the robot account
 * found on the device. onCreate reads that account, restores the child-program switch and fetches
 * the server app list; that callback chains into the Tencent service list, and only the second
 * callback builds the adapter and shows the list. Tapping a row flips it and adds or removes its
 * key in per-account SharedPreferences that hold JSON arrays of blocked entries. Icons load lazily
 * for rows near the screen, checked first in an 8 MB memory cache, then in IconCache on disk, then
 * fetched from the server or the icon URL.
 */
package com.teltario.robot.avatar.parentalcontrol;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.util.LruCache;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Switch;

import com.teltario.arserverapi.ArServerHelper;
import com.teltario.arserverapi.HttpClient;
import com.teltario.robot.avatar.R;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ParentalControlAppListActivity extends Activity {

  /**
   * Holds rows from both requests in arrival order, server apps first and Tencent services after;
   * the adapter is built on this same list.
   */
  private ArrayList<AppItem> appItems = new ArrayList<>();
  private AppListAdapter appAdapter;
  private ProgressDialog progressDialog;
  /**
   * Part of every preferences file name; if no account of the expected type exists it stays null
   * and string concatenation makes the name "parentalControlSettings, null".
   */
  private String accountUid;
  private String userTicket;
  private ListView appListView;
  private Switch appSwitch;
  private IconCache iconCache;
  /**
   * The initial true is overwritten in onCreate by the saved child_program_flag, which itself
   * defaults to true.
   */
  private boolean childProgramEnabled = true;

  // Memory cache size in bytes (8 MB).
  int cacheSize = 8388608;

  /**
   * Keyed by each row's icon key and evicts least recently used entries once total bytes exceed
   * cacheSize; for example a 96x96 ARGB_8888 icon counts 36864 bytes, so about 227 such icons fit.
   */
  LruCache<String, Bitmap> memoryCache = new LruCache<String, Bitmap>(cacheSize) {

    @Override
    protected int sizeOf(String key, Bitmap bitmap) {
      // The cache size will be measured in bytes rather than number of items.
      return bitmapSize(key, bitmap);
    }

    protected int bitmapSize(String key, Bitmap bitmap) {
      return bitmap.getByteCount();
    }
  };

  /**
   * Saves the flag on every change; it is attached only after onCreate's setChecked, so restoring
   * the saved state does not write it back.
   */
  private CompoundButton.OnCheckedChangeListener switchListener = new CompoundButton.OnCheckedChangeListener() {
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
      childProgramEnabled = isChecked;
      getSharedPreferences("parentalControlSettings, " + accountUid, Context.MODE_PRIVATE)
          .edit().putBoolean("child_program_flag", childProgramEnabled).apply();
    }
  };

  private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
      appAdapter.toggleChecked(position);
      AppItem item = appAdapter.getApp(position);
      Log.d("zxc","data : "+item.getData());
      // Rows with a package name come from the server list and are tracked in appList; Tencent
      // rows have an empty package name.
      if (!TextUtils.isEmpty(item.getPackageName())) {
        // toggleChecked runs first, so isChecked is the new state: a now-allowed item is removed from
        // the blocked list, and a now-blocked one is added.
        updatePrefsList("appList", item.isChecked(), item.getPackageName());
      } else {
        // An id of "none" counts as missing; id and name lists are both updated so
        // loadTencentAppList, which checks the id first and falls back to the name, sees the
        // change either way.
        if (!TextUtils.isEmpty(item.getTxAppId()) && !"none".equalsIgnoreCase(item.getTxAppId())) {
          updatePrefsList("txappid", item.isChecked(), item.getTxAppId());
        }
        if (!TextUtils.isEmpty(item.getName())) {
          updatePrefsList("txappname", item.isChecked(), item.getName());
        }
      }
    }
  };

  /**
   * Icons are requested only when the scroll state changes (touch start, fling, idle), since
   * onScroll does nothing.
   */
  private AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {
    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
      refreshVisibleIcons();
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
        int totalItemCount) {}
  };

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    Log.d("ParentalControlAppListActivity", "onCreate");
    // The theme is set before super.onCreate so views inflated by setContentView use it.
    setTheme(R.style.Robot_Common_UI);
    if (getActionBar() != null) {
      getActionBar().hide();
    }
    super.onCreate(savedInstanceState);
    setContentView(R.layout.robot_activity_parentalcontrol_list);

    ImageView back = (ImageView) findViewById(R.id.iv_parental_control_applist_toolbar_navigate);
    back.setColorFilter(Color.rgb(11, 175, 236));
    back.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        onBackPressed();
      }
    });
    appListView = (ListView) findViewById(R.id.lv_app_list);
    appListView.setOnItemClickListener(itemClickListener);
    appListView.setOnScrollListener(scrollListener);

    iconCache = new IconCache(this);

    // Must run before the switch state is read, because the preferences file name includes
    // accountUid.
    loadAccount();

    appSwitch = (Switch) findViewById(R.id.sw_app);
    childProgramEnabled = getSharedPreferences("parentalControlSettings, " + accountUid,
        Context.MODE_PRIVATE).getBoolean("child_program_flag", true);
    appSwitch.setChecked(childProgramEnabled);
    appSwitch.setOnCheckedChangeListener(switchListener);

    // Starts the two-step fetch; the adapter does not exist until it finishes, and
    // refreshVisibleIcons depends on it.
    loadAppList();
  }

  /**
   * Uses only the first account of this type; peekAuthToken reads cached tokens, so a missing
   * token leaves the field null.
   */
  private void loadAccount() {
    AccountManager am = AccountManager.get(ParentalControlAppListActivity.this);
    Account[] accounts = am.getAccountsByType("com.teltario.account.robot.asusservice");
    if (accounts.length > 0) {
      accountUid = am.peekAuthToken(accounts[0], "robot_uid");
      userTicket = am.peekAuthToken(accounts[0], "userticket");
    }
  }

  private void loadAppList() {
    showProgress();
    // Asks the server for the "appList" setting with a GET; the result arrives in onResponse as a
    // JSON string under "response".
    ArServerHelper asHelper = new ArServerHelper(ParentalControlAppListActivity.this);
    ArServerHelper.UserApi userApi = asHelper.getUserApi();
    HttpClient.ProgressListener progressListener = new HttpClient.ProgressListener() {
      @Override
      public void onResponse(Bundle result) {
        if (result != null) {
          final String response = result.getString("response");
          Log.d("ParentalControlAppListActivity", "getAppList, onResponse GET response: " + response);
          try {
            JSONObject reply = new JSONObject(response);
            String status = reply.optString("status");
            if ("OK".equalsIgnoreCase(status)) {
              JSONArray rowsArray = reply.optJSONArray("appList");
              // Blocked package names saved earlier; a row is allowed unless its exact package
              // name is in this list.
              ArrayList<String> limits = getListFromPrefs("appList");
              for (int i = 0; rowsArray != null && i < rowsArray.length(); i++) {
                JSONObject data = rowsArray.optJSONObject(i);
                String appName = data.optString("appName");
                String packageName = data.optString("packageName");
                boolean allowed = !limits.contains(packageName);
                // The package name is passed again in the slot where Tencent rows pass their icon
                // URL, so it becomes this row's icon key.
                appItems.add(new AppItem("", appName, packageName, allowed, packageName));
              }
              // The progress dialog stays up here and is dismissed by the Tencent callback.
              loadTencentAppList();
            } else {
              // A non-OK status ends the load here, with no adapter and the list not shown.
              dismissProgress();
            }
          } catch (JSONException e) {
            e.printStackTrace();
            dismissProgress();
          }
        } else {
          dismissProgress();
          Log.d("ParentalControlAppListActivity", "getAppList, onResponse GET result null");
        }
      }

      @Override
      public void onProgress(Integer... values) {
      }
    };
    try {
      userApi.setZenWatchSetting(accountUid, "GET", "appList", "", userTicket, progressListener);
    } catch (Exception e) {

    }
  }

  private void loadTencentAppList() {
    ArServerHelper asHelper = new ArServerHelper(ParentalControlAppListActivity.this);
    ArServerHelper.UserApi userApi = asHelper.getUserApi();
    HttpClient.ProgressListener progressListener = new HttpClient.ProgressListener() {
      @Override
      public void onResponse(Bundle result) {
        if (result != null) {
          final String response = result.getString("response");
          Log.d("ParentalControlAppListActivity", "getTencentAppList, onResponse GET response: "
              + response);
          try {
            JSONObject reply = new JSONObject(response);
            String status = reply.optString("status");
            if ("OK".equalsIgnoreCase(status)) {
              JSONArray rowsArray = reply.optJSONArray("limit_tencentservices");
              ArrayList<String> limitsName = getListFromPrefs("txappname");
              ArrayList<String> limitsId = getListFromPrefs("txappid");
              for (int i = 0; rowsArray != null && i < rowsArray.length(); i++) {
                JSONObject data = rowsArray.optJSONObject(i);
                String txappid = data.optString("txappid");
                String txappname = data.optString("txappname");
                String txappicon = data.optString("txappicon");
                boolean allowed = true;
                // Valid ids are matched against the saved id list; rows without one, or with
                // "none", are matched by name.
                if (!TextUtils.isEmpty(txappid) && !"none".equalsIgnoreCase(txappid)) {
                  allowed = !limitsId.contains(txappid);
                } else {
                  allowed = !limitsName.contains(txappname);
                }
                appItems.add(new AppItem(txappid, txappname, "", allowed, txappicon));
              }
            }
          } catch (JSONException e) {
            e.printStackTrace();
          }
        } else {
          dismissProgress();
          Log.d("ParentalControlAppListActivity", "getTencentAppList, onResponse GET result null");
        }
        // Runs for any outcome of the Tencent request, including a null result, non-OK status or
        // bad JSON, so the server rows still appear.
        appAdapter = new AppListAdapter(ParentalControlAppListActivity.this, appItems, memoryCache);
        appListView.setAdapter(appAdapter);
        // Posted so it runs after the list has laid out the new rows, making the visible positions
        // used by refreshVisibleIcons current.
        appListView.post(new Runnable() {
          @Override
          public void run() {
            appListView.invalidateViews();
            refreshVisibleIcons();
          }
        });
        dismissProgress();
        appListView.setVisibility(View.VISIBLE);
      }

      @Override
      public void onProgress(Integer... values) {
      }
    };
    try {
      userApi.setZenWatchSetting(accountUid, "GET", "tencentAppList", "", userTicket,
          progressListener);
    } catch (Exception e) {

    }
  }

  /**
   * Stored values are objects wrapping an array under the same key, e.g.
   * {"appList":["a.b","c.d"]}; a missing, empty or unparsable value yields an empty list.
   */
  private ArrayList<String> getListFromPrefs(String key) {
    SharedPreferences sp =
        getSharedPreferences("parentalControlSettings, " + accountUid, Context.MODE_PRIVATE);
    String spList = sp.getString(key, "");
    Log.d("zxc", "getListFromSharedPreferences, key = " + key + ", spList = " + spList);
    ArrayList<String> appArrray = new ArrayList<>();
    if (TextUtils.isEmpty(spList)) {
      return appArrray;
    }
    try {
      JSONObject jobj = new JSONObject(spList);
      JSONArray array = jobj.optJSONArray(key);
      if (array != null) {
        int len = array.length();
        for (int i = 0; i < len; i++) {
          appArrray.add(array.get(i).toString());
        }
      }
    } catch (JSONException e) {
      e.printStackTrace();
    }
    return appArrray;
  }

  /**
   * remove is true when the item is now allowed. Example: key "appList", nothing stored, remove
   * false, value "a.b" saves {"appList":["a.b"]}; a later call with remove true removes it again.
   */
  private void updatePrefsList(String key, boolean remove, String value) {
    SharedPreferences sp =
        getSharedPreferences("parentalControlSettings, " + accountUid, Context.MODE_PRIVATE);
    String list = sp.getString(key, "");
    try {
      JSONObject jobj;
      JSONArray array;
      Log.d("zxc", "list = " + list);
      // With nothing stored, a new object and array are started.
      if (TextUtils.isEmpty(list)) {
        jobj = new JSONObject();
        array = new JSONArray();
      } else {
        jobj = new JSONObject(list);
        array = jobj.optJSONArray(key);
      }
      Log.d("zxc", "array = " + array.toString());
      if (!remove) {
        // Appends without checking for an existing copy.
        array.put(value);
      } else {
        for (int i = 0; i < array.length(); i++) {
          // Matching ignores case, unlike the contains checks used when loading.
          if (value.equalsIgnoreCase(array.optString(i))) {
            Log.d("zxc", "remove = " + array.optString(i));
            array.remove(i);
          }
        }
      }
      // The array is stored back under the same key, keeping the format getListFromPrefs reads.
      jobj.put(key, array);
      Log.d("zxc", "jobj = " + jobj.toString());
      sp.edit().putString(key, jobj.toString()).apply();
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }

  // Loads icons for the visible rows plus four rows on either side.
  private synchronized void refreshVisibleIcons() {
    // Example: visible rows 10 to 15 with 18 items give start 6 and end min(17, 19) = 17.
    int startIndex = Math.max(0, appListView.getFirstVisiblePosition() - 4);
    int endIndex = Math.min(appAdapter.getCount() - 1, appListView.getLastVisiblePosition() + 4);
    for (int i = startIndex; i <= endIndex; ++i) {
      String imageName = appAdapter.getApps().get(i).getIconUrl();
      Bitmap bitmap = memoryCache.get(imageName);
      if (bitmap == null) {
        // Rows without a package name (Tencent) carry an icon URL and use loadIcon; server rows
        // use downloadIcon, which asks the server for the icon.
        if (TextUtils.isEmpty(appAdapter.getApps().get(i).getPackageName())) {
          loadIcon(imageName);
        } else {
          downloadIcon(imageName);
        }
      }
    }
  }

  /**
   * Fetches one icon from a URL off the main thread and stores it in both caches; imageUrl must
   * equal the URL passed to execute, since it is the cache key.
   */
  private class ImageLoadTask extends AsyncTask<String, Void, Bitmap> {
    private String imageUrl;

    public ImageLoadTask(String url) {
      this.imageUrl = url;
    }

    @Override
    protected void onPreExecute() {
      super.onPreExecute();
    }

    @Override
    protected Bitmap doInBackground(String... params) {
      return downloadBitmap(params);
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
      onBitmapLoaded(bitmap);
    }

    @Override
    protected void onCancelled() {
      super.onCancelled();
    }

    /**
     * Runs on the background thread and returns null when opening, reading or decoding fails; the
     * stream is closed either way.
     */
    protected Bitmap downloadBitmap(String... params) {
      String url = params[0];
      Bitmap bm = null;
      InputStream in = null;
      try {
        in = new URL(url).openStream();
        bm = BitmapFactory.decodeStream(in);
      } catch (Exception e) {
        Log.e("zxc", "LoadingImageTask, load error = " + e.getMessage());
        e.printStackTrace();
      } finally {
        if (in != null) {
          try {
            in.close();
          } catch (IOException e) {
            e.printStackTrace();
          }
        }
      }
      return bm;
    }

    /**
     * Runs on the UI thread; a null bitmap or cancelled task leaves both caches untouched, so the
     * next refresh tries again.
     */
    protected void onBitmapLoaded(Bitmap bitmap) {
      if (isCancelled() || bitmap == null) {
        return;
      }
      // Writes to disk only when IconCache has no file for this key yet.
      File iconFile = iconCache.getIconFile(imageUrl);
      if (iconFile == null) {
        iconCache.saveIcon(imageUrl, bitmap);
      }
      memoryCache.put(imageUrl, bitmap);
      // Redrawing the rows lets the adapter pick the new bitmap from memoryCache.
      appListView.post(new Runnable() {
        @Override
        public void run() {
          appListView.invalidateViews();
        }
      });
    }
  }

  /**
   * Uses the disk copy when one exists, otherwise downloads from the URL; any exception is dropped
   * and the icon stays missing until a later refresh.
   */
  private void loadIcon(String iconUrl) {
    try {
      File iconFile = iconCache.getIconFile(iconUrl);
      if (iconFile != null) {
        Bitmap iconBitmap = BitmapFactory.decodeFile(iconFile.getAbsolutePath());
        memoryCache.put(iconUrl, iconBitmap);
        appListView.post(new Runnable() {
          @Override
          public void run() {
            appListView.invalidateViews();
          }
        });
      } else {
        ImageLoadTask imageLoadTask = new ImageLoadTask(iconUrl);
        imageLoadTask.execute(iconUrl);
      }
    } catch (Exception e) {

    }
  }

  /**
   * Uses the disk copy when one exists, otherwise requests "appIcon" plus the key from the server,
   * which replies with the image as Base64 text.
   */
  private void downloadIcon(final String iconKey) {
    ArServerHelper asHelper = new ArServerHelper(ParentalControlAppListActivity.this);
    ArServerHelper.UserApi userApi = asHelper.getUserApi();
    HttpClient.ProgressListener progressListener = new HttpClient.ProgressListener() {
      @Override
      public void onResponse(Bundle result) {
        if (result != null) {
          final String response = result.getString("response");
          Log.d("ParentalControlAppListActivity", "downloadBlob, onResponse GET response: "
              + response);
          try {
            JSONObject reply = new JSONObject(response);
            // getString throws JSONException when "blob" is missing, which is caught below.
            String textBlob = reply.getString("blob");
            byte[] blob = Base64.decode(textBlob, Base64.NO_WRAP);
            Bitmap b = BitmapFactory.decodeByteArray(blob, 0, blob.length);
            // Undecodable data is not cached, so the icon is requested again on the next refresh.
            if (b == null) {
              return;
            }
            File iconFile = iconCache.getIconFile(iconKey);
            if (iconFile == null) {
              iconCache.saveIcon(iconKey, b);
            }
            memoryCache.put(iconKey, b);
            appListView.post(new Runnable() {
              @Override
              public void run() {
                appListView.invalidateViews();
              }
            });
          } catch (JSONException e) {
            e.printStackTrace();
          }
        } else {
          Log.d("ParentalControlAppListActivity", "getAppList, onResponse GET result null");
        }
      }

      @Override
      public void onProgress(Integer... values) {}
    };
    try {
      File iconFile = iconCache.getIconFile(iconKey);
      if (iconFile != null) {
        Bitmap iconBitmap = BitmapFactory.decodeFile(iconFile.getAbsolutePath());
        memoryCache.put(iconKey, iconBitmap);
        appListView.post(new Runnable() {
          @Override
          public void run() {
            appListView.invalidateViews();
          }
        });
      } else {
        userApi.setZenWatchSetting(accountUid, "GET", "appIcon" + iconKey, "", userTicket,
            progressListener);
      }

    } catch (Exception e) {

    }
  }

  /**
   * Only logs before the usual teardown.
   */
  @Override
  protected void onDestroy() {
    Log.d("ParentalControlAppListActivity", "onDestroy");
    super.onDestroy();
  }

  /**
   * Only logs; nothing is reloaded on resume.
   */
  @Override
  protected void onResume() {
    Log.d("ParentalControlAppListActivity", "onResume");
    super.onResume();
  }

  /**
   * Reuses one dialog across calls, reapplying its settings each time.
   */
  private void showProgress() {
    if (progressDialog==null){
      progressDialog = new ProgressDialog(ParentalControlAppListActivity.this);
    }
    progressDialog.setIndeterminate(true);
    progressDialog.setCancelable(false);
    progressDialog.show();
    // The window exists only once the dialog is shown; it is given a transparent background, the
    // custom progress layout and no dimming behind it.
    Window window = progressDialog.getWindow();
    if (window != null) {
      window.setBackgroundDrawable(new ColorDrawable(0));
      progressDialog.setContentView(R.layout.robot_progressdialog_layout);

      window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
    }
    progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

      @Override
      public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        // The dialog is not cancelable, so Back closes both the dialog
        // and this screen.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
          dismissProgress();
          finish();
        }
        // Returning false leaves the key to the dialog's own handling.
        return false;
      }
    });
  }

  /**
   * Safe to call repeatedly: it acts only while the dialog is showing.
   */
  private void dismissProgress(){
    if (progressDialog!=null && progressDialog.isShowing()){
      progressDialog.dismiss();
    }
  }
}
