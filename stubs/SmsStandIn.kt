package com.miralin.flyylink

import android.telephony.SmsManager
import android.telephony.SubscriptionManager
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowSmsManager
import org.robolectric.util.ReflectionHelpers

/**
 * STAND-IN for the system's SMS service, which Robolectric lacks: there an SmsManager for no SIM in
 * particular can't ask which SIM sends, and throws. Here it is the default SIM that
 * [ShadowSmsManager.setDefaultSmsSubscriptionId] names; what is sent is recorded as Robolectric does.
 */
@Implements(SmsManager::class)
class SmsStandIn : ShadowSmsManager() {
    @RealObject private lateinit var manager: SmsManager

    @Implementation
    protected fun getSubscriptionId(): Int =
        ReflectionHelpers.getField<Int>(manager, "mSubId").takeIf { it != SubscriptionManager.DEFAULT_SUBSCRIPTION_ID }
            ?: SmsManager.getDefaultSmsSubscriptionId()
}
