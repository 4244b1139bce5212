/*
 * Shows or hides the register screen's loading indicator around an animation, according to the
 * visible flag fixed at construction. When showing, the indicator becomes VISIBLE as the animation
 * starts. When hiding, it becomes GONE only once the animation has ended. The flag is unboxed, so
 * it must be non-null.
 */
package app.listeners;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

import com.elrivio.appi.appismart.RegisterActivity;

public class RegisterFadeAnimListener extends AnimatorListenerAdapter  {
    public final RegisterActivity activity;
    public final Boolean visible;

    public RegisterFadeAnimListener(RegisterActivity activityParam, Boolean visibleParam) {
        this.activity = activityParam;
        this.visible = visibleParam;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        if (!visible)
            activity.loadingIndicator.setVisibility(View.GONE);
        super.onAnimationEnd(animation);
    }

    @Override
    public void onAnimationStart(Animator animation) {
        if (visible)
            activity.loadingIndicator.setVisibility(View.VISIBLE);
        super.onAnimationStart(animation);
    }
}
