/*
 * Pairs an integer code with a message in an immutable holder set once by the constructor.
 */
package com.valraren.gamesdk.models;

public class StatusMessage {

    private int code;
    private String message;

    public StatusMessage(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
