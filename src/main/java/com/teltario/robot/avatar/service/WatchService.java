/*
 * Handles action intents and answers by starting an explicit service in the watchmanager package,
 * with a response action and extras. Depending on the action, it forwards a notify, reports
 * whether any bound robot rows exist, or uploads connection ids with their states. An upload needs
 * the cached user ticket and the bound robot rows, and it sends one ADD request per robot. The
 * shared completedCount tallies the answered requests, and when it equals the robot count a single
 * combined success or fail reply is sent. An ok answer also pushes a notify message to that robot,
 * and each answer triggers a GET whose result is only logged.
 */
package com.teltario.robot.avatar.service;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.IntentService;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.teltario.arserverapi.ArServerHelper;
import com.teltario.arserverapi.HttpClient;
import com.teltario.robot.commonlibs.NotificationHelper;
import com.teltario.robot.contentprovider.ContentUris2;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class WatchService extends IntentService {
        // Number of upload responses received so far
        volatile int completedCount = 0;
	public WatchService() {
		super("WatchService");
	}

	/**
	 * Dispatch uses exact action strings. Both upload actions take the same path, and any other
	 * action is ignored.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {

		Log.i("zxc", "WatchService, onHandleIntent");
		Log.d("zxc", "WatchService, action = " + intent.getAction());
		if ("com.teltario.robot.avatar.intent.action.UPLOAD_CONNECTIONID".equals(intent.getAction())) {
			uploadConnectionIds(intent);
		} else if ("com.teltario.robot.avatar.intent.action.GET_BIND_STATUS".equals(intent.getAction())) {
			replyBindStatus();
		} else if ("com.teltario.robot.avatar.intent.action.NOTIFY_UPLOAD_CONNECTIONID"
				.equals(intent.getAction())) {
			notifyConnectionIds();
		} else if ("com.teltario.robot.avatar.intent.action.UPLOAD_CONNECTIONID_AND_STATE"
				.equals(intent.getAction())) {
			uploadConnectionIds(intent);
		}
	}

	/**
	 * Forwards the notify action as is to the fixed component, with no extras.
	 */
	private void notifyConnectionIds() {
		Intent watchIntent = new Intent();
		watchIntent.setClassName("com.teltario.watchmanager",
				"com.teltario.wear.main.services.ZenBoService");
		watchIntent.setAction("com.teltario.robot.avatar.intent.action.NOTIFY_UPLOAD_CONNECTIONID");
		startService(watchIntent);
	}

	/**
	 * Replies "success" when the query yields at least one row, and "fail" when it yields none or
	 * the cursor is null.
	 */
	private void replyBindStatus() {
		int bindResult = 0;
		Uri uri = ContentUris2.BindRobotList.contentUri;
		String[] projection = { "user_uuid" };
		// The upload path uses the same filter, so both count the same set of bound rows.
		String selection = "user_state!=? AND user_uuid!=?";
		String[] selectionArgs = { "NULL", "NULL" };
		Cursor cursor = getContentResolver().query(uri, projection, selection,
				selectionArgs, null);
		if (cursor != null && cursor.getCount() > 0) {
			Log.d("zxc", "getBindStatus, cursor.getCount() = "
					+ cursor.getCount());
			bindResult = 1;
		}
		if (cursor != null && !cursor.isClosed()) {
			cursor.close();
		}

		// bindResult is only ever 0 or 1 here.
		String response = bindResult != 0 ? "success" : "fail";

		Log.d("zxc", "getBindStatus, response = " + response);

		Intent watchIntent = new Intent();
		watchIntent.setClassName("com.teltario.watchmanager",
				"com.teltario.wear.main.services.ZenBoService");
		watchIntent.setAction("com.teltario.robot.avatar.intent.action.GET_BIND_STATUS_RESPONSE");
		watchIntent.putExtra("response", response);
		startService(watchIntent);
	}

	/*
	 * Maps each connection id to a JSON string holding the user uid and the
	 * matching state.
	 */
	public String buildJsonPayload(String[] connectionIds, String[] states,
			String useruid) {
		// Each value is the inner object's string form, not a nested object. For example, id "a",
		// state "on" and uid "u" give {"a":"{\"useruid\":\"u\",\"state\":\"on\"}"}. states must be
		// at least as long as connectionIds, and extra states are ignored. A repeated id keeps its
		// last entry. If put fails partway, the entries built so far are returned.
		JSONObject jsonObject = new JSONObject();
		JSONObject jsonObjectKey;

		try {
			for (int i = 0; i < connectionIds.length; i++) {
				jsonObjectKey = new JSONObject();
				jsonObjectKey.put("useruid", useruid);
				jsonObjectKey.put("state", states[i]);
				jsonObject.put(connectionIds[i], jsonObjectKey.toString());
			}
                        Log.e("zxc", "jsonObject = " + jsonObject.toString());
		} catch (JSONException e) {
			Log.e("zxc", "WatchService , e = " + e.toString());
		}
		return jsonObject.toString();
	}

	/**
	 * An immediate "fail" is sent when either extra is missing, no ticket is cached, no bound rows
	 * are found, or an ADD call throws. Otherwise, the reply comes from the response callbacks.
	 */
	private void uploadConnectionIds(Intent intent) {
		final String[] connectionIds = intent
				.getStringArrayExtra("connectionid");
		final String[] states = intent.getStringArrayExtra("state");
		if (connectionIds != null) {
			Log.d("zxc", "conntectionID size = " + connectionIds.length);
			for (int i = 0; i < connectionIds.length; i++) {
				Log.d("zxc", "conntectionID[" + i + "] = " + connectionIds[i]);
			}
		}
		if (states != null) {
			Log.d("zxc", "state size = " + states.length);
			for (int i = 0; i < states.length; i++) {
				Log.d("zxc", "state[" + i + "] = " + states[i]);
			}
		}

		// Only presence is checked here. buildJsonPayload relies on states being at least as long
		// as connectionIds.
		if (connectionIds == null || states == null) {
			sendUploadResponse("fail");
		} else {
			AccountManager accountManager = AccountManager.get(this);
			Account[] accounts = accountManager
					.getAccountsByType("com.teltario.account.robot.asusservice");
			String ticket = null;
			if (accounts.length > 0) {
				ticket = accountManager.peekAuthToken(accounts[0],
						"userticket");
			}

			// A null or empty ticket ends the upload, since every later request carries it.
			if (TextUtils.isEmpty(ticket)) {
				sendUploadResponse("fail");
				return;
			}
			final ArServerHelper arServerHelper = new ArServerHelper(this);
			ArServerHelper.UserApi userApi = arServerHelper.getUserApi();
			try {
				final ArrayList<String> robotUidList = new ArrayList<String>();
				final ArrayList<String> userUuidList = new ArrayList<String>();
				Uri uri = ContentUris2.BindRobotList.contentUri;
				String[] projection = { "user_uuid", "robot_uid" };
				String selection = "user_state!=? AND user_uuid!=?";
				String[] selectionArgs = { "NULL", "NULL" };
				Cursor cursor = getContentResolver().query(uri, projection,
						selection, selectionArgs, null);
				// When the query returns a null cursor, no request and no reply follow.
				if (cursor != null) {
					Log.d("zxc", "cursor.getCount() = " + cursor.getCount());
					while (cursor.moveToNext()) {
						String robotUid = cursor.getString(cursor
								.getColumnIndex("robot_uid"));
						robotUidList.add(robotUid);

						String userUuid = cursor.getString(cursor
								.getColumnIndex("user_uuid"));
						userUuidList.add(userUuid);
					}
					if (!cursor.isClosed()) {
						cursor.close();
					}
					// Both lists grow by one per row, so they are empty together, which means no
					// bound rows were found.
					if (robotUidList.isEmpty() || userUuidList.isEmpty()) {
						sendUploadResponse("fail");
						return;
					}

					// The count is reset before any request is issued, so it reflects only this
					// upload's responses.
					completedCount = 0;
					final ArrayList<String> resultList = new ArrayList<String>();
					for (int position = 0; position < robotUidList.size(); position++) {
                                                // Final copies let the anonymous listener capture
                                                // the ticket and this robot's index, so each
                                                // callback refers to its own robot.
                                                final String ticketValue = ticket;
                                                final int robotIndex = position;
						// One ADD request goes out per robot, with a payload carrying that robot's
						// user uuid. For example, two rows produce two requests, and the combined
						// reply waits for two counted answers.
						userApi.setZenWatchSetting(robotUidList.get(position),
								"ADD", "falling", buildJsonPayload(
										connectionIds, states,
										userUuidList.get(position)), ticketValue,
								new HttpClient.ProgressListener() {
									@Override
									public void onResponse(Bundle bundle) {
										// A null bundle, or a bundle without response text, is not
										// counted toward completedCount.
										if (bundle != null) {
											int responseCode = bundle
													.getInt("http_response_state");
											Log.d("zxc",
													"uploadSettingsInfo responseCode = "
															+ responseCode);
											String response = bundle
													.getString("response");
											if (response != null) {
												try {
													JSONObject jsonObject = new JSONObject(
															response);
													String status = jsonObject
															.optString("status");
													// The status is compared ignoring case. A missing
													// status becomes "" through optString and takes the
													// fail branch.
													if ("ok"
															.equalsIgnoreCase(status)) {
														completedCount++;
														resultList
														.add("success");
														// With three robots, the combined reply is sent
														// once, after the third counted answer. resultList
														// follows arrival order, not robot order.
														if (robotUidList.size() == completedCount) {
															sendUploadResults(resultList);
														}
														
														// The cusid token is read from the same first
														// account, and notifyRobot does nothing when it is
														// empty. The notify follows the count update, so it
														// may happen after the combined reply.
														AccountManager accountManager = AccountManager
																.get(WatchService.this);
														Account[] accounts = accountManager
																.getAccountsByType("com.teltario.account.robot.asusservice");
														String cusId = null;
														if (accounts.length > 0) {
															cusId = accountManager
																	.peekAuthToken(
																			accounts[0],
																			"cusid");
														}
														notifyRobot(
																cusId,
																robotUidList
																		.get(robotIndex),
																ticketValue);
													} else {
														completedCount++;
														resultList
																.add("fail");
														if (robotUidList.size() == completedCount) {
															sendUploadResults(resultList);
														}
													}
												} catch (JSONException e) {
													e.printStackTrace();
													// An unparsable answer is counted as a fail, so the
													// total can still be reached.
													completedCount++;
													resultList
															.add("fail");
													if (robotUidList.size() == completedCount) {
														sendUploadResults(resultList);
													}
												}
											}
											Log.d("zxc",
													"uploadSettingsInfo, response = "
															+ response);
											// After every non-null bundle, ok or not, a GET with
											// an empty payload is issued for the same robot. Its
											// result affects neither the count nor the reply.
											ArServerHelper arServerHelper = new ArServerHelper(
													WatchService.this);
											ArServerHelper.UserApi userApi = arServerHelper
													.getUserApi();
											try {
												userApi.setZenWatchSetting(
														robotUidList
																.get(robotIndex),
														"GET", "falling",
														"", ticketValue,
														new HttpClient.ProgressListener() {
															@Override
															public void onResponse(
																	Bundle bundle) {
																if (bundle != null) {
																	int responseCode = bundle
																			.getInt("http_response_state");
																	String response = bundle
																			.getString("response");
																	Log.d("zxc",
																			"get responseCode = "
																					+ responseCode
																					+ ", response = "
																					+ response);
																	if (response != null) {
																		try {
																			JSONObject jsonObject = new JSONObject(
																					response);
																			// Only the entry under this fixed key is read. When
																			// present, it is a JSON string in the form
																			// buildJsonPayload writes, and its fields are only
																			// logged.
																			String connectionEntry = jsonObject
																					.optString("5566");
																			if (!TextUtils
																					.isEmpty(connectionEntry)) {
																				JSONObject jsonObjectKey = new JSONObject(
																						connectionEntry);
																				String useruid = jsonObjectKey
																						.optString("useruid");
																				String state = jsonObjectKey
																						.optString("state");
																				Log.d("zxc",
																						"useruid = "
																								+ useruid
																								+ ", state = "
																								+ state);
																			}
																		} catch (JSONException e) {
																			e.printStackTrace();
																		}
																	}
																}
															}

															@Override
															public void onProgress(
																	Integer... values) {
															}

														});
											} catch (ArServerHelper.ArServerException exception) {
												// A failed GET is only printed and does not change
												// the upload result.
												exception.printStackTrace();
											}
										}
									}

									@Override
									public void onProgress(Integer... values) {
									}
								});
					}
				}
			} catch (ArServerHelper.ArServerException e) {
				e.printStackTrace();
				// Any throwing ADD call stops the loop over the remaining robots and sends "fail".
				sendUploadResponse("fail");
			}
		}
	}

	/**
	 * Sends one fixed reply, using the same action as the combined result.
	 */
	private void sendUploadResponse(String response) {
		Log.d("zxc", "reply, response = " + response);
		Intent watchIntent = new Intent();
		watchIntent.setClassName("com.teltario.watchmanager",
				"com.teltario.wear.main.services.ZenBoService");
		watchIntent.setAction("com.teltario.robot.avatar.intent.action.UPLOAD_RESPONSE");
		watchIntent.putExtra("response", response);
		startService(watchIntent);
	}

	private void sendUploadResults(ArrayList<String> resultList) {
		// A null or empty list sends nothing.
		if (resultList == null || resultList.size() <= 0) {
			return;
		}
		String response = "success";
		// The first "fail" (ignoring case) decides the reply. For example,
		// ["success","fail","success"] stops at index 1 and sends "fail"; otherwise the reply
		// stays "success".
		for (int i = 0; i < resultList.size(); i++) {
			Log.d("zxc", "resp[" + i + "] = " + resultList.get(i));
			if ("fail".equalsIgnoreCase(resultList.get(i))) {
				response = "fail";
				break;
			}
		}
		Log.d("zxc", "reply, response = " + response);
		Intent watchIntent = new Intent();
		watchIntent.setClassName("com.teltario.watchmanager",
				"com.teltario.wear.main.services.ZenBoService");
		watchIntent.setAction("com.teltario.robot.avatar.intent.action.UPLOAD_RESPONSE");
		watchIntent.putExtra("response", response);
		startService(watchIntent);
	}

	private void notifyRobot(String cusId, String robotUid, String mTicket) {
		// Without a cusid no push is sent.
		if (TextUtils.isEmpty(cusId)) {
			return;
		}
		try {
			JSONObject jsonObject = new JSONObject();
			// The category is the enum constant's name, with type 2 and empty title and content.
			jsonObject.put(
					"category",
					NotificationHelper.RobotEvent.ACTION_NOTIFY_UPDATE_WATCH_INFO
							.name());
			jsonObject.put("type", 2);
			jsonObject.put("title", "");
			jsonObject.put("content", "");
			ArServerHelper serverHelper = new ArServerHelper(this);
			ArServerHelper.UserApi userApi = serverHelper.getUserApi();
			try {
				// The push goes to the given robot with the upload's ticket. Its answer is only
				// logged, and JSON or API failures are only printed.
				userApi.sendPushMessage(cusId, robotUid, "NA",
						jsonObject.toString(), "com.teltario.robot.communicator",
						"Y", mTicket, new HttpClient.ProgressListener() {
							@Override
							public void onResponse(Bundle bundle) {
								if (bundle != null) {
									int responseCode = bundle
											.getInt("http_response_state");
									String response = bundle.getString("response");
									Log.d("zxc", "notifyRobot, onResponse, "
											+ "responseCode = " + responseCode
											+ ", response = " + response);
								}
							}

							@Override
							public void onProgress(Integer... values) {
							}
						});
			} catch (ArServerHelper.ArServerException e) {
				e.printStackTrace();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

}
