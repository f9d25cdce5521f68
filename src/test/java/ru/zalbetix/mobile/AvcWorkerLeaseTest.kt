/*
 * AvcWorkerLease: one owner at a time with its cleanup (the viewer's bridge close); work runs for
 * the owner only, each cleanup once, and never during the owner's work.
 */
package ru.zalbetix.mobile

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import java.util.Collections
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

class AvcWorkerLeaseTest {
    private val lease = AvcWorkerLease()
    private val log = Collections.synchronizedList(mutableListOf<String>())
    private val first = Any()
    private val second = Any()

    @Test fun ownership() {
        assertThrows(IllegalArgumentException::class.java) { lease.bind(null) {} }
        assertFalse(lease.activate(first) { log += "unbound"; true })
        lease.bind(first) { log += "first" }
        assertTrue(lease.activate(first) { log += "work"; true })
        assertFalse(lease.activate(second) { log += "stranger"; true })
        lease.release(second)
        // A new owner withdraws the previous one, whose work and release then do nothing.
        lease.bind(second) { log += "second" }
        assertFalse(lease.activate(first) { log += "stale"; true })
        lease.release(first)
        lease.release(second)
        lease.release(second)
        assertEquals(listOf("work", "first", "second"), log)
    }

    @Test fun releaseWaitsForTheOwnersWork() {
        lease.bind(first) { log += "cleanup" }
        val working = CountDownLatch(1)
        val finish = CountDownLatch(1)
        val worker = Thread { lease.activate(first) { working.countDown(); finish.await(5, TimeUnit.SECONDS); log += "work"; true } }
        worker.start()
        assertTrue(working.await(5, TimeUnit.SECONDS))
        val releaser = Thread { lease.release(first) }
        releaser.start()
        releaser.join(200)
        assertTrue(releaser.isAlive)
        finish.countDown()
        releaser.join(5_000)
        worker.join(5_000)
        assertEquals(listOf("work", "cleanup"), log)
    }
}
