/*
 * Holds one SMS participant's address with an optional display name.
 */
package com.miralin.flyylink.protocol

data class SmsAddress(
    val address: String,
    val name: String? = null,
)
