/*
 * Observer that fades the registration loading indicator in or out from a Boolean. While the
 * no-activation-code box is unchecked, it also toggles the form's visibility.
 */
package app.listeners;

import androidx.lifecycle.Observer;
import com.elrivio.appi.appismart.RegisterActivity;

public final class RegisterFadeObserver implements Observer {
    public final RegisterActivity activity;

    public RegisterFadeObserver(final RegisterActivity registerActivity) {
        this.activity = registerActivity;
    }

    @Override
    public final void onChanged(final Object o) {
        Boolean visible = (Boolean) o;
        if (!activity.noActivationCodeCheck.isChecked()) {
            // Inside this branch the box is always unchecked, so false is always the first
            // argument.
            activity.toggleFormVisibility(activity.noActivationCodeCheck.isChecked(), visible);
        }
        // Alpha 1.0 shows the indicator and 0.0 hides it; the listener gets the same flag.
        activity.loadingIndicator.animate().alpha(visible ? 1.0F : 0.0F).setListener(new RegisterFadeAnimListener(activity, visible));
    }
}
