/*
 * Holds a username and token pair with value semantics: two instances are equal, and hash alike,
 * when both fields match, where a null field equals only another null field.
 */
package no.bridadex.gobi.auth;

/**
 * A user model for encapsulating data about a user
 */

public class Credentials {

    public final String username;

    public final String token;

    public Credentials(String username, String token) {
        this.username = username;
        this.token = token;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Comparing exact classes means an instance of a subclass is never equal to a plain
        // Credentials, which keeps equals symmetric.
        if (o == null || getClass() != o.getClass()) return false;

        Credentials that = (Credentials) o;

        if (username != null ? !username.equals(that.username) : that.username != null) return false;
        return token != null ? token.equals(that.token) : that.token == null;

    }

    @Override
    public int hashCode() {
        // A null field contributes 0, so both fields null hash to 31 * 0 + 0 = 0, consistent with
        // equals.
        int result = username != null ? username.hashCode() : 0;
        result = 31 * result + (token != null ? token.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "User{" +
               "username='" + username + '\'' +
               ", token='" + token + '\'' +
               '}';
    }
}
