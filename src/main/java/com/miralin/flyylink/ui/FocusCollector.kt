package com.miralin.flyylink.ui

import android.content.Context
import com.miralin.flyylink.DeviceState
import com.miralin.flyylink.DeviceStore
import kotlinx.coroutines.flow.FlowCollector

/** Applies a pager page change to the device focus. */
internal class FocusCollector(
    private val context: Context,
    private val ordered: List<DeviceState>
) : FlowCollector<Int> {
    /**
     * Modulo wraps page indices past the list end, e.g. page 7 with 3 devices focuses index 1. An
     * empty list throws ArithmeticException.
     */
    override suspend fun emit(value: Int) {
        // Route the focus to whichever device the pager settles on.
        DeviceStore.focus(context, ordered[value % ordered.size].id)
    }
}
