/*
 * A Thrift service under the name "amzn.crdsnk" that answers a remote source's coordination calls
 * for this sink. allowConnection, and becomeDiscoverable, which passes null, store the target
 * device and then broadcast the discovery intent from a worker thread after a 500 ms delay. When a
 * device is given, its CDS id and friendly name ride along as extras. getSinkInfo returns a fixed
 * map, and getTargetDevice exposes the last device stored, which the hosting service reads for its
 * metrics.
 */
package com.amazon.whisperplay.cds.brcm.service;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.amazon.whisperlink.cds.CDSSinkCoordinationService;
import com.amazon.whisperlink.cds.VideoQuality;
import com.amazon.whisperlink.service.Device;
import com.amazon.whisperlink.util.ThreadUtils;
import com.amazon.whisperplay.cds.common.service.CoordinationServiceBase;

import java.util.HashMap;
import java.util.Map;

import org.apache.thrift.TException;
import org.apache.thrift.TProcessor;

public class SinkCoordinationService extends CoordinationServiceBase implements CDSSinkCoordinationService.Iface {

    private final static String TAG = "SinkCoordinationService";

    private static final String DISCOVERY_INTENT_ACTION = "com.amazon.whispercast.discovery";
    private static final String EXTRA_DEVICE_ADDR = "com.amazon.intent.extra.cds_device";
    private static final String EXTRA_DEVICE_NAME = "com.amazon.intent.extra.cds_name";
    private static final String LAUNCHER_NAME = "com.amazon.tv.launcher";
    private static final int DISCOVERY_INTENT_ACTION_DELAY_MS = 500;

    private Context mContext;
    /**
     * Replaced on every allowConnection call, so becomeDiscoverable resets it to null.
     */
    private Device mTargetDevice;

    public SinkCoordinationService(Context context) {
        super("amzn.crdsnk");
        mContext = context;
    }

    @Override
    public TProcessor createProcessor() {
        // The processor hands each incoming Thrift call to this object's Iface methods.
        return new CDSSinkCoordinationService.Processor(this);
    }

    @Override
    public void hintVideoQuality(VideoQuality qualityHint) throws TException {
        // Not implemented.
    }

    @Override
    public void becomeDiscoverable() throws TException {
        allowConnection(null);
    }

    @Override
    public void allowConnection(Device targetDevice) throws TException
    {
        Log.d(TAG, "allowConnection targetDevice: " + targetDevice);
        mTargetDevice = targetDevice;

        // Built on the calling thread and captured as final so the worker broadcasts exactly these
        // extras, even if the next call changes mTargetDevice.
        final Intent allowIntent = new Intent(DISCOVERY_INTENT_ACTION);
        if (targetDevice != null) {
            allowIntent.putExtra(EXTRA_DEVICE_ADDR, targetDevice.getCdsId());
            allowIntent.putExtra(EXTRA_DEVICE_NAME, targetDevice.getFriendlyName());
        }

        // The sleep and broadcast run on a worker, so the Thrift call returns at once instead of
        // blocking for the delay.
        ThreadUtils.runInWorker(new Runnable()
        {
            public void run()
            {
                // Delay allowing connections.
                ThreadUtils.sleepQuitely(DISCOVERY_INTENT_ACTION_DELAY_MS);
                Log.d(TAG, "allowConnection sending broadcast: "
                        + DISCOVERY_INTENT_ACTION);
                mContext.sendBroadcast(allowIntent);
            }
        });
    }

    @Override
    public Map<String, String> getSinkInfo() throws TException {
        Map<String, String> ret = new HashMap<String, String>();
        // Always a single entry, whatever the caller or state.
        ret.put("sink.ap.shutdown", "true");
        return ret;
    }

    private void fireHomeIntent() {
        Log.d(TAG, "fireHomeIntent");
        Intent home = new Intent(Intent.ACTION_MAIN);
        home.addCategory(Intent.CATEGORY_HOME);
        home.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mContext.startActivity(home);
    }

    public Device getTargetDevice()
    {
        return mTargetDevice;
    }

}
