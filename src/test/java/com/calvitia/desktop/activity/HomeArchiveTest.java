package com.calvitia.desktop.activity;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.calvitia.desktop.DesktopFixture;
import com.calvitia.desktop.config.HomeArchiveManager;
import com.calvitia.desktop.util.PasswordUtil;

import javax.security.auth.login.FailedLoginException;

import org.junit.Test;

/**
 * Job 3: at a later start the account made at first run (WelcomeDialog) is unlocked only by its passphrase, as
 * WelcomeBackDialog does with a new HomeArchiveManager.
 */
public class HomeArchiveTest {

    @Test
    public void onlyTheAccountPassphraseUnlocksTheHomeArchive() throws Exception {
        // The fixture's account is already unlocked in this window.
        assertTrue(DesktopFixture.frame().getHomeArchiveManager().isAuthenticated());

        // A new manager reads the stored account as a later start does, and starts out locked.
        HomeArchiveManager restarted = new HomeArchiveManager();
        try {
            // The stored account's salt is used, so only the passphrase differs.
            restarted.setKey(PasswordUtil.getKey("wrong".toCharArray(), restarted.getSalt()));
            fail("a wrong passphrase unlocked the account");
        } catch (FailedLoginException expected) {
        }
        // A failed attempt leaves the manager locked.
        assertFalse(restarted.isAuthenticated());
        restarted.setKey(PasswordUtil.getKey(DesktopFixture.PASSPHRASE.toCharArray(), restarted.getSalt()));
        assertTrue(restarted.isAuthenticated());
    }
}
