/*
 * Suspension frame for ChatTransformer.transform, whose public fields, such as the iterator,
 * collector and settings map, carry the flow's working values across suspensions. When the awaited
 * call finishes, invokeSuspend keeps its result and enters transform again with this frame as the
 * last argument and null or false for every other argument.
 */
package app.chat.flow;

import app.chat.data.ChatRepository;
import app.chat.data.ConfigStore;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;
import kotlinx.coroutines.flow.FlowCollector;

import java.util.Iterator;
import java.util.Map;

public final class SuspendContinuation extends ContinuationImpl {
    public ChatRepository repository;
    public Iterator<?> iterator;
    public ConfigStore source;
    public FlowCollector<Object> collector;
    public Map<String, Object> settings;
    public boolean isPaused;
    public int label;
    public boolean isDone;
    public Object result;

    public SuspendContinuation(Continuation<Object> continuation) {
        super(continuation);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        // marks the call as resumed for the state machine
        label |= Integer.MIN_VALUE;
        return ChatTransformer.transform(null, null, null, null, false, false, this);
    }
}
