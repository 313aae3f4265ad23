/*
 * Caches one user's login, password, PIN and app settings in fields loaded from a
 * SharedPreferences store when the object is built. Each change is written back through small put
 * and remove helpers. Most setters ignore null and values equal to the cached one, so repeating a
 * call costs no write. The OTP is encrypted with the device ID as seed and saved under "password".
 * The PIN itself is not stored: the device ID encrypted with the PIN is saved instead, and
 * checkPin tests a candidate by decrypting it back. The has* methods test whether a key exists,
 * which the getters cannot show because they return defaults.
 */
package user.data;

import android.content.SharedPreferences;
import android.util.Log;

import session.AppSession;
import security.Crypto;

public class UserData {
    /**
     * Backing store for every persisted field. The cached fields mirror it and are reloaded only
     * in the constructor and in getLogin.
     */
    private SharedPreferences prefs;
    /**
     * Crypto instance used both for the OTP, with the device ID as seed, and for the PIN
     * ciphertext.
     */
    private Crypto cipher;
    /**
     * Plain PIN, held in memory only. It starts null, is set by resetPin, and is never read back
     * from the store.
     */
    private String pin;
    private String region;
    private String regionFilename;
    private String consumerLanguage;
    private int fingerprintSensor;
    private int consumerDarkMode;
    private boolean showDataSavingAlert;
    /**
     * Cached "login" value. When it is non-empty, the constructor recovers the OTP, and
     * storePassword uses it to choose the virtual or the registered slot.
     */
    private String login;
    /**
     * Decrypted one-time password. It is null until it is recovered in the constructor or set
     * through updateOtp, and clearPassword sets it to the empty string.
     */
    private String otp;
    private String loginVirtual;
    private String loginVirtualPassword;
    private String loginVirtualRealPassword;
    private String loginRegistered;
    private String loginRegisteredPassword;
    private String shareCode;
    private boolean appUpgradeSession;
    /**
     * Preference key holding encryptedPin, used by the constructor, storeEncryptedPin and
     * logPreferences.
     */
    private String deviceIdKey = "deviceId";
    /**
     * Device ID encrypted with the PIN as key. checkPin decrypts it with a candidate PIN and
     * compares the result with the device ID.
     */
    private String encryptedPin;
    private String previousLogin;
    private boolean virtualUserReg;
    private boolean virtualEmailAdded;
    private boolean pinCreated;
    private boolean hideVirtual;
    /**
     * Count of failed PIN checks, persisted under "pinFails" so it survives a restart.
     */
    private int pinFails;
    private String notifyUser;
    private boolean appLoggerEnabled;
    /**
     * Separate per-user file store. It is created with this object but not opened until its first
     * use.
     */
    private final LocalPrefs localPrefs = new LocalPrefs();


    /**
     * Loads every cached field from prefs, falling back to "", false or 0 for absent keys, so a
     * fresh store starts with all defaults.
     */
    public UserData( SharedPreferences prefs ) {
        this.otp = null;
        this.shareCode = "";
        this.cipher = new Crypto();
        this.prefs = prefs;
        this.pin =  null;

        this.previousLogin =  this.getStringPref( "previousLogin", "" );
        this.loginVirtual = this.getStringPref( "loginVirtual", "" );
        this.loginVirtualPassword = this.getStringPref( "loginVirtualPassword", "" );
        this.loginVirtualRealPassword = this.getStringPref( "loginVirtualRealPassword", "" );

        this.loginRegistered = this.getStringPref( "loginRegistered", "" );
        this.loginRegisteredPassword = this.getStringPref( "loginRegisteredPassword", "" );
        this.virtualUserReg = this.getBooleanPref( "virtualUserReg", false );
        this.virtualEmailAdded = this.getBooleanPref( "virtualEmailAdded", false );
        this.pinCreated = this.getBooleanPref( "pinCreated", false );
        this.pinFails = this.getIntPref( "pinFails", 0 );
        this.notifyUser = this.getStringPref( "notifyUser", "" );
        // The PIN ciphertext is read under deviceIdKey, the same key storeEncryptedPin writes.
        this.encryptedPin =  this.getStringPref( this.deviceIdKey, "" );
        this.hideVirtual = this.getBooleanPref( "hideVirtual", false );
        this.appUpgradeSession = this.getBooleanPref( "appUpgradeSession", false );

        this.consumerLanguage = this.getStringPref( "consumer_language", "" );
        this.region = this.getStringPref( "region", "" );
        this.regionFilename = this.getStringPref( "region_filename", "" );
        this.fingerprintSensor = this.getIntPref( "use_fingerprint_sensor", 0 );
        this.consumerDarkMode = this.getIntPref( "consumer_dark_mode", 0 );
        this.showDataSavingAlert = this.getBooleanPref( "show_data_saving_alert", false );
        this.shareCode = this.getStringPref( "SHARECODE", "" );
        this.login = this.getStringPref( "login", "" );
        this.appLoggerEnabled = this.getBooleanPref("APP_LOGGER_ENABLED", false);

        // The OTP is recovered only when a login is stored. The "password" value is decrypted with
        // the device ID, the same seed that encrypt used when storeOtpAsPassword saved it.
        if( !this.login.isEmpty() ) {
            this.otp = this.cipher.decrypt( this.getStringPref( "password", "" ), AppSession.getInstance().getDeviceId() );
        } else {
            Log.e("UserData", "LOGIN empty. Cannot recover otp/password!" );
        }

        this.logState();
    }

    private synchronized void storeOtpAsPassword() {
        // Encrypts the current OTP with the device ID and saves the result twice: into the virtual
        // or registered slot chosen by storePassword, and under "password", which the constructor
        // decrypts on the next start. A null or empty OTP leaves both untouched.
        String otp = this.getOtp();
        if( otp != null && !otp.isEmpty() ) {
            String encryptedOtp = this.encrypt( otp );
            this.storePassword( encryptedOtp );
            this.putStringPref( "password", encryptedOtp );
        }
    }

    private synchronized void storeEncryptedPin() {
        // Only a non-empty ciphertext is written, so an empty result leaves the stored value in
        // place.
        if( this.encryptedPin != null && !this.encryptedPin.isEmpty() ) {
            this.putStringPref( this.deviceIdKey, this.encryptedPin );
        }
    }

    private void putIntPref( String name, int value ) {
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // the next read through this class already sees the new value.
        SharedPreferences.Editor edit = this.prefs.edit();
        edit.putInt( name, value );
        edit.apply();
    }

    private void putStringPref( String name, String value ) {
        SharedPreferences.Editor edit = this.prefs.edit();
        edit.putString( name, value );
        edit.apply();
    }

    private boolean hasKey( String key ) {
        // Tests presence only. The has* methods and setAppUpgradeSession use it to tell a stored
        // default from an absent key.
        return this.prefs.contains( key );
    }

    private boolean getBooleanPref(String name, boolean defaultValue ) {
        return this.prefs.getBoolean( name, defaultValue );
    }

    private int getIntPref(String name, int defaultValue ) {
        return this.prefs.getInt( name, defaultValue );
    }
    private String getStringPref(String name, String defaultValue ) {
        return this.prefs.getString( name, defaultValue );
    }

    private void removePref( String name ) {
        // After removal, reads fall back to their defaults. The clear methods pair this with
        // resetting the cached field, so the field and the store agree.
        SharedPreferences.Editor edit = this.prefs.edit();
        edit.remove( name );
        edit.apply();
    }

    private String decryptValue( String value, String password ) {
        // A null password returns null without calling Crypto. Otherwise the result is whatever
        // decrypt gives for that key.
        return password != null ? this.cipher.decrypt( value, password ) : null;
    }

    /**
     * Set the otp code
     */
    private synchronized void setOtp( String code ) {
        // Changes only the cached value; storeOtpAsPassword is what persists it.
        this.otp = code;
    }

    /**
     * Set the pin code
     */
    private synchronized void setPin( String pin ) {
        // Memory only; the persisted form is encryptedPin, written by resetPin.
        this.pin = pin;
    }

    /**
     * Store preference in the local shared preferences
     *
     * @param key preference key
     * @param value preference value
     */
    private void putBooleanPref( String key, boolean value ) {
        SharedPreferences.Editor edit = this.prefs.edit();
        edit.putBoolean( key, value );
        edit.apply();
    }

    /**
     * Store password in the local shared preferences
     */
    private void storePassword( String password ){
        // Virtual or registered password, depending on the kind of login
        if (AppConfig.getInstance().isVirtualLogin(this.login)) {
            // The choice is made against the cached login, so the slot follows whichever login is
            // current when the password is stored. Both setters skip a value equal to the one
            // already held.
            this.setLoginVirtualPassword(password);
        } else {
            this.setLoginRegisteredPassword(password);
        }
    }

    public synchronized String getRegionFilename() {
        return regionFilename;
    }

    public String getShareCode() {
        return  this.shareCode;
    }

    public synchronized int getFingerprintSensor() {
        return fingerprintSensor;
    }

    public synchronized boolean isVirtualUserReg(){
        return this.virtualUserReg;
    }

    public synchronized boolean isVirtualEmailAdded(){
        return this.virtualEmailAdded;
    }

    public synchronized int incrementPinFails() {
        // Reads through getPinFails and writes through setPinFails, which persists the new count.
        // For example, a count of 2 becomes 3, which is saved and returned.
        int pinFails = this.getPinFails() + 1;
        this.setPinFails( pinFails );
        return pinFails;
    }

    // Builds the diagnostic lines only; nothing is written out
    public void logPreferences() {
        new StringBuilder().append(String.format("%26s", "login")).append(" ").append(this.getStringPref("login", ""));
        new StringBuilder().append(String.format("%26s", "previousLogin")).append(" ").append(this.getStringPref("previousLogin", ""));
        new StringBuilder().append(String.format("%26s", "password")).append(" ").append(this.getStringPref("password", ""));
        new StringBuilder().append(String.format("%26s", "loginVirtual")).append(" ").append(this.getStringPref("loginVirtual", ""));
        new StringBuilder().append(String.format("%26s", "loginVirtualPassword")).append(" ").append(this.getStringPref("loginVirtualPassword", ""));
        new StringBuilder().append(String.format("%26s", "loginRegistered")).append(" ").append(this.getStringPref("loginRegistered", ""));
        new StringBuilder().append(String.format("%26s", "loginRegisteredPassword")).append(" ").append(this.getStringPref("loginRegisteredPassword", ""));
        new StringBuilder().append(String.format("%26s", "virtualUserReg")).append(" ").append(this.getBooleanPref("virtualUserReg", false));
        new StringBuilder().append(String.format("%26s", "virtualEmailAdded")).append(" ").append(this.getBooleanPref("virtualEmailAdded", false));
        new StringBuilder().append(String.format("%26s", "hideVirtual")).append(" ").append(this.getBooleanPref("hideVirtual", false));
        new StringBuilder().append(String.format("%26s", "pinCreated")).append(" ").append(this.getBooleanPref("pinCreated", false));
        new StringBuilder().append(String.format("%26s", "pinFails")).append(" ").append(this.getIntPref("pinFails", 0));
        new StringBuilder().append(String.format("%26s", "notifyUser")).append(" ").append(this.getStringPref("notifyUser", ""));
        new StringBuilder().append(String.format("%26s", this.deviceIdKey)).append(" ").append(this.getStringPref(this.deviceIdKey, ""));
        new StringBuilder().append(String.format("%26s", "consumer_language")).append(" ").append(this.getStringPref("consumer_language", ""));
        new StringBuilder().append(String.format("%26s", "region")).append(" ").append(this.getStringPref("region", ""));
        new StringBuilder().append(String.format("%26s", "region_filename")).append(" ").append(this.getStringPref("region_filename", ""));
        new StringBuilder().append(String.format("%26s", "use_fingerprint_sensor")).append(" ").append(this.getIntPref("use_fingerprint_sensor", 0));
        new StringBuilder().append(String.format("%26s", "consumer_dark_mode")).append(" ").append(this.getIntPref("consumer_dark_mode", 0));
        new StringBuilder().append(String.format("%26s", "appUpgradeSession")).append(" ").append(this.getBooleanPref("appUpgradeSession", false));
        new StringBuilder().append(String.format("%26s", "SHARECODE")).append(" ").append(this.getStringPref("SHARECODE", ""));
    }

    // Builds the diagnostic lines only; nothing is written out
    public void logState() {
        this.logPreferences();
        new StringBuilder().append(String.format("%26s", "mLogin")).append(" ").append(this.login);
        new StringBuilder().append(String.format("%26s", "mPreviousLogin")).append(" ").append(this.previousLogin);
        new StringBuilder().append(String.format("%26s", "mOtp")).append(" ").append(this.otp);
        new StringBuilder().append(String.format("%26s", "mLoginVirtual")).append(" ").append(this.loginVirtual);
        new StringBuilder().append(String.format("%26s", "mLoginVirtualPassword")).append(" ").append(this.loginVirtualPassword);
        new StringBuilder().append(String.format("%26s", "mLoginVirtualRealPassword")).append(" ").append(this.loginVirtualRealPassword);
        new StringBuilder().append(String.format("%26s", "mLoginRegistered")).append(" ").append(this.loginRegistered);
        new StringBuilder().append(String.format("%26s", "mLoginRegisteredPassword")).append(" ").append(this.loginRegisteredPassword);
        new StringBuilder().append(String.format("%26s", "mVirtualConsumerRegistered")).append(" ").append(this.virtualUserReg);
        new StringBuilder().append(String.format("%26s", "mPin")).append(" ").append(this.pin);
        new StringBuilder().append(String.format("%26s", "mEncryptedPin")).append(" ").append(this.encryptedPin);
        new StringBuilder().append(String.format("%26s", "mPinCreated exists")).append(" ").append(this.hasKey( "pinCreated" ));
        new StringBuilder().append(String.format("%26s", "mPinCreated")).append(" ").append(this.pinCreated);
        new StringBuilder().append(String.format("%26s", "mPinFailsCount")).append(" ").append(this.pinFails);
        new StringBuilder().append(String.format("%26s", "mVirtualUserEmailAdded")).append(" ").append(this.virtualEmailAdded);

        new StringBuilder().append(String.format("%26s", "mConsumerLanguage")).append(" ").append(this.consumerLanguage);
        new StringBuilder().append(String.format("%26s", "mRegion")).append(" ").append(this.region);
        new StringBuilder().append(String.format("%26s", "mRegionFilename")).append(" ").append(this.regionFilename);
        new StringBuilder().append(String.format("%26s", "mUseFingerprintSensor")).append(" ").append(this.fingerprintSensor);
        new StringBuilder().append(String.format("%26s", "mConsumerDarkMode")).append(" ").append(this.consumerDarkMode);
        new StringBuilder().append(String.format("%26s", "mDisableDataSavingAlert")).append(" ").append(this.showDataSavingAlert);
        new StringBuilder().append(String.format("%26s", "mAppUpgradedSession")).append(" ").append(this.appUpgradeSession);
        new StringBuilder().append(String.format("%26s", this.appUpgradeSession)).append(" ").append(this.shareCode);
    }

    public synchronized boolean hasLogin() {
        // True whenever the key exists, even with an empty value. getLogin, by contrast, looks at
        // the content.
        return this.hasKey( "login" );
    }

    public synchronized boolean hasPinCreated() {
        // Reports whether pinCreated was ever stored, not its value; isPinCreated gives the value.
        return this.hasKey( "pinCreated" );
    }

    public synchronized void clearLogin() {
        // An empty field makes getLogin reload from prefs, and after the removal below that reload
        // also gives "".
        this.login = "";
        this.removePref( "login" );
    }

    public synchronized void clearLoginRegisteredPassword() {
        this.loginRegisteredPassword = "";
        this.removePref( "loginRegisteredPassword" );
    }

    public synchronized void clearLoginVirtual() {
        this.loginVirtual = "";
        this.removePref( "loginVirtual" );
    }

    public synchronized void clearLoginVirtualPassword() {
        this.loginVirtualPassword = "";
        this.removePref( "loginVirtualPassword" );
    }

    public synchronized void clearNotifyUser() {
        this.notifyUser = "";
        this.removePref( "notifyUser" );
    }

    public synchronized void clearPassword() {
        // Clears only the cached OTP and the "password" key. The copies in loginVirtualPassword or
        // loginRegisteredPassword remain until their own clear methods run.
        this.otp = "";
        this.removePref( "password" );
    }

    public synchronized void resetPinFails() {
        // Zeroing the field and removing the key agree, because getIntPref defaults pinFails to 0.
        this.pinFails = 0;
        this.removePref( "pinFails" );
    }

    public synchronized void setAppLoggerEnabled(boolean appLoggerEnabled) {
        // Writes on every call, even when the value is unchanged.
        this.appLoggerEnabled = appLoggerEnabled;
        putBooleanPref( "APP_LOGGER_ENABLED", this.appLoggerEnabled );
    }

    public synchronized void setAppUpgradeSession(boolean appUpgradeSession) {
        // The equal-value shortcut applies only once the key exists. The first call therefore
        // always writes, and hasKey can then tell a stored false from no value.
        if( this.hasKey( "appUpgradeSession" ) ) {
            if( this.appUpgradeSession == appUpgradeSession ) {
                return;
            }
        }
        this.appUpgradeSession = appUpgradeSession;
        this.putBooleanPref( "appUpgradeSession", appUpgradeSession );
    }

    public synchronized void setConsumerDarkMode(int consumerDarkMode) {
        // Compares with the cached value. On a fresh store the cache is 0, so
        // setConsumerDarkMode(0) writes nothing and hasConsumerDarkMode stays false until a
        // different value is set.
        if( this.getConsumerDarkMode() != consumerDarkMode ) {
            this.consumerDarkMode = consumerDarkMode;
            putIntPref( "consumer_dark_mode", consumerDarkMode );
        }
    }

    public synchronized void setConsumerLanguage( String consumerLanguage ) {
        String current = this.getConsumerLanguage();
        // Null is ignored, and an equal value skips the write.
        if( consumerLanguage != null && !consumerLanguage.equals( current ) ) {
            this.consumerLanguage = consumerLanguage;
            putStringPref( "consumer_language", consumerLanguage );
        }
    }

    public synchronized int checkPin( String pin ) {
        int pinFails = 3;                // We return max.
        // A null PIN is not counted as an attempt: the stored count is left unchanged and 3 is
        // returned.
        if( pin != null ) {
            String deviceId = this.decryptValue( this.encryptedPin, pin );
            // The candidate counts as correct only when decrypting the stored ciphertext with it
            // yields the current device ID, the value resetPin encrypted.
            if( deviceId.equals( AppSession.getInstance().getDeviceId() ) ) {
                // Success resets the persisted count, so the caller receives 0.
                this.setPinFails( 0 );
                pinFails = 0;
            } else {
                // Each mismatch is persisted before returning. For example, a count of 1 becomes
                // 2, and 2 is returned.
                pinFails = this.incrementPinFails();
                Log.e("UserData", "pin fails: " + pinFails );
            }
        } else {
            Log.e("UserData", "pin is null" );
        }
        return pinFails;
    }

    public synchronized void setShowDataSavingAlert(boolean showDataSavingAlert) {
        if( this.isShowDataSavingAlert() != showDataSavingAlert) {
            this.showDataSavingAlert = showDataSavingAlert;
            putBooleanPref("show_data_saving_alert", showDataSavingAlert);
        }
    }

    public synchronized boolean hasConsumerDarkMode() {
        return this.hasKey( "consumer_dark_mode" );
    }

    public synchronized void setLogin(String login) {
        // Unlike most setters, this one also rejects an empty login, so emptying it goes through
        // clearLogin.
        if( login != null && !login.isEmpty() && !this.login.equals( login )) {
            this.login = login;
            putStringPref( "login", login );
        }
    }

    public synchronized boolean hasConsumerLanguage() {
        return this.hasKey( "consumer_language" );
    }

    public synchronized void setLoginRegistered( String loginRegistered ) {
        String current = this.getLoginRegistered();
        if( loginRegistered != null && !loginRegistered.equals( current ) ) {
            this.loginRegistered = loginRegistered;
            putStringPref( "loginRegistered", loginRegistered );
        }
    }

    public synchronized void setLoginRegisteredPassword( String loginPassword ) {
        String current = this.getLoginRegisteredPassword();
        // storePassword also routes the encrypted OTP here when the login is not a virtual one.
        if( loginPassword != null && !loginPassword.equals( current ) ) {
            this.loginRegisteredPassword = loginPassword;
            putStringPref( "loginRegisteredPassword", loginPassword );
        }
    }

    public String encrypt( String otp ) {
        // The constructor decrypts "password" with this same device ID seed.
        String seed = AppSession.getInstance().getDeviceId();
        return this.cipher.encrypt( otp, seed );
    }

    public synchronized void setLoginVirtual( String loginVirtual ) {
        String current = this.getLoginVirtual();
        if( loginVirtual != null && !loginVirtual.equals( current ) ) {
            this.loginVirtual = loginVirtual;
            putStringPref( "loginVirtual", loginVirtual );
        }
    }

    public String encryptWith( String seed, String pin ) {
        // The first argument is the value encrypted and the second is the key, so resetPin passes
        // the device ID first and the PIN second.
        return this.cipher.encrypt( seed, pin );
    }

    public synchronized void setLoginVirtualPassword( String loginVirtualPassword ) {
        String current = this.getLoginVirtualPassword();
        // storePassword routes the encrypted OTP here when the login is a virtual one.
        if( loginVirtualPassword != null && !loginVirtualPassword.equals( current ) ) {
            this.loginVirtualPassword = loginVirtualPassword;
            putStringPref( "loginVirtualPassword", loginVirtualPassword );
        }
    }

    public boolean isAppLoggerEnabled() {
        return this.appLoggerEnabled;
    }

    /**
     * Set the real password of the virtual user
     */
    public synchronized void setLoginVirtualRealPassword( String loginVirtualRealPassword ) {
        String current = this.getLoginVirtualRealPassword();
        if( loginVirtualRealPassword != null && !loginVirtualRealPassword.equals( current ) ) {
            this.loginVirtualRealPassword = loginVirtualRealPassword;
            // Stored exactly as passed; this class applies no encryption to it.
            putStringPref( "loginVirtualRealPassword", loginVirtualRealPassword );
        }
    }

    /**
     * @return the app upgrade session flag
     */
    public synchronized boolean isAppUpgradeSession() {
        return this.appUpgradeSession;
    }

    public synchronized void setLostPasswordUsed( boolean lostPasswordUsed ) {
        // Not cached; isLostPasswordUsed reads the key on each call.
        this.putBooleanPref("lostPasswordUsed", lostPasswordUsed);
    }

    public synchronized int getConsumerDarkMode() {
        return consumerDarkMode;
    }

    public synchronized void resetPin( String pin ) {
        // The fail count is cleared first. The PIN is then kept in memory, and the device ID is
        // encrypted with it and stored under deviceIdKey for checkPin to test against.
        this.resetPinFails();
        this.setPin( pin );
        this.encryptedPin = this.encryptWith( AppSession.getInstance().getDeviceId(), pin );
        this.storeEncryptedPin();
    }

    public synchronized String getConsumerLanguage() {
        return consumerLanguage;
    }

    /**
     * Set the notify user
     *
     * @param notifyUser notify user
     */
    public synchronized void setNotifyUser( String notifyUser ) {
        String current = this.getNotifyUser();
        if( notifyUser != null && !notifyUser.equals( current ) ) {
            this.notifyUser = notifyUser;
            putStringPref( "notifyUser", notifyUser );
        }
    }

    public synchronized boolean isShowDataSavingAlert() {
        return this.showDataSavingAlert;
    }

    public synchronized String getPassword() {
        // Returns the stored ciphertext as saved, not the decrypted OTP that getOtp returns.
        return this.getStringPref( "password", "" );
    }

    public void setOtpErrorState(boolean state) {
        // Written straight to prefs with no cached field; isOtpErrorState reads it back.
        this.putBooleanPref("OTP_ERROR_STATE", state);
    }

    public synchronized String getLogin() {
        // Reloads lazily when the cached login is null or empty, for example after clearLogin. If
        // the key is absent, the result stays "".
        if( this.login == null || this.login.isEmpty() ) {
            this.login = this.getStringPref( "login", "" );
        }
        return this.login;
    }

    /**
     * The sign-in provider ("google") of the saved login; empty for a password.
     */
    public synchronized String getLoginProvider() {
        // Read from prefs on each call, with no cached field. An absent key gives "".
        return this.getStringPref( "login_provider", "" );
    }

    public synchronized void setLoginProvider( String provider ) {
        // Writes on every call, with no null or equality check.
        putStringPref( "login_provider", provider );
    }

    public synchronized String getLoginRegistered() {
        return loginRegistered;
    }

    public synchronized void setPinCreated( boolean pinCreated ) {
        if( this.isPinCreated() != pinCreated ) {
            this.pinCreated = pinCreated;
            putBooleanPref( "pinCreated", pinCreated );
        }
    }

    public String getLoginRegisteredPassword() {
        return this.loginRegisteredPassword;
    }

    public synchronized void setPinFails( int pinFails ) {
        // Equal counts skip the write, so setPinFails(0) when the count is already 0 does nothing.
        if( this.getPinFails() != pinFails ) {
            this.pinFails = pinFails;
            this.putIntPref( "pinFails", pinFails);
        }
    }

    public synchronized String getLoginVirtual() {
        return loginVirtual;
    }

    public synchronized void setPreviousLogin( String previousLogin ) {
        String current = this.getPreviousLogin();
        if( previousLogin != null && !previousLogin.equals( current ) ) {
            this.previousLogin = previousLogin;
            putStringPref( "previousLogin", previousLogin );
        }
    }

    public synchronized String getLoginVirtualPassword() {
        return loginVirtualPassword;
    }

    public synchronized void setRegion( String region ) {
        String current = this.getRegion();
        if( region != null && !region.equals( current ) ) {
            this.region = region;
            putStringPref( "region", region );
        }
    }

    public synchronized String getLoginVirtualRealPassword() {
        return loginVirtualRealPassword;
    }

    public synchronized void setRegionFilename(String region_filename) {
        String current = this.getRegionFilename();
        if( region_filename != null && !region_filename.equals( current ) ) {
            this.regionFilename = region_filename;
            putStringPref( "region_filename", region_filename );
        }
    }

    public synchronized boolean isLostPasswordUsed() {
        // Read from prefs on each call; false when the key was never set.
        return this.getBooleanPref("lostPasswordUsed", false);
    }

    public synchronized void setShareCode(String shareCode ) {
        // Writes on every call, unlike the guarded setters.
        this.shareCode = shareCode;
        putStringPref( "SHARECODE", shareCode );
    }

    public synchronized String getNotifyUser() {
        return notifyUser;
    }

    public synchronized void setFingerprintSensor( int fingerprintSensor ) {
        if( this.getFingerprintSensor() != fingerprintSensor ) {
            this.fingerprintSensor = fingerprintSensor;
            putIntPref( "use_fingerprint_sensor", fingerprintSensor );
        }
    }

    public synchronized String getOtp() {
        return otp;
    }

    public synchronized void setVirtualUserReg( boolean virtualUserReg ) {
        if( this.isVirtualUserReg() != virtualUserReg ) {
            this.virtualUserReg = virtualUserReg;
            putBooleanPref( "virtualUserReg", virtualUserReg );
        }
    }

    public boolean isOtpErrorState() {
        return this.getBooleanPref("OTP_ERROR_STATE", false);
    }

    public synchronized void setVirtualEmailAdded( boolean virtualEmailAdded ) {
        if( this.isVirtualEmailAdded() != virtualEmailAdded ) {
            this.virtualEmailAdded = virtualEmailAdded;
            putBooleanPref( "virtualEmailAdded", virtualEmailAdded );
        }
    }

    public synchronized boolean isPinCreated() {
        return pinCreated;
    }

    public void updateOtp( String newOtp ) {
        // A null or empty OTP is ignored. Otherwise the new OTP is cached, the fail count is reset
        // and the encrypted value is saved, in that order.
        if( newOtp != null && !newOtp.isEmpty() ) {
            this.setOtp( newOtp );
            this.setPinFails( 0 );
            this.storeOtpAsPassword();
        }
    }

    public synchronized int getPinFails() {
        return pinFails;
    }

    public synchronized boolean hasFingerprintSensor() {
        // Tells an explicit 0 from an unset value, which getFingerprintSensor cannot do because
        // both give 0.
        return this.hasKey( "use_fingerprint_sensor" );
    }

    public synchronized String getPreviousLogin() {
        return previousLogin;
    }

    public synchronized String getRegion() {
        return region;
    }

    /**
     * The preferences of the saved login's user.
     */
    public LocalPrefs getLocalPrefs() {
        // Returns the field itself, so every caller shares the same open file and lock.
        return localPrefs;
    }
}
