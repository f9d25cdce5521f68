/*
 * Helpers for the remote view's tests: an H.264 decoder for Robolectric's MediaCodec shadows,
 * AvcWire frames, and looks into the core's viewer session and into private state.
 */
package ru.zalbetix.mobile

import android.media.MediaCodecInfo.CodecCapabilities
import android.media.MediaCodecInfo.CodecProfileLevel
import android.media.MediaFormat
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaCodecList
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream

const val DECODER = "c2.test.avc.decoder"

/** Lists an H.264 decoder up to level 5.2; Android reads the list once, so call it first. */
fun addAvcDecoder(name: String = DECODER, hardware: Boolean = true, lowLatency: Boolean = false,
                  config: ShadowMediaCodec.CodecConfig? = null) {
    val format = MediaFormat().apply {
        setString(MediaFormat.KEY_MIME, MediaFormat.MIMETYPE_VIDEO_AVC)
        setString("size-range", "16x16-4096x4096")
        setString("frame-rate-range", "1-240")
        if (lowLatency) setFeatureEnabled(CodecCapabilities.FEATURE_LowLatency, true)
    }
    val level = CodecProfileLevel().apply { profile = CodecProfileLevel.AVCProfileHigh; level = CodecProfileLevel.AVCLevel52 }
    ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName(name)
        .setIsHardwareAccelerated(hardware).setIsSoftwareOnly(!hardware).setIsVendor(hardware)
        .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(format)
            .setProfileLevels(arrayOf(level)).setColorFormats(intArrayOf(CodecCapabilities.COLOR_FormatSurface)).build())
        .build())
    if (config != null) ShadowMediaCodec.addDecoder(name, config)
}

val SPS = byteArrayOf(0x67, 0x64, 0x00, 0x1f, 0xac.toByte(), 0xd9.toByte(), 0x40, 0x50)
val PPS = byteArrayOf(0x68, 0xeb.toByte(), 0xe3.toByte(), 0xcb.toByte(), 0x22, 0xc0.toByte())
val IDR = byteArrayOf(0x65, 0x88.toByte(), 0x84.toByte(), 0x00, 0x33, 0xff.toByte())
val SLICE = byteArrayOf(0x41, 0x9a.toByte(), 0x24, 0x6c, 0x41, 0xff.toByte())

/** Annex B: each NAL unit after a 4-byte start code. */
fun annexB(vararg nals: ByteArray): ByteArray =
    nals.fold(ByteArray(0)) { data, nal -> data + byteArrayOf(0, 0, 0, 1) + nal }

/** An AvcWire frame: "DBSCREENH", u16 width, u16 height, u8 fps, i64 timestamp, the data. */
fun avcFrame(data: ByteArray, width: Int = 1280, height: Int = 720, fps: Int = 30, time: Long = 0): ByteArray {
    val bytes = ByteArrayOutputStream()
    DataOutputStream(bytes).apply {
        write("DBSCREENH".toByteArray())
        writeShort(width)
        writeShort(height)
        writeByte(fps)
        writeLong(time)
        write(data)
    }
    return bytes.toByteArray()
}

fun keyframe(time: Long = 0, width: Int = 1280, height: Int = 720, fps: Int = 30) =
    avcFrame(annexB(SPS, PPS, IDR), width, height, fps, time)

fun interframe(time: Long) = avcFrame(annexB(SLICE), time = time)

/** The core's viewer session (AvcViewer.sessionId), 0 when none is open. */
fun coreSession(): Long =
    AvcViewer::class.java.getDeclaredMethod("sessionId").apply { isAccessible = true }.invoke(null) as Long

fun avcWorkerRunning(): Boolean = Thread.getAllStackTraces().keys.any { it.name == "ZalbeTix AVC Surface" }

/** A private field's value, for state that the class shows no other way. */
@Suppress("UNCHECKED_CAST")
fun <T> field(owner: Any, name: String): T =
    generateSequence<Class<*>>(owner.javaClass) { it.superclass }
        .firstNotNullOf { type -> type.declaredFields.firstOrNull { it.name == name } }
        .apply { isAccessible = true }.get(owner) as T
