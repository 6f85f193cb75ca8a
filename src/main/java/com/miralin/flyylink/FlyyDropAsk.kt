/*
 * Bundles an incoming FlyyDrop offer with the sending device's name, type and pairing state.
 */
package com.miralin.flyylink

import com.miralin.flyylink.protocol.DeviceType
import com.miralin.flyylink.protocol.FlyyDrop

data class FlyyDropAsk(
    val offer: FlyyDrop.Offer,
    val deviceName: String,
    val deviceType: DeviceType,
    val isPaired: Boolean,
)
