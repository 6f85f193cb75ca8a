/*
 * Tests photo paging. Rows are inserted into the external Files table, with the media provider
 * installed and image and video read permissions granted. A paired peer pages them newest first by
 * date_added, downloads a preview and a full copy, and pages across a second shared by two photos
 * without losing either one. Each photo's bytes are the first three characters of its name, so a
 * payload shows which file came back.
 */
package com.miralin.flyylink

import android.Manifest
import android.provider.MediaStore
import com.miralin.flyylink.protocol.Photos
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class JobsPhotosTest {
    private val app = RuntimeEnvironment.getApplication()
    private val files = MediaStore.Files.getContentUri("external")

    @Before fun start() {
        JobsProvider.install("media")
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO)
        LinkHarness.start()
    }

    @After fun stop() = LinkHarness.stop()

    private fun photo(name: String, added: Int) = app.contentResolver.row(files, "_display_name" to name,
        "mime_type" to "image/jpeg", "media_type" to 1, "date_added" to added, "_size" to 3, bytes = name.take(3).toByteArray())

    @Test fun pagesNewestFirstAndDownloads() {
        photo("old.jpg", 100)
        photo("new.jpg", 200)
        // media_type 0 at date 300 is the newest row, but it is not a photo, so it never appears
        // in a page.
        app.contentResolver.row(files, "_display_name" to "doc.pdf", "media_type" to 0, "date_added" to 300)
        val mac = TestPeer.paired()
        mac.send(Photos.request(count = 1))
        val first = Photos.page(mac.await("flyylink.photos"))!!
        // count = 1 gives only the newest photo, and more is true because old.jpg remains.
        assertEquals("new.jpg" to true, first.photos.single().name to first.more)
        // Paging before new.jpg's date of 200 gives old.jpg at 100, and more is false because
        // nothing is older.
        mac.send(Photos.request(before = first.photos.single().date))
        val next = Photos.page(mac.await("flyylink.photos"))!!
        assertEquals("old.jpg" to false, next.photos.single().name to next.more)

        val id = first.photos.single().id
        // A preview comes in a flyylink.photos.file packet, while the full download comes as a
        // share request that carries the file name.
        mac.send(Photos.download(id, preview = true))
        assertEquals("new", mac.receivePayload(mac.await("flyylink.photos.file")).decodeToString())
        mac.send(Photos.download(id))
        val full = mac.await("kdeconnect.share.request")
        assertEquals(listOf("new.jpg", "new"), listOf(full.string("filename"), mac.receivePayload(full).decodeToString()))

        // A page never ends inside a second, so the next page, before it, skips none of that second.
        photo("a.jpg", 300)
        photo("b.jpg", 300)
        mac.send(Photos.request(count = 1))
        // Although count is 1, a.jpg and b.jpg both have date 300, so top holds both; paging
        // before 300 then yields new.jpg and old.jpg.
        val top = Photos.page(mac.await("flyylink.photos"))!!.photos
        mac.send(Photos.request(before = top.last().date))
        val rest = Photos.page(mac.await("flyylink.photos"))!!.photos
        assertEquals(listOf("b.jpg", "a.jpg", "new.jpg", "old.jpg"), (top + rest).map { it.name })
    }
}
