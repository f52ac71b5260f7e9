package com.valraren.gamesdk.models;

/**
 * Why the add-phone screens were opened: during login, or from the account screen.
 */
public enum LoginMode {
    LOGIN,
    PROFILE
}
