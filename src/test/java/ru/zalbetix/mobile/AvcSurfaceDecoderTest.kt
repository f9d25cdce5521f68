/*
 * AvcSurfaceDecoder on Robolectric's MediaCodec shadows, which hand each input buffer over as an
 * output: the decoder it picks, and the states of offer, drain and reset. Legacy graphics give a
 * valid Surface.
 */
package ru.zalbetix.mobile

import android.graphics.SurfaceTexture
import android.media.MediaCodec
import android.media.MediaCrypto
import android.media.MediaFormat
import android.view.Surface
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowMediaCodec
import ru.zalbetix.mobile.AvcSurfaceDecoder.Input
import java.io.IOException
import java.nio.ByteBuffer

/**
 * Runs on Robolectric in legacy graphics mode. noDecoder expects no codec to be registered at its
 * start, so each test registers the codecs it needs.
 */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.LEGACY)
class AvcSurfaceDecoderTest {
    /**
     * This is the format every decoder here is opened with. offer fails with a size error when it
     * gets a 1920x1080 keyframe against it.
     */
    private val format = AvcWire.Format(1280, 720, 30)
    private val surface = Surface(SurfaceTexture(0))
    /** The input that the decoders were given, in order, and the formats they were configured with. */
    private val received = mutableListOf<ByteArray>()
    /**
     * The map is keyed by codec name and gets an entry when configure reaches the codec, so its
     * key set shows which codecs open tried.
     */
    private val configured = mutableMapOf<String, MediaFormat>()

    /**
     * The shadow codec copies each input into received and echoes it as output. Its input buffer
     * holds inputSize bytes, and its output buffer holds 4096. change can edit the configured
     * format, as the decoded-size test does, or throw, as the broken codec does.
     */
    private fun recording(name: String, inputSize: Int = 4096, change: (MediaFormat) -> Unit = {}) =
        ShadowMediaCodec.CodecConfig(inputSize, 4096, object : ShadowMediaCodec.CodecConfig.Codec {
            override fun process(input: ByteBuffer, output: ByteBuffer) {
                // duplicate() reads the bytes without moving input's position, so
                // output.put(input) still copies the whole buffer.
                received += ByteArray(input.remaining()).also { input.duplicate().get(it) }
                output.put(input)
            }

            // The format is recorded before change runs, so a codec whose change throws still
            // shows up in configured.
            override fun onConfigured(media: MediaFormat, surface: Surface?, crypto: MediaCrypto?, flags: Int) {
                configured[name] = media
                change(media)
            }
        })

    private fun open(name: String = DECODER, hardware: Boolean = true, lowLatency: Boolean = false, inputSize: Int = 4096,
                     change: (MediaFormat) -> Unit = {}) {
        // Registers an AVC decoder under name with the hardware and low-latency flags, backed by a
        // recording codec.
        addAvcDecoder(name, hardware, lowLatency, recording(name, inputSize, change))
    }

    /**
     * Registers DECODER as hardware and opens it through openHardware. With inputSize 16, the
     * buffer is too small for a keyframe.
     */
    private fun decoder(inputSize: Int = 4096, change: (MediaFormat) -> Unit = {}): AvcSurfaceDecoder {
        open(inputSize = inputSize, change = change)
        return AvcSurfaceDecoder.openHardware(format, surface)
    }

    /**
     * Parses a wire frame into the access unit that offer takes.
     */
    private fun unit(frame: ByteArray) = AvcWire.parse(ByteBuffer.wrap(frame))

    /**
     * Checks both that the action throws an IOException and that the exception has exactly this
     * message.
     */
    private fun fails(message: String, action: () -> Unit) =
        assertEquals(message, assertThrows(IOException::class.java, action).message)

    @After fun release() = surface.release()

    /**
     * With nothing registered, both availability checks are false and open fails with the
     * format-unavailable message.
     */
    @Test fun noDecoder() {
        assertFalse(AvcSurfaceDecoder.available())
        assertFalse(AvcSurfaceDecoder.hardwareAvailable())
        fails("Декодер H.264 для этого формата недоступен") { AvcSurfaceDecoder.open(format, surface) }
    }

    /**
     * A software-only decoder counts as available but not as hardware. openHardware throws, open
     * accepts it, and only that codec is configured.
     */
    @Test fun aSoftwareDecoderIsNoHardware() {
        open("c2.android.avc.decoder", hardware = false)
        assertTrue(AvcSurfaceDecoder.available())
        assertFalse(AvcSurfaceDecoder.hardwareAvailable())
        assertThrows(IOException::class.java) { AvcSurfaceDecoder.openHardware(format, surface) }
        AvcSurfaceDecoder.open(format, surface).close()
        assertEquals(setOf("c2.android.avc.decoder"), configured.keys)
    }

    /**
     * Expected order: the low-latency hardware codec is configured first, with KEY_LOW_LATENCY 1.
     * When its configure throws, the plain hardware codec is used without that key. The software
     * codec is never configured, though it has low latency.
     */
    @Test fun hardwareFirstThenLowLatencyAndAFailedStartGivesWay() {
        open("c2.android.avc.decoder", hardware = false, lowLatency = true)
        open("c2.vendor.avc.decoder")
        open("c2.vendor.avc.broken", lowLatency = true) { throw IllegalStateException("broken") }
        assertTrue(AvcSurfaceDecoder.hardwareAvailable())
        AvcSurfaceDecoder.open(format, surface).close()
        assertEquals(setOf("c2.vendor.avc.broken", "c2.vendor.avc.decoder"), configured.keys)
        assertEquals(1, configured.getValue("c2.vendor.avc.broken").getInteger(MediaFormat.KEY_LOW_LATENCY))
        val media = configured.getValue("c2.vendor.avc.decoder")
        assertFalse(media.containsKey(MediaFormat.KEY_LOW_LATENCY))
        assertEquals(listOf(MediaFormat.MIMETYPE_VIDEO_AVC, 1280, 720, 30), listOf(media.getString(MediaFormat.KEY_MIME),
            media.getInteger(MediaFormat.KEY_WIDTH), media.getInteger(MediaFormat.KEY_HEIGHT), media.getInteger(MediaFormat.KEY_FRAME_RATE)))
    }

    /**
     * 4096x2304 at 120 is a valid AvcWire.Format, yet openHardware rejects it with this decoder. A
     * released Surface fails with its own message. Neither attempt reaches configure.
     */
    @Test fun noDecoderForAnUnsupportedFormatOrAnInvalidSurface() {
        open()
        assertThrows(IOException::class.java) { AvcSurfaceDecoder.openHardware(AvcWire.Format(4096, 2304, 120), surface) }
        val gone = Surface(SurfaceTexture(0)).apply { release() }
        fails("Поверхность удалённого экрана недоступна") { AvcSurfaceDecoder.openHardware(format, gone) }
        assertTrue(configured.isEmpty())
    }

    @Test fun offerAndDrainOneFrameAtATime() {
        val decoder = decoder()
        // Before any keyframe, an interframe is refused and nothing goes to the codec, so drain
        // has no frame.
        assertEquals(Input.NEED_KEYFRAME, decoder.offer(unit(interframe(100_000))))
        assertEquals(AvcSurfaceDecoder.NO_FRAME, decoder.drain())
        // A keyframe: the codec config (as codec config, at time 0), then the sample.
        assertEquals(Input.QUEUED, decoder.offer(unit(keyframe(100_000))))
        // The keyframe gives two inputs: SPS and PPS alone, then the whole access unit, parameter
        // sets included.
        assertEquals(listOf(annexB(SPS, PPS), annexB(SPS, PPS, IDR)).map { it.toList() }, received.map { it.toList() })
        // No more input while it is in flight.
        assertEquals(Input.BUSY, decoder.offer(unit(interframe(433_333))))
        // Drained, it goes to the surface; the format change and the config outputs are passed by.
        assertEquals(100_000L, decoder.drain(0))
        // The only frame was already rendered, so a second drain finds nothing.
        assertEquals(AvcSurfaceDecoder.NO_FRAME, decoder.drain(0))
        // The next frame needs a later microsecond.
        for (time in listOf(50_000L, 100_000L, 100_009L)) assertEquals(Input.STALE, decoder.offer(unit(interframe(time))))
        // Times go to the codec divided by 10. 100_009 gives 10_000 µs, the keyframe's own time,
        // so it was STALE. 100_010 gives 10_001 µs and is queued.
        assertEquals(Input.QUEUED, decoder.offer(unit(interframe(100_010))))
        // An interframe goes in as its slice alone, with no parameter sets.
        assertArrayEquals(annexB(SLICE), received.last())
        assertEquals(100_010L, decoder.drain(2_000, VideoPresentationPacer()))
        // A later keyframe sends no config again.
        assertEquals(Input.QUEUED, decoder.offer(unit(keyframe(433_333))))
        // There are four inputs: the config, the first keyframe, the interframe and this keyframe.
        // No second config is sent.
        assertEquals(4, received.size)
        assertEquals(433_333L, decoder.drain())
        // A keyframe of a different size throws instead of reconfiguring the codec.
        fails("Размер потока H.264 изменился") { decoder.offer(unit(keyframe(500_000, 1920, 1080))) }
        decoder.close()
    }

    @Test fun configGoesInFlaggedAtTimeZero() {
        val decoder = decoder()
        decoder.offer(unit(keyframe(123_450)))
        // Reads the decoder's private codec by reflection and drains it directly, bypassing
        // drain's filtering.
        val codec = field<MediaCodec>(decoder, "codec")
        val info = MediaCodec.BufferInfo()
        // The loop stops at INFO_TRY_AGAIN_LATER. Other negative codes, such as a format change,
        // are dropped by the filter.
        val outputs = generateSequence { codec.dequeueOutputBuffer(info, 0) }.takeWhile { it != MediaCodec.INFO_TRY_AGAIN_LATER }
            .filter { it >= 0 }.map { codec.releaseOutputBuffer(it, false); info.flags to info.presentationTimeUs }.toList()
        // The config comes out flagged CODEC_CONFIG at time 0. The sample follows at 123_450 / 10
        // = 12_345 µs.
        assertEquals(listOf(MediaCodec.BUFFER_FLAG_CODEC_CONFIG to 0L, 0 to 12_345L), outputs)
        decoder.close()
    }

    @Test fun resetAsksForAKeyframeAndTheConfigAgain() {
        val decoder = decoder()
        assertEquals(Input.QUEUED, decoder.offer(unit(keyframe(900_000))))
        // After reset, the queued keyframe never comes out, and an interframe needs a keyframe
        // again.
        decoder.reset()
        assertEquals(AvcSurfaceDecoder.NO_FRAME, decoder.drain())
        assertEquals(Input.NEED_KEYFRAME, decoder.offer(unit(interframe(1_000_000))))
        // Earlier times are fine again.
        assertEquals(Input.QUEUED, decoder.offer(unit(keyframe(10))))
        // received[0] and [1] are the first keyframe's config and sample. After reset, the config
        // is sent again as [2].
        assertArrayEquals(annexB(SPS, PPS), received[2])
        assertEquals(10L, decoder.drain())
        decoder.close()
    }

    @Test fun theDecodedSizeMustBeTheStreams() {
        // Padded to 1296x736 and cropped back to the picture: fine; cropped otherwise: not.
        var bottom = 719
        // The codec reports 1296x736 with inclusive crop edges 0..1279 and 0..719. That crop gives
        // 1280x720, the stream's own size.
        val padded = decoder { media ->
            media.setInteger(MediaFormat.KEY_WIDTH, 1296)
            media.setInteger(MediaFormat.KEY_HEIGHT, 736)
            for ((key, value) in listOf("crop-left" to 0, "crop-right" to 1279, "crop-top" to 0, "crop-bottom" to bottom)) media.setInteger(key, value)
        }
        padded.offer(unit(keyframe(1_000)))
        assertEquals(1_000L, padded.drain())
        padded.close()
        // The change lambda reads bottom at configure time, so the next decoder is cropped to
        // 1280x1080 and its drain fails.
        bottom = 1079
        val other = AvcSurfaceDecoder.openHardware(format, surface)
        other.offer(unit(keyframe(1_000)))
        fails("Размер декодированного кадра H.264 изменился") { other.drain() }
        other.close()
    }

    @Test fun errorPaths() {
        val small = decoder(inputSize = 16)
        // A 16-byte input buffer cannot hold the keyframe, so offer throws.
        fails("Буфер декодера H.264 меньше кадра") { small.offer(unit(keyframe(1))) }
        small.close()
        // Registers DECODER again with a recording of the default 4096-byte input size.
        ShadowMediaCodec.addDecoder(DECODER, recording(DECODER))
        val decoder = AvcSurfaceDecoder.openHardware(format, surface)
        var failure: Throwable? = null
        // The offer runs on another thread and fails with IllegalStateException. join waits at
        // most 5 s before the failure is read.
        Thread { failure = runCatching { decoder.offer(unit(keyframe(1))) }.exceptionOrNull() }.apply { start(); join(5_000) }
        assertEquals("Вызов вне потока декодера", (failure as IllegalStateException).message)
        decoder.offer(unit(keyframe(1)))
        // After the Surface is released under an open decoder, drain reports the decoder as
        // closed. close may then be called twice, but reset still fails.
        surface.release()
        fails("Декодер H.264 закрыт") { decoder.drain() }
        decoder.close()
        decoder.close()
        fails("Декодер H.264 закрыт") { decoder.reset() }
    }
}
