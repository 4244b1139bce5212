/*
 * Sends one alert by mail on a thread of its own, as started by TransferThread.sendAlert. The
 * address, activation flag and group name are read from the thread's alertData when the task runs.
 * Mail is skipped without any log when the address is null or empty or mail alerts are off. The
 * text sent is the prefix followed by the content. On failure the error is logged and, when a log
 * manager is given, also queued through saveLogToSendLater.
 */
package app.activation;

import android.content.Context;
import android.util.Log;

import com.elrivio.appi.appismart.R;

import app.bt.contract.ConnectionController;

import javax.mail.MessagingException;

public final class MailAlertTask implements Runnable {
    public final TransferThread transferThread;
    public final Context context;
    public final String prefix;
    public final String content;
    public final ConnectionController logManager;

    public MailAlertTask(TransferThread transferThread, Context context, String prefix, String content, ConnectionController logManager) {
        this.transferThread = transferThread;
        this.context = context;
        this.prefix = prefix;
        this.content = content;
        this.logManager = logManager;
    }

    @Override
    public final void run() {
        String mailAddress = transferThread.alertData.alertEmailAddress;
        if (mailAddress != null && !mailAddress.isEmpty() && transferThread.alertData.alertEmailActivated) {
            Exception error;
            String message;
            try {
                // The group name fills the title template, formatted with the default locale.
                String title = String.format(context.getString(R.string.title_mail_alert), transferThread.alertData.groupName);
                transferThread.mailSender.sendMail(context, title, prefix + content,
                        transferThread.alertData.alertEmailAddress);
                // Returning here skips the error log below, which is reached only after one of the
                // catches.
                return;
            } catch (MessagingException e) {
                error = e;
                if (logManager != null) {
                    logManager.saveLogToSendLater(LogAndTraceManager.LogType.KNOWN_EXCEPTION,
                            "ALERTE MAIL NON ENVOYEE - ABSENCE DE RESEAU : " + error.getMessage());
                }
                // Messaging failures log a short fixed text, while any other exception logs its
                // full message.
                message = " mMailSender.send - Error";
            } catch (Exception e) {
                error = e;
                if (logManager != null) {
                    logManager.saveLogToSendLater(LogAndTraceManager.LogType.KNOWN_EXCEPTION,
                            "ALERTE MAIL NON ENVOYEE - ABSENCE DE RESEAU : " + error.getMessage());
                }
                message = "ALERTE MAIL NON ENVOYEE - ABSENCE DE RESEAU : " + error.getMessage();
            }
            Log.e(TransferThread.TAG, message, error);
        }
    }
}
