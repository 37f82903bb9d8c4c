/*
 * Signs in anonymously, adds projects straight into the ApiServer run by ServerRule, and drives
 * ManageActivity, ProjectActivity and the album's cloud page, reading each project's state back
 * with statusOf. The status numbers the assertions rely on are 0 after choosing public, 1 after
 * private and 2 for a deleted project. Waits use AccountsTest's await and awaitToast, and scrolls
 * are settled by idling the main looper. Results from a closing project page are handed back to
 * the screen that opened it with receiveResult.
 */
package com.gardavio.unitylib.activity;

import static com.gardavio.unitylib.activity.AccountsTest.anonymous;
import static com.gardavio.unitylib.activity.AccountsTest.assertStarted;
import static com.gardavio.unitylib.activity.AccountsTest.await;
import static com.gardavio.unitylib.activity.AccountsTest.awaitToast;
import static com.gardavio.unitylib.activity.AccountsTest.click;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.webkit.WebView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.gardavio.unitylib.R;
import com.gardavio.unitylib.ServerRule;
import com.gardavio.unitylib.helper.Config;
import com.gardavio.unitylib.net.ApiService;
import com.gardavio.unitylib.unity.WepanoHandler;
import com.gardavio.unitylib.unity.WepanoProxy;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import example.server.ApiServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** The cloud projects against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CloudProjectsTest {
    /**
     * server.server is the ApiServer that the assertions query and change.
     */
    @Rule
    public ServerRule server = new ServerRule();

    @Test
    public void manageListsTenAtATimeAndLoadsMoreAtTheEnd() throws Exception {
        ApiServer.Account account = signedIn();
        // With no projects yet the list screen reports that there are none.
        Robolectric.buildActivity(ManageActivity.class).setup();
        awaitToast("您还没有项目");

        // Added with status 2, as deleted; it must never be listed and must keep that status.
        String deleted = server.server.addProject(account, "已删除", "", "", 2);
        for (int i = 0; i < 12; i++) {
            // Alternating status 0 and 1, so public and private projects are both listed: 12 in
            // all, shown 10 per page.
            server.server.addProject(account, "作品" + i, "简介", "http://static.example/p" + i + ".jpg", i % 2);
        }
        ManageActivity manage = Robolectric.buildActivity(ManageActivity.class).setup().get();
        RecyclerView list = (RecyclerView) manage.findViewById(R.id.manage_recycler);
        // The first page holds 10, starting with the first project added.
        await(() -> list.getAdapter().getItemCount() == 10);
        assertEquals("作品0", title(list, 0));
        // A load-more that fails loses no page: the next one asks for it again.
        ApiService.baseUrl = "http://127.0.0.1:9";
        scrollToEnd(list);
        awaitToast("服务器异常");
        // Restores the server; scrolling back to the top lets the next scroll reach the end afresh
        // and ask for the second page again.
        ApiService.baseUrl = server.server.url();
        title(list, 0);
        scrollToEnd(list);
        // The second page adds the remaining 2.
        await(() -> list.getAdapter().getItemCount() == 12);
        scrollToEnd(list);
        // A further scroll finds nothing more, and the count stays 12.
        awaitToast("没有更多项目了");
        assertEquals("作品11", title(list, 11));
        assertEquals(12, list.getAdapter().getItemCount());
        assertEquals(2, server.server.statusOf(account, deleted));
    }

    @Test
    public void projectPageSetsVisibilitySharesOnlyPublicAndDeletes() throws Exception {
        ApiServer.Account account = signedIn();
        String id = server.server.addProject(account, "我的作品", "一段简介", "http://static.example/p.jpg", 0);
        ManageActivity manage = Robolectric.buildActivity(ManageActivity.class).setup().get();
        RecyclerView list = (RecyclerView) manage.findViewById(R.id.manage_recycler);
        await(() -> list.getAdapter().getItemCount() == 1);
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        // The project page is opened for result with request code 111.
        ShadowActivity.IntentForResult open = shadowOf(manage).getNextStartedActivityForResult();
        assertEquals(111, open.requestCode);

        ProjectActivity project = Robolectric.buildActivity(ProjectActivity.class, open.intent).setup().get();
        assertEquals("我的作品", ((TextView) project.findViewById(R.id.actionbar_title)).getText().toString());
        WebView web = (WebView) project.findViewById(R.id.tbs_webview);
        // The page loads the project's URL with the stored token and auth code sent as headers.
        assertEquals("http://api.example/" + id + "/", shadowOf(web).getLastLoadedUrl());
        Map<String, String> headers = shadowOf(web).getLastAdditionalHttpHeaders();
        assertEquals(Config.getInstance().getString("token"), headers.get("x-API-Token"));
        assertEquals(Config.getInstance().getString("authCode"), headers.get("x-API-AuthCode"));
        // The menu button toggles the popup: open on the first tap, closed on the second.
        click(project, R.id.project_menu);
        PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(menu.isShowing());
        click(project, R.id.project_menu);
        assertFalse(menu.isShowing());

        // Private sets status 1, and sharing is then refused with a toast.
        visibility(project, menu, R.id.status_private);
        assertEquals(1, server.server.statusOf(account, id));
        menuItem(project, menu, R.id.menu_project_share);
        assertEquals("私密项目不能分享，请在【访问权限】处修改。", ShadowToast.getTextOfLatestToast());
        visibility(project, menu, R.id.status_public);
        assertEquals(0, server.server.statusOf(account, id));
        // Sharing a public project starts a chooser whose wrapped send intent carries title,
        // introduction and URL on three lines.
        menuItem(project, menu, R.id.menu_project_share);
        ShadowDialog.getLatestDialog().findViewById(R.id.share_weixin).performClick();
        Intent send = shadowOf(project).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("我的作品\n一段简介\nhttp://api.example/" + id + "/", send.getStringExtra(Intent.EXTRA_TEXT));

        // Deleting after confirmation sets status 2 and finishes with result code 10086, and that
        // result removes the row from the list.
        menuItem(project, menu, R.id.menu_project_del);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(project::isFinishing);
        assertEquals("云端作品删除成功！", ShadowToast.getTextOfLatestToast());
        assertEquals(2, server.server.statusOf(account, id));
        assertEquals(10086, shadowOf(project).getResultCode());
        shadowOf(manage).receiveResult(open.intent, 10086, shadowOf(project).getResultIntent());
        assertEquals(0, list.getAdapter().getItemCount());
    }

    @Test
    public void albumCloudPageOpensUnityInChooseModeAndDropsADeletedProject() throws Exception {
        ApiServer.Account account = signedIn();
        String id = server.server.addProject(account, "云端作品", "", "http://static.example/c.jpg", 0);
        List<String> unity = new ArrayList<>();
        // A local record, cleared in finally, so a failed assertion cannot leave the handler
        // installed for the home-mode half below.
        WepanoProxy.setHandler(new WepanoHandler() {
            public void Invoke(String method, String data) {
                unity.add(method + " " + data);
            }

            public void ResultTextures(int t1, int t2, int t3, int t4, boolean flip, int w, int h, int x, int y) {
            }

            public void ResultThumbnail(String path, int texture, boolean flip, int w, int h) {
            }
        });
        try {
            AlbumActivity choose = album(true);
            RecyclerView list = (RecyclerView) choose.findViewById(R.id.manage_recycler);
            list.findViewHolderForAdapterPosition(0).itemView.performClick();
            assertStarted(MainActivity.class, shadowOf(choose).getNextStartedActivity());
            // In choose mode a cloud project goes to Unity as "id|title", and Unity opens.
            assertEquals("[ResultPano [" + id + "|云端作品]]", unity.toString());
        } finally {
            WepanoProxy.clearHandler();
        }

        // Outside choose mode the same tap opens the project page, and result 10086 with the
        // project's id removes it from the list.
        AlbumActivity home = album(false);
        RecyclerView list = (RecyclerView) home.findViewById(R.id.manage_recycler);
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent open = shadowOf(home).getNextStartedActivity();
        assertStarted(ProjectActivity.class, open);
        shadowOf(home).receiveResult(open, 10086, new Intent().putExtra("id", id));
        assertEquals(0, list.getAdapter().getItemCount());
    }

    private ApiServer.Account signedIn() throws InterruptedException {
        anonymous();
        // Uses the first account on the server, which the anonymous sign-in is expected to have
        // created.
        return server.server.accounts().get(0);
    }

    private static AlbumActivity album(boolean choose) throws InterruptedException {
        // Page 2 is the tab holding the cloud list.
        Intent intent = new Intent().putExtra("isFromChoose", choose).putExtra("page", 2);
        AlbumActivity album = Robolectric.buildActivity(AlbumActivity.class, intent).setup().get();
        RecyclerView list = (RecyclerView) album.findViewById(R.id.manage_recycler);
        // Waits for the single project and its bound row, so callers can click it at once.
        await(() -> list.getAdapter().getItemCount() == 1 && list.findViewHolderForAdapterPosition(0) != null);
        return album;
    }

    private static String title(RecyclerView list, int position) {
        // Scroll, then idle, so the row at that position is bound before its title is read; a row
        // off screen has no view holder.
        list.scrollToPosition(position);
        ShadowLooper.idleMainLooper();
        return ((TextView) list.findViewHolderForAdapterPosition(position).itemView
                .findViewById(R.id.file_item_title)).getText().toString();
    }

    /** Flings the grid to its last item and lets it settle, as a user's scroll ends. */
    private static void scrollToEnd(RecyclerView list) {
        // smoothScrollToPosition animates, so two seconds of looper time are run to finish the
        // scroll and let the list react to reaching its end.
        list.smoothScrollToPosition(list.getAdapter().getItemCount() - 1);
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
    }

    private static void menuItem(Activity project, PopupWindow menu, int item) {
        click(project, R.id.project_menu);
        // Items are found in the popup's content view, not the activity, and posted work is run
        // after the click.
        menu.getContentView().findViewById(item).performClick();
        ShadowLooper.idleMainLooper();
    }

    private static void visibility(Activity project, PopupWindow menu, int choice) throws InterruptedException {
        // Counting toasts first lets the wait spot the new one even when its text matches an
        // earlier toast.
        int toasts = ShadowToast.shownToastCount();
        menuItem(project, menu, R.id.menu_project_watch);
        ShadowDialog.getLatestDialog().findViewById(choice).performClick();
        await(() -> ShadowToast.shownToastCount() > toasts);
        assertEquals("作品名称修改成功！", ShadowToast.getTextOfLatestToast());
    }
}
