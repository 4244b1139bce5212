package app.activation;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import app.bt.contract.StateListener;

import java.util.Properties;

import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

/**
 * Sends one plain-text message over SMTP (port 587 with STARTTLS unless the settings name another
 * server).
 */
public class MailSender implements StateListener{

    /**
     * Once true, this flag is never cleared here, so a later loss of network is not noticed by
     * this class.
     */
    public boolean isOnline = false;

    /** Preferences keys of the SMTP server, so runs and tests can point the mail at one. */
    public static final String SMTP_HOST_KEY = "smtp_host";
    public static final String SMTP_PORT_KEY = "smtp_port";

    /**
     * Does nothing while offline.
     */
    public void sendMail(Context context, String subject, String messageBody, String receiverEmails) throws MessagingException {
        Log.i("MailSender", "send");

        // The connectivity service is queried only while the cached flag is false.
        if (!isOnline) {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            // getActiveNetworkInfo returns null when there is no active network. A network
            // that is still connecting counts as online.
            isOnline = activeNetwork != null && activeNetwork.isConnectedOrConnecting();
            Log.i("MailSender", "checkIsOnline - isOnline ? " + isOnline);
        }

        if (isOnline) {
            SharedPreferences settings = new SharedPrefsManager(context).preferences;
            Properties props = new Properties();
            // No credentials are supplied, so the server is not asked to authenticate: JavaMail
            // refuses to connect with authentication on and no password.
            props.put("mail.smtp.auth", "false");
            props.put("mail.smtp.starttls.enable", "true");
            props.put("mail.smtp.host", settings.getString(SMTP_HOST_KEY, "sender.example"));
            props.put("mail.smtp.port", settings.getString(SMTP_PORT_KEY, "587"));

            Authenticator authenticator = new Authenticator()
            {
            };

            Session mailSession = Session.getInstance(props, authenticator);
            MimeMessage message = new MimeMessage(mailSession);
            message.setFrom(new InternetAddress("no-reply@sender.example"));
            message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(receiverEmails));
            message.setSubject(subject);
            message.setText(messageBody);
            Transport.send(message);
        }
    }
}
