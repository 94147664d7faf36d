package com.renmelio.ksgb.zwtd.bean;

/**
 * A friend who joined with the user's invite code; create_time is a decimal epoch string.
 */
public class KSInviteInfoBean {
    public String friend_user_name;
    public String create_time;
    public int invite_coin;
}
