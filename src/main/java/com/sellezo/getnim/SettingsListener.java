package com.sellezo.getnim;

import com.sellezo.getnim.fragments.RemoveUserDialog;

/**
 * Results of the account dialogs opened from the settings screen.
 */
public interface SettingsListener {

    void onEmailChange(String email);

    void onPasswordChanged();

    void onEmailVerified(String message);

    /**
     * The dialog still shows when this is called; its OK button closes it.
     */
    void onUserRemoved(RemoveUserDialog dialog, String message);
}
