/*
 * Lists the supported login providers, each tied to an integer code.
 */
package com.valraren.gamesdk.models;

public enum LoginProvider {
    FACEBOOK(0),
    GOOGLE(1);

    private final Integer code;

    LoginProvider(Integer code) {
        this.code = code;
    }
}
