/*
 * Robolectric shadow for the app's context. A service intent that names neither a component nor a
 * package is refused only when the running test application targets API 21 or later. Below that,
 * the intent is logged as a warning and the call goes on.
 */
package com.amazon.whisperplay.cds.brcm;

import android.content.Intent;
import android.os.Build;
import android.util.Log;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

/**
 * Host part: Robolectric refuses every implicit service intent; Android refuses them only from
 * target 21 on, as here.
 */
@Implements(className = ShadowContextImpl.CLASS_NAME)
public class ShadowTargetContextImpl extends ShadowContextImpl {

    @Implementation
    @Override
    protected void validateServiceIntent(Intent service) {
        if (service.getComponent() == null && service.getPackage() == null) {
            // The target comes from the test application's info. For example, with
            // targetSdkVersion 19 the throw is skipped, the warning is logged, and validation
            // passes.
            if (RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion
                    >= Build.VERSION_CODES.LOLLIPOP) {
                throw new IllegalArgumentException("Service Intent must be explicit: " + service);
            }
            Log.w("ContextImpl", "Implicit intents with startService are not safe: " + service);
        }
    }
}
