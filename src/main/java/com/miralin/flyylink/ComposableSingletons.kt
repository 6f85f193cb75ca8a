/*
 * Holds two composable row labels for buttons, one to send everything and one to cancel, each
 * semibold text from a string resource, created once as object properties and reused.
 */
package com.miralin.flyylink

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight

object ComposableSingletons {
  val sendAllLabel: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(R.string.share_send_all), fontWeight = FontWeight.SemiBold)
  }

  val cancelLabel: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(R.string.cancel), fontWeight = FontWeight.SemiBold)
  }
}
