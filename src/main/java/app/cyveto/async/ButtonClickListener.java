/*
 * Handles two buttons, picked by kind according to the constructor used. For kind 0 it reads a
 * text field and keeps a six-digit code; if the code is valid, it starts VerifyCodeCoroutine on
 * the MainActivity's lifecycle scope with the status text, button, progress bar and second field,
 * and otherwise it shows an error. For kind 1 it starts SaveSettingsTask with the two switches,
 * the edit text and the status text. Any exception is rethrown as is.
 */
package app.cyveto.async;

import android.text.Editable;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Switch;
import android.widget.TextView;

import androidx.lifecycle.LifecycleOwnerKt;

import com.google.android.material.textfield.TextInputEditText;

import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.text.StringsKt;

import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineStart;

import yt.xem.cyveto.MainActivity;
import yt.xem.cyveto.SettingsActivity;

public final class ButtonClickListener implements View.OnClickListener {
    /**
     * kind is 0 when the MainActivity constructor builds the listener and 1 when the
     * SettingsActivity one does; onClick's casts rely on it, since a field such as host holds a
     * MainActivity for kind 0 but an EditText for kind 1.
     */
    public final int kind;
    public final KeyEvent.Callback context;
    public final TextView statusView;
    public final Button button;
    public final View view;
    public final KeyEvent.Callback host;
    public final TextView input;

    public ButtonClickListener(TextInputEditText textInputEditText, TextView textView, Button button, ProgressBar progressBar, MainActivity mainActivity, TextInputEditText textInputEditText2) {
        this.kind = 0;
        this.context = textInputEditText;
        this.statusView = textView;
        this.button = button;
        this.view = progressBar;
        this.host = mainActivity;
        this.input = textInputEditText2;
    }

    public ButtonClickListener(Button button, SettingsActivity settingsActivity, Switch firstSwitch, Switch secondSwitch, EditText editText, TextView textView) {
        this.kind = 1;
        this.button = button;
        this.context = settingsActivity;
        this.input = firstSwitch;
        this.view = secondSwitch;
        this.host = editText;
        this.statusView = textView;
    }

    @Override
    public final void onClick(View clicked) {
        try {
            switch (this.kind) {
                case 0:
                    Editable editable = ((EditText) this.context).getText();
                    String code = null;
                    // getText may return null; raw then stays null, and code falls back to the
                    // empty string below, which fails the length check.
                    String raw = editable != null ? editable.toString() : null;
                    if (raw != null) {
                        // keep only the digits, at most six of them
                        StringBuilder sb = new StringBuilder();
                        int length = raw.length();
                        for (int index = 0; index < length; index++) {
                            char charAt = raw.charAt(index);
                            if (Character.isDigit(charAt)) {
                                sb.append(charAt);
                            }
                        }
                        String digits = sb.toString();
                        if (digits != null) {
                            // For the input "12 34-567" the digits are "1234567" and take keeps
                            // "123456", which passes; "12a3" leaves "123" and shows the error.
                            // Character.isDigit also accepts non-ASCII digits.
                            code = StringsKt.take(digits, 6);
                        }
                    }
                    if (code == null) {
                        code = "";
                    }
                    if (code.length() != 6) {
                        this.statusView.setText("Il faut un code \u00e0 6 chiffres (via !cyveto link).");
                        this.statusView.setVisibility(View.VISIBLE);
                        return;
                    } else {
                        // The error line is hidden and the button disabled before launching, so
                        // taps during verification start no second one; VerifyCodeCoroutine
                        // receives the same views to update.
                        this.statusView.setVisibility(View.GONE);
                        this.button.setEnabled(false);
                        this.view.setVisibility(View.VISIBLE);
                        VerifyCodeCoroutine verify = new VerifyCodeCoroutine((MainActivity) this.host, this.statusView, this.button, (ProgressBar) this.view, code, (TextInputEditText) this.input);
                        BuildersKt.launch(LifecycleOwnerKt.getLifecycleScope((MainActivity) this.host), EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, (scope, c) -> verify.run(c));
                        return;
                    }
                default:
                    // Disabling the button first keeps a second tap from launching a parallel save
                    // while SaveSettingsTask runs in the settings activity's lifecycle scope.
                    this.button.setEnabled(false);
                    SettingsActivity settings = (SettingsActivity) this.context;
                    BuildersKt.launch(LifecycleOwnerKt.getLifecycleScope(settings), EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, (scope, c) -> SaveSettingsTaskKt.SaveSettingsTask(settings, (Switch) this.input, (Switch) this.view, (EditText) this.host, this.statusView, this.button, c));
                    return;
            }
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }

    /**
     * The cast to the unchecked type variable lets any Throwable, checked or not, leave onClick
     * unchanged and undeclared; the RuntimeException return type only lets callers write throw,
     * and the method never returns.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
