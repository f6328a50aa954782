package base;

import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import com.eurosofttech.kingscars.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import base.signup.LoginMember;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Account (business) login: LoginMember with SOAP GetWebAccountDetails. */
@RunWith(RobolectricTestRunner.class)
public class AccountLoginTest {

    @Before
    public void setUp() throws Exception {
        AppHost.startStandIns();
    }

    @Test
    public void accountLoginShowsTheCompany() {
        LoginMember member = AppHost.launch(LoginMember.class);
        AppHost.type(member, R.id.edEmail, "ACC100");
        AppHost.type(member, R.id.edLoginId, "manager");
        AppHost.type(member, R.id.edSetPassword, "secret1");
        AppHost.click(member, R.id.login);

        View loggedIn = member.findViewById(R.id.loggedinlyt);
        // The login finishes asynchronously, so the looper is run until the logged-in layout
        // shows, for up to 30 seconds.
        assertTrue(AppHost.idleUntil(() -> loggedIn.getVisibility() == View.VISIBLE, 30000));
        assertEquals("Example Trading Ltd", ((TextView) member.findViewById(R.id.accname)).getText().toString());
        assertTrue(PreferenceManager.getDefaultSharedPreferences(AppHost.app()).getBoolean("IsMemberUserlogin", false));
    }

    @Test
    public void emptyLoginIdIsAskedFor() {
        int calls = AppHost.dispatch.calls().size();
        LoginMember member = AppHost.launch(LoginMember.class);
        AppHost.type(member, R.id.edEmail, "ACC100");
        AppHost.type(member, R.id.edSetPassword, "secret1");
        AppHost.click(member, R.id.login);

        assertEquals("Please Write Login id", AppHost.latestToast());
        assertEquals(calls, AppHost.dispatch.calls().size());
    }

    @Test
    public void unreadableReplyShowsLoginFailed() {
        // Only the next GetWebAccountDetails reply is replaced, with text that is not JSON, to
        // reach the failure path.
        AppHost.dispatch.editNext("GetWebAccountDetails", r -> "no json");
        LoginMember member = AppHost.launch(LoginMember.class);
        AppHost.type(member, R.id.edEmail, "ACC100");
        AppHost.type(member, R.id.edLoginId, "manager");
        AppHost.type(member, R.id.edSetPassword, "secret1");
        AppHost.click(member, R.id.login);

        assertTrue(AppHost.idleUntil(() -> "Login Failed!".equals(AppHost.latestToast()), 30000));
    }
}
