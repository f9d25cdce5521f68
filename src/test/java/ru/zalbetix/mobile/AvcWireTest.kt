/* AvcWire: the core's video frame container and the access unit rules the viewer decodes by. */
package ru.zalbetix.mobile

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import java.nio.ByteBuffer

/**
 * The frames come from avcFrame and the keyframe and interframe helpers. Failures are
 * IllegalArgumentException, usually with the generic bad-frame message.
 */
class AvcWireTest {
    private fun parse(frame: ByteArray) = AvcWire.parse(ByteBuffer.wrap(frame))

    private fun rejects(frame: ByteArray, message: String = "Некорректный кадр H.264") =
        assertEquals(message, assertThrows(IllegalArgumentException::class.java) { parse(frame) }.message)

    /**
     * Runs a copy method into a 128-byte buffer and keeps only the bytes up to the position it
     * reached.
     */
    private fun written(write: (ByteBuffer) -> Unit): ByteArray =
        ByteBuffer.allocate(128).also(write).let { it.array().copyOf(it.position()) }

    @Test fun keyframeWithItsFormatTimeAndParameterSets() {
        // Two junk bytes come before the frame. Parsing from position 2 leaves the position where
        // it was, so parse does not consume its source.
        val source = ByteBuffer.wrap(byteArrayOf(9, 9) + avcFrame(annexB(SPS, PPS, IDR), 1920, 1080, 60, 123_456_789))
        source.position(2)
        val unit = AvcWire.parse(source)
        assertEquals(2, source.position())
        assertEquals(AvcWire.Format(1920, 1080, 60), unit.format())
        assertEquals(123_456_789L, unit.pts100ns())
        assertTrue(unit.isKeyframe)
        assertEquals(annexB(SPS, PPS, IDR).size, unit.size())
        // The codec config is only the SPS and PPS with their start codes. size() covers the whole
        // Annex B payload.
        assertEquals(annexB(SPS, PPS).size, unit.codecConfigSize())
        // Copying twice gives the same bytes, so the copy methods do not use up the unit.
        repeat(2) {
            assertArrayEquals(annexB(SPS, PPS), written(unit::copyCodecConfig))
            assertArrayEquals(annexB(SPS, PPS, IDR), written(unit::copySample))
        }
        assertTrue(AvcWire.parseBaseline(ByteBuffer.wrap(keyframe())).isKeyframe)
    }

    @Test fun interframeHasNoCodecConfigAndIsNoBaseline() {
        val unit = parse(interframe(40))
        assertFalse(unit.isKeyframe)
        // An interframe has no config: both the size query and the copy throw, and the copy writes
        // nothing.
        assertThrows(IllegalStateException::class.java) { unit.codecConfigSize() }
        assertArrayEquals(ByteArray(0), written { assertThrows(IllegalStateException::class.java) { unit.copyCodecConfig(it) } })
        assertThrows(IllegalArgumentException::class.java) { AvcWire.parseBaseline(ByteBuffer.wrap(interframe(40))) }
    }

    @Test fun threeByteStartCodesOtherUnitsAndALaterSps() {
        val newer = byteArrayOf(0x67, 0x42, 0x00, 0x28)
        val three = byteArrayOf(0, 0, 1)
        // The data mixes three-byte start codes, an access unit delimiter, SEI and two IDR slices.
        val data = annexB(byteArrayOf(0x09, 0xf0.toByte())) + three + SPS + three + newer + three + PPS +
            three + byteArrayOf(0x06, 0x05, 0x01) + annexB(IDR) + three + IDR
        val unit = parse(avcFrame(data))
        // Of the two SPS, only the later one goes into the config, rebuilt in annexB's form. The
        // sample is copied byte for byte.
        assertArrayEquals(annexB(newer, PPS), written(unit::copyCodecConfig))
        assertArrayEquals(data, written(unit::copySample))
    }

    @Test fun formatLimits() {
        AvcWire.Format(48, 48, 1)
        AvcWire.Format(4096, 2304, 120)
        // 46 and 4098 fall outside the width range, and 2306 outside the height range. 1281 and
        // 721 are inside the ranges and still rejected. fps must lie between 1 and 120.
        for ((width, height, fps) in listOf(Triple(46, 720, 30), Triple(4098, 720, 30), Triple(1281, 720, 30),
                Triple(1280, 46, 30), Triple(1280, 2306, 30), Triple(1280, 721, 30), Triple(1280, 720, 0), Triple(1280, 720, 121)))
            rejects(keyframe(width = width, height = height, fps = fps), "Недопустимый формат H.264")
    }

    @Test fun brokenFramesAreRejected() {
        rejects(byteArrayOf())
        rejects(keyframe().also { it[0] = 'X'.code.toByte() })
        rejects(keyframe().also { it[8] = 'I'.code.toByte() })
        rejects(avcFrame(byteArrayOf(0, 0, 1, 0x65)))
        // An access unit larger than MAX_ACCESS_UNIT is rejected.
        rejects(avcFrame(annexB(SPS, PPS, IDR + ByteArray(AvcWire.MAX_ACCESS_UNIT))))
        rejects(keyframe(time = -1))
        // Annex B that does not begin with a start code.
        rejects(avcFrame(byteArrayOf(0, 0, 2, 0x65, 1, 2) + annexB(SPS, PPS, IDR)))
        // An IDR slice without an SPS and a PPS before it; IDR and non-IDR slices mixed; no slice.
        rejects(avcFrame(annexB(SPS, IDR)))
        // SPS and PPS must come before the IDR slice.
        rejects(avcFrame(annexB(PPS, IDR, SPS)))
        rejects(avcFrame(annexB(SPS, PPS, IDR, SLICE)))
        rejects(avcFrame(annexB(SPS, PPS)))
        // The forbidden bit, a unit of its header alone, a start code at the very end.
        rejects(avcFrame(annexB(SPS, PPS, byteArrayOf(0xe5.toByte(), 1, 2))))
        rejects(avcFrame(annexB(SPS, PPS, byteArrayOf(0x65), IDR)))
        // Trailing start codes with no unit after them are rejected.
        rejects(avcFrame(annexB(SPS, PPS, IDR) + byteArrayOf(0, 0, 1)))
        // Parameter sets of 16 KiB pass, longer ones not.
        parse(avcFrame(annexB(SPS + ByteArray(16 * 1024 - SPS.size) { 1 }, PPS, IDR)))
        rejects(avcFrame(annexB(SPS + ByteArray(16 * 1024) { 1 }, PPS, IDR)))
        rejects(avcFrame(annexB(SPS, PPS + ByteArray(16 * 1024) { 1 }, IDR)))
    }
}
