/*
 * Acts as a single shared facade that connects the SDK's REST service, socket signaling service,
 * push registration and the current WebRTC peer connection client. init must run first, because it
 * stores the application context and creates the REST and socket services that almost every later
 * method uses. register saves the push choice, schedules a background registration step, and then,
 * on a single-thread executor, fetches and saves the uid, starts push services and reports to the
 * callback. Call state from call or receiveCall (request, event, room name, call log) stays in
 * fields until hangup reads it to pick the callee or caller path. Signaling, stats and listener
 * methods forward to the socket service or the peer connection client.
 */
package com.teltario.robotrtcsdk;

import android.app.Activity;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import okhttp3.ResponseBody;

import com.teltario.robotrtcsdk.api.RtcRestService;
import com.teltario.robotrtcsdk.api.SocketService;
import com.teltario.robotrtcsdk.job.RtcJobCreator;
import com.teltario.robotrtcsdk.model.CallEvent;
import com.teltario.robotrtcsdk.model.CallLog;
import com.teltario.robotrtcsdk.model.CallRequest;
import com.teltario.robotrtcsdk.mqtt.MqttPushJobService;
import com.teltario.robotrtcsdk.mqtt.MqttPushService;
import com.teltario.robotrtcsdk.rtc.RtcPeerConnectionClient;
import com.teltario.robotrtcsdk.service.RtcRegisterService;
import com.teltario.robotrtcsdk.util.RegisterHelper;
import com.teltario.robotrtcsdk.util.SharedPreferencesHelper;
import com.evernote.android.job.JobManager;
import com.evernote.android.job.JobRequest;
import com.google.firebase.iid.FirebaseInstanceId;
import com.semon.baidu_push.BaiduPush;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import java.io.IOException;
import java.util.Date;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.webrtc.IceCandidate;
import org.webrtc.SessionDescription;
import org.webrtc.StatsObserver;

/**
 * Singleton class for user setting.
 */
public class RtcClient {
    private static final String TAG = RtcClient.class.getSimpleName();
    /**
     * Created eagerly when the class loads, so getInstance normally returns this same object
     * without creating another.
     */
    private static RtcClient ourInstance = new RtcClient();

    /**
     * Creates a new instance only if the field is null; otherwise every caller gets the shared
     * object.
     */
    public static RtcClient getInstance() {
        if(ourInstance == null) {
            synchronized (RtcClient.class){
                ourInstance = new RtcClient();
            }
        }
        return ourInstance;
    }

    private Context mContext;
    /**
     * A single worker thread, so register tasks run one at a time in the order submitted; a second
     * register waits until the first finishes.
     */
    private ExecutorService mExecutorService = Executors.newSingleThreadExecutor();
    /**
     * Null until init runs; the call, hangup and signaling methods dereference it or
     * mSocketService without a check.
     */
    private RtcRestService mRtcRestService;
    private SocketService mSocketService;

    /**
     * Set by setRtcPeerConnectionClient and cleared by destroyRtcPeerConnectionClient; the methods
     * below treat null as "no connection", which counts as closed.
     */
    private RtcPeerConnectionClient mRtcPeerConnectionClient;

    /**
     * Created by call; hangupByCaller stamps its end time.
     */
    private CallLog mCallLog;
    private String mRoomName;
    private CallRequest mCallRequest;
    private CallEvent mCallEvent;
    /**
     * Starts empty; setNotificationTheme replaces it and also persists it to preferences.
     */
    private String mNotificationTheme = "";

    // RtcClient.getInstance() constructor
    private RtcClient() {
    }

    /**
     * Keeps the application context rather than the passed one, so the singleton does not hold on
     * to an activity. The job creator is added here so the JobRequest scheduled by register has a
     * creator to run it.
     */
    public void init(Context context) {
        mContext = context.getApplicationContext();

        // Setup Job
        JobManager.create(mContext).addJobCreator(new RtcJobCreator());
        // Setup RtcRestService
        mRtcRestService = RtcRestService.getInstance(mContext);
        // Setup SocketService
        mSocketService = new SocketService(context.getApplicationContext());
    }

    /**
     *  Call this in MainActivity onCreate() to register to Baidu Cloud Push.
     *
     * @param activity MainActivity
     */
    public void mainActivityOnCreate (Activity activity) {
        // The flag is read from preferences and written by register, so on a launch before any
        // register call nothing starts here.
        if (SharedPreferencesHelper.isUseBaiduPush(activity)) {
            BaiduPush.getInstance().start(activity);
            activity.startService(new Intent(activity, MqttPushService.class));
        }
    }

    /**
     * Set notification theme, used as the push topic to subscribe to.
     * @param notificationTheme The notification theme.
     */
    public void setNotificationTheme(NotificationTheme notificationTheme) {
        // toString returns the enum's topic string, not the constant name. It is persisted so push
        // code can later read it from preferences without this object.
        mNotificationTheme = notificationTheme.toString();
        SharedPreferencesHelper.setNotificationTheme(mContext, mNotificationTheme);
    }

    /**
     * Sign in with ASUS Account.
     *
     * @param asusTicket The ticket got from ASUS Account SDK for this account and company
     */
    public void register(String asusTicket) {
        // Passes a null callback, so success or failure is not reported.
        register(asusTicket, null);
    }

    /**
     * Sign in with ASUS Account.
     *
     * @param asusTicket The ticket got from ASUS Account SDK for this account and company
     * @param onRegisterDone Callback function when require uid done.
     */
    public void register(String asusTicket, OnRegisterDone onRegisterDone) {
        // Stays false if the meta-data bundle is absent or the lookup throws.
        boolean isForceCN = false;
        try {
            ApplicationInfo applicationInfo = mContext.getPackageManager().getApplicationInfo(mContext.getPackageName(), PackageManager.GET_META_DATA);
            Bundle bundle = applicationInfo.metaData;
            if (bundle != null) {
                // Reads the boolean manifest meta-data key rtc_force_cn, defaulting to false.
                isForceCN = bundle.getBoolean("rtc_force_cn",false);
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "Failed to load meta-data, NameNotFound: " + e.getMessage());
        } catch (NullPointerException e) {
            Log.e(TAG, "Failed to load meta-data, NullPointer: " + e.getMessage());
        }
        // Both branches store true for the push flag. The else branch also queries Play Services
        // availability, but it only logs the result code.
        if (isForceCN) {
            Log.d(TAG, "register for cn: ");
            SharedPreferencesHelper.setUseBaiduPush(mContext, true);
        } else {
            int result = com.google.android.gms.common.GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(mContext);
            Log.d(TAG, "register: " + result);
            Log.d(TAG, "register for cn: ");
            SharedPreferencesHelper.setUseBaiduPush(mContext, true);
        }

        // For customize GCM (Main Account and Device Account)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // On API 24 and later, the tagged job runs 10 to 30 seconds later once a connected
            // network is available. setUpdateCurrent replaces a pending job with the same tag, so
            // repeated register calls do not stack up jobs. Older devices start RtcRegisterService
            // right away.
            new JobRequest.Builder("GcmRegisterJob")
                    .setExecutionWindow(10 * 1000L, 30 * 1000L)
                    .setRequirementsEnforced(true)
                    .setUpdateCurrent(true)
                    .setRequiredNetworkType(JobRequest.NetworkType.CONNECTED)
                    .build()
                    .schedule();
        } else {
            Intent intent = new Intent(mContext, RtcRegisterService.class);
            mContext.startService(intent);
        }

        // Runs off the caller's thread because saveRtcUidSync blocks and can throw IOException.
        mExecutorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // The ticket is saved before the uid fetch, so it is stored even when that
                    // fetch fails.
                    SharedPreferencesHelper.setAsusTicket(mContext, asusTicket);

                    // For customize GCM (Main Account and Device Account)
                    RegisterHelper.saveRtcUidSync(asusTicket, mContext);

                    // Read back from preferences, which were set to true earlier in this method.
                    if (SharedPreferencesHelper.isUseBaiduPush(mContext)) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            ComponentName componentName = new ComponentName(mContext, MqttPushJobService.class);
                            // Uses a fixed job id, so scheduling again replaces any pending
                            // JobScheduler job with that id instead of adding a second one.
                            JobInfo jobInfo = new JobInfo.Builder(145245, componentName)
                                    .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                                    .build();
                            JobScheduler scheduler = (JobScheduler) mContext.getSystemService(Context.JOB_SCHEDULER_SERVICE);
                            scheduler.schedule(jobInfo);
                        } else {
                            Intent intentPushMqtt = new Intent(mContext, MqttPushService.class);
                            mContext.startService(intentPushMqtt);
                        }

                        Log.d(TAG, "Register xiamipush alias and topic: " + SharedPreferencesHelper.getNotificationTheme(mContext));

                        // Runs after the uid is saved, so the alias set in the registration
                        // callback uses the fetched uid.
                        RegisterXiaomiPush();
                    }

                    // Both callbacks run on the executor thread, not the main thread. Only
                    // IOException reaches OnFail.
                    if (onRegisterDone != null) {
                        onRegisterDone.OnSuccess(getRtcUid());
                    }
                } catch (IOException e) {
                    if (onRegisterDone != null) {
                        onRegisterDone.OnFail(e);
                    }
                }
            }
        });
    }

    /**
     * Registers only when XiaomiPush.shouldRegister says so. After registration, the callback sets
     * the alias to the stored uid and subscribes to the stored theme topic. reRegister calls this
     * method again, which repeats the shouldRegister check.
     */
    private void RegisterXiaomiPush() {

        if (XiaomiPush.getInstance().shouldRegister(mContext)) {
            XiaomiPush.getInstance().init(mContext, new XiaomiPush.RegisteredListener() {
                @Override
                public void callback() {
                    Log.d(TAG, "Xiaomi Push registered");
                    XiaomiPush.getInstance().setAlias(mContext, SharedPreferencesHelper.getRtcUid(mContext));
                    XiaomiPush.getInstance().subscribe(mContext, SharedPreferencesHelper.getNotificationTheme(mContext));
                    Log.d(TAG, "onCreate: " + XiaomiPush.getInstance().getToken(mContext));
                }

                @Override
                public void reRegister() {
                    Log.d(TAG, "RegisterXiaomiPush re-register");
                    RegisterXiaomiPush();
                }
            });
        } else {
            Log.d(TAG, "Xiaomi Push already registered");
        }
    }

    /**
     * Request ignore battery optimizations
     *
     */
    public void requestIgnoreBatteryOptimizations() {
        // The battery optimization query and settings action exist only from API 23, so older
        // devices skip this.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Intent intent = new Intent();
            String packageName = mContext.getPackageName();
            PowerManager pm = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
            // Asks only when the app is not already exempt, so repeated calls do not reopen the
            // settings screen.
            if (!pm.isIgnoringBatteryOptimizations(packageName)) {
                intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                intent.setData(Uri.parse("package:" + packageName));
                // Needed because mContext is the application context, not an activity.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                mContext.startActivity(intent);
            }
        }
    }

    /**
     * Set roomName used in the call.
     *
     * @param roomName
     */
    public void setRoomName(String roomName) {
        // hangup does nothing while this is null or empty.
        mRoomName = roomName;
    }

    /**
     * Send a call request to callee through Rtc Server.
     *
     * @param callRequest
     */
    public void call(CallRequest callRequest) {
        Log.d(TAG, "call, ticket:" + callRequest.getAsusTicket());
        // hangup() takes the caller path for this request until a call event is received.
        mCallRequest = callRequest;
        // Clearing a stale event from an earlier incoming call makes hangup take the caller path.
        mCallEvent = null;
        mSocketService.call(callRequest);
        // Starts a fresh log for this outgoing call. The caller is the stored uid, the callee and
        // type come from the request, and the start time is now. hangupByCaller fills in the end
        // time.
        mCallLog = new CallLog();
        mCallLog.setCaller(SharedPreferencesHelper.getRtcUid(mContext));
        mCallLog.setCallee(callRequest.getCallee());
        mCallLog.setType(callRequest.getType());
        mCallLog.setStartTime(new Date());
    }

    /**
     * Send a call event to caller and proceed to handshake.
     *
     * @param callEvent
     */
    public void receiveCall(CallEvent callEvent) {
        Log.d(TAG, "receiveCall, ticket:"+ callEvent.getAsusTicket());
        // hangup() takes the callee path while this is stored.
        mCallEvent = callEvent;
        // The socket service continues the handshake with the caller.
        mSocketService.receiveCall(callEvent);
    }

    public void answerCall() {
        mSocketService.sendAnswerSignal();
    }

    public void setRtcPeerConnectionClient(RtcPeerConnectionClient rtcPeerConnectionClient) {
        mRtcPeerConnectionClient = rtcPeerConnectionClient;
    }

    public RtcPeerConnectionClient getRtcPeerConnectionClient() {
        return mRtcPeerConnectionClient;
    }

    /**
     * Use this method to hangup as callee when in an RTC call.
     *
     * @param caller
     * @param roomName
     */
    public void hangupByCallee(String caller, String roomName) {
        hangupByCallee(caller, roomName, true);
    }

    /**
     * Use this method to hangup as callee when in an RTC call.
     *
     * @param caller
     * @param roomName
     * @param notifyServer
     */
    public void hangupByCallee(String caller, String roomName, boolean notifyServer) {
        // The listener drops the client reference once the connection reports closed. It removes
        // itself first so it fires once, and it re-checks for null because the reference may
        // already be cleared by then.
        if (mRtcPeerConnectionClient != null) {
            mRtcPeerConnectionClient.addOnPeerConnectionClosedListener(new RtcPeerConnectionClient.onPeerConnectionClosedListener() {
                @Override
                public void onPeerConnectionClosed() {
                    if (mRtcPeerConnectionClient != null) {
                        mRtcPeerConnectionClient.removeOnPeerConnectionClosedListener(this);
                    }
                    destroyRtcPeerConnectionClient();
                }
            });
        }

        // With notifyServer false, no REST hangup is sent, and the same flag is passed on to the
        // socket hangup. The REST response and any failure are ignored.
        if (notifyServer) {
            mRtcRestService.hangupCall(caller, roomName).enqueue(new Callback<ResponseBody>() {
                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {

                }

                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t) {

                }
            });
        }
        mSocketService.hangup(notifyServer);
    }

    /**
     * Use this method to hangup as caller when in an RTC call.
     *
     * @param callee
     * @param roomName
     */
    public void hangupByCaller(String callee, String roomName) {
        hangupByCaller(callee, roomName, true);
    }

    /**
     * Use this method to hangup as caller when in an RTC call.
     *
     * @param callee
     * @param roomName
     * @param notifyServer
     */
    public void hangupByCaller(String callee, String roomName, boolean notifyServer) {
        // Same close handling as hangupByCallee: the listener removes itself and drops the client
        // reference after the connection closes.
        if (mRtcPeerConnectionClient != null) {
            mRtcPeerConnectionClient.addOnPeerConnectionClosedListener(new RtcPeerConnectionClient.onPeerConnectionClosedListener() {
                @Override
                public void onPeerConnectionClosed() {
                    if (mRtcPeerConnectionClient != null) {
                        mRtcPeerConnectionClient.removeOnPeerConnectionClosedListener(this);
                    }
                    destroyRtcPeerConnectionClient();
                }
            });
        }

        if (notifyServer) {
            mRtcRestService.hangupCall(callee, roomName).enqueue(new Callback<ResponseBody>() {
                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {

                }

                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t) {

                }
            });
        }

        // Unlike the callee path, this one records the end time on the current call log.
        mSocketService.hangup(notifyServer);
        if(mCallLog != null) {
            mCallLog.setEndTime(new Date());
        }
    }

    /**
     * Does nothing when there is no client, so the observer gets no callback.
     */
    public void getStat(StatsObserver observer) {
        if(mRtcPeerConnectionClient != null){
            mRtcPeerConnectionClient.getStat(observer);
        }
    }

    /**
     * Reads the ticket from the last CallRequest, so call must have run before this. The callLog
     * argument is sent, not mCallLog.
     */
    public void sendCallLog(CallLog callLog) {
        if (callLog != null) {
            mRtcRestService.sendCallLog(mCallRequest.getAsusTicket(), callLog);
        }
    }

    /**
     * Hang up on the remote device the end an RTC call.
     */
    public void hangup() {
        // Example: after receiveCall with a room name set, this hangs up as callee toward the
        // event's caller. After only call, it hangs up as caller toward the request's callee. With
        // no room name, or with neither field set, it does nothing.
        if (!TextUtils.isEmpty(mRoomName)) {
            if (mCallEvent != null) {
                hangupByCallee(mCallEvent.getCaller(), mRoomName);
            } else if (mCallRequest != null) {
                hangupByCaller(mCallRequest.getCallee(), mRoomName);
            }
        }
    }

    public void missingCall(String callee, String roomName) {
        // Reports the missed call; the result and any failure are ignored.
        mRtcRestService.missingCall(callee, roomName).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {

            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {

            }
        });
    }

    public void missingCall(String callee, String roomName, String asusTicket) {
        // Same as the two-argument form, but passes the ticket to the REST call explicitly.
        mRtcRestService.missingCall(callee, roomName, asusTicket).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {

            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {

            }
        });
    }

    public boolean isPeerConnectionClosed() {
        // A missing client counts as closed.
        return mRtcPeerConnectionClient == null || mRtcPeerConnectionClient.isPeerConnectionClosed();
    }

    public void addOnPeerConnectionClosedListener(RtcPeerConnectionClient.onPeerConnectionClosedListener listener) {
        if (mRtcPeerConnectionClient != null) {
            mRtcPeerConnectionClient.addOnPeerConnectionClosedListener(listener);
        } else {
            // With no client, the listener is called right away on the caller's thread, so code
            // waiting for the close goes on at once.
            listener.onPeerConnectionClosed();
        }
    }

    public void removeOnPeerConnectionClosedListener(RtcPeerConnectionClient.onPeerConnectionClosedListener listener) {
        if (mRtcPeerConnectionClient != null) {
            mRtcPeerConnectionClient.removeOnPeerConnectionClosedListener(listener);
        }
    }

    public void destroyRtcPeerConnectionClient() {
        // Only drops the reference; it does not close the peer connection.
        mRtcPeerConnectionClient = null;
    }

    public void sendOfferSdp(SessionDescription offerSdp) {
        // The signaling senders below forward unchanged to the socket service.
        mSocketService.sendOfferSdp(offerSdp);
    }

    public void sendAnswerSdp(SessionDescription answerSdp) {
        mSocketService.sendAnswerSdp(answerSdp);
    }

    public void sendLocalIceCandidate(IceCandidate iceCandidate) {
        mSocketService.sendLocalIceCandidate(iceCandidate);
    }

    public void sendLocalVideoStatus(boolean isLocalVideoEnabled) {
        mSocketService.sendLocalVideoStatus(isLocalVideoEnabled);
    }

    public void sendLocalAudioStatus(boolean isLocalAudioEnabled) {
        mSocketService.sendLocalAudioStatus(isLocalAudioEnabled);
    }

    public void sendScreenSharingStatus(boolean isScreenSharingEnabled) {
        mSocketService.sendScreenSharingStatus(isScreenSharingEnabled);
    }

    // Function for EventListeners
    public void setOnRtcEventListener(SocketService.OnRtcEventListener onRtcEventListener) {
        // A setter, so a new listener replaces the earlier one, while hangup listeners are added
        // to and removed from a collection.
        mSocketService.setOnRtcEventListener(onRtcEventListener);
    }

    public void addOnHangupListener(SocketService.OnHangupListener onHangupListener) {
        mSocketService.addOnHangupListener(onHangupListener);
    }

    public void removeOnHangupListener(SocketService.OnHangupListener onHangupListener) {
        mSocketService.removeOnHangupListener(onHangupListener);
    }

    public void removeAllOnHangupListeners() {
        mSocketService.removeAllOnHangupListeners();
    }

    /**
     * Return rtc_uid in SharedPreference<p>
     *     It may return null string if RtcClient has not done register function.
     * @return rtc_uid
     */
    public String getRtcUid() {
        // Null or empty until a register has saved a uid.
        return SharedPreferencesHelper.getRtcUid(mContext);
    }

    /**
     * A Boolean indicate whether this account is registered before.
     * @return true if registered.
     */
    public boolean isRegister() {
        // TextUtils.isEmpty treats both null and "" as not registered.
        return !TextUtils.isEmpty(SharedPreferencesHelper.getRtcUid(mContext));
    }

    public interface OnGcmIdGetListener {

        public void OnDone(String gcmId);
        public void OnError(Exception e);
    }

    public interface OnRegisterDone {

        public void OnSuccess(String rtcUid);
        public void OnFail(Exception e);
    }

    public enum NotificationTheme {
        /**
         * Each constant carries the topic string that toString returns.
         */
        TW ("ZenboAndroidTW"),
        CN ("ZenboAndroidCN");

        private final String name;

        NotificationTheme(String s) {
            name = s;
        }

        /**
         * Compares against the topic string, not the constant name.
         */
        public boolean equalsName(String otherName){
            return name.equals(otherName);
        }

        public String toString(){
            return name;
        }
    }

    /**
     * Static, so it works without init. It returns silently on a null listener and runs on a new
     * thread, so OnDone and OnError are called on that thread.
     */
    public static void getGcmId(final Context context, final OnGcmIdGetListener listener) {
        if (listener == null) {
            return;
        }

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String gcmId = RegisterHelper.getGcmIdSync(context);
                    listener.OnDone(gcmId);
                } catch (IOException e) {
                    e.printStackTrace();
                    listener.OnError(e);
                }
            }
        }).start();
    }

    /**
     * Removes the push alias and topic using the stored uid and theme, then deletes the Firebase
     * instance id. It uses mContext, not the argument, so init must have run. An IOException is
     * only printed, so callers get no failure signal.
     */
    public void unregister(Context context) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {

                    XiaomiPush.getInstance().unsetAlias(mContext, SharedPreferencesHelper.getRtcUid(mContext));
                    XiaomiPush.getInstance().unsubscribe(mContext, SharedPreferencesHelper.getNotificationTheme(mContext));

                    FirebaseInstanceId.getInstance().deleteInstanceId();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }
}
