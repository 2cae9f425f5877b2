/*
 * A plain holder for one username and password, read and written only through its getters and
 * setters. Nothing is checked, so either value stays null until its setter is called.
 */
package ca.vallania.nee_vo.security;

/**
 * The username and password that CredentialsManager keeps.
 */
public class Credentials {

    private String username;
    private String password;

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }
}
