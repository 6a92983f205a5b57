/*
 * Holds one process-wide instance over a private preferences store and reads the default sign-in
 * account from it. `getInstance` builds the instance lazily under a static lock.
 * `getDefaultSignInAccount` reads an id from one key, then the account JSON stored under a key
 * derived from that id. Both reads go through `getString`, which takes an instance lock around
 * each read.
 */
package app.signin;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.internal.Preconditions;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.annotation.concurrent.GuardedBy;

import org.json.JSONException;

public class GoogleSignInCache {
   @GuardedBy("sLock")
   private static GoogleSignInCache sInstance;
   private static final Lock sLock = new ReentrantLock();
   private final Lock prefsLock = new ReentrantLock();
   @GuardedBy("prefsLock")
   private final SharedPreferences prefs;

   GoogleSignInCache(Context context) {
      this.prefs = context.getSharedPreferences("com.google.android.gms.signin", Context.MODE_PRIVATE);
   }

   public static GoogleSignInCache getInstance(Context context) {
      Preconditions.checkNotNull(context);
      sLock.lock();

      GoogleSignInCache instance;
      try {
         if(sInstance == null) {
            // Later calls reuse this instance whatever context they pass.
            sInstance = new GoogleSignInCache(context.getApplicationContext());
         }
         instance = sInstance;
      } finally {
         sLock.unlock();
      }

      return instance;
   }

   private static String makeKey(String prefix, String id) {
      // For example, prefix "googleSignInAccount" and id "abc" give "googleSignInAccount:abc".
      return prefix + ":" + id;
   }

   public GoogleSignInAccount getDefaultSignInAccount() {
      String account = this.getString("defaultGoogleSignInAccount");
      GoogleSignInAccount accountObject = null;
      // A missing or empty id returns null without a second lookup.
      if (!TextUtils.isEmpty(account)) {
         String googleSignInAccount = this.getString(makeKey("googleSignInAccount", account));
         if (googleSignInAccount != null) {
            try {
               // A JSON parse failure is swallowed, so a corrupt entry reads as no account.
               accountObject = GoogleSignInAccount.zab(googleSignInAccount);
            } catch (JSONException e) {
            }
         }
      }

      return accountObject;
   }

   protected final String getString(String key) {
      this.prefsLock.lock();

      String value;
      try {
         // A key that is absent yields null.
         value = this.prefs.getString(key, null);
      } finally {
         this.prefsLock.unlock();
      }

      return value;
   }
}
