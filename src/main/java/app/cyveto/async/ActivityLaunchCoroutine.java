/*
 * Suspension frame for MainActivity.launch that keeps the activity and a label between
 * suspensions. On resumption, invokeSuspend stores the incoming result, flags label and calls
 * launch again with the same activity, null as the middle argument and this frame as the
 * continuation.
 */
package app.cyveto.async;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

import yt.xem.cyveto.MainActivity;

public final class ActivityLaunchCoroutine extends ContinuationImpl {
    public ActivityLaunchCoroutine(MainActivity mainActivity, Continuation<Object> continuation) {
        super(continuation);
        this.activity = mainActivity;
    }

    public final MainActivity activity;
    public int label;
    public Object result;

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        // marks the call as resumed for the state machine
        label |= Integer.MIN_VALUE;
        return MainActivity.launch(activity, null, this);
    }
}
