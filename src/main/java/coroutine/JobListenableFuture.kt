/*
 * Adapts a coroutine Job to a Guava ListenableFuture by forwarding every future method to a
 * SettableFuture. The owner calls complete with the result before the job ends normally. The init
 * block then mirrors the job's end onto the future: cancellation cancels it, and any other failure
 * is set as its exception, unwrapped to the cause when one exists.
 */
package coroutine

import androidx.work.impl.utils.futures.SettableFuture
import com.google.common.util.concurrent.ListenableFuture
import java.util.concurrent.CancellationException
import java.util.concurrent.Executor
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Job

class JobListenableFuture<R : Any>
internal constructor(
    private val job: Job,
    private val underlying: SettableFuture<R> = SettableFuture.create()
) : ListenableFuture<R> {

    init {
        job.invokeOnCompletion { e ->
            when (e) {
                // A normal finish without an earlier complete call makes require throw
                // IllegalArgumentException inside the completion handler.
                null -> require(underlying.isDone)
                is CancellationException -> underlying.cancel(true)
                else -> underlying.setException(e.cause ?: e)
            }
        }
    }

    internal fun complete(result: R) {
        underlying.set(result)
    }

    override fun cancel(mayInterruptIfRunning: Boolean): Boolean {
        return underlying.cancel(mayInterruptIfRunning)
    }

    override fun addListener(runnable: Runnable, executor: Executor) {
        underlying.addListener(runnable, executor)
    }

    override fun get(): R {
        return underlying.get()
    }

    override fun get(timeout: Long, unit: TimeUnit): R {
        return underlying.get(timeout, unit)
    }

    override fun isCancelled(): Boolean {
        return underlying.isCancelled
    }

    override fun isDone(): Boolean {
        return underlying.isDone
    }
}
