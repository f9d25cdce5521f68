/*
 * VideoPresentationPacer: frames go at their capture cadence (timestamps in 100 ns units), never
 * before now nor held over 16 ms; a step outside 12–38 ms restarts the cadence.
 */
package ru.zalbetix.mobile

import org.junit.Assert.assertEquals
import org.junit.Test

class VideoPresentationPacerTest {
    private val second = 1_000_000_000L
    private val pacer = VideoPresentationPacer().apply { assertEquals(second, releaseAt(second, 0)) }

    @Test fun cadence() {
        // 60 fps, each frame early: it follows the previous release, not its arrival.
        assertEquals(1_016_666_700L, pacer.releaseAt(1_010_000_000L, 166_667))
        assertEquals(1_033_333_400L, pacer.releaseAt(1_020_000_000L, 333_334))
        // Late: at once, and the base for the next one.
        assertEquals(1_060_000_000L, pacer.releaseAt(1_060_000_000L, 500_000))
        assertEquals(1_076_666_700L, pacer.releaseAt(1_061_000_000L, 666_667))
    }

    @Test fun holdsNoFrameOver16Milliseconds() {
        assertEquals(1_016_000_000L, pacer.releaseAt(second, 380_000))
    }

    @Test fun stepsOutside12To38MillisecondsRestart() {
        assertEquals(second, pacer.releaseAt(second, 119_999))
        assertEquals(second, pacer.releaseAt(second, 500_000))
        assertEquals(second, pacer.releaseAt(second, 400_000))
        assertEquals(1_012_000_000L, pacer.releaseAt(second, 520_000))
    }
}
