/*
 * Robolectric tests run SFLGoogleSignIn's sign-in and sign-out flows against CredentialManager,
 * whose static accounts list decides which device accounts exist. Each test starts signed out with
 * no accounts. signIn starts one flow and blocks until its callback answers, then checks that no
 * second answer follows, and results are compared as the four callback values in order.
 */
package com.cyreno.sflnativeandroidutils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import androidx.credentials.CredentialManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class SFLGoogleSignInTest {
    @Before
    public void startGameSignedOutWithNoAccount() {
        Robolectric.buildActivity(SFLLaunchActivity.class).setup();
        // accounts is static, so it is cleared and the user signed out to keep tests independent.
        CredentialManager.accounts.clear();
        SFLGoogleSignIn.StartGoogleSignOutFlow();
    }

    /** Runs a flow and returns its one answer as {success, email, token, message}. */
    private List<Object> signIn(boolean silent) throws InterruptedException {
        // A thread-safe list, since the callback may run off the test thread.
        List<List<Object>> answers = new CopyOnWriteArrayList<>();
        CountDownLatch answered = new CountDownLatch(1);
        SFLGoogleSignIn.StartGoogleSignInFlow("server-client-id", silent, (success, email, token, message) -> {
            answers.add(List.of(success, email, token, message));
            answered.countDown();
        });
        // Waits up to 5 seconds for the answer.
        assertTrue(answered.await(5, TimeUnit.SECONDS));
        // The short sleep gives a duplicate callback time to arrive before the count is checked.
        Thread.sleep(100);
        assertEquals(1, answers.size());
        return answers.get(0);
    }

    @Test
    public void firstSignInTakesTheDeviceAccountAndThenSilentSignInFindsIt() throws Exception {
        CredentialManager.accounts.add("ada@example.com");

        List<Object> first = signIn(false);
        assertEquals(true, first.get(0));
        assertEquals("ada@example.com", first.get(1));
        assertFalse(((String) first.get(2)).isEmpty());
        assertEquals("", first.get(3));

        List<Object> silent = signIn(true);
        // Silent sign-in returns the same email and the same token as the earlier interactive one.
        assertEquals(List.of(true, "ada@example.com", first.get(2), ""), silent);
    }

    @Test
    public void silentSignInFailsBeforeAnySignInAndAfterSignOut() throws Exception {
        CredentialManager.accounts.add("ada@example.com");
        // An account exists, yet silent sign-in fails with this fixed message until an interactive
        // sign-in has happened.
        assertEquals(List.of(false, "", "", "Silent Login Failed"), signIn(true));

        assertEquals(true, signIn(false).get(0));
        SFLGoogleSignIn.StartGoogleSignOutFlow();
        assertEquals(List.of(false, "", "", "Silent Login Failed"), signIn(true));
    }

    @Test
    public void withNoAccountTheSignInSheetIsTriedLastAndItsErrorReported() throws Exception {
        List<Object> answer = signIn(false);
        assertEquals(false, answer.get(0));
        String message = (String) answer.get(3);
        // Attempt two's "no credential" only leads on to the sheet; the sheet's own error is reported.
        assertTrue(message, message.startsWith("Error when attempting to get credential: "));
        // The reported message also names NoCredentialException.
        assertTrue(message, message.contains("NoCredentialException"));
    }
}
