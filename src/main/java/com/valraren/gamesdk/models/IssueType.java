package com.valraren.gamesdk.models;

/**
 * Support ticket category: the code sent to the server and the name shown in the spinner.
 */
public class IssueType {

    public String code;
    public String name;

    /**
     * Both values are stored as given; neither is checked.
     */
    public IssueType(String code, String name) {
        this.code = code;
        this.name = name;
    }
}
