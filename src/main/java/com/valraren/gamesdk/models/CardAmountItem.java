package com.valraren.gamesdk.models;

/**
 * One face value of a scratch card: what the card is worth, the in-game amount it gives and any
 * promotional amount.
 */
public class CardAmountItem {

    public double amount;
    public double ingameAmount;
    /**
     * 0 when the server omits promotion_amount; see parseCards.
     */
    public double promotionAmount;
}
