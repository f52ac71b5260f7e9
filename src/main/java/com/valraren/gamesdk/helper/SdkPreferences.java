/*
 * Process-wide store for SDK settings and the signed-in session, kept in key/value preferences
 * backed by SdkSharedPreferences. Callers use getInstance() and then init(context) before any
 * other method, because prefs and editor stay null until init runs. init creates them only on its
 * first call, so later contexts are ignored. Each setter writes through the single shared editor
 * and commits synchronously. Each getter returns a fixed default when its key is absent, and those
 * defaults match what clearSession writes.
 */
package com.valraren.gamesdk.helper;

import android.content.Context;
import android.content.SharedPreferences;

import com.valraren.gamesdk.core.SdkSharedPreferences;
import com.valraren.gamesdk.models.ScoinSession;

/**
 * This singleton is to store informations related to the game SDK.
 *
 */
public class SdkPreferences {

	private static SdkPreferences instance = null;

	private SharedPreferences prefs;
	private SharedPreferences.Editor editor;

	/**
	 * Double-checked creation: the outer test skips locking once the instance exists, and the
	 * inner test stops two threads that both saw null from creating two instances.
	 */
	public static SdkPreferences getInstance() {
		if (instance == null) {
			synchronized (SdkPreferences.class) {
				if (instance == null) {
					instance = new SdkPreferences();
				}
			}
		}
		return instance;
	}

	/**
	 * Returns this so calls can chain, as in getInstance().init(context).isLogEnabled() in
	 * ConfigurableLogger.
	 */
	public SdkPreferences init(Context context) {
		if (prefs == null) {
			prefs = new SdkSharedPreferences(context);
		}
		if (editor == null) {
			// One editor is kept for the object's lifetime, and the edits from every setter build
			// up in it until the next commit.
			editor = prefs.edit();
		}
		return this;
	}

	/**
	 * Writes the session's six fields plus the login flag in one commit. The session argument must
	 * not be null, because its fields are read directly.
	 */
	public synchronized void saveSession(ScoinSession session) {
		editor.putString("com.valraren.gamesdk.pref.accesstoken", session.accessToken);
		editor.putString("com.valraren.gamesdk.pref.refreshtoken", session.refreshToken);
		editor.putString("com.valraren.gamesdk.pref.expire", session.expireDate);
		editor.putString("com.valraren.gamesdk.pref.userid", session.userId);
		editor.putString("com.valraren.gamesdk.pref.username", session.userName);
		editor.putInt("com.valraren.gamesdk.pref.accountype", session.accountType);
		editor.putBoolean("com.valraren.gamesdk.pref.login", true);
		editor.commit();
	}

	/**
	 * Resets each session key to the default its getter uses when the key is absent ("" for
	 * strings, -1 for account type), so after this call the getters return the same values as on a
	 * fresh install.
	 */
	public synchronized void clearSession() {
		editor.putString("com.valraren.gamesdk.pref.accesstoken", "");
		editor.putString("com.valraren.gamesdk.pref.refreshtoken", "");
		editor.putString("com.valraren.gamesdk.pref.expire", "");
		editor.putString("com.valraren.gamesdk.pref.userid", "");
		editor.putString("com.valraren.gamesdk.pref.username", "");
		editor.putInt("com.valraren.gamesdk.pref.accountype", -1);
		editor.putBoolean("com.valraren.gamesdk.pref.login", false);
		editor.commit();
	}

	public synchronized String getAgencyId() {
		return prefs.getString("com.valraren.gamesdk.agencyId", "");
	}

	public synchronized void setAgencyId(String agencyId) {
		editor.putString("com.valraren.gamesdk.agencyId", agencyId);
		editor.commit();
	}

	public synchronized String getUserId() {
		return prefs.getString("com.valraren.gamesdk.pref.userid", "");
	}

	public synchronized String getUserName() {
		return prefs.getString("com.valraren.gamesdk.pref.username", "");
	}

	public synchronized void setLogEnabled(boolean isEnable) {
		editor.putBoolean("com.valraren.gamesdk.pref.enablelog", isEnable);
		editor.commit();
	}

	public synchronized boolean isLogEnabled() {
		return prefs.getBoolean("com.valraren.gamesdk.pref.enablelog", false);
	}

	public synchronized void setApiKey(String apikey) {
		editor.putString("com.valraren.gamesdk.pref.apikey", apikey);
		editor.commit();
	}

	public synchronized String getApiKey() {
		return prefs.getString("com.valraren.gamesdk.pref.apikey", "");
	}

	public synchronized void setFloatButtonEnabled(boolean isEnable) {
		editor.putBoolean("com.valraren.gamesdk.pref.floatbutton", isEnable);
		editor.commit();
	}

	public synchronized void setSbApiKey(String apikey) {
		editor.putString("com.valraren.gamesdk.pref.sb_apikey", apikey);
		editor.commit();
	}

	public synchronized String getSbApiKey() {
		return prefs.getString("com.valraren.gamesdk.pref.sb_apikey", "");
	}

	public synchronized void setDate(String date) {
		editor.putString("com.valraren.gamesdk.date", date);
		editor.commit();
	}

	/**
	 * The caller supplies the default, so a missing date can be told apart from a stored one by
	 * passing a value that is never stored.
	 */
	public synchronized String getDate(String defaultDate) {
		return prefs.getString("com.valraren.gamesdk.date", defaultDate);
	}

	public synchronized void setShowUpdate(boolean isShow) {
		editor.putBoolean("com.valraren.gamesdk.showUpdate", isShow);
		editor.commit();
	}

	public synchronized boolean isShowUpdate() {
		return prefs.getBoolean("com.valraren.gamesdk.showUpdate",false);
	}

	public synchronized boolean isNeverShowUpdate() {
		return prefs.getBoolean("com.valraren.gamesdk.neverShowUpdate", false);
	}

    public synchronized String getAccessToken() {
        return prefs.getString("com.valraren.gamesdk.pref.accesstoken", "");
    }

    /**
     * A result of -1 means either that no session was ever saved or that clearSession has run.
     */
    public synchronized int getAccountType() {
        return prefs.getInt("com.valraren.gamesdk.pref.accountype", -1);
    }

    public synchronized void setAvatar(String avatar) {
        editor.putString("com.valraren.gamesdk.pref.avatar", avatar);
        editor.commit();
    }

    public synchronized void setPaymentInfo(String paymentInfo) {
        editor.putString("com.valraren.gamesdk.payment.info", paymentInfo);
        editor.commit();
    }

    public synchronized void setLoginCount(int loginCount) {
        editor.putInt("com.valraren.gamesdk.pref.login.count", loginCount);
        editor.commit();
    }

    /**
     * Returns 0 until setLoginCount has stored a value.
     */
    public synchronized int getLoginCount() {
        return prefs.getInt("com.valraren.gamesdk.pref.login.count", 0);
    }

    public synchronized boolean isPhoneUpdated() {
        return prefs.getBoolean("com.valraren.gamesdk.pref.phone.updated", false);
    }

    public synchronized void setAutoLogin(boolean isAutoLogin) {
        editor.putBoolean("com.valraren.gamesdk.pref.auto.login", isAutoLogin);
        editor.commit();
    }

    public synchronized String getGmcId() {
        return prefs.getString("com.valraren.gamesdk.pref.gmc.id", "");
    }

    public synchronized void setGmcId(String gmcId) {
        editor.putString("com.valraren.gamesdk.pref.gmc.id", gmcId);
        editor.commit();
    }

    public synchronized int getGmcAppVersion() {
        // Integer.MIN_VALUE is returned when nothing is stored, so an unset version compares lower
        // than any stored int.
        return prefs.getInt("com.valraren.gamesdk.pref.gmc.app.version", Integer.MIN_VALUE);
    }

    public synchronized void setGmcAppVersion(int version) {
        editor.putInt("com.valraren.gamesdk.pref.gmc.app.version", version);
        editor.commit();
    }

    public synchronized void setEmail(String email) {
        editor.putString("com.valraren.gamesdk.pref.email", email);
        editor.commit();
    }

    public synchronized void setPhone(String phone) {
        editor.putString("com.valraren.gamesdk.pref.phone", phone);
        editor.commit();
    }

    public synchronized void setFbEmail(String email) {
        editor.putString("com.valraren.gamesdk.pref.email.fb", email);
        editor.commit();
    }

    public synchronized String getFbEmail() {
        return prefs.getString("com.valraren.gamesdk.pref.email.fb", "");
    }

    public synchronized String getGgEmail() {
        return prefs.getString("com.valraren.gamesdk.pref.email.gg", "");
    }

    public synchronized String getReferrer() {
        return prefs.getString("com.valraren.gamesdk.referrer", "");
    }

    public synchronized void setReferrer(String referrer) {
        editor.putString("com.valraren.gamesdk.referrer", referrer);
        editor.commit();
    }

    public synchronized void setReferrerSent(boolean referrerSent) {
        editor.putBoolean("com.valraren.gamesdk.pref.referrer.sent", referrerSent);
        editor.commit();
    }

    public synchronized boolean isReferrerSent() {
        return prefs.getBoolean("com.valraren.gamesdk.pref.referrer.sent", false);
    }

    public synchronized String getEmail() {
        return prefs.getString("com.valraren.gamesdk.pref.email", "");
    }

    /**
     * The Facebook or Google account linked to this user, as shown on the account screen.
     */
    public synchronized void setLinkedAccount(String account) {
        // Stored under the same key that getConnectedEmail reads, not the key used by setEmail and
        // getEmail.
        editor.putString("com.valraren.gamesdk.pref.linked.account", account);
        editor.commit();
    }

    public synchronized String getConnectedEmail() {
        return prefs.getString("com.valraren.gamesdk.pref.linked.account", "");
    }

    /**
     * The account code sent in the "MOB OTP <code>" SMS: the signed-in user name.
     */
    public synchronized String getSmsCode() {
        // Delegates to getUserName, so the result is "" before a session is saved and after
        // clearSession. Taking the instance lock again here is allowed because Java monitors are
        // reentrant.
        return getUserName();
    }

    /**
     * The account code sent in the "MID DT <code>" SMS: the signed-in user name.
     */
    public synchronized String getMidCode() {
        return getUserName();
    }

    public synchronized boolean isUpdateSkipped() {
        // Returns false when the key has never been written.
        return prefs.getBoolean("com.valraren.gamesdk.pref.update.skipped", false);
    }
}
