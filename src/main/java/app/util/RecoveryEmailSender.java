/*
 * Emails a reset code by SMTP. send starts a worker thread that calls deliver, which builds a
 * plain-text message from string resources and sends it with Jakarta Mail. The outcome is posted
 * back to the main thread as 1 or 0. Nothing is retried; each call to send makes one attempt.
 */
package app.util;

import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.vnsolutions.fastappslocker.R;

import java.util.Properties;

import jakarta.mail.Message;
import jakarta.mail.MessagingException;
import jakarta.mail.Session;
import jakarta.mail.Transport;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeMessage;

/**
 * Mails a password reset code over SMTP, to the server named by the recovery_smtp_* resources,
 * on a worker thread. The listener, read when the result arrives, gets 1 (sent) or 0 on the main
 * thread.
 */
public class RecoveryEmailSender {
    private final Resources res;
    private final String email;
    private final String code;
    /**
     * The listener is read only when the result is posted. It has to be set by then; setting it
     * after send still works if the result has not yet arrived.
     */
    private SendListener listener;

    public RecoveryEmailSender(Context context, String email, String code) {
        this.res = context.getResources();
        this.email = email;
        this.code = code;
    }

    public void setListener(SendListener listener) {
        this.listener = listener;
    }

    public void send() {
        // The handler is tied to the main looper, so send can be called from any thread and the
        // listener still runs on the main thread.
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Network I/O is not allowed on the Android main thread, so the blocking delivery
                // runs here.
                final int result = deliver() ? 1 : 0;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onResult(result);
                    }
                });
            }
        }, "RecoveryEmailSender").start();
    }

    private boolean deliver() {
        Properties props = new Properties();
        props.put("mail.smtp.host", res.getString(R.string.recovery_smtp_host));
        props.put("mail.smtp.port", res.getString(R.string.recovery_smtp_port));
        // The 15000 ms connect and read timeouts let a server that does not answer fail as 0,
        // instead of holding the thread indefinitely.
        props.put("mail.smtp.connectiontimeout", "15000");
        props.put("mail.smtp.timeout", "15000");
        try {
            MimeMessage message = new MimeMessage(Session.getInstance(props));
            message.setFrom(new InternetAddress(res.getString(R.string.recovery_smtp_from)));
            // A malformed address throws AddressException, a MessagingException, so the result is
            // 0.
            message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(email));
            String appName = res.getString(R.string.application_name);
            message.setSubject(res.getString(R.string.recovery_mail_subject, appName));
            message.setText(res.getString(R.string.recovery_mail_body, appName, code));
            // Transport.send connects, sends and closes in one call, and throws MessagingException
            // on any failure.
            Transport.send(message);
            return true;
        } catch (MessagingException e) {
            // The exception goes to the log, and the listener only learns the outcome as 0.
            Log.w("RecoveryEmailSender", "sending failed", e);
            return false;
        }
    }

    public interface SendListener {
        void onResult(int result);
    }
}
