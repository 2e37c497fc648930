/*
 * Keeps a foreground service that binds to a weather provider service in another package over AIDL
 * and rebroadcasts the weather sets it delivers to the widget side. onCreate reads the client
 * token, goes foreground, binds and registers a screen on/off receiver. Once connected, the
 * provider's config and supported version are stored in App, this client joins and registers its
 * listener, and data is requested. Listener callbacks come in on binder threads and are posted to
 * ServiceHandler, so the cache and broadcasts are handled on one looper. Start intents are routed
 * by action in handleAction. Local loads through WeatherDataLoader run alongside the remote
 * requests, and both feed broadcastWeatherData.
 */
package com.brinedor.weather.widget.service;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;

import com.brinedor.weather.WeatherDataLoader;
import com.brinedor.weather.com.brinedor.rxkit.RxSchedulers;
import com.brinedor.weather.ipc.data.WeatherConfig;
import com.brinedor.weather.ipc.data.WeatherPager;
import com.brinedor.weather.ipc.data.WeatherSetModel;
import com.brinedor.weather.ipc.service.IWeatherDataListener;
import com.brinedor.weather.ipc.service.IWeatherProviderService;
import com.brinedor.weather.widget.App;
import com.brinedor.weather.widget.FeatureGate;
import com.brinedor.weather.widget.util.EventTracker;
import com.brinedor.weather.widget.util.PackageUtils;
import com.brinedor.weather.widget.receiver.PeriodicRefreshReceiver;
import com.brinedor.weather.widget.receiver.ScreenListenerReceiver;

import rx.Subscription;
import rx.subscriptions.CompositeSubscription;

public class WeatherClientService extends Service {
    public static final String WIDGET_PACKAGE = "com.weather.widget.liveweatherreportwidgetapp";

    /**
     * Handled in handleAction: it asks the provider for data (or binds first when allowed) and
     * always starts a local load as well.
     */
    public static final String ACTION_REQUEST_WEATHER_DATA= "com.weather.widget.liveweatherreportwidgetappservice.REQUEST_WEATHER_DAT";
    public static final String ACTION_BIND_REMOTE_SERVICE = "com.weather.widget.liveweatherreportwidgetappservice.BIND_REMOTE_SERVICE";


    private static final String TAG = "WeatherClientService";

    /**
     * "what" codes for ServiceHandler; the listener posts the load, config and error codes, with
     * arg1 carrying the config type or the error code.
     */
    private static final int MSG_LOAD_DATA =0;
    private static final int MSG_CONFIG_CHANGED = 1;
    private static final int MSG_REQUEST_ERROR = 2;
    private static final int MSG_LOAD_PAGER = 3;

    /**
     * Id used only on the pre-4.3 path that calls startForeground directly with an empty
     * Notification.
     */
    private static final int NOTIFICATION_ID = 2;

    /**
     * isBound becomes true as soon as bindService is called, before any connection exists;
     * isConnected needs both isBound and a non-null provider.
     */
    private boolean isBound = false;
    private boolean isStarted = false;

    private IWeatherProviderService provider;
    /**
     * Looper.myLooper() is read when the field is initialized, so messages run on the looper of
     * the thread that builds the service, which for a Service is the main thread.
     */
    private ServiceHandler serviceHandler = new ServiceHandler(Looper.myLooper());
    /**
     * Identifies this client in every provider call: join, leave, requestData and listener
     * (un)registration. It is read from App in onCreate before the first bind.
     */
    private IBinder clientToken;
    /**
     * Last non-null set that was broadcast; a type-0 config change rebroadcasts it instead of
     * asking the provider again.
     */
    private WeatherSetModel cachedWeatherData;
    private BroadcastReceiver screenReceiver;

    private final CompositeSubscription subscriptions = new CompositeSubscription();

    private final class ServiceHandler extends  Handler{
        public ServiceHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what){
                case MSG_CONFIG_CHANGED:{
                    try {
                        // provider.requestData inside handleConfigChanged can throw
                        // RemoteException; it is caught here so the handler keeps processing later
                        // messages.
                        handleConfigChanged((WeatherConfig) msg.obj, msg.arg1);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                    break;
                }
                case MSG_LOAD_DATA:{
                    broadcastWeatherData((WeatherSetModel) msg.obj);
                    break;
                }
                case MSG_REQUEST_ERROR:
                    handleRequestError(msg.arg1);
                    break;
                case MSG_LOAD_PAGER:
                    handlePager((WeatherPager) msg.obj);
            }
        }
    }

    /**
     * Runs on binder threads, so the callbacks do not touch service state directly; they wrap
     * their arguments in messages for serviceHandler.
     */
    private IWeatherDataListener weatherDataListener = new IWeatherDataListener.Stub() {
        @Override
        public void onWeatherConfigSettingChanged(WeatherConfig config, int type) throws RemoteException {
            // The config type travels in arg1 and the config object in obj; handleConfigChanged
            // unpacks them in that form.
            serviceHandler.obtainMessage(MSG_CONFIG_CHANGED, type, 0, config).sendToTarget();
        }

        @Override
        public void onLoadWeatherPager(WeatherPager pager) throws RemoteException {
            Log.e(TAG,"onLoadWeatherPager: " + pager);
        }

        @Override
        public void onLoadWeatherData(WeatherSetModel weatherSet) throws RemoteException {
            Log.e(TAG,"onLoadWeatherData: ");
            serviceHandler.obtainMessage(MSG_LOAD_DATA, 0, 0, weatherSet).sendToTarget();
        }

        @Override
        public void onRequestError(int errorCode) throws RemoteException {
            Log.e(TAG,"onRequestError: " + errorCode);
            serviceHandler.obtainMessage(MSG_REQUEST_ERROR, errorCode, 0).sendToTarget();
        }

        @Override
        public void onLoadedData(int dataStatus, String result) throws RemoteException {

        }
    };

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Log.e(TAG,"onServiceConnected: ");
            provider = IWeatherProviderService.Stub.asInterface(service);

            try {
                // A RemoteException at any step skips the steps after it, leaving provider set but
                // possibly without a join, a listener or a data request.
                App.getInstance().setWeatherConfig(provider.requestWeatherConfig());
                App.getInstance().setSupportMiniVersion(provider.getSupportMiniVersion());
                registerClient();
                provider.requestData(clientToken);
            } catch (RemoteException e) {
                Log.e(TAG, "onServiceConnected: error:" + e.getMessage());
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.e(TAG,"onServiceDisconnected: ");
            if (provider != null) {
                try {
                    // A disconnect means the remote process went away, so this call may throw; the
                    // exception is printed and the state below is reset either way.
                    provider.leave(clientToken);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
            provider = null;
            isBound = false;
            // Rebinds only while the main app is installed and the feature gate is on; otherwise
            // the service stays unbound until an action binds it again.
            if (shouldBind()) {
                //restart
                bindRemoteService();
            }

        }
    };

    /**
     * startService can throw, for example when the app is not allowed to start a background
     * service; callers get no error, only a printed stack trace.
     */
    public static void startWithAction(Context context,String action){
        try{
            Intent it = new Intent(context,WeatherClientService.class);
            it.setAction(action);
            context.startService(it);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    public static void start(Context context) {
        try {
            context.startService(new Intent(context, WeatherClientService.class));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void stop(Context context) {
        try {
            context.stopService(new Intent(context, WeatherClientService.class));
        } catch (Exception e) {
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Read before bindRemoteService because the connection callbacks pass this token to the
        // provider.
        clientToken = App.getInstance().getClientToken();

        // API 18 and later go foreground through the helper ForegroundService; older versions call
        // startForeground with an empty Notification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            startForegroundCompat();
        } else {
            //低于4.3系统
            startForeground(NOTIFICATION_ID, new Notification());
        }

        // Unlike the bind paths in handleAction and onServiceDisconnected, this first bind does
        // not check shouldBind.
        bindRemoteService();
        registerScreenReceiver();
    }

    /**
     * A null set is ignored, so the cache is never cleared; each non-null set replaces the cache
     * and is sent as a Parcelable extra under "INTENT_KEY_DATA".
     */
    private void broadcastWeatherData(WeatherSetModel set) {
        if (set != null){
            cachedWeatherData = set;
            Intent it = new Intent();
            it.setAction("com.weather.widget.liveweatherreportwidgetapp.ACTION_UPDATE_WEATHER");
            it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            it.putExtra("INTENT_KEY_DATA", set);
            sendBroadcast(it);
        }
    }

    private void handlePager(WeatherPager pager) {
    }

    private void handleRequestError(int errorCode) {

    }

    /**
     * Type 0 stores the config and replays the cached set, or requests one from the provider if
     * nothing is cached yet. Type 2 stores the config, refreshes remotely (request when connected,
     * bind when allowed) and also starts a local load. Any other type is ignored.
     */
    private void handleConfigChanged(WeatherConfig config, int type) throws RemoteException {
        switch (type){
            case 0:
                App.getInstance().setWeatherConfig(config);
                if (cachedWeatherData == null){
                    provider.requestData(clientToken);
                }else{
                    broadcastWeatherData(cachedWeatherData);
                }
                break;
            case 2:
                App.getInstance().setWeatherConfig(config);
                if (isConnected()){
                    requestWeatherData();
                }else if (shouldBind()){
                    bindRemoteService();
                }
                loadWeatherData();
                break;
        }
    }

    private void registerScreenReceiver() {
        // The null check keeps a second call from registering a second receiver; onDestroy
        // unregisters this instance.
        if (screenReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
            //屏幕亮屏广播
            filter.addAction(Intent.ACTION_SCREEN_ON);
            //屏幕灭屏广播
            filter.addAction(Intent.ACTION_SCREEN_OFF);
            screenReceiver = new ScreenListenerReceiver();
            registerReceiver(screenReceiver, filter);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent is what the system passes when it restarts a sticky service; the service
        // sends itself a start intent without an action, which handleAction then ignores.
        if (intent == null ){
            start(this);
            return super.onStartCommand(intent, Service.START_STICKY, startId);
        }
        try{
            handleAction(intent);
        }catch (RemoteException e){}

        return super.onStartCommand(intent, Service.START_STICKY, startId);
    }

    private void handleAction(Intent intent) throws RemoteException{
        String action = intent.getAction();
        // Start intents without an action, such as those from start(), do nothing beyond keeping
        // the service running.
        if (action == null){
            return;
        }
        switch (action){
            case ACTION_REQUEST_WEATHER_DATA:
                if (PackageUtils.isMainAppInstalled(this)){
                    EventTracker.logEvent("请求数据","请求源","天气主app");
                }
                else{
                    EventTracker.logEvent("请求数据","请求源","独立数据");
                }
                // When connected the provider is asked directly; otherwise a bind is attempted if
                // allowed. The local load below runs in both cases, so the widget can get data
                // without the main app.
                if (isConnected()){
                    requestWeatherData();
                }else if (shouldBind()){
                    bindIfNeeded();
                }
                loadWeatherData();
                break;
            case ACTION_BIND_REMOTE_SERVICE:
                bindIfNeeded();
                break;
            case "com.weather.widget.liveweatherreportwidgetapp.CLICK_WIDGET":
                // If the main app is installed its launch intent is started;
                // getLaunchIntentForPackage returns null when there is no launchable activity, and
                // the resulting exception is swallowed by the catch below.
                if(PackageUtils.isAppInstalled(this,"com.brinedor.temperature.weather")){
                    EventTracker.logEvent("点击widget进入主天气app");
                    try{

                        Intent launchIntent=getPackageManager().getLaunchIntentForPackage("com.brinedor.temperature.weather");
                        launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(launchIntent);
                        // Opening the main app is also used as a point to bind again when the
                        // service is unbound and binding is allowed.
                        if (!isConnected() && shouldBind()){
                            bindRemoteService();
                        }
                    }catch (Exception e){
                    }
                }
                else{
                    // Without the main app the click opens its store listing through
                    // PackageUtils.openUrl.
                    EventTracker.logEvent("点击widget跳到googleplay");
                    EventTracker.logEvent( "跳到googleplay");
                        String url="market://details?id=com.brinedor.temperature.weather&referrer=utm_source%3Dliveweatherreportwidgetapp";
                    PackageUtils.openUrl(this,url);

                }
                break;
            case "com.weather.widget.liveweatherreportwidgetapp.CLICK_REFRESH":
                // Refresh clicks are turned into a broadcast with the same action so that
                // receivers can handle them.
                sendBroadcast(new Intent("com.weather.widget.liveweatherreportwidgetapp.CLICK_REFRESH"));

                break;
            case "com.weather.widget.liveweatherreportwidgetapp.CLICK_SETTING":
                // The settings click does nothing when the main app is missing; otherwise it opens
                // the main app's settings activity by explicit component.
                if(PackageUtils.isAppInstalled(this,"com.brinedor.temperature.weather")){
                    EventTracker.logEvent("点击设置按钮");
                    try{
                        Intent settingIntent = new Intent();
                        settingIntent.setAction("com.brinedor.weather.view.acitivity.OtherSettingActivity");
                        settingIntent.setComponent(new ComponentName("com.brinedor.temperature.weather", "com.brinedor.weather.view.acitivity.OtherSettingActivity"));
                        settingIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(settingIntent);
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                    if (!isConnected() && shouldBind()){
                        bindRemoteService();
                    }
                }

                break;
            case "com.weather.widget.liveweatherreportwidgetapp.CLICK_SKIN":
                EventTracker.logEvent("打开更换背景页面");
                Intent skinIntent = new Intent();
                skinIntent.setAction(this.getPackageName());
                // Opens this package's own HomeScreenActivity by explicit component.
                skinIntent.setComponent(new ComponentName(this.getPackageName(), "com.brinedor.weather.widget.activity.HomeScreenActivity"));
                skinIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                this.startActivity(skinIntent);
                break;
            case PeriodicRefreshReceiver.PERIODIC_ALARM_ACTION:
                // Alarm starts are forwarded as a broadcast with the same action.
                sendBroadcast(new Intent(PeriodicRefreshReceiver.PERIODIC_ALARM_ACTION));
        }
    }

    /**
     * With a provider present, a request is sent only while connected. With no provider, a retry
     * is scheduled 3000 ms later on a new Handler for the calling thread's looper, and
     * handleRequestMessage handles it then.
     */
    private void requestWeatherData() {
        try {
            if (provider != null){
                if (isConnected()){
                    provider.requestData(clientToken);
                }
            }else{
                // retry once the remote service had time to connect
                new Handler(this::handleRequestMessage).sendEmptyMessageDelayed(0, 3000);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Requests data if connected by then; otherwise it binds without checking shouldBind.
     * Returning false lets Handler fall through to its own handleMessage, which does nothing for a
     * plain Handler.
     */
    private boolean handleRequestMessage(Message msg){
        try{
            if (isConnected()){
                if (provider != null){
                    provider.requestData(clientToken);
                }
            }else{
                bindRemoteService();
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return false;
    }

    private void loadWeatherData() {
        // Loads with the config currently held in App; the subscription is kept so onDestroy can
        // cancel it if it is still running.
        addSubscription(WeatherDataLoader.getInstance(this).loadWeather(App.getInstance().getWeatherConfig())
                .compose(RxSchedulers.applySchedulers())
                .subscribe(this::broadcastWeatherData));
    }

    @Override
    public IBinder onBind(Intent intent) {
        // No clients bind to this service; it is driven only by start intents.
        return null;
    }

    @Override
    public void onDestroy() {
        // The provider calls have their own catch, so a dead provider skips none of the local
        // teardown. A failure in a later step skips the steps after it.
        super.onDestroy();
        try{
            if (provider!= null){
                // The listener is unregistered before leave, while the token is still joined.
                provider.unregisterWeatherDataListener(clientToken, weatherDataListener);
                provider.leave(clientToken);
            }
        }catch (Exception e){}
        try{
            unbindRemoteService();
            unregisterReceiver(screenReceiver);

            subscriptions.unsubscribe();
        }catch (Exception e){}
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public void startForegroundCompat() {
        try{
            ForegroundService.attach(this);
            //启动辅助service
            startService(new Intent(this, ForegroundService.class));

        }catch (Exception e){
            e.printStackTrace();
        }
    }

    private void unbindRemoteService(){
        // Only unbinds when a bind was requested, so a second call or a call without a bind does
        // nothing.
        if (isBound) {
            unbindService(serviceConnection);
            isBound = false;
        }
    }

    private void bindRemoteService(){
        //explicitly bind service
        Log.d(TAG, "bindService: ");
        // The bind targets an explicit component in the main app's package; isBound is set without
        // checking bindService's return value.
        Intent it = new Intent(IWeatherProviderService.class.getName());
        it.setClassName("com.brinedor.temperature.weather","com.brinedor.weather.appwidget.WeatherRemoteService");
        bindService(it, serviceConnection, BIND_AUTO_CREATE);
        isBound = true;
    }

    public void bindIfNeeded() {
        // Skips when a bind was already requested or a provider is held, so repeated actions do
        // not stack binds.
        if (!isBound && provider == null) {
            if (shouldBind()) {
                try {
                    bindRemoteService();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private boolean shouldBind() {
        // Both conditions must hold: the main app is installed and the feature gate is enabled.
        return PackageUtils.isMainAppInstalled(this) && FeatureGate.isEnabled();
    }


    private void registerClient() throws RemoteException {
        // Join comes before listener registration and before onServiceConnected calls requestData,
        // so the provider already knows the token when data is requested.
        provider.join(clientToken, getPackageName(), 0);
        provider.registerWeatherDataListener(clientToken, weatherDataListener);
    }

    protected boolean isConnected(){
        // True only after onServiceConnected has set provider on top of a requested bind; a
        // disconnect clears both fields.
        return isBound && provider != null;
    }

    protected void addSubscription(Subscription subscription) {
        // Collected subscriptions are cancelled together in onDestroy.
        subscriptions.add(subscription);
    }
}
