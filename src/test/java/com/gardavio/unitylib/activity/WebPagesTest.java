/*
 * Checks the two web screens and the tutorial video screen with Robolectric's shadow WebView and
 * VideoView. The tests call the installed WebViewClient and listeners directly rather than loading
 * real pages. They cover: the url extra is loaded, a link stays in the same view or goes to
 * another app, the back key steps back, share sends the first address, and the video screen picks
 * its url, retries once on error and closes.
 */
package com.gardavio.unitylib.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.TextView;

import com.gardavio.unitylib.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class WebPagesTest {
    /**
     * Loaded by both web screens; their share checks expect this address even after a link has
     * been followed.
     */
    private static final String PAGE = "http://share.panorama.example/59896aa630301c16ced15ff7/";

    private static Intent page(Class<?> activity) {
        return new Intent(RuntimeEnvironment.getApplication(), activity).putExtra("url", PAGE);
    }

    @Test
    public void tbsPageLoadsWithTheAppAgentAndKeepsLinksInPlace() {
        TBSActivity activity = Robolectric.buildActivity(TBSActivity.class, page(TBSActivity.class)).setup().get();
        WebView web = (WebView) activity.findViewById(R.id.tbs_webview);
        ShadowWebView shadow = shadowOf(web);
        assertEquals(PAGE, shadow.getLastLoadedUrl());
        // The screen adds its own marker to the end of the user agent.
        assertTrue(web.getSettings().getUserAgentString().endsWith(";Wepano/2"));

        // Calling shouldOverrideUrlLoading by hand shows the screen loads the link in the same
        // view.
        shadow.getWebViewClient().shouldOverrideUrlLoading(web, "http://share.panorama.example/next/");
        assertEquals("http://share.panorama.example/next/", shadow.getLastLoadedUrl());
        shadow.getWebViewClient().onPageFinished(web, shadow.getLastLoadedUrl());
        // When a page finishes, the title view takes the web view's title.
        assertEquals(String.valueOf(web.getTitle()), ((TextView) activity.findViewById(R.id.web_title)).getText().toString());

        shadow.setCanGoBack(true);
        // With history available, the back key steps back once and is reported as handled.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(1, shadow.getGoBackInvocations());

        activity.findViewById(R.id.web_share).performClick();
        // Share wraps an ACTION_SEND intent in a chooser, so the inner intent is read from
        // EXTRA_INTENT.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("shares the first address", PAGE, send.getStringExtra(Intent.EXTRA_TEXT));

        activity.findViewById(R.id.web_back).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void tbsPageHandsLinksToOtherAppsWhenAsked() {
        Intent intent = page(TBSActivity.class).putExtra(TBSActivity.UseSystemOpen, true);
        TBSActivity activity = Robolectric.buildActivity(TBSActivity.class, intent).setup().get();
        WebView web = (WebView) activity.findViewById(R.id.tbs_webview);

        // With UseSystemOpen set, the link goes out as ACTION_VIEW and the web view keeps its
        // first page.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "mailto:help@panorama.example");

        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("mailto:help@panorama.example", view.getDataString());
        assertEquals(PAGE, shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void webPageLoadsFollowsLinksGoesBackAndShares() {
        WebActivity activity = Robolectric.buildActivity(WebActivity.class, page(WebActivity.class)).setup().get();
        WebView web = (WebView) activity.findViewById(R.id.web_view);
        ShadowWebView shadow = shadowOf(web);
        assertEquals(PAGE, shadow.getLastLoadedUrl());

        shadow.getWebViewClient().shouldOverrideUrlLoading(web, "http://share.panorama.example/next/");
        assertEquals("http://share.panorama.example/next/", shadow.getLastLoadedUrl());
        shadow.setCanGoBack(true);
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(1, shadow.getGoBackInvocations());

        activity.findViewById(R.id.web_share).performClick();
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(PAGE, send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void videoPlaysTheGivenOrDefaultUrlRetriesOnErrorAndClosesAtTheEnd() {
        // With no url extra, the screen plays its default tutorial video and starts at once.
        VideoActivity byDefault = Robolectric.buildActivity(VideoActivity.class).setup().get();
        ShadowVideoView video = shadowOf((android.widget.VideoView) byDefault.findViewById(R.id.video_view));
        assertEquals("http://static.panoapp.example/tutorial/tutorial.mp4", video.getVideoURIString());
        assertEquals(ShadowVideoView.START, video.getCurrentVideoState());

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VideoActivity.class)
                .putExtra("url", "http://static.panoapp.example/tutorial/minecraftpe.mp4");
        VideoActivity activity = Robolectric.buildActivity(VideoActivity.class, intent).setup().get();
        video = shadowOf((android.widget.VideoView) activity.findViewById(R.id.video_view));
        assertEquals("http://static.panoapp.example/tutorial/minecraftpe.mp4", video.getVideoURIString());

        // The first error shows the toast and restarts playback, leaving the state at START.
        video.getOnErrorListener().onError(null, 1, 0);
        assertEquals(activity.getString(R.string.play_video_err_text), ShadowToast.getTextOfLatestToast());
        assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
        // A second error closes the screen.
        video.getOnErrorListener().onError(null, 1, 0);
        assertTrue(activity.isFinishing());

        // Completion finishes the default screen.
        shadowOf((android.widget.VideoView) byDefault.findViewById(R.id.video_view)).getOnCompletionListener().onCompletion(null);
        assertTrue(byDefault.isFinishing());
    }
}
