package com.valraren.gamesdk.util;

/**
 * Account constants shared by the login and profile screens.
 */
public final class AccountTypeConstants {

    /** accountType of a quick-login (device) account; also the account-type extra of QuickLoginUserUpdateActivity. */
    public static final int QUICK_LOGIN = 1;

    /** Update type "mobile": the user is asked to add a phone number. */
    public static final int UPDATE_TYPE_MOBILE = 1;

    /** Every this many logins, the user's info is checked for a missing phone number. */
    public static final int USER_INFO_CHECK_INTERVAL = 5;

    /** Every this many logins, the add-phone screen is offered. */
    public static final int ADD_PHONE_LOGIN_INTERVAL = 5;

    /** Every this many logins, the mobile update screen is offered. */
    public static final int MOBILE_UPDATE_INTERVAL = 5;

    private AccountTypeConstants() {
    }
}
