package com.miralin.flyylink.protocol

import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer

/**
 * One unit on the screen payload stream: `[int32 size][int64 pts-µs][flags]` then
 * `size` bytes of payload.
 *
 * Flags: [CONFIG] — codec configuration | [KEY] — key frame |
 * [AUDIO] — device sound rather than the picture.
 */
class ScreenFrame(
    val data: ByteArray,
    val timeUs: Long,
    val flags: Int,
) {
    val isConfig get() = flags and CONFIG != 0
    val isKey get() = flags and KEY != 0
    val isAudio get() = flags and AUDIO != 0

    /** The bytes that precede every frame. */
    fun header(): ByteArray = ByteBuffer.allocate(HEADER)
        .putInt(data.size).putLong(timeUs).put(flags.toByte()).array()

    /**
     * Arrays compare by identity, so the payload is compared by content here and hashed by content
     * below.
     */
    override fun equals(other: Any?) = other is ScreenFrame && other.timeUs == timeUs &&
        other.flags == flags && other.data.contentEquals(data)

    override fun hashCode() = data.contentHashCode() * 31 + timeUs.hashCode() * 7 + flags

    companion object {
        const val CONFIG = 1
        const val KEY = 2
        const val AUDIO = 4
        /**
         * 13 bytes: int32 size, int64 time, one flags byte.
         */
        const val HEADER = 4 + 8 + 1

        /** Largest payload size a reader accepts. */
        const val MAX_SIZE = 16 * 1024 * 1024
    }

    /**
     * Slices frames out of whatever the socket hands over, keeping partial frames
     * across feeds.  A size outside `0..MAX_SIZE` throws [ProtocolException] instead of
     * allocating it.
     */
    class Reader {
        private val pending = ByteArrayOutputStream()

        @Throws(ProtocolException::class)
        fun feed(bytes: ByteArray, offset: Int = 0, length: Int = bytes.size): List<ScreenFrame> {
            pending.write(bytes, offset, length)
            val buffer = ByteBuffer.wrap(pending.toByteArray())
            val frames = mutableListOf<ScreenFrame>()
            while (buffer.remaining() >= HEADER) {
                buffer.mark()
                val size = buffer.int
                // Checked before waiting for the payload, so a corrupt size fails at once rather
                // than stalling or allocating up to 2 GB.
                if (size !in 0..MAX_SIZE) throw ProtocolException("screen frame of $size bytes")
                val timeUs = buffer.long
                // The mask reads flags back unsigned, 0..255, not sign-extended.
                val flags = buffer.get().toInt() and 0xFF
                if (buffer.remaining() < size) {
                    // Rewinds to the mark so the unfinished frame's header stays in pending for
                    // the next feed.
                    buffer.reset()
                    break
                }
                val data = ByteArray(size)
                buffer.get(data)
                frames += ScreenFrame(data, timeUs, flags)
            }
            pending.reset()
            // Only unconsumed bytes are kept, so each frame is returned exactly once.
            pending.write(buffer.array(), buffer.position(), buffer.remaining())
            return frames
        }
    }
}
