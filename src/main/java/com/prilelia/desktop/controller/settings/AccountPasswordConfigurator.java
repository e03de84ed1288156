/*
 * Prepares a change-password dialog controller for an existing calendar account. It hands over the
 * view context and prefills the account's username and stored password. It then installs a
 * callback that sets the new password on the same account object and saves it through the
 * repository.
 */
package com.prilelia.desktop.controller.settings;

import app.color.ColorUtils;

import com.prilelia.desktop.foundation.ControllerCallback;
import com.prilelia.desktop.model.db.Account;
import com.prilelia.desktop.model.db.AccountRepository;
import com.prilelia.desktop.view.modularlayout.ViewContext;

final class AccountPasswordConfigurator implements ControllerCallback {
    private ViewContext programSettings;
    private Account account;

    AccountPasswordConfigurator(ViewContext programSettings, Account account) {
        this.programSettings = programSettings;
        this.account = account;
    }

    @Override
    public final void configureController(Object o) {
        ChangePasswordController controller = (ChangePasswordController) o;
        controller.setProgramSettings(this.programSettings);
        controller.setUsernamePassword(this.account.getUsername(), this.account.getPassword(new ColorUtils()));
        // Copying the fields into locals lets the lambda capture these references rather than the
        // configurator itself.
        Account changedAccount = this.account;
        ViewContext settings = this.programSettings;
        controller.setPasswordChangedListener((password) -> {
            changedAccount.setPassword(new ColorUtils(), password);
            AccountRepository.getInstance(settings.bundle)
                    .saveAccount(changedAccount);
        });
    }
}
