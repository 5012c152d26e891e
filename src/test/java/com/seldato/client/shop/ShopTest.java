package com.seldato.client.shop;

import static com.seldato.client.ClientTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TabHost;
import android.widget.TextView;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.seldato.client.UplayClientActivity;
import com.seldato.client.UplayGeneralActivity;
import com.uplaysdklib.R;

@RunWith(RobolectricTestRunner.class)
public class ShopTest {
    Application app;

    @Before
    public void setUp() throws Exception {
        app = configureSdk();
    }

    @Test
    public void shopTabShowsTheAdsCarouselAndOpensTheirLinks() throws Exception {
        UplayClientActivity client = loggedInClient();
        ((TabHost) client.findViewById(android.R.id.tabhost)).setCurrentTabByTag("shop");
        waitFor(() -> client.findViewById(R.id.pager) != null);
        ViewPager pager = (ViewPager) client.findViewById(R.id.pager);
        TextView index = (TextView) client.findViewById(R.id.shops_index);
        String of = " " + app.getString(R.string.mob_of) + " 2";
        // The config's two shop ads (the event ad is left out); the carousel then moves on by itself.
        waitFor(() -> pager.getVisibility() == View.VISIBLE && index.getText().toString().endsWith(of));
        String first = index.getText().toString();
        waitFor(() -> !index.getText().toString().equals(first));

        // A tap on an ad (each page's id is its ad's index): the store page of the shop link, the web
        // page of the external link.
        pager.findViewById(0).performClick();
        assertEquals("market://details?id=com.calranor.redlynx.trialsgo", shadowOf(client).getNextStartedActivity().getDataString());
        pager.findViewById(1).performClick();
        Intent web = nextStarted(client, UplayGeneralActivity.class);
        assertEquals("LOAD_WEBVIEW", web.getStringExtra("actionState"));
        assertEquals("http://cdn.example/u/Uplay/Mobile/Ads/news.html", web.getStringExtra("args0"));

        client.findViewById(R.id.g_showmore).performClick();
        assertTrue(shadowOf(client).getNextStartedActivity().getDataString().startsWith("market://search?q=pub:"));
    }
}
