package app.chat.flow

import app.chat.data.ChatRepository
import app.chat.data.ConfigStore
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn
import kotlinx.coroutines.flow.FlowCollector

/**
 * A hand-written suspend state machine: it emits every item of the repository, mapped by the
 * source, to the collector, keeping its state in a SuspendContinuation between emits.
 */
object ChatTransformer {

    /**
     * Returns COROUTINE_SUSPENDED while an emit is pending; a resumed continuation (label with
     * Int.MIN_VALUE set) carries all the state, so every other argument is then ignored. A done
     * call emits nothing; a paused one maps every item but emits none.
     */
    @JvmStatic
    fun transform(
        repository: ChatRepository?,
        source: ConfigStore?,
        collector: FlowCollector<Any?>?,
        settings: Map<String, Any?>?,
        isPaused: Boolean,
        isDone: Boolean,
        continuation: Continuation<Any?>,
    ): Any? {
        val frame: SuspendContinuation
        if (continuation is SuspendContinuation && continuation.label and Int.MIN_VALUE != 0) {
            frame = continuation
            frame.label = frame.label and Int.MAX_VALUE
            stepResult(frame.result)
        } else {
            frame = SuspendContinuation(continuation)
            frame.repository = repository
            frame.iterator = repository!!.items.iterator()
            frame.source = source
            frame.collector = collector
            frame.settings = settings
            frame.isPaused = isPaused
            frame.isDone = isDone
        }
        if (frame.isDone) return Unit
        while (frame.iterator.hasNext()) {
            val item = frame.source!!.apply(frame.iterator.next())
            if (frame.isPaused) continue
            frame.label = 1
            val step = startStep(frame) { frame.collector!!.emit(item) }
            if (step === COROUTINE_SUSPENDED) return step
        }
        frame.isDone = true
        return Unit
    }
}

/**
 * Runs one suspending step with frame as its completion. It returns COROUTINE_SUSPENDED, or the
 * step's value; a failure is thrown.
 */
fun startStep(frame: Continuation<Any?>, block: suspend () -> Any?): Any? {
    val raw = suspend { runCatching { block() } }.startCoroutineUninterceptedOrReturn(frame)
    return if (raw === COROUTINE_SUSPENDED) raw else stepResult(raw)
}

/** The value a finished step left in its frame's result; a failure is thrown. */
fun stepResult(raw: Any?): Any? = (raw as Result<*>).getOrThrow()
