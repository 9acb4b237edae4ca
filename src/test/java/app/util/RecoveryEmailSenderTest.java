/*
 * Sends a recovery code through RecoveryEmailSender and checks the reported result. One test runs
 * a GreenMail SMTP server on the host and port named in the app's resources, and the other has
 * nothing listening there. A result of 1 counts as sent.
 */
package app.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;
import com.vnsolutions.fastappslocker.R;

import jakarta.mail.internet.MimeMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RecoveryEmailSenderTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /** Sends, then (as the callers do) sets the listener, and idles the main looper until a result arrives. */
    private int sendAndWait() throws InterruptedException {
        // -1 marks that no result has come yet; the listener overwrites it.
        final int[] result = {-1};
        RecoveryEmailSender sender = new RecoveryEmailSender(context, "owner@example.com", "123456");
        sender.send();
        sender.setListener(r -> result[0] = r);
        // Polling gives up after 500 rounds of 20 ms, about ten seconds, and then returns whatever
        // is in result, possibly still -1.
        for (int i = 0; i < 500 && result[0] == -1; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return result[0];
    }

    @Test
    public void codeIsMailedToTheLocalSmtpServer() throws Exception {
        GreenMail server = new GreenMail(new ServerSetup(
                Integer.parseInt(context.getString(R.string.recovery_smtp_port)),
                context.getString(R.string.recovery_smtp_host), ServerSetup.PROTOCOL_SMTP));
        server.start();
        try {
            assertEquals(1, sendAndWait());
            MimeMessage[] received = server.getReceivedMessages();
            assertEquals(1, received.length);
            assertEquals("owner@example.com", received[0].getAllRecipients()[0].toString());
            // The body only has to contain the code; its wording is not checked.
            assertTrue(GreenMailUtil.getBody(received[0]).contains("123456"));
        } finally {
            server.stop();
        }
    }

    @Test
    public void refusedConnectionIsReportedAsNotSent() throws Exception {
        // No server is started here, so connecting to the configured host and port is refused.
        assertNotEquals(1, sendAndWait());
    }
}
