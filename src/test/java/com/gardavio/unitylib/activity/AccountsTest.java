package com.gardavio.unitylib.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.gardavio.unitylib.R;
import com.gardavio.unitylib.ServerRule;
import com.gardavio.unitylib.helper.AppUpdater;
import com.gardavio.unitylib.helper.Config;
import com.gardavio.unitylib.view.MenuDialog;
import com.soundcloud.android.crop.CropImageActivity;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import example.server.ApiServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** The account screens against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AccountsTest {
    /**
     * A new server and base URL for each test, so account lists and sent codes start empty every
     * time.
     */
    @Rule
    public ServerRule server = new ServerRule();

    @Test
    public void loginChecksItsInputTranslatesErrorsAndSignsIn() throws Exception {
        // signUp leaves a registered account and a token; clearing isLogin puts the app back to
        // needing a sign-in while the account stays on the server.
        signUp("13800000001", "secret1");
        Config.getInstance().putBoolean("isLogin", false);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // The two links only start screens; getNextStartedActivity consumes each intent so the
        // next check sees the next start.
        click(login, R.id.actionbar_btn);
        assertStarted(RegistActivity.class, shadowOf(login).getNextStartedActivity());
        click(login, R.id.login_forget_pwd);
        assertStarted(ForgetPwdActivity.class, shadowOf(login).getNextStartedActivity());

        // Empty fields are caught on the device in this order, phone then password, so these
        // toasts are already set when click returns and no await is needed.
        click(login, R.id.login_btn);
        assertEquals("请输入手机号", ShadowToast.getTextOfLatestToast());
        type(login, R.id.login_phone, "13800000009");
        click(login, R.id.login_btn);
        assertEquals("请输入密码", ShadowToast.getTextOfLatestToast());
        type(login, R.id.login_pwd, "secret1");
        click(login, R.id.login_btn);
        // Server errors arrive later from the HTTP worker and share one fixed prefix, so these
        // checks wait; a wrong password leaves isLogin false.
        awaitToast("异常：请求的用户不存在");
        type(login, R.id.login_phone, "13800000001");
        type(login, R.id.login_pwd, "secret2");
        click(login, R.id.login_btn);
        awaitToast("异常：您输入的密码不正确");
        assertFalse(Config.getInstance().getBoolean("isLogin"));

        type(login, R.id.login_pwd, "secret1");
        click(login, R.id.login_btn);
        // The right password opens StartActivity with isUpdateInfo set, finishes the login screen,
        // sets isLogin and stores the token the server gave account 0.
        Intent start = awaitStarted(login);
        assertStarted(StartActivity.class, start);
        assertTrue(start.getBooleanExtra("isUpdateInfo", false));
        assertEquals("登录成功", ShadowToast.getTextOfLatestToast());
        assertTrue(login.isFinishing());
        assertTrue(Config.getInstance().getBoolean("isLogin"));
        assertEquals(server.server.accounts().get(0).token, Config.getInstance().getString("token"));
    }

    @Test
    public void registerChecksItsInputAndRefusesATakenPhone() throws Exception {
        // The server's record holds the phone and password as typed, and the app keeps that
        // account's token.
        signUp("13800000001", "secret1");
        ApiServer.Account account = server.server.accounts().get(0);
        assertEquals("13800000001", account.mobile);
        assertEquals("secret1", account.password);
        assertEquals(account.token, Config.getInstance().getString("token"));

        // A fresh anonymous token, so the register screen runs with no one signed in.
        anonymous();
        RegistActivity regist = Robolectric.buildActivity(RegistActivity.class).setup().get();
        // Checks run in this order: the agreement, then a 10-digit phone is refused, then a
        // 5-character password, while 6 characters pass on to the server, which refuses the phone
        // registered above.
        click(regist, R.id.regist_submit);
        assertEquals("请先阅读并同意用户协议", ShadowToast.getTextOfLatestToast());
        click(regist, R.id.regist_agree);
        type(regist, R.id.regist_phone, "1380000000");
        click(regist, R.id.regist_submit);
        assertEquals("手机号格式不正确", ShadowToast.getTextOfLatestToast());
        type(regist, R.id.regist_phone, "13800000001");
        type(regist, R.id.regist_pwd, "12345");
        click(regist, R.id.regist_submit);
        assertEquals("密码长度请在 6 到 20 位之间", ShadowToast.getTextOfLatestToast());
        type(regist, R.id.regist_pwd, "123456");
        click(regist, R.id.regist_submit);
        awaitToast("异常：您输入的手机已被注册");
    }

    @Test
    public void verifyCountsDownResendsAndTakesTheLatestCode() throws Exception {
        anonymous();
        // In register mode the password field is GONE and the tip names the phone the code went
        // to.
        VerifyActivity verify = register("13800000002", "secret2");
        assertEquals(View.GONE, verify.findViewById(R.id.verify_pwd).getVisibility());
        assertTrue(((TextView) verify.findViewById(R.id.verify_tip)).getText().toString().contains("13800000002"));
        TextView time = (TextView) verify.findViewById(R.id.verify_time);
        // Matching 5 and one more digit means between 50 and 59 seconds remain, so the countdown
        // is already ticking; the label is not clickable while it runs.
        await(() -> time.getText().toString().matches("5\\d秒"));
        assertFalse(time.isClickable());

        // The first code is kept to prove below that a resend replaces it.
        String first = server.server.smsTo("13800000002");
        // Setting 1 leaves a single tick, so the label reaches its clickable final text within
        // about a second instead of a minute.
        countdown(verify, 1); // the last second of the minute
        await(() -> time.getText().toString().equals("重新发送"));
        assertTrue(time.isClickable());
        time.performClick();
        // Clicking resends and restarts the countdown; the server's latest code for the phone now
        // differs from the first.
        await(() -> !time.isClickable()); // counting down again
        assertFalse(first.equals(server.server.smsTo("13800000002")));

        // The older code is refused; only the latest one succeeds.
        type(verify, R.id.verify_code, first);
        click(verify, R.id.verify_submit);
        awaitToast("异常：您输入的验证码不正确");
        type(verify, R.id.verify_code, server.server.smsTo("13800000002"));
        click(verify, R.id.verify_submit);
        // Index 0 is both the account anonymous() created and the one now carrying the phone, so
        // registering fills in the account the app already held.
        assertStarted(MineActivity.class, awaitStarted(verify));
        assertEquals("注册成功", ShadowToast.getTextOfLatestToast());
        assertEquals("13800000002", server.server.accounts().get(0).mobile);
        assertEquals(server.server.accounts().get(0).token, Config.getInstance().getString("token"));
        assertSignedInAs(verify, server.server.accounts().get(0).name);
        // Set to zero once the checks are done, as in every test here that leaves a VerifyActivity
        // behind.
        countdown(verify, 0);
    }

    @Test
    public void forgotPasswordSendsACodeAndResetsThePassword() throws Exception {
        // After signUp, anonymous() adds a second account at index 1, and the wait lasts until its
        // name is the one in Config.
        signUp("13800000003", "secret3");
        // Logged out: the app holds a fresh anonymous account under its own name.
        anonymous();
        await(() -> server.server.accounts().get(1).name.equals(Config.getInstance().getString("userName")));
        ForgetPwdActivity forget = Robolectric.buildActivity(ForgetPwdActivity.class).setup().get();
        // A 7-digit phone is refused on the device, an unknown 11-digit one by the server, and a
        // registered one opens VerifyActivity in reset mode.
        type(forget, R.id.forget_phone, "1380000");
        click(forget, R.id.forget_submit);
        assertEquals("手机号格式不正确", ShadowToast.getTextOfLatestToast());
        type(forget, R.id.forget_phone, "13800000009");
        click(forget, R.id.forget_submit);
        awaitToast("异常：请求的用户不存在");
        type(forget, R.id.forget_phone, "13800000003");
        click(forget, R.id.forget_submit);
        Intent intent = awaitStarted(forget);
        assertEquals(VerifyActivity.ForgetPwdType, intent.getIntExtra("type", -1));

        // Built from the received intent, so VerifyActivity reads the reset type: the title
        // changes and the new-password field is VISIBLE, unlike register mode.
        VerifyActivity verify = Robolectric.buildActivity(VerifyActivity.class, intent).setup().get();
        assertEquals("忘记密码", ((TextView) verify.findViewById(R.id.actionbar_title)).getText().toString());
        assertEquals(View.VISIBLE, verify.findViewById(R.id.verify_pwd).getVisibility());
        type(verify, R.id.verify_code, server.server.smsTo("13800000003"));
        type(verify, R.id.verify_pwd, "newpass3");
        click(verify, R.id.verify_submit);
        assertStarted(MineActivity.class, awaitStarted(verify));
        // The reset changes account 0's password and signs the app in with account 0's token.
        assertEquals("newpass3", server.server.accounts().get(0).password);
        assertEquals(server.server.accounts().get(0).token, Config.getInstance().getString("token"));
        assertSignedInAs(verify, server.server.accounts().get(0).name);
        countdown(verify, 0);
    }

    @Test
    public void mineShowsTheNameRenamesOpensEntriesAndCrops() throws Exception {
        anonymous();
        // Only the local name changes here; the server's account 0 keeps its own name until the
        // rename goes through.
        Config.getInstance().putString("userName", "用户1000");
        MineActivity mine = Robolectric.buildActivity(MineActivity.class).setup().get();
        TextView name = (TextView) mine.findViewById(R.id.mine_name);
        assertEquals("用户1000", name.getText().toString());

        // Three renames in a row; the wait and checks cover only the last, which must reach both
        // the server and Config.
        rename(mine, "ab"); // under 3 characters: nothing is sent
        rename(mine, "一二三四五六七八九");
        rename(mine, "新的名字");
        await(() -> name.getText().toString().equals("新的名字"));
        assertEquals("新的名字", server.server.accounts().get(0).name);
        assertEquals("新的名字", Config.getInstance().getString("userName"));

        // Recharge only shows a toast; the four other entries are paired by index with the screen
        // each must start.
        click(mine, R.id.mine_recharge);
        assertEquals("暂未开放", ShadowToast.getTextOfLatestToast());
        int[] entries = {R.id.mine_production, R.id.mine_msg, R.id.mine_feedback, R.id.mine_setting};
        Class<?>[] screens = {ManageActivity.class, MessageActivity.class, FeedbackActivity.class, SettingActivity.class};
        for (int i = 0; i < entries.length; i++) {
            click(mine, entries[i]);
            assertStarted(screens[i], shadowOf(mine).getNextStartedActivity());
        }

        Uri picked = Uri.parse("content://media/external/images/media/7");
        // 9162 is the request code whose result the screen handles: a cancel starts nothing, while
        // an OK result starts the crop screen on the picked URI with its output at head.jpg in the
        // cache folder.
        mine.onActivityResult(9162, Activity.RESULT_CANCELED, null);
        assertNull(shadowOf(mine).getNextStartedActivity());
        mine.onActivityResult(9162, Activity.RESULT_OK, new Intent().setData(picked));
        Intent crop = shadowOf(mine).getNextStartedActivity();
        assertStarted(CropImageActivity.class, crop);
        assertEquals(picked, crop.getData());
        assertTrue(((Uri) crop.getParcelableExtra("output")).getPath().endsWith("/cache/head.jpg"));
    }

    @Test
    public void settingsShowTheChannelTurnBetaOnTheThirdTapAndLogOut() throws Exception {
        // Signed-in state is written straight into Config so the settings screen starts with a
        // name and a token.
        Config config = Config.getInstance();
        config.putBoolean("isLogin", true);
        config.putString("userName", "用户1000");
        config.putString("token", "t");
        SettingActivity setting = Robolectric.buildActivity(SettingActivity.class).setup().get();
        TextView version = (TextView) setting.findViewById(R.id.setting_version);
        assertEquals("V2 标准版", version.getText().toString());
        // Two taps leave the label alone; the third shows a toast, changes the label text and
        // moves AppUpdater to the beta channel.
        click(setting, R.id.setting_version);
        click(setting, R.id.setting_version);
        assertEquals("V2 标准版", version.getText().toString());
        click(setting, R.id.setting_version);
        assertEquals("进入测试模式", ShadowToast.getTextOfLatestToast());
        assertEquals("V2 测试版", version.getText().toString());
        assertEquals("beta", AppUpdater.getChannel());

        // Logging out clears isLogin and empties userName, token and authCode: joined they give an
        // empty string only if all three are empty, since a null would add the text null.
        // StartActivity then opens with isUpdateInfo and the settings screen finishes.
        click(setting, R.id.setting_exit);
        assertFalse(config.getBoolean("isLogin"));
        assertEquals("", config.getString("userName") + config.getString("token") + config.getString("authCode"));
        Intent start = shadowOf(setting).getNextStartedActivity();
        assertStarted(StartActivity.class, start);
        assertTrue(start.getBooleanExtra("isUpdateInfo", false));
        assertTrue(setting.isFinishing());
    }

    // Polls the main looper while the HTTP call runs on its worker.
    static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(ShadowToast.getTextOfLatestToast(), done.getAsBoolean());
    }

    static void awaitToast(String text) throws InterruptedException {
        await(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    static Intent awaitStarted(Activity activity) throws InterruptedException {
        // Peeking waits without consuming; the final get then removes that intent so later checks
        // see the next one.
        await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    static void assertStarted(Class<?> screen, Intent intent) {
        // Compares class names, since the intent carries the target only as a component name.
        assertEquals(screen.getName(), intent.getComponent().getClassName());
    }

    static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /**
     * Idling after the click runs work the click posted to the main thread, so local checks can
     * read the toast right away.
     */
    static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** A first start registers an anonymous account. */
    static void anonymous() throws InterruptedException {
        Config.getInstance().putString("token", "");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Robolectric.buildActivity(StartActivity.class).setup();
        await(() -> !Config.getInstance().getString("token").isEmpty());
    }

    /** Fills in RegistActivity and opens the VerifyActivity it asks for. */
    private VerifyActivity register(String phone, String password) throws InterruptedException {
        RegistActivity regist = Robolectric.buildActivity(RegistActivity.class).setup().get();
        click(regist, R.id.regist_agree);
        type(regist, R.id.regist_phone, phone);
        type(regist, R.id.regist_pwd, password);
        click(regist, R.id.regist_submit);
        Intent intent = awaitStarted(regist);
        assertEquals(VerifyActivity.RegistType, intent.getIntExtra("type", -1));
        assertTrue(regist.isFinishing());
        return Robolectric.buildActivity(VerifyActivity.class, intent).setup().get();
    }

    /** Registers a phone: RegistActivity, then the code the server sent typed into VerifyActivity. */
    private void signUp(String phone, String password) throws Exception {
        anonymous();
        VerifyActivity verify = register(phone, password);
        type(verify, R.id.verify_code, server.server.smsTo(phone));
        click(verify, R.id.verify_submit);
        assertStarted(MineActivity.class, awaitStarted(verify));
        assertStarted(StartActivity.class, shadowOf(verify).getNextStartedActivity());
        countdown(verify, 0);
    }

    /** Signed in: the launcher VerifyActivity opens fetches the name, its menu shows it and opens 我的. */
    private static void assertSignedInAs(VerifyActivity verify, String name) throws Exception {
        Intent start = shadowOf(verify).getNextStartedActivity();
        assertStarted(StartActivity.class, start);
        StartActivity launcher = Robolectric.buildActivity(StartActivity.class, start).setup().get();
        await(() -> name.equals(Config.getInstance().getString("userName")));
        TextView menuName = new MenuDialog(launcher).findViewById(R.id.menu_name);
        assertEquals(name, menuName.getText().toString());
        menuName.performClick();
        assertStarted(MineActivity.class, shadowOf(launcher).getNextStartedActivity());
    }

    /** Sets the seconds VerifyActivity's countdown has left: its thread really sleeps a second a tick. */
    private static void countdown(VerifyActivity verify, int seconds) throws Exception {
        // Pending main-thread work runs first, then the private countdown field is written through
        // reflection.
        ShadowLooper.idleMainLooper();
        Field field = VerifyActivity.class.getDeclaredField("countdown");
        field.setAccessible(true);
        field.setInt(verify, seconds);
    }

    /**
     * Opens the name dialog by tapping the name, types into its field and presses the positive
     * button; idling then runs what that button posted.
     */
    private static void rename(MineActivity mine, String name) {
        click(mine, R.id.mine_name);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.change_name)).setText(name);
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }
}
