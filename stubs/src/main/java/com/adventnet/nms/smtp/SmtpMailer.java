// Stand-in for the host framework's SMTP mailer (com.adventnet.nms.smtp.SmtpMailer): sends one plain-text
// mail through the given mail server with javax.mail, logging in when a user name is given.
package com.adventnet.nms.smtp;

import java.util.Properties;

import javax.mail.Message;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

public class SmtpMailer
{
    private final String server;
    private final String from;
    private final String[] to;
    private final String subject;
    private final String[] cc;
    private final String user;
    private final String password;
    private final String port;
    private final boolean secure;

    public SmtpMailer(String server, String from, String[] to, String subject, String[] cc, String user, String password, String port, boolean secure)
    {
        this.server = server;
        this.from = from;
        this.to = to;
        this.subject = subject;
        this.cc = cc;
        this.user = user;
        this.password = password;
        this.port = port;
        this.secure = secure;
    }

    public void sendMessage(String message) throws Exception
    {
        Properties props = new Properties();
        props.setProperty("mail.smtp.host", server);
        props.setProperty("mail.smtp.port", port == null || port.trim().equals("") ? "25" : port.trim());
        props.setProperty("mail.smtp.auth", String.valueOf(user != null));
        if (secure) {
            props.setProperty("mail.smtp.starttls.enable", "true");
        }
        Session session = user == null ? Session.getInstance(props) : Session.getInstance(props, new javax.mail.Authenticator() {
            protected PasswordAuthentication getPasswordAuthentication() { return new PasswordAuthentication(user, password); }
        });
        MimeMessage mail = new MimeMessage(session);
        mail.setFrom(new InternetAddress(from));
        for (String address : to) {
            mail.addRecipient(Message.RecipientType.TO, new InternetAddress(address.trim()));
        }
        if (cc != null) {
            for (String address : cc) {
                mail.addRecipient(Message.RecipientType.CC, new InternetAddress(address.trim()));
            }
        }
        mail.setSubject(subject, "UTF-8");
        mail.setText(message, "UTF-8");
        Transport.send(mail);
    }
}
