/*
 * Holds a user's profile, token, payment accounts, login providers and free-form extras, and
 * answers the SessionState queries from those fields. isActive reports a Google login and
 * isFlagged a password login. isRegistered returns the premium flag, isVirtual two-factor,
 * getItems the providers list and getLabel the avatar URL. The two login flags are set only by
 * setAuthTypes.
 */
package shop.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

import base.BaseModel;
import user.data.SessionState;

/**
 * Container for user credentials and information.
 */

public class UserAccount extends BaseModel implements Serializable, SessionState {
    private String userId;
    private String firstName;
    private String lastName;
    private String middleName;
    private String email;
    /**
     * Starts empty rather than null until setToken is called.
     */
    private String token = "";
    private String city;
    private String nickname;
    private String bio;
    private String country;
    private String displayName;
    private String avatarUrl;
    private String gender;
    private String phone;
    private String birthDate;
    private String referralCode;
    private String postalCode;
    private boolean verified;
    private ArrayList<PaymentAccount> accounts = new ArrayList<>();
    private ArrayList<String> providers = new ArrayList<>();
    private ArrayList<String> flags = new ArrayList<>();
    private boolean twoFactor;
    private HashMap<String, String> extras = new HashMap<>();
    private boolean premium = false;
    private boolean hasGoogleLogin;
    private boolean hasPasswordLogin;
    /**
     * Boxed, so it stays null when the subscription state was never set.
     */
    private Boolean subscribed;
    private ArrayList<String> authTypes = new ArrayList<>();
    /**
     * Public and mutable, so callers change these lists directly with no setter involved.
     */
    public ArrayList<String> pinnedItems = new ArrayList<>();
    public ArrayList<String> recentItems = new ArrayList<>();

    public void setFlags(ArrayList<String> flags) {
        this.flags = flags;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public void setEmail(String email){
        this.email=email;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    /**
     * Stores the login in userId, which getLogin reads back.
     */
    public void setLogin(String login) {
        this.userId = login;
    }

    public void setVerified(boolean verified) {
        this.verified = verified;
    }

    public void setToken(String token) {
        this.token = token;
    }

    @Override
    public boolean isActive() {
        return hasGoogleLogin;
    }

    public void setPremium(boolean premium) {
        this.premium = premium;
    }

    public void setSubscribed(Boolean subscribed) {
        this.subscribed = subscribed;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public void setMiddleName(String middleName) {
        this.middleName = middleName;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public void setAvatarUrl(String avatarUrl) {
        this.avatarUrl = avatarUrl;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public void setBirthDate(String birthDate) {
        this.birthDate = birthDate;
    }

    @Override
    public boolean isRegistered() {
        return premium;
    }

    @Override
    public boolean isVirtual() {
        return twoFactor;
    }

    @Override
    public ArrayList<String> getItems() {
        return providers;
    }

    @Override
    public boolean isFlagged() {
        return hasPasswordLogin;
    }

    @Override
    public boolean matches(String codeText) {
        // Example: 'pro' looks up '_pro_license'. Any stored non-null value counts, even an empty
        // string; only a missing key or a null value fails.
        String key = String.format("_%s_license", codeText);
        if (getExtra(key) != null) {
            return true;
        }
        return false;
    }

    @Override
    public String getLabel() {
        return avatarUrl;
    }

    public ArrayList<PaymentAccount> getAccounts() {
        return accounts;
    }

    public String getExtra(String key) {
        // Null when the key was never stored or was stored with a null value.
        return extras.get(key);
    }

    public ArrayList<String> getFlags() {
        return flags;
    }

    public String getPhone() {
        return phone;
    }

    public String getEmail() {
        return email;
    }

    public String getLogin() {
        return userId;
    }

    public String getToken() {
        return token;
    }

    public String getCity() {
        return city;
    }

    public String getMiddleName() {
        return middleName;
    }

    public void putExtra(String key, String value) {
        extras.put(key, value);
    }

    public void setAccounts(ArrayList<PaymentAccount> accounts) {
        // A null list throws here, before the field is replaced.
        for (PaymentAccount acc: accounts){
            String line = "account "+acc.toString();
        }
        this.accounts = accounts;
    }

    public void setTwoFactor(boolean twoFactor) {
        this.twoFactor = twoFactor;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public void setBio(String bio) {
        this.bio = bio;
    }

    public void setAuthTypes(ArrayList<String> authTypes) {
        for (String authType: authTypes){
            // equals is case-sensitive, so 'Google' is not recognised. The flags are only ever
            // switched on, so a later list without an entry leaves it true. A null list or null
            // entry throws.
            if (authType.equals("google")){
                hasGoogleLogin=true;
            }
            if (authType.equals("password")){
                hasPasswordLogin=true;
            }
        }
        this.authTypes = authTypes;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public void setReferralCode(String referralCode) {
        this.referralCode = referralCode;
    }

    public void setProviders(ArrayList<String> providers) {
        this.providers = providers;
    }

    public void setPostalCode(String postalCode) {
        this.postalCode = postalCode;
    }
}
