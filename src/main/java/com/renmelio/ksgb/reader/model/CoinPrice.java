package com.renmelio.ksgb.reader.model;

/**
 * A recharge option: price in fen buys amount coins plus bonus coins.
 */
public class CoinPrice {
    public int price;
    public int amount;
    public int bonus;
}
