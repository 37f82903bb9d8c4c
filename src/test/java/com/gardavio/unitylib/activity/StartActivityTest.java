/*
 * Checks the launcher screen against a local API server from ServerRule. It covers the pager and
 * its dots, the tip shown only once, the anonymous account made on a first start, the network
 * failure dialog, and where each page and button leads. Storage write permission is granted before
 * each test, and Config.debugMode is reset after each, since one test switches it on. Config
 * values persist across start() calls within a test, which the tip and single-account checks rely
 * on. waitFor idles the main looper while polling, so server replies posted back to the main
 * thread take effect.
 */
package com.gardavio.unitylib.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.gardavio.unitylib.R;
import com.gardavio.unitylib.ServerRule;
import com.gardavio.unitylib.helper.Config;
import com.gardavio.unitylib.view.MenuDialog;

import java.io.File;
import java.security.Permission;
import java.util.function.BooleanSupplier;

import example.server.ApiServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StartActivityTest {
    /**
     * The rule wraps each test; its server field is the ApiServer whose accounts and stop() the
     * tests use.
     */
    @Rule
    public ServerRule server = new ServerRule();

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void grantStorage() {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @After
    public void resetStatics() {
        // debugMode is a static switch, so without this reset the debug branch of the button test
        // would affect later tests.
        Config.debugMode = false;
    }

    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Idles first, then sleeps: at most 500 rounds, about 10 s, with no failure if the
        // condition never holds. The final idle runs whatever arrived during the last sleep.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        ShadowLooper.idleMainLooper();
    }

    private StartActivity start() {
        // setup() brings the activity through create, start and resume, so any request onCreate
        // starts is already under way.
        return Robolectric.buildActivity(StartActivity.class).setup().get();
    }

    @Test
    public void appStartsWithItsPagerDotsAndAFirstRunTip() {
        // MainApplication.onCreate ran before the launcher, and getInstance is that application.
        assertTrue(app == com.gardavio.unitylib.MainApplication.getInstance());
        // Before any screen starts, the application has already filled Config and made the wepano
        // folder on external storage.
        assertFalse(Config.getInstance().getString("leanCloudId").isEmpty());
        assertTrue(new File(Environment.getExternalStorageDirectory(), "wepano").isDirectory());

        StartActivity activity = start();
        ViewPager pager = (ViewPager) activity.findViewById(R.id.start_view_pager);
        // Five pages, the tip visible on a first start, and dot 0 as the selected one.
        assertEquals(5, pager.getAdapter().getCount());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.start_tip).getVisibility());
        assertEquals(R.drawable.dot_click, dot(activity, R.id.start_dot_0));

        // Changing page moves the selected drawable to that page's dot and puts the plain one back
        // on dot 0.
        pager.setCurrentItem(3);
        assertEquals(R.drawable.dot_click, dot(activity, R.id.start_dot_3));
        assertEquals(R.drawable.dot, dot(activity, R.id.start_dot_0));

        activity.findViewById(R.id.start_tip).performClick();
        assertEquals(View.GONE, activity.findViewById(R.id.start_tip).getVisibility());
        // A second start() in the same test reads the stored state, so its tip stays hidden.
        assertEquals("shown once", View.GONE, start().findViewById(R.id.start_tip).getVisibility());
    }

    private static int dot(StartActivity activity, int id) {
        // Compares the resource id each drawable was created from, since the drawables themselves
        // can't be compared directly.
        return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void firstStartRegistersAnAnonymousAccountAndFetchesItsName() throws Exception {
        start();
        // The name arrives only after registration and a later fetch, both off the main thread,
        // hence the wait.
        waitFor(() -> !Config.getInstance().getString("userName").isEmpty());

        assertEquals(1, server.server.accounts().size());
        ApiServer.Account account = server.server.accounts().get(0);
        assertEquals(account.token, Config.getInstance().getString("token"));
        assertEquals(account.password, Config.getInstance().getString("tempPwd"));
        assertEquals(account.name, Config.getInstance().getString("userName"));

        // Clearing only the name makes the next start fetch it again. The single account
        // afterwards shows the stored token was reused and no second registration was made.
        Config.getInstance().putString("userName", "");
        start();
        waitFor(() -> !Config.getInstance().getString("userName").isEmpty());
        assertEquals("no second account", 1, server.server.accounts().size());
    }

    @Test
    public void aFailedRegistrationShowsTheNetworkDialog() throws Exception {
        // With the server down, registration fails and the screen shows an AlertDialog instead.
        server.server.stop();
        StartActivity activity = start();
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("网络异常，请重启应用。", shadowOf(dialog).getMessage().toString());
        // Confirming the dialog finishes the launcher.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void pageTapsOpenThePagesOfTheirUrls() {
        StartActivity activity = start();
        ViewPager pager = (ViewPager) activity.findViewById(R.id.start_view_pager);

        // Child 0 is clicked after each page change. The targets differ by page: page 0 opens the
        // FAQ in TBSActivity with system open on, page 4 a share page with it off, and page 1 the
        // video screen.
        pager.getChildAt(0).performClick();
        Intent faq = shadowOf(activity).getNextStartedActivity();
        assertEquals(TBSActivity.class.getName(), faq.getComponent().getClassName());
        assertEquals("https://static.panorama.example/dist/static/faq/index.html", faq.getStringExtra("url"));
        assertTrue(faq.getBooleanExtra(TBSActivity.UseSystemOpen, false));

        pager.setCurrentItem(4);
        pager.getChildAt(0).performClick();
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals("http://share.panorama.example/598d25f69f10c1050c28270d/", share.getStringExtra("url"));
        assertFalse(share.getBooleanExtra(TBSActivity.UseSystemOpen, false));

        pager.setCurrentItem(1);
        pager.getChildAt(0).performClick();
        assertEquals(VideoActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void buttonsOpenTheAlbumTheMenuAndWeiboAndBackTwiceExits() {
        StartActivity activity = start();
        activity.findViewById(R.id.start_import).performClick();
        assertEquals(AlbumActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        activity.findViewById(R.id.start_menu).performClick();
        assertTrue(ShadowDialog.getLatestDialog() instanceof MenuDialog);

        // No Weibo app: the same intent goes to the web page.
        shadowOf(app).checkActivities(true);
        Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("http://weibo.com/example_panorama"));
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(web, new ResolveInfo());
        activity.findViewById(R.id.start_weibo).performClick();
        assertEquals(web.getData(), shadowOf(activity).getNextStartedActivity().getData());
        // With debugMode on, the same button opens the QR scanner instead.
        Config.debugMode = true;
        activity.findViewById(R.id.start_weibo).performClick();
        assertEquals(ZXingActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // The first back press only shows the press-again toast and leaves the screen open.
        activity.onBackPressed();
        assertEquals(activity.getString(R.string.double_click_close_text), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        SecurityManager previous = System.getSecurityManager();
        // The manager allows everything except exit, which it turns into a SecurityException
        // carrying the status, so System.exit can be seen without ending the JVM. The previous
        // manager comes back in finally.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            activity.onBackPressed();
            // Reached only if the second press returned without calling exit.
            throw new AssertionError("a second back within 2 s exits");
        } catch (SecurityException exit) {
            assertEquals("exit 0", exit.getMessage());
        } finally {
            System.setSecurityManager(previous);
        }
    }

    @Test
    public void menuEntriesFollowTheLoginState() {
        StartActivity activity = start();
        MenuDialog menu = new MenuDialog(activity);
        menu.show();
        // The shop entry is not open yet and only shows a toast. Tip opens MessageActivity,
        // history opens AlbumActivity with page 2, and the picture opens LoginActivity while
        // logged out.
        menu.findViewById(R.id.menu_shop).performClick();
        assertEquals("暂未开放", ShadowToast.getTextOfLatestToast());
        menu.findViewById(R.id.menu_tip).performClick();
        assertEquals(MessageActivity.class.getName(), nextStarted().getComponent().getClassName());
        // A new dialog that is never shown still has its views, so clicks on them work.
        new MenuDialog(activity).findViewById(R.id.menu_history).performClick();
        Intent history = nextStarted();
        assertEquals(AlbumActivity.class.getName(), history.getComponent().getClassName());
        assertEquals(2, history.getIntExtra("page", 0));
        new MenuDialog(activity).findViewById(R.id.menu_img).performClick();
        assertEquals(LoginActivity.class.getName(), nextStarted().getComponent().getClassName());

        // Once the login state and a name are stored, a fresh dialog shows that name, and tapping
        // it opens MineActivity.
        Config.getInstance().putBoolean("isLogin", true);
        Config.getInstance().putString("userName", "全景达人");
        menu = new MenuDialog(activity);
        TextView name = menu.findViewById(R.id.menu_name);
        assertEquals("全景达人", name.getText().toString());
        name.performClick();
        assertEquals(MineActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    private Intent nextStarted() {
        // The menu's starts are read from the application's shadow, not the activity's.
        return shadowOf(app).getNextStartedActivity();
    }
}
