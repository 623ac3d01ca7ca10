package com.ixlatra.service.peer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixlatra.common.CPErrors;
import com.ixlatra.common.PrivateKey;
import com.ixlatra.service.ServiceFixture;
import com.ixlatra.service.ui.message.LoginResponseMessage;
import com.ixlatra.service.ui.message.SecurityKeyTypeRequestMessage;
import com.ixlatra.service.ui.message.SecurityKeyTypeResponseMessage;
import com.ixlatra.service.ui.message.StatusQueryMessage;
import com.ixlatra.service.ui.message.StatusResponseMessage;
import com.ixlatra.service.ui.message.UpdateLicenseMessage;
import com.renrilin.auth.ILicense;
import com.renrilin.backup.SecurityKeyType;

import java.io.File;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Sign in through the UI's LoginRequestMessage, with the authority stand-in: a new user registers
 * and gets the free licence; on a second computer a wrong password gets the authority's error and
 * no licence, the right one signs in; `reauthorize` signs in again with the saved login key; started
 * again, the computer is still signed in at the authority, which changes its key type.
 */
class AuthorizerTest {

    @TempDir
    File tmp;

    private static ILicense licence(ServiceFixture f) throws InterruptedException {
        return f.await(UpdateLicenseMessage.class, m -> m.getLicense() != null).getLicense();
    }

    @Test
    void registersSignsInRefusesAWrongPasswordAndReauthorizesWithTheLoginKey() throws Exception {
        try (ServiceFixture first = ServiceFixture.start(new File(tmp, "one"))) {
            final LoginResponseMessage registered = first.login(true, "ann@example.com", "secret123");
            assertTrue(registered.isSuccess(), registered.toString());
            final ILicense free = licence(first);
            assertTrue(free.isAuthorized("admin.backup.any") && free.isAuthorized("admin.backup.restore"));
            assertFalse(free.isAuthorized("admin.backup.hosted"));

            final int at = first.log().length();
            first.command("reauthorize");
            first.waitForLog("AUTH: REAUTH - username=ann@example.com", at);
            first.waitForLog("AUTH: *** END ***", at);
            assertTrue(licence(first).isAuthorized("admin.backup.any"));

            try (ServiceFixture second = ServiceFixture.start(new File(tmp, "two"), first)) {
                final LoginResponseMessage wrong = second.login(false, "ann@example.com", "secret124");
                assertFalse(wrong.isSuccess());
                assertEquals(Set.of(CPErrors.Login.INCORRECT_LOGIN_PASSWORD),
                    wrong.getErrors().stream().map(CPErrors.Error::getId).collect(Collectors.toSet()), wrong.toString());
                assertFalse(second.received(UpdateLicenseMessage.class, m -> m.getLicense() != null), "no licence");

                assertTrue(second.login(false, "ann@example.com", "secret123").isSuccess());
                assertTrue(licence(second).isAuthorized("admin.backup.any"));
            }

            assertEquals(0, first.stop());
            first.process = first.launch();
            first.connect();
            assertTrue(first.request(new SecurityKeyTypeRequestMessage(SecurityKeyType.PrivatePassword, "data123", null),
                SecurityKeyTypeResponseMessage.class).isSuccess());
        }
    }

    /** a data key of the user's own, which the authority never hands, is still held after signing in again */
    @Test
    void aCustomKeyStaysThroughAReauthorize() throws Exception {
        try (ServiceFixture f = ServiceFixture.start(new File(tmp, "custom"))) {
            assertTrue(f.login(true, "cy@example.com", "secret123").isSuccess());
            assertTrue(f.request(new SecurityKeyTypeRequestMessage(SecurityKeyType.CustomKey, null, new PrivateKey()),
                SecurityKeyTypeResponseMessage.class).isSuccess());
            final int at = f.log().length();
            f.command("reauthorize");
            f.waitForLog("AUTH: *** END ***", at);
            final StatusResponseMessage status = f.request(new StatusQueryMessage("CPD", "cy", tmp.getPath()), StatusResponseMessage.class);
            assertEquals(SecurityKeyType.CustomKey, status.getLicense().getSecurityKeyType());
            assertTrue(status.getLicense().isPrivateKey(), "the data key held");
        }
    }
}
