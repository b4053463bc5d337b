/*
 * Builds messages about data sources and sends them through the application's message service:
 * upload confirmations, summaries of files that were not loaded, and messages with a report file
 * attached. A summary is either written inline in the body, or written as an HTML file in the
 * recipient's "dsreports" folder and sent as an attachment. Every path ends in sendMail.
 */
package com.wellalin.traffic.processor;

import bias.app.ServiceUnavailableException;
import bias.app.messaging.PersonalMessage;
import bias.security.User;

import com.wellalin.traffic.WimnetServiceImpl;
import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.common.TrafficDataFile;
import com.wellalin.traffic.common.TrafficDataFileList;
import com.wellalin.traffic.tagext.LanguageLabel;

import java.io.File;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

public class _SendEmail {

	private final WimnetServiceImpl svc;

	public _SendEmail(WimnetServiceImpl svc) {
		this.svc = svc;
	}

	/**
	 * This type is set only on messages built by the attachment overload. Confirmation messages
	 * and inline summary messages leave the type unset.
	 */
	public String MIME_TYPE = "text/html";

	public void sendDataUploadConfirmationEmailToOwner(DataSource ds, String messageBody, User sender) throws Exception {
		// The recipient is the data source's configured email recipient. The uploading user is the
		// sender.
		User recipient = svc.getSecurityBroker().getUser(ds.getProps().getEmailRecipient());
		PersonalMessage message = new PersonalMessage();
		message.setHeader("Traffic Server received new data from " + sender.getFirstname() + " " + sender.getLastname());
		StringBuilder body = new StringBuilder();
		writeConfirmHTMLReport(body, messageBody, ds, sender);
		message.setBody(body.toString());
		sendMail(sender, recipient, message);
	}

	public void sendSummaryEmailToOwner(DataSource ds) throws Exception {
		User recipient = svc.getSecurityBroker().getUser(ds.getProps().getEmailRecipient());
		
		// When email-as-attachment is off, the report goes inline in the body. When it is on, the
		// report is written to a file and attached.
		boolean txtOrHTML = !ds.getProps().getEmailAsAttachment();

		List<SiteFromFileIdentifier.UnknownFileReceiveError> errors = new ArrayList<SiteFromFileIdentifier.UnknownFileReceiveError>();
		TrafficDataFileList allNotLoaded = ds.getNotloaded(errors);
		String heading = LanguageLabel.getMessage(156, recipient) + " datasource summary '" + ds.getName() + "'";
		if (txtOrHTML) {
			PersonalMessage message = new PersonalMessage();
			message.setHeader(heading);
			StringBuilder body = new StringBuilder();

			// Passing true selects plain-text headers, such as "------- LOAD FAILURES : 3",
			// instead of h3 tags.
			writeReport(body, true, allNotLoaded, recipient);	
			message.setBody(body.toString());
			sendMail(svc.getAdminUser(), recipient, message);
		} else {
			File attachmentFolder = svc.getConfiguration().makeUserReportFolder(recipient, "dsreports", false).reportToFolder;
			String date = TimeUtils.simpleDateFormat("yyyy_MM").format(TimeUtils.now(true));
			// The file name holds only the year, the month and the data source name. PrintWriter
			// truncates an existing file, so a later summary in the same month replaces the
			// earlier one.
			File attachment = new File(attachmentFolder, date + "_" + ds.getName() + ".html");
			StringBuilder body = new StringBuilder();
			body.append("<html><body><pre>");
			writeReport(body, false, allNotLoaded, recipient);	
			body.append("</pre></body></html>");
			writeToFile(body, attachment);

			ArrayList<String> lines = new ArrayList<String>();
			lines.add("Your data validation report is attached");
			sendEmailWithReportAttachment(svc.getAdminUser(), recipient.getName(), heading, lines, attachment);
		}
	}
	
	public void sendEmailWithReportAttachment(
			String user, 
			String heading,
			List<String> bodyHTML,
			File attachment									
			) throws Exception {
		// Wraps the single user id in an array, so that it goes through the same per-user loop.
		sendEmailWithReportAttachment(new String[] {user}, heading, bodyHTML, attachment);
	}
	
	public void sendEmailWithReportAttachment(
			String[] users, 
			String heading,
			List<String> bodyHTML,
			File attachment									
			) throws Exception {
		for (String userID : users) {
			// Each user gets a separate message, always sent as the admin user.
			sendEmailWithReportAttachment(svc.getAdminUser(), userID, heading, bodyHTML, attachment);
		}

	}

	public void sendEmailWithReportAttachment(
			User sender, 
			String recipientUserID, 
			String heading,
			List<String> bodyHTML,
			File attachment									
			) throws Exception {

		// A null recipient id sends the message back to the sender.
		User recipient = recipientUserID != null ? svc.getSecurityBroker().getUser(recipientUserID) : sender;
		PersonalMessage message = new PersonalMessage();
		message.setType(MIME_TYPE);
		message.setHeader(heading);
		
		//2. attach to email
		if (attachment != null) {
			message.setFile(attachment);
		}

		//1. create text of email
		message.setBody(createBodyHTML(bodyHTML));

		sendMail(sender, recipient, message);
	}

	private void sendMail(User sender, User recipient, PersonalMessage message) throws ServiceUnavailableException, Exception {
		svc.getApplication().getServices().getMessageService().sendToUser(sender, recipient, message, 1);
	}

	/**
	 * Each line is followed by a break, and null lines still add one. For example, ["a", null]
	 * gives "a<br /><br />".
	 */
	private String createBodyHTML(List<String> lines) {
		StringBuilder result = new StringBuilder();
		for (String line : lines) {
			if (line != null) {
				result.append(line);
			}
			result.append("<br />");
		}
		return result.toString();
	}

	private void writeToFile(StringBuilder body, File file) throws Exception {
		PrintWriter pw = new PrintWriter(file);
		try {
			pw.println(body.toString());
			pw.flush();
		} finally {
			pw.close();
		}
	}

	/**
	 * Text mode upper-cases the header and adds a dashed prefix. HTML mode keeps the case and
	 * wraps the header in h3.
	 */
	private String convertToHeader(String text, boolean textOrHTML) {
		if (textOrHTML) {
			return "------- " + text.toUpperCase();
		} else {
			return "<h3>" + text + "</h3>";
		}
	}
	
	/**
	 * No break is added after the user's message, so it ends the body.
	 */
	private void writeConfirmHTMLReport(StringBuilder body, String userMessage, DataSource ds, User sender) {
		//1. user who submitted the data
		body.append("Received new data from " + sender.getFirstname() + " " + sender.getLastname());
		if (sender.getRole() != null) {
			body.append(", " + sender.getRole());
		}
		body.append("<br />");
		
		//2. what data
		body.append("Data source: " + ds.getProps().getDescription());
		body.append("<br />");

		//3. user message
		if (userMessage != null) {
			body.append(userMessage);			
		}
		
	}

	/**
	 * Writes two sections: load failures first, then QC failures. Each entry has an id, the file
	 * address and the recipient's localized message for the file's message id. Load failures show
	 * the station id or the logger id, while QC failures show the station id only.
	 */
	private void writeReport(StringBuilder body, boolean textOrHTML, final TrafficDataFileList allNotLoaded, User recipient) {
		TrafficDataFileList loadFails = allNotLoaded.getLoadFailures();
		body.append(convertToHeader("Load failures : " + loadFails.size(),textOrHTML));
		body.append("<br />");
		for (int i = 0; i < loadFails.size(); i++) {
			TrafficDataFile tdf = loadFails.getFile(i);
			FileInfo fi = tdf.getLoadingInfo();
			body.append(tdf.getStationId_Or_LoggerId());
			body.append(" ");
			body.append(fi.getAddress());
			body.append("<br />");
			body.append(LanguageLabel.getMessage(fi.getMessageId(), recipient));
			body.append("<br />");
		}
		body.append("\r\n");

		TrafficDataFileList qa = allNotLoaded.getQCFailures();
		body.append(convertToHeader("QC failures : " + qa.size(),textOrHTML));
		body.append("<br />");
		for (int i = 0; i < qa.size(); i++) {
			TrafficDataFile fi = qa.getFile(i);
			body.append(fi.getStationId());
			body.append(" ");
			body.append(fi.getAddress());
			body.append("<br />");
			body.append(LanguageLabel.getMessage(fi.getLoadingInfo().getMessageId(), recipient));
			body.append("<br />");
		}
		body.append("<br />");

	}

}
