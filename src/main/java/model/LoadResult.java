package model;

/**
 * Credentials for a login: the username and the password (a Google id token for a Google login),
 * and the login type: 0 none, 1 password, 2 Google.
 */
public class LoadResult {
    private final String username;
    private final String password;
    private final int loginType;

    private LoadResult(String username, String password, int loginType) {
        this.username = username != null ? username : "";
        this.password = password != null ? password : "";
        this.loginType = loginType;
    }

    public static LoadResult empty() {
        return new LoadResult("", "", 0);
    }

    /**
     * A copy of the given credentials; null gives empty ones.
     */
    public static LoadResult from(LoadResult other) {
        return other != null ? new LoadResult(other.username, other.password, other.loginType) : empty();
    }

    public static LoadResult create(String username, String password, int loginType) {
        return new LoadResult(username, password, loginType);
    }

    public boolean hasCredentials() {
        return !username.isEmpty() && !password.isEmpty();
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    public int getLoginType() {
        return loginType;
    }
}
