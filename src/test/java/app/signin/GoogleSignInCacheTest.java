/*
 * Checks that GoogleSignInCache finds the default account in two steps within the shared
 * preferences file the test writes. One key names the default account's id, and a second key built
 * from that id holds the account as JSON. Each stage is filled in one at a time, and the result
 * stays null until both keys exist and the JSON is complete.
 */
package app.signin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GoogleSignInCacheTest {
    @Test
    public void readsTheSavedDefaultAccount() {
        Context context = RuntimeEnvironment.getApplication();
        SharedPreferences prefs = context.getSharedPreferences("com.google.android.gms.signin", Context.MODE_PRIVATE);
        GoogleSignInCache cache = GoogleSignInCache.getInstance(context);
        assertThrows(NullPointerException.class, () -> GoogleSignInCache.getInstance(null));

        assertNull(cache.getDefaultSignInAccount());
        prefs.edit().putString("defaultGoogleSignInAccount", "1234").commit();
        // An id with nothing stored under its record key still gives null.
        assertNull(cache.getDefaultSignInAccount());
        prefs.edit().putString("googleSignInAccount:1234", "{\"id\":").commit();
        // A truncated JSON record also yields null rather than throwing out of the call.
        assertNull(cache.getDefaultSignInAccount());

        prefs.edit().putString("googleSignInAccount:1234", "{\"id\":\"1234\",\"email\":\"ana@example.com\","
                + "\"displayName\":\"Ana\",\"expirationTime\":\"1900000000\",\"obfuscatedIdentifier\":\"ana\","
                + "\"grantedScopes\":[\"profile\"]}").commit();
        // With a complete record, the account's id, email and display name come from the matching
        // JSON fields.
        GoogleSignInAccount account = cache.getDefaultSignInAccount();
        assertEquals("1234", account.getId());
        assertEquals("ana@example.com", account.getEmail());
        assertEquals("Ana", account.getDisplayName());
    }
}
