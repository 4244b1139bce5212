/*
 * Observer of the protection type that keeps the type toggle group and the alert inputs in step
 * with the view model. Values 1, 2 and 3 select the none, me and group toggles, and a toggle is
 * checked only when the group's checked id differs, so the toggle already selected is not set
 * again. Type 1 then disables the phone, SMS and mail toggles. It also disables the phone input
 * unless Beep To Call is on, and it disables the mail fields.
 */
package app.listeners;

import androidx.lifecycle.Observer;
import com.elrivio.appi.appismart.ConfigProtectionActivity;
import com.elrivio.appi.appismart.R;

public final class ProtectionModeObserver implements Observer {
    public final ConfigProtectionActivity activity;

    public ProtectionModeObserver(final ConfigProtectionActivity configProtectionActivity) {
        this.activity = configProtectionActivity;
    }

    @Override
    public final void onChanged(final Object o) {
        Integer type = (Integer) o;
        int value = type;
        // Any value outside 1 to 3 selects no toggle but still enables the three alert toggles,
        // since each of them only tests value != 1.
        if (value == 1) {
            if (activity.typeToggleGroup.getCheckedId() != R.id.config_protection_none_type_tgl) {
                activity.noneTypeToggle.setChecked(true);
            }
        } else if (value == 2) {
            if (activity.typeToggleGroup.getCheckedId() != R.id.config_protection_me_type_tgl) {
                activity.meTypeToggle.setChecked(true);
            }
        } else if (value == 3 && activity.typeToggleGroup.getCheckedId() != R.id.config_protection_group_type_tgl) {
            activity.groupTypeToggle.setChecked(true);
        }
        activity.phoneToggle.setEnabled(value != 1);
        activity.smsToggle.setEnabled(value != 1);
        activity.mailToggle.setEnabled(value != 1);
        // Because && binds before ||, Beep To Call enables the input even for type 1. For
        // example, type 1 with Beep To Call on gives an enabled input.
        activity.phoneNumberInput.setEnabled(value != 1
                && (activity.protectionViewModel.getPhoneAlertActivated().getValue() || activity.protectionViewModel.getSmsAlertActivated().getValue())
                || activity.protectionViewModel.getBeepToCallActivated().getValue());
        // The mail field and its layout depend only on the type and the email alert flag; Beep To
        // Call has no effect on them.
        activity.mailAddressEdit.setEnabled(value != 1 && activity.protectionViewModel.getEmailAlertActivated().getValue());
        activity.mailAddressLayout.setEnabled(value != 1 && activity.protectionViewModel.getEmailAlertActivated().getValue());
    }
}
