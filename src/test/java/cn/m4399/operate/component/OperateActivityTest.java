/*
 * Checks that pages started through the HtmlFullScreenFragment54 builder open in OperateActivity.
 * setUp initialises OperateCenter from a plain activity that acts as the game. Each test starts a
 * page from that activity, and startedHost takes the intent Robolectric recorded and checks that
 * it targets OperateActivity. The first test builds the host from that intent and checks the
 * fragment, the loaded URL, the title and the back key. The second checks the extras that a
 * customer-service URL is turned into before launch.
 */
package cn.m4399.operate.component;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.OperateCenterConfig;
import cn.m4399.operate.ResUtils;
import cn.m4399.operate.User;
import cn.m4399.operate.extension.ics.CustomerServiceFragment54;

/**
 * Web pages started through the fragment builders open inside OperateActivity, in an SDK that the
 * game has initialised.
 */
@RunWith(RobolectricTestRunner.class)
public class OperateActivityTest {
    /**
     * The launching activity; Robolectric records every activity started from it, so tests read
     * the intents back from its shadow.
     */
    private Activity game;

    @Before
    public void setUp() {
        // The game starts the SDK first; the pages need only what init sets at once, not the
        // platform's answer.
        game = Robolectric.buildActivity(Activity.class).setup().get();
        // The listener callbacks are empty, so no test here waits on or checks the init result.
        OperateCenter.getInstance().init(game, new OperateCenterConfig.Builder().setGameKey("g1").build(),
                new OperateCenter.OnInitGloabListener() {
                    public void onInitFinished(boolean success, int code, String message) {
                    }

                    public void onUserAccountLogout(boolean fromGame) {
                    }

                    public void onSwitchUserAccountFinished(boolean fromUserCenter, User user) {
                    }
                });
    }

    private Intent startedHost() {
        // getNextStartedActivity removes the intent it returns, so each start can be read once; if
        // nothing was started it returns null and the next line fails with a NullPointerException.
        Intent intent = shadowOf(game).getNextStartedActivity();
        assertEquals(OperateActivity.class.getName(), intent.getComponent().getClassName());
        return intent;
    }

    @Test
    public void htmlPageOpensInOperateActivity() {
        HtmlFullScreenFragment54.newBuilder()
                .setFragmentClass(HtmlFullScreenFragment.class)
                .setTitle("Help")
                .setUrl("https://m.example/help.html")
                .start(game, OperateActivity.class);

        // Building the host from the recorded intent passes the builder's extras, so the fragment
        // gets the title and URL set above.
        OperateActivity host = Robolectric.buildActivity(OperateActivity.class, startedHost()).setup().get();
        assertTrue(host.getCurrentFragment() instanceof HtmlFullScreenFragment);
        WebView web = host.findViewById(ResUtils.getIdId("m4399_native_webview"));
        assertEquals("https://m.example/help.html", shadowOf(web).getLastLoadedUrl());
        assertEquals("Help", ((TextView) host.findViewById(ResUtils.getIdId("m4399_nav_title"))).getText().toString());

        // At the entry page back leaves the page, and with it the host.
        host.onBackPressed();
        assertTrue(host.isFinishing());
    }

    @Test
    public void customerServiceEntryIsRewrittenBeforeLaunch() {
        // The query carries the sdk_54kf marker plus title and orientation, all of which the
        // asserts below expect to be moved out of the URL.
        HtmlFullScreenFragment54.newBuilder()
                .setUrl("https://kf.example/im?sdk_54kf&title=Service&orientation=land")
                .start(game, OperateActivity.class);

        Intent intent = startedHost();
        Bundle args = intent.getBundleExtra("AbsActivity.KEY_ARGUMENTS");
        assertEquals(CustomerServiceFragment54.class.getName(), intent.getStringExtra("AbsActivity.KEY_FRAGMENT"));
        assertEquals("https://kf.example/im", args.getString("HtmlFragment.KEY_ENTRY_URL"));
        assertEquals("Service", args.getString("AbsFragment.KEY_FRAGMENT_TITLE"));
        // orientation is static, so the value set here stays for later tests in the same JVM.
        assertEquals("land", HtmlFullScreenFragment54.orientation);
    }
}
