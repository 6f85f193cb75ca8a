/*
 * The list is kept immutable inside a StateFlow, so every change reaches collectors as a whole new
 * list; add always lands at the top because its id is new.
 */
package com.miralin.flyylink

import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * Every transfer this app has seen, in memory only, newest first.
 */
object Recent {

    private const val LIMIT = 20

    /**
     * incrementAndGet hands out ids starting at 1 that are unique across threads.
     */
    private val nextId = AtomicLong()
    private val _items = MutableStateFlow<List<RecentItem>>(emptyList())
    val items: StateFlow<List<RecentItem>> = _items.asStateFlow()

    fun add(kind: RecentItem.Kind, title: String, detail: String): RecentItem =
        RecentItem(nextId.incrementAndGet(), kind, title, detail).also { put(it) }

    /**
     * Replaces the entry with the same id in place, or otherwise adds the item
     * at the top and keeps at most [LIMIT] entries.
     */
    fun put(item: RecentItem) {
        // update may rerun this lambda if another thread wrote first, so the lambda only builds
        // new lists. A replaced entry keeps its place, and a new twenty-first entry drops the
        // oldest.
        _items.update { list ->
            val index = list.indexOfFirst { it.id == item.id }
            if (index >= 0) {
                list.toMutableList().also { it[index] = item }
            } else {
                (listOf(item) + list).take(LIMIT)
            }
        }
    }

    /** Clears the finished entries, keeping the ones still moving bytes. */
    fun clear() {
        _items.update { list -> list.filter { it.inProgress } }
    }
}
