package ca.vallania.nee_vo.services.queries;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

/**
 * The credentials of a user. queryString() is the value sent after "Basic " in the Authorization
 * header: Base64 of "login:password".
 */
public class LoginQuery {

    private String login;
    private String password;

    public String getLogin() {
        return login;
    }

    public void setLogin(String login) {
        this.login = login;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String queryString() {
        return Base64.encodeToString((login + ":" + password).getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }
}
