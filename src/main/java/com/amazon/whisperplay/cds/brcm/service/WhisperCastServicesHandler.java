/*
 * An Android service that hosts the sink coordination service and the Broadcom Wi-Fi Display
 * manager. The constructor creates the manager and registers ProgressListener. getProcessors
 * creates the coordination service once, setUp initializes the manager on the first bind to the
 * platform core, and tearDown stops the service. ProgressListener turns manager status changes
 * into broadcasts and session metrics. mWaitingForActive ties each CONNECTED to the next ACTIVE,
 * so the "active" broadcast goes out once per connection. getDeviceType reads the device type from
 * the target device's cloud route.
 */
package com.amazon.whisperplay.cds.brcm.service;

import android.content.Intent;
import android.net.wifi.p2p.WifiP2pDevice;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import com.amazon.whisperlink.service.Device;
import com.amazon.whisperlink.service.Route;
import com.amazon.whisperlink.services.WPProcessor;
import com.amazon.whisperlink.services.WPService;
import com.amazon.whisperlink.services.android.DefaultAndroidWhisperPlayService;
import com.amazon.whisperplay.cds.brcm.manager.BrcmWifiDisplayManager;
import com.amazon.whisperplay.cds.common.manager.WifiDisplayConnectionProgressListener;
import com.amazon.whisperplay.cds.common.service.sink.SinkMetricsHelper;
import com.amazon.whisperplay.cds.common.service.sink.SinkMetricsHelperImpl;

public class WhisperCastServicesHandler extends DefaultAndroidWhisperPlayService {
    private static final String TAG = "WhisperCastServicesHandler";
    private static final String METRICS_PROGRAM_NAME = "CDSBrcmSink";
    private static final String METRICS_SOURCE_NAME = TAG;

    /**
     * Field initializers run before the constructor body, so the listener already exists when
     * addListener registers it.
     */
    private ProgressListener mProgressListener = new ProgressListener();
    private SinkCoordinationService mSinkCoordinate;
    /**
     * Ensures each call returns the same coordination service, which getDeviceType later reads for
     * the target device.
     */
    private boolean mInit;
    private BrcmWifiDisplayManager mMgr;
    /**
     * Guards the one-time manager initialization, while mSetUp tracks whether the core is
     * currently bound.
     */
    private boolean mOneTimeSetUp;
    private boolean mSetUp;
    private SinkMetricsHelper mMetrics;

    public WhisperCastServicesHandler()
    {
        mMgr = new BrcmWifiDisplayManager();
        mMgr.addListener(mProgressListener);
    }

    @Override
    protected WPProcessor[] getProcessors()
    {
        if (!mInit)
        {
            // The service itself is the Context the coordination service uses for its broadcasts.
            mSinkCoordinate = new SinkCoordinationService(this);

            mInit = true;
        }
        return new WPService[]{mSinkCoordinate};
    }

    public IBinder onBind(Intent intent)
    {
        Log.d(TAG, "onBind, " + intent);
        return new Binder();
    }

    @Override
    public boolean onUnbind(Intent intent)
    {
        Log.d(TAG, "onUnbind, " + intent);
        super.onUnbind(intent);
        // The service stops when its clients unbind, and returning false means onRebind is not
        // called for later binds.
        stopSelf();
        return false;
    }

    @Override
    public void onRebind(Intent intent)
    {
        Log.d(TAG, "onRebind, " + intent);
        super.onRebind(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        Log.d(TAG, "onStartCommand, " + intent);
        // START_NOT_STICKY means the system does not recreate the service after killing it unless
        // a new start request comes.
        return START_NOT_STICKY;
    }

    @Override
    public void onCreate()
    {
        Log.d(TAG, "onCreate");
        super.onCreate();

        // Initialize metrics
        mMetrics = new SinkMetricsHelperImpl(getApplicationContext(),
                METRICS_PROGRAM_NAME, METRICS_SOURCE_NAME);
    }

    @Override
    public void onDestroy()
    {
        Log.d(TAG, "onDestroy");
        super.onDestroy();
        mMgr.cleanup();
    }

    @Override
    protected void tearDown()
    {
        super.tearDown();
        Log.d(TAG, "tearDown");
        // Stops the service only if setUp has run since the last tearDown, so repeated tearDown
        // calls stop it once.
        if (mSetUp) {
            Log.d(TAG, "tearDown Platform Core is disconnected");
            stopSelf();
            mSetUp = false;
        }
    }

    @Override
    protected void setUp()
    {
        super.setUp();
        Log.d(TAG, "setUp Platform Core is bound.");
        if (!mOneTimeSetUp) {
            // Later setUp calls after a tearDown reuse the already initialized manager.
            mMgr.initialize(getApplicationContext(), 1);
            mOneTimeSetUp = true;
        }
        mSetUp = true;
    }

    /**
     * Guarded by the outer instance's lock because status callbacks and the reads below may run on
     * different threads.
     */
    private boolean mWaitingForActive;
    public class ProgressListener implements WifiDisplayConnectionProgressListener
    {
        private static final String ACTIVE_ACTION = "com.amazon.wcast.intent.action.WIFI_DISPLAY_ACTIVE";
        private static final String DISCOVERY_INTENT_ACTION = "com.amazon.whispercast.discovery";
        @Override
        public void onRecover(WifiP2pDevice dev, Status status) {
            Log.d(TAG, "onRecover called.  Device=" + dev + " status+" + status);
        }

        @Override
        public void onStatusChange(WifiP2pDevice dev, Status status, int addlInfo)
        {
            Log.v(TAG, "ProgressListener status: " + status);

            // Status changes with a null device are ignored for broadcasts and metrics.
            if (dev != null && status == Status.CONNECTED) {
                Log.d(TAG, "ProgressListener detected a CONNECTED status. Launching activity.");
                synchronized (WhisperCastServicesHandler.this) {
                    mWaitingForActive = true;
                }
                final Intent allowIntent = new Intent(DISCOVERY_INTENT_ACTION);
                sendBroadcast(allowIntent);
                mMetrics.recordSessionStartMetric(getDeviceType());
            } else if (dev != null && status == Status.ACTIVE) {
                final boolean broadcastUpdate;
                synchronized (WhisperCastServicesHandler.this) {
                    // Read and clear happen under one lock, so only the first ACTIVE after a
                    // CONNECTED broadcasts; for example, CONNECTED, ACTIVE, ACTIVE sends one
                    // broadcast.
                    broadcastUpdate = mWaitingForActive;
                    mWaitingForActive = false;
                }
                if (broadcastUpdate) {
                    Log.d(TAG, "ProgressListener detected an ACTIVE status. Hiding 'connecting' UI. ");
                    final Intent statusUpdateIntent = new Intent(ACTIVE_ACTION);
                    sendBroadcast(statusUpdateIntent);
                } else {
                    Log.d(TAG, "ProgressListener detected an ACTIVE status, but skipping broadcast. ");
                }
                // The duration metric is set up on every ACTIVE, whether or not the broadcast was
                // sent.
                mMetrics.setupDurationMetric();
            } else if (dev != null && status == Status.TEARDOWN) {
                mMetrics.setDisconnected(true);
                mMetrics.finishDurationMetric();
            }
        }
    }

    private String getDeviceType() {
        String deviceType = "UNKNOWN"; // Starting value
        String key = "deviceType";
        Device device = mSinkCoordinate.getTargetDevice();
        if (device == null) {
            Log.e(TAG, "TargetDevice not set.");
        } else {
            try {
                // A missing cloud route or URI throws here and is caught below, leaving the result
                // as "UNKNOWN".
                Route cloudRoute = device.getRoutes().get("cloud");
                String wplinkUri = cloudRoute.getUri();
                // The value is the colon-separated segment right after "deviceType"; for example,
                // segments "x:deviceType:tv:y" give "tv". If "deviceType" is missing or is the
                // last segment, the result stays "UNKNOWN".
                String[] queryParams = wplinkUri.split(":");
                boolean foundKey = false;
                for (String queryParam : queryParams) {
                    if (foundKey) {
                        deviceType = queryParam;
                        break;
                    }
                    if (queryParam.equals(key)) {
                        // Next in list is the value.
                        foundKey = true;
                    }
                }
            } catch (Exception e) {
                Log.d(TAG, "Device does not have " + key + " , " + device);
            }
        }
        return deviceType;
    }
}
