/*
 * Holds an immutable snapshot of one device: its identity, address, pairing state, optional code
 * and capability flags.
 */
package com.miralin.flyylink

import com.miralin.flyylink.protocol.DeviceType
import com.miralin.flyylink.protocol.PairState

/**
 * Being a data class, equality covers all eight fields; callers change a state through copy(), and
 * code may be null.
 */
data class DeviceState(
    val id: String,
    val name: String,
    val type: DeviceType,
    val address: String,
    val pairState: PairState,
    val code: String?,
    val canFlyyDrop: Boolean = false,
    val canPair: Boolean = true,
)
