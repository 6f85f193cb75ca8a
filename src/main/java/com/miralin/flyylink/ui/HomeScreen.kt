package com.miralin.flyylink.ui

import androidx.compose.foundation.pager.PagerState

/**
 * Animates the carousel pager to [page].
 */
internal suspend fun scrollToPage(pager: PagerState, page: Int) {
    // Suspends until the scroll animation finishes or the caller is cancelled.
    pager.animateScrollToPage(page)
}
