package app.chat.flow;

import app.chat.data.ChatRepository;
import app.chat.data.ConfigStore;

import java.util.Iterator;

/**
 * Resumes by calling the transform again with this object as the only carrier of state; every
 * other argument is null or false.
 */
public final class SuspendContinuation extends b3.c_2 {
    public ChatRepository repository;
    public Iterator<?> iterator;
    public ConfigStore source;
    public p3.f_2 collector;
    public w2.f_2 settings;
    public boolean isPaused;
    public int label;
    public boolean isDone;
    public Object result;

    public SuspendContinuation(z2.c_2 continuation) {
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
