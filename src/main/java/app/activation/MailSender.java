package app.activation;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import app.bt.contract.StateListener;

import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

/**
 * Builds one plain-text message for SMTP on port 587 with STARTTLS enabled, then hands it to a
 * transport picked for each recipient address.
 */
public class MailSender implements StateListener{

    /**
     * Once true, this flag is never cleared here, so a later loss of network is not noticed by
     * this class.
     */
    public boolean isOnline = false;


    /**
     * Does nothing while offline. Any Throwable, checked or not, leaves unchanged through
     * sneakyThrow even though none is declared.
     */
    public void sendMail(Context context, String subject, String messageBody, String receiverEmails) {
        try {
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
                Properties props = new Properties();
                props.put("mail.smtp.auth", "true");
                props.put("mail.smtp.starttls.enable", "true");
                props.put("mail.smtp.host", "sender.example");
                props.put("mail.smtp.port", "587");

                // no credentials are supplied
                d.b.b_2 authenticator = new d.b.b_2()
                {
                };

                d.b.p mailSession = new d.b.p(props, authenticator);
                d.b.v.j message = new d.b.v.j(mailSession);
                d.b.v.e_2 oReplyAddress = new d.b.v.e_2("no-reply@sender.example");
                message.c.d("From", oReplyAddress.toString());
                d.b.v.j.a_2 corePackages = d.b.v.j.a_2.f;
                d.b.v.e_2[] to = d.b.v.e_2.e(receiverEmails, true, false);
                d.b.e_2.a_2 recipientKey = d.b.e_2.a_2.c;

                int i;

                // When the two keys are the same object, the recipients are written as one
                // comma-joined Newsgroups value instead of an address list.
                if (recipientKey == corePackages) {

                    if (to.length == 0) {
                        message.c.c("Newsgroups");
                    } else {
                        String newsgroups;
                        // Always true inside this branch, so newsgroups is never null when it is
                        // written.
                        if (to.length != 0) {
                            StringBuffer sb = new StringBuffer(((d.b.v.o) (Object) to[0]).b);
                            for (i = 1; i < to.length; i++) {
                                sb.append(",").append(((d.b.v.o) (Object) to[i]).b);
                            }
                            newsgroups = sb.toString();
                        } else {
                            newsgroups = null;
                        }
                        message.c.d("Newsgroups", newsgroups);
                    }
                } else {
                    String s = message.g(recipientKey);
                    String lineSeparator = d.b.v.e_2.e;
                    String recipients = null;
                    if (to.length != 0) {
                        StringBuffer sb = new StringBuffer();

                        // used counts the characters on the current header line. A fold inserts
                        // CRLF plus a tab, and used restarts at 8. Example: used 68 plus ", "
                        // gives 70; a 10-character address makes 80 > 76, so it folds, and used
                        // becomes 10 + 8 = 18.
                        int used = 0;
                        for (i = 0; i < to.length; i++) {
                            if (i != 0) {
                                sb.append(", ");
                                used += 2;
                            }
                            String s1 = to[i].toString();
                            // For an address that already spans lines, only the part before its
                            // first CRLF counts toward the fold test.
                            int len = s1.indexOf("\r\n");
                            if (len == -1) {
                                len = s1.length();
                            }
                            if (len + used > 76) {
                                sb.append("\r\n\t");
                                used = 8;
                            }
                            sb.append(s1);
                            int lastlen = s1.lastIndexOf("\r\n");
                            int slen = s1.length();
                            // After a multi-line address, only the text after its last CRLF stays
                            // on the line. Example: "ab\r\ncdef" has length 8 and lastlen 2, so
                            // used = 8 - 2 - 2 = 4.
                            used = lastlen != -1 ? slen - lastlen - 2 : slen + used;
                        }

                        recipients = sb.toString();

                    }
                    // recipients is null only when the parsed list is empty.
                    if (recipients == null) {
                        message.c.c(s);
                    } else {
                        message.c.d(s, recipients);
                    }
                }

                if (subject == null) {
                    message.c.c("Subject");
                } else {
                    // An UnsupportedEncodingException is rewrapped with the message "Encoding
                    // error" and the original kept as the cause.
                    try {
                        subject = d.b.v.n.g(9, d.b.v.n.f(subject, null, null, false));
                        message.c.d("Subject", subject);
                    } catch (UnsupportedEncodingException uex) {
                        throw new d.b.f_2("Encoding error", uex);
                    }
                }

                boolean charsetFlag = d.b.v.i.c;
                // The charset is us-ascii only when d.b.v.n.a returns 1 for the body.
                String charset = d.b.v.n.a(messageBody) != 1 ? d.b.v.n.i() : "us-ascii";
                // The character list is the MIME tspecials set plus space and tab.
                charset = "text/plain; charset=" + d.b.v.n.n(charset, "()<>@,;:\\\"\t []/?=");
                message.i(messageBody, charset);

                d.b.v.i.j(message);

                message.c.d("MIME-Version", "1.0");

                StringBuilder sb = new StringBuilder("<");

                d.b.v.e_2 addr = null;
                d.b.p session = message.a;
                String username = null, password = null;

                // Despite its name, password holds a host name, never a secret. The result is only
                // the right-hand part of the Message-ID.
                try {
                    String line = null;

                    // Without a session, the system user.name and the local host name are used
                    // directly.
                    if (session == null) {
                        username = System.getProperty("user.name");
                        password = InetAddress.getLocalHost().getHostName();
                    } else {
                        // mail.from wins outright. Otherwise the user comes from mail.user, then
                        // user.name, then the system user.name, and the host comes from mail.host,
                        // then the local host name.
                        line = session.a.getProperty("mail.from");
                        if (line == null) {
                            username = session.a.getProperty("mail.user");
                            if (username == null || username.length() == 0)
                                username = session.a.getProperty("user.name");
                            if (username == null || username.length() == 0)
                                username = System.getProperty("user.name");
                            password = session.a.getProperty("mail.host");
                            if (password == null || password.length() == 0) {
                                InetAddress localHost = InetAddress.getLocalHost();
                                if (localHost != null)
                                    password = localHost.getHostName();
                            }
                        }
                    }
                    // Both parts must be non-empty, otherwise addr stays null and the fixed
                    // default below is used.
                    if (line == null && username != null && username.length() != 0 && password != null && password.length() != 0)
                        line = username + "@" + password;
                    if (line != null)
                        addr = new d.b.v.e_2(line);

                } catch (SecurityException ex) {
                    // fall back to the default address below
                } catch (d.b.v.a_2 ex) {
                    // fall back to the default address below
                } catch (UnknownHostException ex) {
                    // fall back to the default address below
                }


                String mid = null;
                if (addr != null) {
                    mid = addr.b;
                } else {
                    mid = "javamailuser@localhost";
                }

                // The Message-ID has the form <hash.counter.millis.JavaMail.address>, for example
                // <123.4.5000.JavaMail.javamailuser@localhost>.
                StringBuffer msgid = new StringBuffer();
                msgid.append(msgid.hashCode()).append('.');
                int uniqueId;
                // The counter is bumped under the class lock, so two IDs made in the same
                // millisecond in one process still differ.
                synchronized (d.b.v.r.class) {
                    uniqueId = d.b.v.r.a++;
                }
                msgid.append(uniqueId).append('.');
                msgid.append(System.currentTimeMillis()).append('.');
                msgid.append("JavaMail.").append(mid);

                message.c.d("Message-ID", sb.append(msgid.toString()).append(">").toString());


                // Recipients from the three keys are merged in that order. A new array is built
                // only when the second or third key has entries.
                d.b.a_2[] addresses1 = message.h(recipientKey);
                d.b.a_2[] addresses2 = message.h(d.b.e_2.a_2.d);
                d.b.a_2[] addresses3 = message.h(d.b.e_2.a_2.e);

                if (addresses2 != null || addresses3 != null) {
                    int nDirect = (addresses1 != null ? addresses1.length : 0);
                    int nCc = (addresses2 != null ? addresses2.length : 0);
                    int nBcc = (addresses3 != null ? addresses3.length : 0);

                    d.b.a_2[] newressArray = new d.b.a_2[nDirect + nCc + nBcc];
                    int pos = 0;
                    if (addresses1 != null) {
                        System.arraycopy(addresses1, 0, newressArray, pos, addresses1.length);
                        pos += addresses1.length;
                    }
                    if (addresses2 != null) {
                        System.arraycopy(addresses2, 0, newressArray, pos, addresses2.length);
                        pos += addresses2.length;
                    }
                    if (addresses3 != null) {
                        System.arraycopy(addresses3, 0, newressArray, pos, addresses3.length);
                    }

                    // re-assign var "addresses" reference to point to the merged array
                    addresses1 = newressArray;
                }

                // Entries for corePackages go last. If there were none before, they become the
                // whole list.
                d.b.a_2[] newsArray = message.h(corePackages);
                if (newsArray != null) {
                    if (addresses1 == null) {
                        addresses1 = newsArray;
                    } else {
                        d.b.a_2[] newressArray = new d.b.a_2[addresses1.length + newsArray.length];
                        System.arraycopy(addresses1, 0, newressArray, 0, addresses1.length);
                        System.arraycopy(newsArray, 0, newressArray, addresses1.length, newsArray.length);
                        addresses1 = newressArray;
                    }
                }

                if (addresses1 == null || addresses1.length == 0)
                    throw new d.b.k("No recipient addresses");

                Hashtable protocols = new Hashtable();
                Vector invalid = new Vector();
                Vector validSent = new Vector();
                Vector validUnsent = new Vector();

                // Addresses are grouped by the string from a(). Each group keeps its input order,
                // and the Hashtable gives no order between groups.
                for (i = 0; i < addresses1.length; i++) {
                    String npr = addresses1[i].a();
                    if (protocols.containsKey(npr))
                        ((Vector) protocols.get(npr)).addElement(addresses1[i]);
                    else {
                        Vector v = new Vector();
                        v.addElement(addresses1[i]);
                        protocols.put(npr, v);
                    }
                }

                int dsize = protocols.size();
                if (dsize == 0)
                    throw new d.b.k("No recipient addresses");

                // With no message session, a single shared instance built from the system
                // properties is created once under the class lock. If that instance has a non-null
                // b, access is refused with a SecurityException.
                if (session == null) {
                    Properties systemProps = System.getProperties();
                    synchronized (d.b.p.class) {
                        d.b.p defaultSession = d.b.p.i;
                        if (defaultSession == null) {
                            d.b.p.i = new d.b.p(systemProps, null);
                        } else if (defaultSession.b != null) {
                            throw new SecurityException("Access to default session denied");
                        }
                        session = d.b.p.i;
                    }
                }

                if (dsize != 1) {

                    Enumeration e = protocols.elements();
                    while (e.hasMoreElements()) {
                        Vector v = (Vector) e.nextElement();
                        int size = v.size();
                        addresses1 = new d.b.a_2[size];
                        v.copyInto(addresses1);

                        d.b.l transport = session.e(addresses1[0]);

                        if (transport == null) {
                            // No transport for this address type: collect the addresses as invalid
                            for (i = 0; i < size; i++) {
                                invalid.addElement(addresses1[i]);
                            }
                            continue;
                        }

                        try {
                            transport.b();
                        } catch (Throwable ex) {
                            if (ex instanceof d.b.k) {
                                d.b.k msex = (d.b.k) ex;
                                //A sub exception may contain invalid addresses

                                d.b.a_2[] failed = msex.c;
                                if (failed != null)
                                    for (int j = 0; j < failed.length; j++)
                                        invalid.addElement(failed[j]);

                                failed = msex.d;
                                if (failed != null)
                                    for (int j = 0; j < failed.length; j++)
                                        validSent.addElement(failed[j]);

                                failed = msex.e;
                                if (failed != null)
                                    for (int j = 0; j < failed.length; j++)
                                        validUnsent.addElement(failed[j]);
                            }
                            transport.a();
                            throw new NullPointerException();
                        }
                        throw new NullPointerException();
                    } // while

                    // done sending to all valid addresses, were there any errors?
                    if (invalid.size() != 0 || validUnsent.size() != 0) {
                        addresses1 = null;
                        d.b.a_2[] vv = null;
                        d.b.a_2[] in = null;
                        if (validSent.size() > 0) {
                            vv = new d.b.a_2[validSent.size()];
                            validSent.copyInto(vv);
                        }
                        if (validUnsent.size() > 0) {
                            in = new d.b.a_2[validUnsent.size()];
                            validUnsent.copyInto(in);
                        }
                        if (invalid.size() > 0) {
                            addresses1 = new d.b.a_2[invalid.size()];
                            invalid.copyInto(addresses1);
                        }
                        throw new d.b.k("Sending failed", null, vv, in, addresses1);
                    }

                } else {

                    d.b.l transport = session.e(addresses1[0]);
                    try {
                        transport.b();
                    } catch (Throwable ex) {
                        transport.a();
                        throw new NullPointerException();
                    }
                    throw new NullPointerException();
                }
            }
        } catch (Throwable thrown) {
            // Errors and RuntimeExceptions pass through unchanged as well.
            throw sneakyThrow(thrown);
        }
    }

    // rethrows checked mail exceptions without declaring them
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
