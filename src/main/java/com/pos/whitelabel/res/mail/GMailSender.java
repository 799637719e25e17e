/*
 * Composes and sends one mail over SMTP with STARTTLS and password login. initSession must run
 * first to build the Session that sendMail gives to each message. The setters fill fields that
 * sendMail reads, and those fields keep their values. A second sendMail on the same object
 * therefore resends with the same subject, recipients and attachment unless they were changed.
 */
package com.pos.whitelabel.res.mail;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;
import javax.activation.DataHandler;

/**
 * Sends one mail through authenticated SMTP, by default Gmail's server. The host and port are read
 * from the system properties "gmail.smtp.host" and "gmail.smtp.port".
 */
public class GMailSender {

	/**
	 * Null until initSession runs; every message that sendMail builds is tied to it.
	 */
	private Session session;
	private String subject = "";
	private String body = "";
	private String sender = "";
	private String recipientsTO = "";
	private String recipientsCC = "";
	private String recipientsBCC = "";
	private String attachmentName = null;
	private byte[] attachment = null;

	public void initSession(final String user, final String password) {
		Properties props = new Properties();
		// The system properties let the server and port be changed without editing code; on port
		// 587, STARTTLS upgrades the plain connection to TLS.
		props.put("mail.smtp.host", System.getProperty("gmail.smtp.host", "smtp.gmail.com"));
		props.put("mail.smtp.port", System.getProperty("gmail.smtp.port", "587"));
		props.put("mail.smtp.auth", "true");
		props.put("mail.smtp.starttls.enable", "true");
		// Both timeouts are in milliseconds, so connecting and each read give up after 20 seconds
		// instead of waiting indefinitely.
		props.put("mail.smtp.connectiontimeout", "20000");
		props.put("mail.smtp.timeout", "20000");
		// The authenticator supplies the user and password only when the server asks for a login.
		session = Session.getInstance(props, new Authenticator() {
			@Override
			protected PasswordAuthentication getPasswordAuthentication() {
				return new PasswordAuthentication(user, password);
			}
		});
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public void setBody(String body) {
		this.body = body;
	}

	public void setSender(String sender) {
		this.sender = sender;
	}

	public void setRecipientsTO(String recipients) {
		recipientsTO = recipients;
	}

	public void setRecipientsCC(String recipients) {
		recipientsCC = recipients;
	}

	public void setRecipientsBCC(String recipients) {
		recipientsBCC = recipients;
	}

	/**
	 * The file's bytes are read now, so the caller may delete the file before the mail is sent.
	 * A file that can't be read, or null, leaves the mail without attachment.
	 */
	public void setAttachment(File file) {
		attachment = null;
		attachmentName = null;
		if (file == null)
			return;
		try {
			FileInputStream in = new FileInputStream(file);
			try {
				// The buffer is sized once from the file length; if the stream ends early, the
				// loop stops and the rest of the buffer stays zero.
				byte[] data = new byte[(int) file.length()];
				int read = 0;
				while (read < data.length) {
					int n = in.read(data, read, data.length - read);
					if (n < 0)
						break;
					read += n;
				}
				// Both fields are set only after the read finishes, so an IOException leaves them
				// null from the reset above.
				attachment = data;
				attachmentName = file.getName();
			} finally {
				in.close();
			}
		} catch (IOException e) {
		}
	}

	private void addRecipients(MimeMessage message, Message.RecipientType type, String recipients) throws MessagingException {
		// Null or blank lists are skipped; any other list is parsed as comma-separated addresses,
		// and a malformed address throws AddressException.
		if (recipients != null && recipients.trim().length() > 0)
			message.addRecipients(type, InternetAddress.parse(recipients));
	}

	/**
	 * Synchronized because it reads every field, so two threads sending through one instance run
	 * one after the other. Failures, from a bad sender address to a refused login, come back as
	 * exceptions.
	 */
	public synchronized void sendMail() throws Exception {
		MimeMessage message = new MimeMessage(session);
		message.setFrom(new InternetAddress(sender));
		message.setSubject(subject);
		addRecipients(message, Message.RecipientType.TO, recipientsTO);
		addRecipients(message, Message.RecipientType.CC, recipientsCC);
		addRecipients(message, Message.RecipientType.BCC, recipientsBCC);

		// The body is always a multipart: the UTF-8 text comes first, and the attachment follows
		// as a generic binary part when there is one.
		MimeMultipart content = new MimeMultipart();
		MimeBodyPart text = new MimeBodyPart();
		text.setText(body, "UTF-8");
		content.addBodyPart(text);
		if (attachment != null) {
			MimeBodyPart file = new MimeBodyPart();
			file.setDataHandler(new DataHandler(new ByteArrayDataSource(attachment, "application/octet-stream")));
			file.setFileName(attachmentName);
			content.addBodyPart(file);
		}
		message.setContent(content);
		Transport.send(message);
	}
}
