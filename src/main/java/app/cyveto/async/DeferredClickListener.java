/*
 * Forwards a click to a callback held by an adapter, using two arguments captured at construction.
 * For kind 0 it passes an emoji string and its EmojiInfo to EmojiAdapter's listener; for any other
 * kind it sends a poll's id and an option's id to MessageAdapter's vote handler.
 */
package app.cyveto.async;

import android.view.View;

import app.chat.EmojiInfo;
import app.chat.Poll;
import app.chat.PollOption;
import app.chat2.MessageAdapter;

import androidx.recyclerview.widget.RecyclerView;

public final class DeferredClickListener implements View.OnClickListener {
    public final int kind;
    public final RecyclerView.Adapter<?> target;
    public final Object arg1;
    public final Object arg2;

    public DeferredClickListener(RecyclerView.Adapter<?> target, Object arg1, Object arg2, int kind) {
        this.kind = kind;
        this.target = target;
        this.arg1 = arg1;
        this.arg2 = arg2;
    }

    @Override
    public final void onClick(View view) {
        switch (kind) {
            case 0:
                ((EmojiAdapter) target).getListener().invoke((String) arg1, (EmojiInfo) arg2);
                return;
            default:
                ((MessageAdapter) target).getPollVoteHandler().invoke(((Poll) arg1).getId(), ((PollOption) arg2).getId());
                return;
        }
    }
}
