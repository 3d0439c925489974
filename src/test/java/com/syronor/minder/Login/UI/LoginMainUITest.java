/*
 * Tests how LoginMainUI routes at start-up and how it handles a fingerprint, under Robolectric
 * with the ServerSession rule supplying settings and a stub server. Without granted permissions
 * the screen opens PermissionsUI, stays open and keeps its sign-in button disabled. With the
 * permissions granted and the rule's stored session, it starts MinderMainUI and finishes. The
 * fingerprint test first turns on a secure keyguard and a detected sensor and clears the session's
 * device ID and username. It then registers DeviceKeyStore under the JCA name "AndroidKeyStore",
 * so that key-store and AES key-generator lookups by that name resolve on the JVM, and removes it
 * again in a finally block.
 */
package com.syronor.minder.Login.UI;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.security.keystore.KeyGenParameterSpec;
import android.view.View;

import com.syronor.minder.Main.UI.MinderMainUI;
import com.syronor.minder.R;
import com.syronor.minder.ServerSession;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowFingerprintManager;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

@RunWith(RobolectricTestRunner.class)
public class LoginMainUITest {

    /**
     * JUnit requires rule fields to be public; the fingerprint test edits the rule's settings to
     * remove the session the other tests keep.
     */
    @Rule
    public ServerSession session = new ServerSession();

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void missingPermissionsOpenTheDisclosureEvenWithAStoredSession() {
        LoginMainUI ui = Robolectric.buildActivity(LoginMainUI.class).setup().get();

        // Exactly one activity is started: the first call returns the permissions screen and the
        // second must find the queue empty.
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(PermissionsUI.class.getName(), started.getComponent().getClassName());
        assertNull(shadowOf(app).getNextStartedActivity());
        assertFalse(ui.isFinishing());
        // The sign-in button stays disabled while the permissions screen is pending, and the login
        // screen itself is not finished.
        assertFalse(ui.findViewById(R.id.email_sign_in_button).isEnabled());
    }

    @Test
    public void aStoredSessionWithAllPermissionsGoesStraightToTheMainScreen() throws Exception {
        shadowOf(app).grantPermissions(app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);

        LoginMainUI ui = Robolectric.buildActivity(LoginMainUI.class).setup().get();

        assertEquals(MinderMainUI.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // The login screen finishes once it hands off to the main screen, so pressing back does
        // not return to it.
        assertTrue(ui.isFinishing());
    }

    @Test
    public void aFingerprintTouchedWhileTheScreenIsHiddenDoesNothingUntilItIsBack() throws Exception {
        shadowOf(app).grantPermissions(app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
        // A phone with a fingerprint sensor and a secure lock screen, no session and no stored
        // credentials, so a recognised finger opens the sign-in form.
        session.settings.setDeviceID(-1);
        session.settings.setUsername("");
        shadowOf((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).setIsKeyguardSecure(true);
        ShadowFingerprintManager sensor = Shadow.extract(app.getSystemService(Context.FINGERPRINT_SERVICE));
        sensor.setIsHardwareDetected(true);
        // Security.addProvider does nothing if a provider with the same name is already installed,
        // so this registration takes effect only when no "AndroidKeyStore" provider exists.
        Security.addProvider(new DeviceKeyStore());
        try {
            ActivityController<LoginMainUI> screen = Robolectric.buildActivity(LoginMainUI.class).setup();

            // ShadowFingerprintManager throws IllegalStateException when no authenticate call is
            // pending, so the throw proves that pausing the screen cancelled its fingerprint
            // listening.
            screen.pause();
            assertThrows(IllegalStateException.class, sensor::authenticationSucceeds);
            // Resuming must start listening again; the success that follows reveals the
            // user/password container, which is the sign-in form.
            screen.resume();
            sensor.authenticationSucceeds();
            assertEquals(View.VISIBLE, screen.get().findViewById(R.id.user_pass_container).getVisibility());
        } finally {
            // Removing the provider by name in finally keeps it from leaking into later tests in
            // the same JVM, even when an assertion fails.
            Security.removeProvider("AndroidKeyStore");
        }
    }

    /**
     * Stands in for the phone's AndroidKeyStore: keeps each AES key it generates under its alias.
     */
    public static final class DeviceKeyStore extends Provider {
        /**
         * Static, because the JCA creates Generator and Store instances separately and both must
         * see the same map keyed by alias; entries last for the life of the JVM.
         */
        private static final Map<String, Key> KEYS = new HashMap<>();

        public DeviceKeyStore() {
            // The name must be exactly "AndroidKeyStore" so that getInstance lookups and the
            // removeProvider call in the fingerprint test both match it.
            super("AndroidKeyStore", "1", "AndroidKeyStore stand-in");
            // Each entry maps "Type.Algorithm" to a class name that the Provider instantiates by
            // reflection, which needs these public nested classes with their public no-argument
            // constructors.
            put("KeyStore.AndroidKeyStore", Store.class.getName());
            put("KeyGenerator.AES", Generator.class.getName());
        }

        /**
         * Takes the alias from the KeyGenParameterSpec at init and files each generated key under
         * it. The init variants without a spec leave the alias null, and HashMap accepts a null
         * key.
         */
        public static final class Generator extends KeyGeneratorSpi {
            private String alias;

            @Override
            protected void engineInit(SecureRandom random) {
            }

            @Override
            protected void engineInit(AlgorithmParameterSpec params, SecureRandom random) {
                // Any parameter spec that is not a KeyGenParameterSpec fails here with
                // ClassCastException.
                alias = ((KeyGenParameterSpec) params).getKeystoreAlias();
            }

            @Override
            protected void engineInit(int keySize, SecureRandom random) {
            }

            @Override
            protected SecretKey engineGenerateKey() {
                SecretKey key = new SecretKeySpec(new byte[16], "AES");
                KEYS.put(alias, key);
                return key;
            }
        }

        /**
         * A key store backed only by KEYS that holds secret-key entries. Certificate queries
         * answer null or false, entries given as bytes or certificates throw
         * UnsupportedOperationException, and load and store do nothing, so KeyStore.load(null)
         * succeeds.
         */
        public static final class Store extends KeyStoreSpi {
            @Override
            public Key engineGetKey(String alias, char[] password) {
                // The password is ignored, and an unknown alias yields null.
                return KEYS.get(alias);
            }

            @Override
            public Certificate[] engineGetCertificateChain(String alias) {
                return null;
            }

            @Override
            public Certificate engineGetCertificate(String alias) {
                return null;
            }

            @Override
            public Date engineGetCreationDate(String alias) {
                return null;
            }

            @Override
            public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
                KEYS.put(alias, key);
            }

            @Override
            public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
                throw new UnsupportedOperationException();
            }

            @Override
            public void engineSetCertificateEntry(String alias, Certificate cert) {
                throw new UnsupportedOperationException();
            }

            @Override
            public void engineDeleteEntry(String alias) {
                KEYS.remove(alias);
            }

            @Override
            public Enumeration<String> engineAliases() {
                // The enumeration is built over the live key set of the shared map.
                return Collections.enumeration(KEYS.keySet());
            }

            @Override
            public boolean engineContainsAlias(String alias) {
                return KEYS.containsKey(alias);
            }

            @Override
            public int engineSize() {
                return KEYS.size();
            }

            @Override
            public boolean engineIsKeyEntry(String alias) {
                return KEYS.containsKey(alias);
            }

            @Override
            public boolean engineIsCertificateEntry(String alias) {
                return false;
            }

            @Override
            public String engineGetCertificateAlias(Certificate cert) {
                return null;
            }

            @Override
            public void engineStore(OutputStream stream, char[] password) {
            }

            @Override
            public void engineLoad(InputStream stream, char[] password) {
            }
        }
    }
}
