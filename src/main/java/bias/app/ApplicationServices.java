package bias.app;

import bias.app.chat.ChatRoom;
import bias.app.contman.ContentManagementService;
import bias.app.contman.WebContent;
import bias.app.contman.WebContentList;
import bias.app.messaging.PersonalMessage;
import bias.jsp.forms.InputProcessor;
import bias.security.User;
import bias.security.UserList;

import com.caldelin.chat.server.ChatServer;
import com.caldelin.chat.server.ChatletImpl;

import jakarta.mail.Message;
import jakarta.mail.Session;
import jakarta.mail.Transport;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeBodyPart;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;

import java.io.FileNotFoundException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * The services of an application: those it registers itself (addService) and the framework's
 * own, content management, web flow, registration, messages, dictionary, user log and chat.
 */
public class ApplicationServices {
	private final Application app;
	private final Map<String, ServiceImplBase> services = new HashMap<String, ServiceImplBase>();
	private final ContentManagementService content;
	private final InputProcessor webFlow = new InputProcessor();
	private final RegistrationService registration = new RegistrationService();
	private final MessageService messages = new MessageService();
	private final DictionaryService dictionary = new DictionaryService();
	private final UserLogService userLog = new UserLogService();
	private final ChatService chat = new ChatService();

	ApplicationServices(Application app) throws Exception {
		this.app = app;
		this.content = new ContentManagementService(app.getName());
	}

	/**
	 * Creates the service of the class (which has a public constructor without arguments), starts
	 * it and registers it under the name. A service of that name that is registered is returned
	 * as it is; one that fails to start is not registered.
	 */
	public synchronized ServiceImplBase addService(String name, String className) throws Throwable {
		// The class name is not compared: a registered name returns its first service even when a
		// different class is named.
		ServiceImplBase result = services.get(name);
		if (result != null)
			return result;
		// The cast throws ClassCastException for a class that is not a ServiceImplBase, before
		// anything is registered.
		result = (ServiceImplBase) Class.forName(className).getDeclaredConstructor().newInstance();
		result.setApplication(app);
		// init runs before put, so a service whose init throws stays unregistered and a later call
		// tries again.
		result.init();
		services.put(name, result);
		return result;
	}

	public ContentManagementService getContentManagementService() {
		return content;
	}

	public InputProcessor getWebFlowService() {
		return webFlow;
	}

	public RegistrationService getRegistrationService() {
		return registration;
	}

	public MessageService getMessageService() {
		return messages;
	}

	public DictionaryService getDictionaryService() {
		return dictionary;
	}

	public UserLogService getUserLogService() {
		return userLog;
	}

	public ChatService getChatService() {
		return chat;
	}

	/**
	 * Opens and closes accounts: only active users can log in.
	 */
	public class RegistrationService {

		public void activate(User user) throws Exception {
			app.getRealm().getElementManager().setActive(user, true);
		}

		public void deactivate(User user) throws Exception {
			app.getRealm().getElementManager().setActive(user, false);
		}
	}

	/**
	 * Sends personal messages as e-mail through Jakarta Mail, over the SMTP server and with the
	 * other "mail." settings of the framework's configuration (mail.smtp.host, mail.smtp.port,
	 * mail.from...). The mail goes to the recipient's address, from the sender's where the sender
	 * has one; its subject is the message header, its body the message body in its type, and the
	 * message's file goes as an attachment.
	 */
	public class MessageService {

		/**
		 * @throws ServiceUnavailableException when the recipient is unknown or no mail.smtp.host
		 *             is set
		 */
		public synchronized void sendToUser(User sender, User recipient, PersonalMessage message, int priority) throws Exception {
			// The ServiceUnavailableException carries a FileNotFoundException as its cause.
			if (recipient == null)
				throw new ServiceUnavailableException(app, "messages", new FileNotFoundException("No recipient for " + message.getHeader()));
			// Checked before any session is built, so no mail is attempted without a server.
			if (BIASConfiguration.getProperty("mail.smtp.host") == null)
				throw new ServiceUnavailableException(app, "messages", new IllegalStateException("No mail server is set: give it in the setting mail.smtp.host"));
			Properties props = new Properties();
			// Only the "mail." settings reach the session, read from the configuration in force.
			for (String name : BIAS.getConfiguration().propertyNames())
				if (name.startsWith("mail."))
					props.setProperty(name, BIASConfiguration.getProperty(name));
			MimeMessage mail = new MimeMessage(Session.getInstance(props));
			// A missing or empty sender address falls back to the session's own from address.
			if (sender != null && sender.getEmail() != null && !sender.getEmail().isEmpty())
				mail.setFrom(new InternetAddress(sender.getEmail()));
			else
				mail.setFrom();
			mail.setRecipient(Message.RecipientType.TO, new InternetAddress(recipient.getEmail()));
			mail.setSubject(message.getHeader());
			// Without a file the body is the whole mail; with one the body is the first part and
			// the file the second.
			if (message.getFile() == null)
				mail.setContent(message.getBody(), message.getType());
			else {
				MimeBodyPart text = new MimeBodyPart();
				text.setContent(message.getBody(), message.getType());
				MimeBodyPart file = new MimeBodyPart();
				file.attachFile(message.getFile());
				mail.setContent(new MimeMultipart(text, file));
			}
			Transport.send(mail);
		}

		public void broadcastMessage(User sender, UserList recipients, PersonalMessage message, int priority) throws Exception {
			// Stops at the first failing recipient; those before it have already been sent their
			// mail.
			for (User recipient : recipients)
				sendToUser(sender, recipient, message, priority);
		}
	}

	/**
	 * Content topics used as dictionaries: their items are looked up by name.
	 */
	public class DictionaryService {

		/**
		 * The first item of that name in the topic.
		 *
		 * @throws FileNotFoundException when the topic has none
		 */
		public WebContent lookup(String topicName, String name) throws Exception {
			// getTopic throws StreamNotFoundException for an unknown topic before any search is
			// made.
			WebContentList list = content.search(content.getTopic(topicName).getId(), name);
			if (list.size() == 0)
				throw new FileNotFoundException(name + " not found in " + topicName);
			return list.getContent(0);
		}

		/**
		 * Removes every item of that name from the topic.
		 */
		public void remove(String topicName, String name) throws Exception {
			int topicId = content.getTopic(topicName).getId();
			// No match removes nothing. An unknown topic throws StreamNotFoundException.
			for (WebContent wc : content.search(topicId, name))
				content.deleteContentItem(topicId, wc.getId());
		}
	}

	/**
	 * The log of what users do.
	 */
	public class UserLogService {

		/**
		 * Logs an event of the user with its parameters (their text).
		 */
		public void log(User user, String event, Object params) {
			// A null user is logged under an empty name, and null params stay null.
			app.getLogger().logUser(user == null ? "" : user.getName(), event, params == null ? null : params.toString());
		}
	}

	/**
	 * The application's chat rooms on the framework's chat server.
	 */
	public class ChatService {

		public void addRoom(User caller, String name, String description, boolean permanent) {
			BIAS.getChatserver().getConfig().getHouse(app.getName()).addRoom(name);
		}

		/**
		 * Makes the chatlet a member of the room; the chat server starts it (switched on when
		 * active) at its next init.
		 *
		 * @throws Exception when the application has no room of that name
		 */
		public void addChatlet(User caller, String roomName, ChatletImpl chatlet, boolean active) throws Exception {
			ChatServer server = BIAS.getChatserver();
			ChatRoom room = server.getConfig().getHouse(app.getName()).getRoom(roomName);
			// An unknown room is reported here, before the chatlet is changed.
			if (room == null)
				throw new Exception("Chat room not found: " + roomName);
			// Set before add. If the room already has a member of the chatlet's user name, the
			// chatlet is not added, but its flag is still set.
			chatlet.setActive(active);
			room.add(chatlet);
		}
	}
}
