/*
 * Checks the app's runtime and collection helpers on the plain JVM. It covers lazy and one-shot
 * sequences, array conversion of collections whose reported size is wrong, lambda rendering,
 * primitive boxing, random sources, hash algorithm lookup, close handling, a Job-backed future and
 * the unsupported-operation helper.
 */
package helpertests

import app.io.closeFinally
import app.random.AppConfig
import app.random.RandomProvider
import app.reflect.kotlin
import app.security.HashAlgorithm
import app.util2.UnsupportedThrower
import coroutine.JobListenableFuture
import functions.Func1
import java.io.IOException
import java.util.concurrent.ExecutionException
import java.util.concurrent.ThreadLocalRandom
import kotlin.concurrent.thread
import kotlinx.coroutines.Job
import org.junit.Assert.*
import org.junit.Test
import random.ThreadLocalRandomSource
import runtime.ArrayIterator
import runtime.ClassContainer
import runtime.Lambda
import runtime.toArray
import runtime.toTypedArray
import sequence.asIterable
import sequence.asSequence
import sequence.constrainOnce
import sequence.filter
import sequence.map
import sequence.toCollection
import sequence.toImmutableList
import sequence.toList
import app.reflect.java as boxed

class HelpersTest {
    /** Reports [reported] but iterates [items], as a collection changing while it is copied does. */
    private fun changing(reported: Int, items: List<Any?>): Collection<Any?> = object : AbstractCollection<Any?>() {
        override val size = reported
        override fun iterator() = items.iterator()
    }

    @Test
    fun sequences() {
        val seen = mutableListOf<Int>()
        // seen records every element the filter looks at, which shows the chain does nothing until
        // it is iterated.
        val odd = sequenceOf(1, 2, 3, 4, 5).filter { seen += it; it % 2 == 1 }.map { it * 10 }
        assertTrue(seen.isEmpty())
        val iterator = odd.iterator()
        // Two hasNext calls look ahead only once, so seen holds just 1, the first odd element.
        assertTrue(iterator.hasNext() && iterator.hasNext())
        assertEquals(listOf(1), seen)
        assertEquals(10, iterator.next())
        assertEquals(listOf(10, 30, 50), odd.toList())
        assertEquals(listOf(10, 30, 50), odd.toImmutableList())
        // toCollection adds into the given set, so the 10 already there is merged, not duplicated.
        assertEquals(setOf(10, 30, 50), odd.toCollection(mutableSetOf(10)))
        val iterable = odd.asIterable()
        assertEquals(iterable.first(), iterable.first())

        // A sequence over an iterator is already single-use, so constrainOnce returns it unchanged
        // and a second toList throws.
        val once = listOf(1, 2).iterator().asSequence()
        assertSame(once, once.constrainOnce())
        assertEquals(listOf(1, 2), once.toList())
        assertThrows(IllegalStateException::class.java) { once.toList() }
        val onceIterable = sequenceOf(1).constrainOnce().asIterable()
        assertEquals(1, onceIterable.first())
        assertThrows(IllegalStateException::class.java) { onceIterable.first() }
    }

    @Test
    fun runtime() {
        val iterator = ArrayIterator(arrayOf("a"))
        assertEquals("a", iterator.next())
        assertThrows(NoSuchElementException::class.java) { iterator.next() }
        assertFalse(iterator.hasNext())

        // toArray follows the iterator, not the reported size. A collection that reports 2 but
        // yields 4 gives 4 elements, and one that reports 5 but yields 2 gives 2.
        assertArrayEquals(arrayOf(1, 2, 3, 4), changing(2, listOf(1, 2, 3, 4)).toArray())
        assertArrayEquals(arrayOf(1, 2), changing(5, listOf(1, 2)).toArray())
        assertEquals(0, changing(3, emptyList()).toArray().size)
        val given = arrayOf<Any?>("x", "x", "x", "x")
        // An array that is large enough is filled and returned: a and b, then a null at index 2
        // marks the end, while index 3 keeps its x.
        assertSame(given, changing(3, listOf("a", "b")).toTypedArray(given))
        assertArrayEquals(arrayOf("a", "b", null, "x"), given)
        @Suppress("UNCHECKED_CAST")
        val grown = listOf("a", "b").toTypedArray(arrayOfNulls<String>(1) as Array<Any?>)
        assertArrayEquals(arrayOf("a", "b"), grown)
        assertEquals(String::class.java, grown.javaClass.componentType)

        // ClassContainer equality depends only on the class; the second argument is ignored.
        assertEquals(ClassContainer(String::class.java, "a"), ClassContainer(String::class.java, "b"))
        assertNotEquals(ClassContainer(String::class.java, "a"), ClassContainer(Int::class.java, "a"))

        class Length : Lambda<Int>(1), Func1<String, Int> {
            override fun invoke(p1: String) = p1.length
        }
        assertEquals("Func1<java.lang.String, java.lang.Integer>", Length().toString())
    }

    @Test
    fun reflect() {
        // boxed gives the wrapper class for primitives and the class itself otherwise.
        assertEquals(Int::class.javaObjectType, Int::class.boxed)
        assertEquals(Boolean::class.javaObjectType, Boolean::class.boxed)
        assertEquals(String::class.java, String::class.boxed)
        assertEquals(String::class, String::class.java.kotlin)
    }

    @Test
    fun randomSources() {
        assertSame(ThreadLocalRandom.current(), ThreadLocalRandomSource().getImpl())
        assertTrue((1..20).map { AppConfig.getValue() }.toSet().size > 1)
        val provider = RandomProvider()
        // RandomProvider keeps one Random per thread: repeated calls on one thread share it, and
        // another thread gets its own.
        assertSame(provider.getRandom(), provider.getRandom())
        var other: java.util.Random? = null
        thread { other = provider.getRandom() }.join()
        assertNotSame(provider.getRandom(), other)
    }

    @Test
    fun hashAlgorithmFromValue() {
        assertEquals(HashAlgorithm.SHA256, HashAlgorithm.fromValue("2"))
        assertEquals(HashAlgorithm.SHA1, HashAlgorithm.fromValue("1"))
        // An unknown value falls back to SHA1.
        assertEquals(HashAlgorithm.SHA1, HashAlgorithm.fromValue("9"))
    }

    @Test
    fun closeFinallyKeepsTheOriginalFailure() {
        val original = IOException("read")
        val closeFailure = IOException("close")
        // When a failure is already pending, the close failure is attached to it as suppressed
        // instead of being thrown; when there is none, the close failure itself is thrown.
        closeFinally(AutoCloseable { throw closeFailure }, original)
        assertArrayEquals(arrayOf(closeFailure), original.suppressed)
        assertSame(closeFailure, assertThrows(IOException::class.java) {
            closeFinally(AutoCloseable { throw closeFailure }, null)
        })
    }

    @Test
    fun jobFutureFollowsItsJob() {
        val done = Job()
        val completed = JobListenableFuture<String>(done)
        completed.complete("ok")
        done.complete()
        assertEquals("ok", completed.get())

        val cancelled = Job()
        val future = JobListenableFuture<String>(cancelled)
        cancelled.cancel()
        assertTrue(future.isCancelled)

        val failed = Job()
        val failing = JobListenableFuture<String>(failed)
        val error = IOException("x")
        failed.completeExceptionally(error)
        // A failed job surfaces through get as an ExecutionException that wraps the job's own
        // cause.
        assertSame(error, assertThrows(ExecutionException::class.java) { failing.get() }.cause)
    }

    @Test
    fun unsupportedThrower() {
        val e = assertThrows(UnsupportedOperationException::class.java) { UnsupportedThrower.throwUnsupported("no") }
        assertEquals("no", e.message)
    }
}
