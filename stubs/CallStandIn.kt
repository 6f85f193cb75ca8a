package com.miralin.flyylink

import android.net.Uri
import android.os.Bundle
import android.telecom.TelecomManager
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowTelecomManager

/**
 * STAND-IN for the phone's call handling, which Robolectric lacks: there answering and ending a
 * call do nothing that can be seen. Here the phone host prints each call the app places, answers
 * or ends; the call state itself stays what the host's `call` line sets.
 */
@Implements(TelecomManager::class)
class CallStandIn : ShadowTelecomManager() {
    @Implementation
    override fun acceptRingingCall() = println("** call answered")

    @Implementation
    override fun endCall(): Boolean = true.also { println("** call ended") }

    @Implementation
    override fun placeCall(address: Uri, extras: Bundle) {
        super.placeCall(address, extras)
        println("** call placed to ${address.schemeSpecificPart}")
    }
}
