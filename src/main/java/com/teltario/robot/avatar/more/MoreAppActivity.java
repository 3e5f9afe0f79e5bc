/*
 * Shows a page listing three add-on apps, each as a row with an icon, title, description and a go
 * button, plus navigation buttons to other pages. onCreate builds three parallel lists and hands
 * them to the inner adapter, which inflates rows and binds them by position. A row's button logs
 * an analytics event, then asks isAppInstalled whether to launch the app. If the app is absent, it
 * opens the app in an installed store app through the store-opening helper, or else opens a store
 * web page. Row positions 0, 1 and 2 double as the type codes isAppInstalled understands.
 */
package com.teltario.robot.avatar.more;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.teltario.analytics.AnalyticsTracker;
import com.teltario.robot.avatar.R;
import com.teltario.robot.commonlibs.RobotAvatarActivity;
import com.teltario.robot.commonlibs.CommonUtils2;

import java.util.ArrayList;
import java.util.List;

/**
 * Robot "More page" listing additional apps.
 */
public class MoreAppActivity extends RobotAvatarActivity {
    private static final String TAG = "MoreAppActivity";

    /**
     * Application context kept for the whole activity. The adapter's click handlers use it for
     * analytics, package lookups and starting one of the apps.
     */
    private Context appContext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.robot_activity_more_app);
        Log.d(TAG, "onCreate");
        appContext = getApplicationContext();

        // The parental control button is shown only while an admin is logged in, and its
        // visibility is set here at creation.
        if (CommonUtils2.isAdminLoggedIn(appContext)) {
            findViewById(R.id.btn_parental).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.btn_parental).setVisibility(View.GONE);
        }

        findViewById(R.id.btn_home).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CommonUtils2.openHomePage(MoreAppActivity.this, "left");
            }
        });

        findViewById(R.id.btn_parental).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CommonUtils2.openParentalControlPage(MoreAppActivity.this, "left");
            }
        });
        findViewById(R.id.btn_multimedia).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CommonUtils2.openMultiMediaPage(MoreAppActivity.this, "left");
            }
        });
        // Marks this page's own navigation button as the selected one.
        findViewById(R.id.btn_more).setSelected(true);

        ListView lvMoreApps = (ListView) this.findViewById(R.id.lv_more_apps);

        // The icon, title and description lists are parallel. The adapter reads all three at the
        // same index and takes its row count from the titles, so each list needs an entry for
        // every row, in the same order. That order must also match the type codes 0, 1 and 2 in
        // isAppInstalled.
        ArrayList<Bitmap> appIcons = new ArrayList<>();
        appIcons.add(BitmapFactory.decodeResource(this.getResources(), R.drawable.asus_zenbo_icon_devtool));
        appIcons.add(BitmapFactory.decodeResource(this.getResources(), R.drawable.asus_zenbo_icon_blockly));
        appIcons.add(BitmapFactory.decodeResource(this.getResources(), R.drawable.asus_zenbo_icon_zenboschool));

        ArrayList<String> appTitles = new ArrayList<>();
        appTitles.add(getString(R.string.robot_more_page_app_builder_title));
        appTitles.add(getString(R.string.robot_more_page_fun_coding_title));
        appTitles.add(getString(R.string.robot_more_page_buddy_title_temp));

        ArrayList<String> appIntroduces = new ArrayList<>();
        appIntroduces.add(getString(R.string.robot_more_page_app_builder_content));
        appIntroduces.add(getString(R.string.robot_more_page_fun_coding_content));
        appIntroduces.add(getString(R.string.robot_more_page_buddy_content));

        MoreAppAdapter moreAppAdapter = new MoreAppAdapter(this,
                appIcons, appTitles, appIntroduces);

        lvMoreApps.setAdapter(moreAppAdapter);
    }

    /**
     * Reports whether any installed package's name starts with the package mapped from type. Codes
     * 0, 1 and 2 are the listed apps, and 500 is the store app used by the store-opening helper.
     * Because the match is on a prefix, a package whose name extends the target also counts.
     */
    private boolean isAppInstalled(int type) {
        boolean ret = false;
        String targetPackageName = null;
        switch (type) {
            case 0:
                targetPackageName = "com.teltario.appbuilder.editor";
                break;
            case 1:
                targetPackageName = "com.teltario.robot.blockly";
                break;
            case 2:
                targetPackageName = "com.teltario.robot.mobileschedule";
                break;
            case 500:
                targetPackageName = "com.tencent.android.qqdownloader";
                break;
            default:
                break;
        }

        // Flag 0 asks only for basic package info. The scan logs each name and stops at the first
        // match; the result is false when the list is null or nothing matches.
        List<PackageInfo> installedPackages = appContext.getPackageManager().getInstalledPackages(0);

        if (installedPackages != null) {
            for (int i = 0; i < installedPackages.size(); i++) {
                String packageName = installedPackages.get(i).packageName;
                Log.d(TAG, "packageName = " + packageName);

                if (packageName != null && packageName.startsWith(targetPackageName)) {
                    ret = true;
                    break;
                }
            }
        }
        return ret;
    }

    /**
     * Back does not finish this activity in the usual way; instead it opens the home page with the
     * same argument the home button uses.
     */
    @Override
    public void onBackPressed() {
        CommonUtils2.openHomePage(MoreAppActivity.this, "left");
    }

    /**
     * Opens the store app's detail page for packageName through a market URI, and setPackage
     * limits the intent to that one app so no chooser appears. A null or empty name returns
     * without doing anything, and any exception from building or starting the intent is logged and
     * swallowed.
     */
    private void openInTencentStore(String packageName) {
        try {
            if (TextUtils.isEmpty(packageName))
                return;
            Uri uri = Uri.parse("market://details?id=" + packageName);
            Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
            goToMarket.setPackage("com.tencent.android.qqdownloader");
            // NEW_TASK lets the store open in its own task.
            goToMarket.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(goToMarket);
        } catch (Exception e) {
            Log.e(TAG, "intent tencent app, e = " + e.toString());
        }
    }

    /**
     * Binds row views to the activity's parallel lists and wires up each row's button.
     */
    class MoreAppAdapter extends BaseAdapter {

        private LayoutInflater inflater;
        private ArrayList<Bitmap> icons;
        private ArrayList<String> titles;
        private ArrayList<String> descriptions;

        public MoreAppAdapter(Context context, ArrayList<Bitmap> icons,
                              ArrayList<String> titles, ArrayList<String> descriptions) {
            inflater = LayoutInflater.from(context);
            this.icons = icons;
            this.titles = titles;
            this.descriptions = descriptions;
        }

        @Override
        public int getCount() {
            return titles.size();
        }

        /**
         * The item is the title string, and the id is just the position.
         */
        @Override
        public Object getItem(int position) {
            return titles.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;

            Log.i(TAG, "getView");
            // A fresh row is inflated and its child views are cached in a ViewHolder tag, so
            // recycled rows in the else branch skip the findViewById lookups.
            if (convertView == null) {
                Log.i(TAG, "convertView == null");

                convertView = inflater.inflate(R.layout.robot_activity_more_app_item, parent, false);

                holder = new ViewHolder();
                holder.iconView = (ImageView) convertView
                        .findViewById(R.id.iv_app_icon);
                holder.nameView = (TextView) convertView
                        .findViewById(R.id.tv_app_name);
                holder.introduceView = (TextView) convertView
                        .findViewById(R.id.tv_app_introduce);
                holder.gotoButton = (TextView) convertView
                        .findViewById(R.id.btn_app_goto);
                convertView.setTag(holder);
            } else {
                Log.i(TAG, "convertView != null");
                holder = (ViewHolder) convertView.getTag();

            }

            Log.i(TAG, "getView-----------------");
            holder.iconView.setImageBitmap(icons.get(position));
            holder.nameView.setText(titles.get(position));
            holder.introduceView.setText(descriptions.get(position));

            // The listener is set on every bind, not only at inflation. This way a recycled row's
            // button captures the position it now shows rather than the one it had before.
            holder.gotoButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Each branch follows the same order: an analytics event, then an installed
                    // check with the position as type code, then a launch. If the app is not
                    // installed, it uses the store app when type 500 is installed, or else a
                    // browser view of the store web page. Positions other than 0 to 2 do nothing.
                    if (position == 0) {
                        AnalyticsTracker.sendEvent(appContext, "More Page", "App Builder", "go to App Builder", null);
                        if (isAppInstalled(position))//check app is exist, then start
                        {
                            Log.i(TAG, "app builder exist");
                            // getLaunchIntentForPackage returns null when the package has no
                            // launcher entry, so nothing starts in that case.
                            Intent appBuilderLaunch = getPackageManager().getLaunchIntentForPackage("com.teltario.appbuilder.editor");
                            if (appBuilderLaunch != null) {
                                startActivity(appBuilderLaunch);
                            }
                        } else//not exist, go to an app store
                        {
                            if (isAppInstalled(500)) {
                                //go to the Tencent store app
                                Log.i(TAG, "wandoujia is exist");
                                openInTencentStore("com.teltario.appbuilder.editor");
                            } else {
                                //open the store web page
                                Log.i(TAG, "app builder is not exist");
                                // The fallback opens the same package's store web page with a
                                // generic view intent, leaving the choice of handler to the
                                // system.
                                Intent storePageIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://sj.qq.com/myapp/detail.htm?apkName=com.teltario.appbuilder.editor"));
                                startActivity(storePageIntent);
                            }
                        }
                    } else if (position == 1) {
                        AnalyticsTracker.sendEvent(appContext, "More Page", "Blockly", "go to Blockly", null);
                        if (isAppInstalled(position))//check app is exist, then start
                        {
                            Log.i(TAG, "blockly exist");
                            // This row targets an explicit activity class instead of using the
                            // launch intent. NEW_TASK is needed because the activity is started
                            // from the application context, and CLEAR_TASK replaces any task that
                            // app already had.
                            Intent intent = new Intent();
                            intent.setClassName("com.teltario.robot.blockly", "com.teltario.robot.blockly.activity.MainActivity");
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                            appContext.startActivity(intent);

                        } else//not exist, go to an app store
                        {
                            if (isAppInstalled(500)) {
                                //go to the Tencent store app
                                Log.i(TAG, "wandoujia is exist");
                                openInTencentStore("com.teltario.robot.blockly");
                            } else {
                                //open the store web page
                                Log.i(TAG, "blockly is not exist");
                                Intent storePageIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://sj.qq.com/myapp/detail.htm?apkName=com.teltario.robot.blockly"));
                                startActivity(storePageIntent);
                            }
                        }
                    } else if (position == 2) {
                        AnalyticsTracker.sendEvent(appContext, "More Page", "Zenbo Buddy", "go to Buddy", null);
                        if (isAppInstalled(position))//check app is exist, then start
                        {
                            Log.i(TAG, "buddy exist");
                            // Same launch-intent pattern as row 0, including the null check.
                            Intent buddyLaunch = getPackageManager().getLaunchIntentForPackage("com.teltario.robot.mobileschedule");
                            if (buddyLaunch != null) {
                                startActivity(buddyLaunch);
                            }
                        } else//not exist, go to an app store
                        {
                            if (isAppInstalled(500)) {
                                //go to the Tencent store app
                                Log.i(TAG, "wandoujia is exist");
                                openInTencentStore("com.teltario.robot.mobileschedule");
                            } else {
                                //open the store web page
                                Log.i(TAG, "buddy is not exist");
                                Intent storePageIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://sj.qq.com/myapp/detail.htm?apkName=com.teltario.robot.mobileschedule"));
                                startActivity(storePageIntent);
                            }
                        }
                    }

                }
            });
            Log.i(TAG, "getView-----------------4");
            return convertView;
        }

        /**
         * Holds the four child views of one row and is stored as that row's tag.
         */
        class ViewHolder {
            ImageView iconView;
            TextView nameView;
            TextView introduceView;
            TextView gotoButton;
        }
    }

}
