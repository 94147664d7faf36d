package com.renmelio.ksgb.reader.model;

/**
 * A VIP option: price in fen buys days of VIP plus coins and bonusCoins.
 */
public class PriceSummary {
    public int days;
    public int coins;
    public int bonusCoins;
    public int price;
}
