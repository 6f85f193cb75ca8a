package com.miralin.flyylink.protocol

import kotlin.comparisons.compareBy

/**
 * Chooses the current device among those present, preferring the one with [preferredId].
 *
 * When that device is not present, the order is name and then id ascending.
 */
class DeviceFocus(private val preferredId: String?) {
    /**
     * The preferred device when it is present, otherwise the lowest by name, ties broken by id.
     */
    fun <T> pick(devices: List<T>, id: (T) -> String, name: (T) -> String): T? =
        devices.firstOrNull { id(it) == preferredId } ?: devices.minWithOrNull(order(id, name))

    /**
     * The device after [preferredId] in the same order, wrapping around; the first one when
     * [preferredId] is not present. With one device it is that device.
     */
    fun <T> next(devices: List<T>, id: (T) -> String, name: (T) -> String): T? {
        val ordered = devices.sortedWith(order(id, name))
        val index = ordered.indexOfFirst { id(it) == preferredId }
        // When preferredId is absent, index is -1 and the result is the first device.
        // coerceAtLeast avoids division by zero, so an empty list gives null. With 3 devices and
        // the preferred one at index 2, the result is (2 + 1) % 3 = 0.
        return ordered.getOrNull((index + 1) % ordered.size.coerceAtLeast(1))
    }

    private fun <T> order(id: (T) -> String, name: (T) -> String): Comparator<T> =
        compareBy({ name(it) }, { id(it) })
}
