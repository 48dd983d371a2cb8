package se.dradedex.milenix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;

import net.milenix.security.Credential;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.MakerServicesServer;

/**
 * Signing in to the maker's account service, here the stand-in, which refuses everyone.
 */
class AccountManagerTest {

    @BeforeAll
    static void standIn() {
        try {
            MakerServicesServer.start(18585);
        } catch (IOException alreadyRunning) {
            // Another test of this run has started it
        }
    }

    @Test
    void signInIsRefusedWithTheServersErrorCode() {
        AuthenticationException refused = assertThrows(AuthenticationException.class,
                () -> AccountManager.getMilenixAccountStatus(new Credential("someone", "secret")));
        // Shown to the user as the text of "ui." + code
        assertEquals("serviceUnavailable", refused.getMessage());
    }
}
