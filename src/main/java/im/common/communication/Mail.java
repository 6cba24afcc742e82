package im.common.communication;

import im.common.Result;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.annotation.Nullable;
import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

/** A mail, sent by SMTP to {@code mail.smtp.host}:{@code mail.smtp.port} (system properties). */
public final class Mail {
	public static Mail from(String address) {
		Mail mail = new Mail();
		mail.from = address;
		return mail;
	}

	/** Until it is released, the trap catches every mail sent in this process instead of sending it. */
	public static MailTrap trap() {
		MailTrap trap = new MailTrap();
		_traps.add(trap);
		return trap;
	}

	public String from = "";
	@Nullable public String target;
	public String subject = "";
	public String body = "";

	public Mail to(@Nullable String address) {
		target = address;
		return this;
	}

	public Mail subject(String text) {
		subject = text;
		return this;
	}

	public Mail body(String html) {
		body = html;
		return this;
	}

	/** Never throws: a mail that can't be sent is logged and gives a failure. */
	public Result sendHtml() {
		if (!_traps.isEmpty()) {
			for (MailTrap trap : _traps)
				trap._mails.add(this);
			return Result.success();
		}

		try {
			MimeMessage message = new MimeMessage(Session.getInstance(System.getProperties()));
			message.setFrom(new InternetAddress(from));
			message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(target));
			message.setSubject(subject, "UTF-8");
			message.setContent(body, "text/html; charset=UTF-8");
			Transport.send(message);
			return Result.success();
		} catch (Exception e) {
			return Result.failureWithLog("Unable to send mail to " + target + ": " + e);
		}
	}

	public static final class MailTrap {
		private final List<Mail> _mails = new CopyOnWriteArrayList<Mail>();

		public int count() {
			return _mails.size();
		}

		public Mail first() {
			return _mails.get(0);
		}

		public void releaseTrap() {
			_traps.remove(this);
		}
	}

	private static final List<MailTrap> _traps = new CopyOnWriteArrayList<MailTrap>();
}
