/*
 * Reveals the licence part of the register form when an animation starts. The name, company,
 * department, phone and mail layouts and the privacy policy check become visible, and the plan
 * link text switches to the select-licence string. Nothing extra is done when the animation ends.
 */
package app.listeners;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

import com.elrivio.appi.appismart.R;
import com.elrivio.appi.appismart.RegisterActivity;

public class RegisterLicenceAnimListener extends AnimatorListenerAdapter {
    public final RegisterActivity activity;

    public RegisterLicenceAnimListener(RegisterActivity activityParam) {
        this.activity = activityParam;
    }

    @Override
    public void onAnimationStart(Animator animation) {
        activity.fullNameLayout.setVisibility(View.VISIBLE);
        activity.companyLayout.setVisibility(View.VISIBLE);
        activity.departmentLayout.setVisibility(View.VISIBLE);
        activity.phoneLayout.setVisibility(View.VISIBLE);
        activity.mailLayout.setVisibility(View.VISIBLE);
        activity.privacyPolicyCheck.setVisibility(View.VISIBLE);
        activity.choosePlanLink.setText(R.string.select_licence);
        super.onAnimationStart(animation);
    }
}
