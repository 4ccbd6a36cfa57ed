/*
 * Drives the login, registration, account-completion and account-settings screens end to end under
 * Robolectric against the in-process Backend. Each test checks both the UI (toasts, field texts,
 * which activity is started next) and the Backend store's accounts and tokens. A test seeds
 * Backend, starts a screen, types and taps through the helpers, and waits with until or
 * awaitStarted, which advance the main looper's clock in 100 ms steps so the app's delayed posts
 * and countdowns run. WeChatApp and WeiboApp answer the third-party sign-ins, and their pending
 * state is reset before each test. Tests that set MainApplication.enabled to false depend on the
 * @After method to set it back, and every read of Backend.store() here holds Backend.LOCK.
 */
package com.calmevel.morespace.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.calmevel.morespace.JobTestBase;
import com.calmevel.morespace.MainApplication;
import com.calmevel.morespace.controller.HomeActivity;
import com.calmevel.morespace.controller.InvitationActivity;
import com.calmevel.morespace.controller.SpaceController;
import com.calmevel.morespace.hub.R;
import com.calmevel.morespace.hub.wxapi.WXEntryActivity;
import com.calmevel.morespace.integration.IntegrationUserActivity;
import com.calmevel.morespace.integration.LandingActivity;
import com.calmevel.morespace.network.response.SessionResponse;
import com.calmevel.morespace.network.response.model.Space;
import com.calmevel.morespace.ui.fragment.home.TopicDetailActivity;
import com.calmevel.morespace.ui.fragment.me.SettingActivity;
import com.calmevel.morespace.ui.function.login.AuthCodeActivity;
import com.calmevel.morespace.ui.function.login.BindMobileActivity;
import com.calmevel.morespace.ui.function.login.LoginMobileActivity;
import com.calmevel.morespace.ui.function.login.MobileSettingActivity;
import com.calmevel.morespace.ui.function.login.ModifyNicknameActivity;
import com.calmevel.morespace.ui.function.login.ResetPwdActivity;
import com.calmevel.morespace.ui.function.login.UserRegisterActivity;
import com.calmevel.morespace.util.FileUtils;
import com.calmevel.morespace.util.UserPreferences;
import com.calmevel.morespace.views.SoleToolbar;
import com.calmevel.morespace.wbapi.WBEntryActivity;
import com.sina.weibo.sdk.standin.WeiboApp;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.standin.WeChatApp;
import com.yalantis.ucrop.UCrop;
import com.yalantis.ucrop.UCropActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import stubs.backend.Backend;
import stubs.backend.Store;

/** LOGIN-1..15: login, registration, account completion and account settings. */
public class LoginJobsTest extends JobTestBase {

    /** WeChat and Weibo have no request pending, as in a new process. */
    @Before
    public void freshSignInApps() {
        // Resetting before every test means WeChatApp.pendingRequest in a test can only return the
        // request made by that test's own tap, not one left over from an earlier test.
        WeChatApp.reset();
        WeiboApp.reset();
    }

    /** LOGIN-12..15 run in the independent flavour: the flag goes back to the hub build's value. */
    @After
    public void restoreFlavour() {
        // This runs after every test, including ones that never touched the flag, so a failed
        // assertion in an independent-flavour test cannot leave later tests running with enabled
        // false.
        MainApplication.enabled = true;
    }

    /** LOGIN-1: the register screen's login menu opens login with phone and password filled in; they sign in. */
    @Test
    public void mobileLogin() {
        // createUser returns the new account id, which is compared at the end with the owner of
        // the token the app saved.
        String uid = Backend.createUser("13800000001", "secret1", "alice");
        UserRegisterActivity register = start(UserRegisterActivity.class);
        type(register, R.id.register_phone_num, "13800000001");
        type(register, R.id.register_phone_pwd, "secret1");
        ((SoleToolbar) register.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_login, 0);
        Activity login = startNext(register);
        assertTrue(login instanceof LoginMobileActivity);
        assertEquals("13800000001", text(login, R.id.login_phone_num));
        assertEquals("secret1", text(login, R.id.login_phone_pwd));
        click(login, R.id.btn_login_submit);
        // awaitStarted returns only once LandingActivity has been requested, so the toast and
        // token checks below run after the sign-in reply has been handled.
        awaitStarted(LandingActivity.class);
        assertEquals(str(R.string.login_success), toast());
        // tokenOwner maps the token saved in UserPreferences to the user id Backend holds for it,
        // which proves the app stored this account's token.
        assertEquals(uid, tokenOwner());
    }

    /** LOGIN-6 (mistakes): a bad phone number or a short password shows its message and sends no code. */
    @Test
    public void registrationRefusesBadPhoneAndShortPassword() {
        UserRegisterActivity register = start(UserRegisterActivity.class);
        // Five digits fail the phone check before the password is considered; the second attempt
        // has a valid phone and a five-character password, so only the length rule can refuse it.
        type(register, R.id.register_phone_num, "12345");
        type(register, R.id.register_phone_pwd, "secret2");
        click(register, R.id.btn_register_submit);
        assertEquals(str(R.string.phone_is_error), toast());
        type(register, R.id.register_phone_num, "13800000002");
        type(register, R.id.register_phone_pwd, "12345");
        click(register, R.id.btn_register_submit);
        assertEquals(str(R.string.pwd_is_less), toast());
        // settle lets any request the two taps could have sent finish before checking that Backend
        // issued no code for the valid number and that no screen was started.
        settle();
        assertNull(Backend.lastSmsCode("13800000002"));
        assertNull(shadowOf(register).getNextStartedActivity());
    }

    /**
     * LOGIN-6, 7, 8: phone and password ask for an SMS code; a wrong code is refused, the issued one
     * opens the nickname step; nickname and avatar register the account and open landing.
     */
    @Test
    public void mobileRegistrationWithCodeNicknameAndAvatar() throws IOException {
        UserRegisterActivity register = start(UserRegisterActivity.class);
        type(register, R.id.register_phone_num, "13800000003");
        type(register, R.id.register_phone_pwd, "secret3");
        click(register, R.id.btn_register_submit);
        // AuthCodeActivity is built from the exact intent the register screen started, so any
        // extras that screen set are present, as in a real launch.
        AuthCodeActivity auth = (AuthCodeActivity) start(AuthCodeActivity.class, awaitStarted(AuthCodeActivity.class));
        // Backend.smsCode looks the code up by phone and purpose; "registration" is the purpose
        // the register submit asks for.
        String code = Backend.smsCode("13800000003", "registration");
        assertNotNull(code);

        // Types a code that cannot match the issued one: if the issued code is 000000 it types
        // 111111, otherwise it types 000000.
        type(auth, R.id.auth_phone_code, code.equals("000000") ? "111111" : "000000");
        click(auth, R.id.btn_auth_submit);
        // The refusal toast appears only after the backend reply is handled, so it is polled with
        // the clock running rather than read once.
        until("wrong code refused", () -> str(R.string.auth_code_fail).equals(toast()));
        type(auth, R.id.auth_phone_code, code);
        click(auth, R.id.btn_auth_submit);
        ModifyNicknameActivity nickname = (ModifyNicknameActivity) start(ModifyNicknameActivity.class,
                awaitStarted(ModifyNicknameActivity.class));

        // The avatar is picked before the nickname is submitted, so the submit has an uploaded
        // image to register; the final check expects the account avatar to contain /uploads/.
        pickAvatar(nickname);
        type(nickname, R.id.nickname_username, "carol");
        click(nickname, R.id.btn_nickname_submit);
        awaitStarted(LandingActivity.class);
        // Reads the store under Backend.LOCK, as every store read in this class does.
        synchronized (Backend.LOCK) {
            Store.Account account = Backend.store().accountByPhone("13800000003");
            assertEquals("carol", account.username);
            assertEquals("secret3", account.password);
            // The avatar string doubles as the failure message, so a wrong value is shown in the
            // report.
            assertTrue(account.avatar, account.avatar.contains("/uploads/"));
            assertEquals(account.id, tokenOwner());
        }
    }

    /** LOGIN-2: WeChat sign-in of a bound account, through the WeChat stand-in and WXEntryActivity. */
    @Test
    public void wechatLogin() {
        // The account is created and bound to the WeChat union id, and WeChatApp is told that
        // code-dave answers with that union id; without the bind, the same code takes the
        // auto-register path tested below.
        String uid = Backend.createUser("13800000004", "secret4", "dave");
        Backend.bindThirdParty(uid, "wechat", "union-dave");
        Backend.registerWechatUser("code-dave", "union-dave", "DaveWx");
        LoginMobileActivity login = start(LoginMobileActivity.class);
        click(login, R.id.login_wx);
        assertEquals(str(R.string.open_wx), toast());
        // The state on the pending SendAuth request identifies the screen that asked; the settings
        // binding test expects SettingActivity there instead.
        assertEquals("LoginHomeActivity", ((SendAuth.Req) WeChatApp.pendingRequest()).state);
        signInWithWechat("code-dave");
        awaitStarted(LandingActivity.class);
        assertEquals(str(R.string.login_success), toast());
        assertEquals(uid, tokenOwner());
    }

    /** LOGIN-3: Weibo sign-in of a bound account from the register screen, through the Weibo stand-in. */
    @Test
    public void weiboLogin() {
        String uid = Backend.createUser("13800000005", "secret5", "erin");
        Backend.bindThirdParty(uid, "weibo", "wb-erin");
        // The account is bound to wb-erin before the register screen opens, so the approved Weibo
        // answer must sign in this existing account rather than register a new one.
        UserRegisterActivity register = start(UserRegisterActivity.class);
        click(register, R.id.login_wb);
        assertEquals(str(R.string.open_wb), toast());
        // The Weibo button starts WBEntryActivity; it is taken from the register screen's started
        // intents and handed to approveWeibo with the uid bound above.
        WBEntryActivity weibo = (WBEntryActivity) startNext(register);
        approveWeibo(weibo, "wb-erin", "Erin");
        awaitStarted(LandingActivity.class);
        assertEquals(str(R.string.login_success), toast());
        assertEquals(uid, tokenOwner());
    }

    /**
     * LOGIN-4, 5, 8: an unbound WeChat account is registered with its WeChat name; without a phone
     * it goes to phone binding (SMS code), then to the nickname step with a password, which binds
     * the phone, renames the account and opens the space's home.
     */
    @Test
    public void wechatAutoRegisterThenBindPhone() {
        // a guest browsing a space
        String owner = Backend.createUser("13899999999", "owner99", "owner");
        // With a space set in SpaceController, the flow is expected to end at HomeActivity with
        // that space in the intent_space extra; the no-space variant ends at LandingActivity.
        Backend.createSpace("chess", "Chess club", "Openings", owner, null);
        SpaceController.getInstance().setSpace(space("chess", "chess"));
        Intent home = wechatSignUpBindPhoneAndName(HomeActivity.class);
        assertEquals("chess", ((Space) home.getSerializableExtra("intent_space")).identifier);
    }

    /** LOGIN-4, 5, 8 with no space open: the phone is bound at the passport and landing opens. */
    @Test
    public void wechatAutoRegisterThenBindPhoneWithNoSpace() {
        // Nothing sets a space here, so the helper waits for LandingActivity as the final screen
        // and ignores its intent.
        wechatSignUpBindPhoneAndName(LandingActivity.class);
    }

    /** LOGIN-4 from the login screen: an unbound WeChat account is registered and goes on to phone binding. */
    @Test
    public void wechatAutoRegisterFromLogin() {
        // Only the first half of the flow is checked from the login screen: the BindMobileActivity
        // intent carries a session whose username is the WeChat name GinaWx.
        Backend.registerWechatUser("code-gina", "union-gina", "GinaWx");
        LoginMobileActivity login = start(LoginMobileActivity.class);
        click(login, R.id.login_wx);
        signInWithWechat("code-gina");
        Intent bind = awaitStarted(BindMobileActivity.class);
        assertEquals("GinaWx", ((SessionResponse) bind.getSerializableExtra("intent_session")).username);
    }

    /** The WeChat sign-up, phone binding and nickname steps; checks the account and the saved session. */
    private Intent wechatSignUpBindPhoneAndName(Class<? extends Activity> end) {
        // end is the activity the nickname submit must start; the returned intent lets callers
        // inspect its extras.
        Backend.registerWechatUser("code-frank", "union-frank", "FrankWx");
        UserRegisterActivity register = start(UserRegisterActivity.class);
        click(register, R.id.login_wx);
        signInWithWechat("code-frank");
        Intent bind = awaitStarted(BindMobileActivity.class);
        String uid;
        synchronized (Backend.LOCK) {
            // The new account is found by its WeChat union id because it has no phone yet; the
            // loop keeps the last match if there are several.
            Store.Account account = null;
            for (Store.Account a : Backend.store().accounts.values()) {
                if ("union-frank".equals(a.wechatUid)) account = a;
            }
            assertNotNull(account);
            assertEquals("FrankWx", account.username);
            assertNull(account.phone);
            // uid is kept to show later that binding the phone reused this account rather than
            // creating another.
            uid = account.id;
        }

        BindMobileActivity bindMobile = (BindMobileActivity) start(BindMobileActivity.class, bind);
        type(bindMobile, R.id.bind_mobile_phone_num, "13800000006");
        click(bindMobile, R.id.bind_mobile_get_auth_code);
        // The button text turning into digits followed by s shows the send succeeded; only after
        // that is the code fetched from Backend.
        until("countdown after the code was sent", () -> text(bindMobile, R.id.bind_mobile_get_auth_code).matches("\\d+s"));
        // bind_mobile is the purpose under which the binding screen's code was issued.
        type(bindMobile, R.id.bind_mobile_auth_code, Backend.smsCode("13800000006", "bind_mobile"));
        click(bindMobile, R.id.bind_mobile_submit);
        ModifyNicknameActivity nickname = (ModifyNicknameActivity) start(ModifyNicknameActivity.class,
                awaitStarted(ModifyNicknameActivity.class));
        // The nickname step starts prefilled with the WeChat name, which is then replaced and
        // given a password.
        assertEquals("FrankWx", ((EditText) nickname.findViewById(R.id.nickname_username)).getText().toString());
        type(nickname, R.id.nickname_username, "frank");
        type(nickname, R.id.nickname_pwd, "secret6");
        click(nickname, R.id.btn_nickname_submit);
        // The checks below run only after end has been requested, which happens after the submit
        // reply is handled.
        Intent next = awaitStarted(end);
        synchronized (Backend.LOCK) {
            Store.Account account = Backend.store().accountByPhone("13800000006");
            // Same id as before binding: the phone and the new name and password land on the
            // WeChat-created account.
            assertEquals(uid, account.id);
            assertEquals("frank", account.username);
            assertEquals("secret6", account.password);
        }
        // The saved session must carry the new name, and the saved token must belong to the same
        // account.
        assertEquals("frank", UserPreferences.getInstance().getSession().username);
        assertEquals(uid, tokenOwner());
        return next;
    }

    /** LOGIN-9: "find password" on login: SMS code for the phone, then a new password; login opens again. */
    @Test
    public void forgottenPasswordIsReset() {
        Backend.createUser("13800000007", "secret7", "gina");
        LoginMobileActivity login = start(LoginMobileActivity.class);
        // The find-password link opens AuthCodeActivity without a phone, so here the phone is
        // typed and the code requested on that screen, unlike registration, where submit requests
        // it.
        click(login, R.id.login_mobile_find_pwd);
        AuthCodeActivity auth = (AuthCodeActivity) startNext(login);
        type(auth, R.id.auth_phone_num, "13800000007");
        click(auth, R.id.auth_get_auth_code);
        // Waits until Backend has a reset_password code for the phone before reading and typing
        // it.
        until("SMS code sent", () -> Backend.smsCode("13800000007", "reset_password") != null);
        type(auth, R.id.auth_phone_code, Backend.smsCode("13800000007", "reset_password"));
        click(auth, R.id.btn_auth_submit);
        ResetPwdActivity reset = (ResetPwdActivity) start(ResetPwdActivity.class, awaitStarted(ResetPwdActivity.class));
        type(reset, R.id.reset_pwd_pwd, "newpass7");
        type(reset, R.id.reset_pwd_pwd_again, "newpass7");
        click(reset, R.id.reset_pwd_submit);
        // A successful reset returns to LoginMobileActivity; the store must then hold the new
        // password.
        awaitStarted(LoginMobileActivity.class);
        assertEquals(str(R.string.reset_pwd_success), toast());
        synchronized (Backend.LOCK) {
            assertEquals("newpass7", Backend.store().accountByPhone("13800000007").password);
        }
    }

    /** LOGIN-10: a valid invitation code typed on the invitation screen opens registration with it. */
    @Test
    public void invitationCodeOpensRegistration() {
        String owner = Backend.createUser("13800000008", "secret8", "hank");
        Backend.createSpace("chess", "Chess club", "Openings", owner, null);
        String code = Backend.createInvitationCode("chess", owner);
        // Setting the space makes the invitation screen check codes against chess, where the real
        // code was created.
        SpaceController.getInstance().setSpace(space("chess", "chess"));
        InvitationActivity invitation = start(InvitationActivity.class);
        // ZZZZZZ was never created, so the info text must become invitation_unavailable; no submit
        // tap is made because the check runs as the text is entered.
        type(invitation, R.id.et_my_invitation, "ZZZZZZ");
        until("unknown code refused", () -> str(R.string.invitation_unavailable).equals(text(invitation, R.id.tv_invitation_info)));
        // Typing the real code alone starts registration, which carries it in intent_invitation
        // while the info text shows invitation_success.
        type(invitation, R.id.et_my_invitation, code);
        Intent register = awaitStarted(UserRegisterActivity.class);
        assertEquals(code, register.getStringExtra("intent_invitation"));
        assertEquals(str(R.string.invitation_success), text(invitation, R.id.tv_invitation_info));
    }

    /** LOGIN-11: a guest tapping a topic's reply field is told to log in and sent to the invitation screen. */
    @Test
    public void guestIsPromptedToSignUp() {
        String owner = Backend.createUser("13800000009", "secret9", "ivan");
        Backend.createSpace("chess", "Chess club", "Openings", owner, null);
        // The space requires invitations, the setting under which the guest is expected to be sent
        // to InvitationActivity instead of a login screen.
        Backend.setInvitationRequired("chess", true);
        String board = Backend.createBoard("chess", "General", "Anything");
        String topic = Backend.createTopic("chess", board, owner, "Sicilian", "<p>1.e4 c5</p>");
        SpaceController.getInstance().setSpace(space("chess", "chess"));
        // The topic screen gets only the topic id; with no sign-in, the reply tap is the guest
        // path under test.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TopicDetailActivity.class);
        intent.putExtra("intent_topic_id", topic);
        TopicDetailActivity detail = start(TopicDetailActivity.class, intent);
        click(detail, R.id.publish_reply);
        assertEquals(str(R.string.no_login), toast());
        awaitStarted(InvitationActivity.class);
        // The topic screen is still the current activity because InvitationActivity was only
        // requested, not built.
        assertTrue(MainApplication.getCurrentActivity() == detail);
    }

    /** LOGIN-12 (enabled false): settings' phone row, change number with an SMS code; the screen shows the new number. */
    @Test
    public void changeBoundPhoneNumber() {
        // independentSignIn sets enabled to false, signs in, and joins the user to chess;
        // restoreFlavour sets the flag back afterwards.
        String uid = independentSignIn("13800000010", "secret10", "jane");
        SettingActivity settings = start(SettingActivity.class);
        // clickText finds the visible title text and taps its nearest ancestor with a click
        // listener, which is the settings row.
        clickText(settings, str(R.string.phone));
        MobileSettingActivity mobile = (MobileSettingActivity) startNext(settings);
        assertEquals("13800000010", text(mobile, R.id.tv_unbind_phone_num));
        click(mobile, R.id.btn_change_phone_num);
        // The change-number tap shows an AlertDialog with its own phone and code fields, read back
        // as the latest dialog.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.bind_phone)).setText("13800000011");
        dialog.findViewById(R.id.bind_phone_code_btn).performClick();
        // The code is fetched only after Backend has issued one for the new number under
        // change_phone_number.
        until("SMS code sent", () -> Backend.smsCode("13800000011", "change_phone_number") != null);
        ((EditText) dialog.findViewById(R.id.bind_phone_code)).setText(Backend.smsCode("13800000011", "change_phone_number"));
        // The dialog's positive button submits the new number and code together.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The mobile screen updates its number only after the reply, so the new text is polled.
        until("new number shown", () -> "13800000011".equals(text(mobile, R.id.tv_unbind_phone_num)));
        assertEquals(str(R.string.success), toast());
        assertEquals("13800000011", account(uid).phone);
    }

    /** LOGIN-13 (enabled false): settings' WeChat row binds through WeChat, then unbinds after confirming. */
    @Test
    public void bindAndUnbindWechat() {
        String uid = independentSignIn("13800000012", "secret12", "kate");
        Backend.registerWechatUser("code-kate", "union-kate", "KateWx");
        SettingActivity settings = start(SettingActivity.class);
        // An unbound row shows the unbind string and a bound one shows the bind string; the waits
        // below detect each change through that text.
        assertEquals(str(R.string.unbind), rowStatus(settings, str(R.string.wechat)));
        clickText(settings, str(R.string.wechat));
        // The WeChat request made from settings carries SettingActivity as its state, unlike
        // LoginHomeActivity on the login screen.
        assertEquals("SettingActivity", ((SendAuth.Req) WeChatApp.pendingRequest()).state);
        signInWithWechat("code-kate");
        until("WeChat bound", () -> str(R.string.bind).equals(rowStatus(settings, str(R.string.wechat))));
        assertEquals(str(R.string.success), toast());
        assertEquals("union-kate", account(uid).wechatUid);

        // A second tap on the now-bound row opens a confirm dialog, and its positive button
        // unbinds.
        clickText(settings, str(R.string.wechat));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        until("WeChat unbound", () -> str(R.string.unbind).equals(rowStatus(settings, str(R.string.wechat))));
        assertNull(account(uid).wechatUid);
    }

    /** LOGIN-14 (enabled false): settings' Weibo row binds through Weibo, then unbinds after confirming. */
    @Test
    public void bindAndUnbindWeibo() {
        String uid = independentSignIn("13800000013", "secret13", "liam");
        SettingActivity settings = start(SettingActivity.class);
        clickText(settings, str(R.string.weibo));
        // The Weibo row starts WBEntryActivity directly, and approveWeibo answers it with the uid
        // that must then be bound.
        WBEntryActivity weibo = (WBEntryActivity) startNext(settings);
        approveWeibo(weibo, "wb-liam", "Liam");
        until("Weibo bound", () -> str(R.string.bind).equals(rowStatus(settings, str(R.string.weibo))));
        assertEquals("wb-liam", account(uid).weiboUid);

        // As with WeChat, tapping a bound row asks for confirmation before unbinding.
        clickText(settings, str(R.string.weibo));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        until("Weibo unbound", () -> str(R.string.unbind).equals(rowStatus(settings, str(R.string.weibo))));
        assertNull(account(uid).weiboUid);
    }

    /** LOGIN-15 (hub): the profile screen's exit row logs out at the passport and restarts landing. */
    @Test
    public void hubLogout() {
        // signIn leaves enabled true, the hub flavour, so logout is reached through the hub
        // profile screen.
        signIn("13800000014", "secret14", "mona");
        // The token is kept before logout so Backend can be checked for its removal afterwards.
        String token = UserPreferences.getInstance().getToken().token;
        IntegrationUserActivity profile = start(IntegrationUserActivity.class);
        RecyclerView rows = (RecyclerView) profile.findViewById(R.id.integration_user_list);
        // The exit row is last in the list; scrolling there and idling lays it out so the text
        // search can find it.
        rows.scrollToPosition(rows.getAdapter().getItemCount() - 1);
        idle();
        clickText(profile, str(R.string.exit_integration));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        awaitStarted(LandingActivity.class);
        // The app clears its saved token, and assertTokenGone waits for Backend to drop it too.
        assertNull(UserPreferences.getInstance().getToken());
        assertTokenGone(token);
    }

    /** LOGIN-15 (enabled false): settings' exit row logs out at the space host and restarts home. */
    @Test
    public void independentLogout() {
        // In the independent flavour, logout goes through the settings exit row and returns to
        // HomeActivity instead of landing.
        independentSignIn("13800000015", "secret15", "nina");
        String token = UserPreferences.getInstance().getToken().token;
        SettingActivity settings = start(SettingActivity.class);
        clickText(settings, str(R.string.exit));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        awaitStarted(HomeActivity.class);
        assertNull(UserPreferences.getInstance().getToken());
        assertTokenGone(token);
    }

    // ---- helpers ----

    /** The independent flavour (enabled false) in the space "chess": signs in at the space's host. */
    private static String independentSignIn(String phone, String password, String username) {
        // The flag is set before signIn so the sign-in already runs in the independent flavour.
        MainApplication.enabled = false;
        String owner = Backend.createUser("13899999999", "owner99", "owner");
        Backend.createSpace("chess", "Chess club", "Openings", owner, null);
        SpaceController.getInstance().setSpace(space("chess", "chess"));
        signIn(phone, password, username);
        // Only the phone is passed in, so the id is looked up; joining after sign-in makes the
        // user a member of chess.
        String uid = Backend.userIdByPhone(phone);
        Backend.joinSpace("chess", uid, null);
        return uid;
    }

    /** WeChat approves the pending sign-in; its answer starts the app's WXEntryActivity. */
    private static void signInWithWechat(String code) {
        // Fails at once with a clear message when the hosts property is missing, instead of timing
        // out in a later wait.
        requireStandInHosts();
        // approveSignIn answers the pending SendAuth request with the code and returns the intent
        // to deliver to the app.
        Intent answer = WeChatApp.approveSignIn(code);
        // The request for WXEntryActivity is drained by awaitStarted, and the activity is then
        // built from WeChatApp's answer instead, so it carries the auth response.
        awaitStarted(WXEntryActivity.class);
        WXEntryActivity entry = Robolectric.buildActivity(WXEntryActivity.class, answer).setup().get();
        // WXEntryActivity is expected to finish as soon as it has passed the response on.
        assertTrue(entry.isFinishing());
    }

    /** The Weibo app answers the SSO screen WBEntryActivity opened with an approved sign-in. */
    private static void approveWeibo(WBEntryActivity weibo, String uid, String name) {
        requireStandInHosts();
        // The next intent WBEntryActivity started must be the Weibo SSO screen named by
        // WeiboApp.SSO_ACTIVITY.
        Intent sso = shadowOf(weibo).getNextStartedActivity();
        assertEquals(WeiboApp.SSO_ACTIVITY, sso.getComponent().getClassName());
        // Returns an OK result built from the uid and name; for uid wb-erin the tokens are
        // token-wb-erin and refresh-wb-erin.
        shadowOf(weibo).receiveResult(sso, Activity.RESULT_OK, WeiboApp.signInResult("token-" + uid, "refresh-" + uid, uid, name));
        // WBEntryActivity must finish once it has handled the SSO result.
        assertTrue(weibo.isFinishing());
    }

    /**
     * The app calls api.weixin.qq.com and api.weibo.com itself: the test JVM must resolve them to
     * the backend stand-in (pom argLine: jdk.net.hosts.file, trust store; see Outside.startTls).
     */
    private static void requireStandInHosts() {
        // Only the property's presence is checked, not which file it names.
        assertNotNull("WeChat/Weibo hosts not pointed at the stand-in", System.getProperty("jdk.net.hosts.file"));
    }

    /** In the picker dialog the user takes "album", picks a photo, and the cropper returns its result. */
    private static void pickAvatar(ModifyNicknameActivity nickname) throws IOException {
        // Tapping the avatar opens a chooser dialog, and the album entry is found by its text in
        // the dialog's decor view.
        click(nickname, R.id.nickname_header);
        Dialog chooser = ShadowDialog.getLatestDialog();
        clickText(chooser.getWindow().getDecorView(), str(R.string.dialog_upload_img_album));
        // The album choice must start an ACTION_PICK intent.
        Intent pick = shadowOf(nickname).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // A real PNG is written to the cache directory and returned as the picker's OK data, as a
        // gallery would return a file URI.
        File photo = new File(FileUtils.getCacheDir(), "picked.png");
        writePng(photo);
        shadowOf(nickname).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        // The pick result makes the screen start UCropActivity with an output URI; a file is
        // written at that path and the same URI is returned as the crop result.
        Intent crop = shadowOf(nickname).getNextStartedActivity();
        assertEquals(UCropActivity.class.getName(), crop.getComponent().getClassName());
        Uri output = crop.getParcelableExtra(UCrop.EXTRA_OUTPUT_URI);
        writePng(new File(output.getPath()));
        shadowOf(nickname).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra(UCrop.EXTRA_OUTPUT_URI, output));
    }

    /** A small photo, as the gallery and the cropper would leave it. */
    private static void writePng(File file) throws IOException {
        // ImageIO writes an 8 by 8 RGB image whose pixels are all zero; only its being a readable
        // PNG matters.
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", file);
    }

    /** Waits, with the main looper's clock running, until some screen starts an activity of the type. */
    private static Intent awaitStarted(Class<? extends Activity> type) {
        // A one-element array lets the lambda pass the matching intent out, because a lambda
        // cannot assign a local variable.
        Intent[] found = new Intent[1];
        until(type.getSimpleName() + " started", () -> {
            Intent next;
            // Drains the application's started-activity queue; intents for other classes or
            // without a component are discarded, so one wait consumes everything started before
            // the match.
            while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
                if (next.getComponent() != null && next.getComponent().getClassName().equals(type.getName())) {
                    found[0] = next;
                    return true;
                }
            }
            return false;
        });
        // found[0] is set whenever the condition returned true; intents started after the match
        // stay queued for the next wait.
        return found[0];
    }

    /** waitFor with the main looper's clock advancing (the app's 250 and 500 ms delays, countdowns). */
    private static void until(String what, BooleanSupplier condition) {
        // Each poll first advances the main looper's clock by 100 ms, so a 250 ms post runs by the
        // third poll and a 500 ms one by the fifth.
        waitFor(what, () -> {
            idleFor(100);
            return condition.getAsBoolean();
        });
    }

    /**
     * Maps the token saved in UserPreferences to the user id Backend stores for it; the result
     * depends on a token having been saved.
     */
    private static String tokenOwner() {
        synchronized (Backend.LOCK) {
            return Backend.store().tokens.get(UserPreferences.getInstance().getToken().token);
        }
    }

    /**
     * Logout reaches Backend through a request, so the token's removal is polled rather than
     * checked once.
     */
    private static void assertTokenGone(String token) {
        until("logout reached the backend", () -> {
            synchronized (Backend.LOCK) {
                return !Backend.store().tokens.containsKey(token);
            }
        });
    }

    /**
     * Looks the account up by id under Backend.LOCK; callers read its fields after the lock is
     * released.
     */
    private static Store.Account account(String uid) {
        synchronized (Backend.LOCK) {
            return Backend.store().accounts.get(uid);
        }
    }

    /** The status text of the settings row with the given title. */
    private static String rowStatus(SettingActivity settings, String title) {
        // Finds the visible title, climbs to its clickable row, and reads that row's
        // my_item_status text.
        View row = clickable(findText(settings.getWindow().getDecorView(), title));
        return ((TextView) row.findViewById(R.id.my_item_status)).getText().toString();
    }

    /** The text of the last toast, once the toasts posted so far are shown. */
    private static String toast() {
        // Idling first runs toast posts still queued, so the toast read is the latest one.
        idle();
        return lastToast();
    }

    private static String str(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private static void click(Activity activity, int id) {
        // performClick returns false when the view has no click listener, so tapping an inert view
        // fails the test.
        assertTrue(activity.findViewById(id).performClick());
    }

    private static void clickText(Activity activity, String text) {
        clickText(activity.getWindow().getDecorView(), text);
    }

    /** Taps the row or button showing the text. */
    private static void clickText(View root, String text) {
        // The tap lands on the first clickable ancestor of the matched text, because a row's title
        // TextView usually has no listener of its own.
        assertTrue(clickable(findText(root, text)).performClick());
    }

    private static View clickable(View view) {
        View v = view;
        // Climbs from the view to its first ancestor with a click listener; reaching a parent that
        // is not a View fails with "no clickable parent".
        while (!v.hasOnClickListeners()) {
            assertTrue("no clickable parent", v.getParent() instanceof View);
            v = (View) v.getParent();
        }
        return v;
    }

    private static View findText(View root, String text) {
        // Depth-first search for the first TextView with exactly this text; only the TextView's
        // own visibility is checked, not its parents'.
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())
                && root.getVisibility() == View.VISIBLE) {
            return root;
        }
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = findText(group.getChildAt(i), text);
                if (found != null) return found;
            }
        }
        // null when no view under root matches.
        return null;
    }
}
