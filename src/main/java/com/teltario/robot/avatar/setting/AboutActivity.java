/*
 * Shows the About screen as a four-row list: privacy policy, open-source licenses, a
 * customer-service call, and the app version. The items list built in onCreate fixes the row
 * order. The click handler and AboutAdapter.getView both choose behaviour by that same position,
 * so all three must change together. A call goes through checkCallPermission under request code
 * 99, and onRequestPermissionsResult handles that code. On a denial it shows either a settings
 * dialog or the MPermissionRequest screen.
 */
package com.teltario.robot.avatar.setting;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.teltario.robot.avatar.HomeCamHelper;
import com.teltario.robot.avatar.R;
import com.teltario.robot.commonlibs.MPermissionRequest;
import com.teltario.robot.commonlibs.permission.PermissionUtils;
import com.teltario.robot.commonui.widget.CustomDialogBuilder;

import java.util.ArrayList;

public class AboutActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.robot_activity_about);

        TextView titleText = (TextView)findViewById(R.id.robot_actionbar_title);
        titleText.setText(R.string.robot_settings_about);

        ImageButton robot_actionbar_back = (ImageButton) findViewById(R.id.robot_actionbar_back);
        // SRC_ATOP tints only the drawable's drawn pixels, so the arrow takes the colour and its
        // transparent area stays clear.
        robot_actionbar_back.getDrawable().setColorFilter(Color.parseColor("#0bafec"), PorterDuff.Mode.SRC_ATOP);
        robot_actionbar_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        ListView listView = (ListView) findViewById(R.id.lv_about);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                Intent intent = new Intent();
                // Positions follow the items list below: 0 privacy policy, 1 licenses, 2 customer
                // service, 3 version. The version row has no click action.
                switch(position) {
                    case 0:
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.setClass(AboutActivity.this, PrivacyPolicyActivity.class);
                        startActivity(intent);
                        break;

                    case 1:
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.setClass(AboutActivity.this, OpenSourceLicensesActivity.class);
                        startActivity(intent);
                        break;
                    case 2:
                        // The call is attempted only after the user confirms in this dialog.
                        // Cancel has an empty handler and places no call.
                        new CustomDialogBuilder(AboutActivity.this)
                                .setTitleResource(R.string.robot_customer_service_setting)
                                .setMessageResource(R.string.robot_customer_service_dialog_content)
                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        // The intent created for this click is reused here. The
                                        // call starts only when checkCallPermission returns true;
                                        // onRequestPermissionsResult never places the call, so
                                        // after a grant the user must tap again.
                                        if(checkCallPermission()) {
                                            intent.setAction(Intent.ACTION_CALL);
                                            intent.setData(Uri.parse("tel:002864005550199"));
                                            startActivity(intent);
                                        }
                                    }
                                })
                                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                    }
                                }).show();
                        break;
                    case 3:
                        break;
                }
            }
        });

        // This list's order defines the row positions that the click handler and getView rely on.
        ArrayList<String> items = new ArrayList<String>();
        items.add(getString(R.string.robot_privacy_policy));
        items.add(getString(R.string.robot_open_source_licenses));
        items.add(getString(R.string.robot_customer_service_setting));
        items.add(getString(R.string.ios_version));

        listView.setAdapter(new AboutAdapter(this, items));
    }

    /**
     * Returns what PermissionUtils reports for CALL_PHONE. Code 99 must stay equal to the one
     * checked in onRequestPermissionsResult.
     */
    private boolean checkCallPermission() {
        return PermissionUtils.requestPermission(this,Manifest.permission.CALL_PHONE, 99);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 99) {
            String permissionName = getResources().getStringArray(R.array.permission_name)[0];
            boolean permissionDenied = false;
            boolean showMsg = false;

            // Any denial marks the request denied. A denial for which
            // shouldShowRequestPermissionRationale returns false also sets showMsg; Android
            // reports false, for example, once the user has chosen not to be asked again.
            for (int i = 0; i < grantResults.length; i++) {
                if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                    permissionDenied = true;

                    if (!ActivityCompat.shouldShowRequestPermissionRationale(this,  permissions[i])) {
                        showMsg = true;
                    }
                }
            }

            // A full grant does nothing here. For a denial, showMsg selects the settings dialog;
            // otherwise MPermissionRequest starts with the label under "content" and the
            // permission array under "type".
            if (permissionDenied) {
                if (showMsg) {
                    MPermissionRequest.showSettingsDialog(AboutActivity.this, permissionName);
                } else {
                    Intent permissionIntent = new Intent(this, MPermissionRequest.class);
                    permissionIntent.putExtra("content", permissionName);
                    permissionIntent.putExtra("type", permissions);
                    startActivityForResult(permissionIntent, 66);
                }
            }
        }
    }

    /**
     * Every row uses one layout and ViewHolder, and only the position decides which extra text
     * appears.
     */
    class AboutAdapter extends BaseAdapter {
        private LayoutInflater inflater;
        private ArrayList<String> items;

        public AboutAdapter(Context context, ArrayList<String> items) {
            this.inflater = LayoutInflater.from(context);
            this.items = items;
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
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // A new row is inflated and its three TextViews cached in a holder; a recycled row
            // reuses the holder stored in its tag.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.robot_settings_about_item, parent, false);
                holder = new ViewHolder();
                holder.categoryText = (TextView) convertView.findViewById(R.id.tv_category);
                holder.descriptionText = (TextView) convertView.findViewById(R.id.tv_description);
                holder.telephoneText = (TextView) convertView.findViewById(R.id.tv_telephone);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            holder.categoryText.setText(items.get(position));

            // Position 3 shows HomeCamHelper's version name in the description field, and position
            // 2 shows the phone number in the telephone field. Other positions hide the
            // description.
            if(position == 3) {
                holder.descriptionText.setText(HomeCamHelper.getAppVersionName(AboutActivity.this));
                holder.descriptionText.setVisibility(View.VISIBLE);
            } else if(position == 2) {
                holder.telephoneText.setText("4005550199");
                holder.telephoneText.setVisibility(View.VISIBLE);
            } else {
                holder.descriptionText.setVisibility(View.GONE);
            }

            return convertView;
        }

        class ViewHolder {
            TextView categoryText;
            TextView descriptionText;
            TextView telephoneText;
        }
    }
}
