package com.miralin.flyylink

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothProfile
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowBluetoothAdapter

/**
 * STAND-IN for the system's Bluetooth profile binding, which Robolectric lacks: there a profile
 * proxy that the app closes is forgotten, and the next bind finds no profile. On a phone closing
 * unbinds only the app's proxy and each getProfileProxy binds the profile again, so here the
 * proxy that the phone host set (its `bluetooth` headset) stays handed out.
 */
@Implements(BluetoothAdapter::class)
class HeadsetStandIn : ShadowBluetoothAdapter() {
    @Implementation
    override fun closeProfileProxy(profile: Int, proxy: BluetoothProfile?) = Unit
}
