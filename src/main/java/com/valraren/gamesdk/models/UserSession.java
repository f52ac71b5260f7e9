package com.valraren.gamesdk.models;

import com.valraren.gamesdk.util.SessionListener;

/**
 * Row holder for the payment amount lists. email names the channel ("sms", "scoin" or "gp");
 * the other fields carry that row's values as each payment screen sets them.
 */
public class UserSession {

    private String email;
    private int type;
    private String password;
    private String token;
    private String username;
    private String nickname;
    private String sessionId;
    private long timestamp;
    private SessionListener listener;

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public void setListener(SessionListener listener) {
        this.listener = listener;
    }
}
