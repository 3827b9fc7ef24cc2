/*
 * Routes a click to one of several actions chosen by kind, casting subject and extra to the types
 * that action needs. Kind 0 appends a styled option field to a layout, and kinds 1 and 3 pass a
 * channel or a mention's user id to adapter callbacks. Kinds 2 and 4, and any other kind, open a
 * URL through openLink, taken from a ButtonSpec, from an Embed or from extra itself.
 */
package app.cyveto.async;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import app.chat.ButtonSpec;
import app.chat.Channel;
import app.chat.Embed;
import app.chat.Mention;
import app.chat2.ChannelListAdapter;
import app.chat2.MessageAdapter;

import yt.xem.cyveto.MainActivity;
import yt.xem.cyveto.R;

public final class MultiActionClickListener implements View.OnClickListener {
    public final int kind;
    public final Object extra;
    public final Object subject;

    public MultiActionClickListener(Object subject, int kind, Object extra) {
        this.kind = kind;
        this.subject = subject;
        this.extra = extra;
    }

    @Override
    public final void onClick(View view) {
        switch (this.kind) {
            case 0:
                LinearLayout linearLayout = (LinearLayout) this.subject;
                MainActivity mainActivity = (MainActivity) this.extra;
                // adds another option field while fewer than six are shown
                if (linearLayout.getChildCount() < 6) {
                    EditText editText = new EditText(mainActivity);
                    StringBuilder sb = new StringBuilder();
                    sb.append("Option ");
                    // The hint number is the child count plus three: an empty layout gets "Option
                    // 3", and one with five fields gets "Option 8".
                    sb.append(linearLayout.getChildCount() + 3);
                    editText.setHint(sb.toString());
                    editText.setTextColor(-2367775);
                    editText.setHintTextColor(-9605256);
                    editText.setTextSize(14.0f);
                    editText.setMaxLines(1);
                    // The padding and the top margin below are raw pixels, so their size on screen
                    // changes with screen density.
                    editText.setPadding(36, 28, 36, 28);
                    editText.setBackgroundResource(R.drawable.bg_msg_input);
                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    layoutParams.topMargin = 8;
                    editText.setLayoutParams(layoutParams);
                    linearLayout.addView(editText);
                    return;
                }
                return;
            case 1:
                ((ChannelListAdapter) this.subject).getOnSelect().invoke((Channel) this.extra);
                return;
            case 2:
                ButtonSpec buttonSpec = (ButtonSpec) this.subject;
                Context context = (Context) this.extra;
                openLink(context, buttonSpec.getUrl());
                return;
            case 3:
                ((MessageAdapter) this.subject).getProfileHandler().invoke(((Mention) this.extra).getUserId());
                return;
            case 4:
            default:
                // Only kind 4 reads an Embed; kinds above 4 expect extra to already be a String
                // and subject to be a Context.
                String url = this.kind == 4 ? ((Embed) this.extra).getUrl() : (String) this.extra;
                openLink((Context) this.subject, url);
                return;
        }
    }

    private static void openLink(Context context, String linkUrl) {
        if (linkUrl != null) {
            if (linkUrl.startsWith("http")) {
                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(linkUrl)));
            } else {
                Toast.makeText(context, "lien invalide", Toast.LENGTH_SHORT).show();
            }
        }
    }
}
