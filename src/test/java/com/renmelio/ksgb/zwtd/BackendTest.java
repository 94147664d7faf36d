package com.renmelio.ksgb.zwtd;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.xutils.http.RequestParams;
import org.xutils.x;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;

/**
 * The backend replacement's rules, reached through xUtils with the app's own URLs (http and https)
 * as the app's tasks call them: sessions, charging and what chapter content is served.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class BackendTest {
    @Before
    public void init() {
        x.Ext.init(RuntimeEnvironment.getApplication());
    }

    private static JSONObject call(boolean post, String url, String... kv) throws Throwable {
        RequestParams rp = new RequestParams(url);
        for (int i = 0; i < kv.length; i += 2) rp.addBodyParameter(kv[i], kv[i + 1]);
        String s = post ? x.http().postSync(rp, String.class) : x.http().getSync(rp, String.class);
        return new JSONObject(s).getJSONObject("result");
    }

    private static int code(JSONObject r) throws Exception {
        return r.getJSONObject("status").getInt("code");
    }

    private static String guest() throws Throwable {
        return call(false, "http://api.example/v1/user/login?", "user_id", "").getJSONObject("data").getString("user_id");
    }

    private static JSONObject buy(String user, String cid) throws Throwable {
        JSONObject r = call(true, "https://api.reader.example/v1/consume/add?", "user_id", user, "book_id", "1001",
                "content_id", cid, "consume_type", "1", "num", "1");
        assertEquals(0, code(r));
        return r.getJSONObject("data");
    }

    /** The paid chapters of book 1001, as the chapter list gives them: {content_id, price} pairs. */
    private static JSONArray paid(String user) throws Throwable {
        JSONArray all = call(false, "http://api.reader.example/v1/chapter/alllists?", "user_id", user, "book_id", "1001",
                "start_index", "0").getJSONArray("data"), r = new JSONArray();
        for (int i = 0; i < all.length(); i++) if (all.getJSONObject(i).getInt("price") > 0) r.put(all.getJSONObject(i));
        return r;
    }

    /** Gives the user 500 coins the way the app can: binding another user's invite code. */
    private static void bindInvite(String user) throws Throwable {
        String vc = call(false, "http://api.reader.example/v1/invite/code", "user_id", guest())
                .getJSONObject("data").getString("verify_code");
        assertEquals(0, code(call(true, "https://api.reader.example/v1/invite/bind", "user_id", user, "verify_code", vc)));
    }

    @Test
    public void newGuestLoginCreatesUserFoundLater() throws Throwable {
        String id = guest();
        JSONObject r = call(false, "http://api.reader.example/v1/user/balance", "user_id", id);
        assertEquals(0, code(r));
        assertEquals(id, r.getJSONObject("data").getString("user_id"));
        assertEquals(id, call(true, "https://api.reader.example/v1/user/login", "user_id", id).getJSONObject("data").getString("user_id"));
        assertNotEquals(id, guest());
        assertEquals(100001, code(call(false, "http://api.reader.example/v1/user/balance", "user_id", "no-such-user")));
    }

    @Test
    public void buyingIsRefusedWhenShortAndChargedOnce() throws Throwable {
        String u = guest();
        JSONObject ch = paid(u).getJSONObject(0);
        JSONObject d = buy(u, ch.getString("content_id"));
        assertEquals(0, d.getJSONArray("succ_content_ids").length());
        assertEquals(ch.getString("content_id"), d.getJSONArray("fail_content_ids").getJSONObject(0).getString("content_ids"));
        assertEquals("0", d.getString("account_balance"));

        bindInvite(u);
        int balance = 500, price = ch.getInt("price");
        d = buy(u, ch.getString("content_id"));
        assertEquals(ch.getString("content_id"), d.getJSONArray("succ_content_ids").getString(0));
        assertEquals(0, d.getJSONArray("fail_content_ids").length());
        assertEquals(balance - price, d.getInt("account_balance"));
        assertEquals(balance - price, buy(u, ch.getString("content_id")).getInt("account_balance"));
    }

    @Test
    public void boughtChapterIsServedAndUnboughtPaidOneIsNot() throws Throwable {
        String u = guest();
        JSONArray paid = paid(u);
        bindInvite(u);
        buy(u, paid.getJSONObject(0).getString("content_id"));
        JSONObject r = call(false, "https://api.reader.example/v1/chapter/one?", "user_id", u, "book_id", "1001",
                "content_id", paid.getJSONObject(0).getString("content_id"));
        assertEquals(0, code(r));
        assertFalse(r.getJSONObject("data").getString("content").isEmpty());
        r = call(false, "https://api.reader.example/v1/chapter/one?", "user_id", u, "book_id", "1001",
                "content_id", paid.getJSONObject(1).getString("content_id"));
        assertEquals(200001, code(r));
        assertFalse(r.getJSONObject("data").has("content"));
    }
}
