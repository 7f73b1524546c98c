/*
 * Exports the messages of one chat group as a zip file that holds a single HTML page, with a table
 * of date, sender and message rows. Archived messages are written first and then current ones,
 * each read in ascending pages of 500 until a page comes back empty, with ISecret messages dropped
 * from each page before writing. A map from sender id to display name is shared across all pages,
 * so each account is looked up at most once, and it is seeded with the local user's own id and
 * nickname. The file is returned on success and null on an IO error.
 */
package com.obtazo.nemo.message.export;

import android.content.Context;
import android.text.TextUtils;

import com.obtazo.nemo.db.AccountDao;
import com.obtazo.nemo.db.MessageDao;
import com.obtazo.nemo.friend.model.Account;
import com.obtazo.nemo.group.model.ChatGroup;
import com.obtazo.nemo.message.model.DomainMessage;
import com.obtazo.nemo.message.model.ISecret;
import com.obtazo.nemo.storage.NemoFileService;
import com.obtazo.nemo.util.Logger;
import com.obtazo.nemo.util.Pref;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.IOUtils;

public class MessageExportManager {

	private final Pref pref;
	private final MessageDao messageDao;
	private final AccountDao accountDao;
	private final NemoFileService nemoFileService;
	private static final int EXPORT_BATCH_SIZE = 500;

	public MessageExportManager(Pref pref, MessageDao messageDao, AccountDao accountDao,NemoFileService nemoFileService) {
		this.pref = pref;
		this.messageDao = messageDao;
		this.accountDao = accountDao;
		this.nemoFileService = nemoFileService;
	}

	private String createHtmlHeader(ChatGroup chatGroup) {
		// Opens the page and the table; its three header columns must match the three cells of
		// each row written by writeMessages, and the matching closing tags are written only after
		// all rows.
		return "<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.0 Strict//EN\" \"http://www.w3.org/TR/xhtml1/DTD/xhtml1-strict.dtd\">"
				+ "<html xmlns=\"http://www.w3.org/1999/xhtml\" xml:lang=\"en\">"
				+ "<head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\">"
				+ "<STYLE type=\"text/css\">"
				+ ".italic-font {font-style:italic}"
				+ "table { border: solid 1px #CCC;"
				+ "  border-spacing: 1px;"
				+ "  border-collapse: separate; }"
				+ "th { padding: 5px;"
				+ "background-color: #C8C5C1;"
				+ "  background: -webkit-gradient(linear, 0% 0%, 0% 100%, from(#DCDAD8), to(#C8C5C1));"
				+ "  background: -webkit-linear-gradient(top, #DCDAD8, #C8C5C1);"
				+ "  background: -moz-linear-gradient(top, #DCDAD8, #C8C5C1);  "
				+ "  background: -ms-linear-gradient(top, #DCDAD8, #C8C5C1);"
				+ "  background: -o-linear-gradient(top, #DCDAD8, #C8C5C1); }"
				+ "tr.even {background-color: #d6d6d8;}"
				+ "tr.odd {background-color: #ebebeb;}"
				+ "td { padding: 5px;"
				+ "border-top: solid 1px #DCDAD8; }"
				+ "</STYLE></head>" + "<body>" + "<h1>" + htmlEncode(chatGroup.getTitle())
				+ "</h1>"
				+ "<table><tr><th width=\"20%\">Date</th><th width=\"20%\">Sender</th><th width=\"60%\">Message</th></tr>";

	}

	private static String htmlEncode(String text) {
		// Passes null through instead of encoding it.
		return text == null ? null : TextUtils.htmlEncode(text);
	}

	public File exportChatGroupMessage(Context context, ChatGroup chatGroup) {
		File backupFile = nemoFileService
				.getTempFile("backup.zip");

		ZipOutputStream out = null;
		DateFormat dateInstance = DateFormat.getDateTimeInstance();
		/**
		 * Cache sender name to reduce unnecessary lookup
		 */
		Map<String, String> senderNameMappings = new HashMap<String, String>();
		// Messages from the local user resolve their name from preferences and never query
		// accountDao.
		senderNameMappings.put(pref.getUid(), pref.getNickname());
		try {
			out = new ZipOutputStream(new FileOutputStream(backupFile));
			ZipEntry entry = new ZipEntry("backup.html");
			out.putNextEntry(entry);
			IOUtils.write(createHtmlHeader(chatGroup), out);

			// first write the archived message
			for (int index = 0; true; index++) {
				// Page index 2 reads from offset 1000; the offset is also passed on as the base
				// for row striping.
				int offset = EXPORT_BATCH_SIZE * index;
				List<DomainMessage> nemoMessages = messageDao
						.listArchivedByChatGroupAsc(chatGroup.getTopic(),
								EXPORT_BATCH_SIZE, offset);
				// Only an empty page ends the loop; a page emptied by the secret filter does not,
				// since this check runs before filtering.
				if (nemoMessages.size() == 0) {
					break;
				}
				nemoMessages = filterSecretMessage(nemoMessages);
				writeMessages(context, dateInstance, nemoMessages, out,
						senderNameMappings, offset);
			}

			// then write the normal message
			for (int index = 0; true; index++) {
				// Offsets restart at 0 for this second source, so row striping also restarts here.
				int offset = EXPORT_BATCH_SIZE * index;
				List<DomainMessage> nemoMessages = messageDao
						.listByChatGroupAsc(chatGroup.getTopic(),
								EXPORT_BATCH_SIZE, offset);
				if (nemoMessages.size() == 0) {
					break;
				}
				nemoMessages = filterSecretMessage(nemoMessages);
				writeMessages(context, dateInstance, nemoMessages, out,
						senderNameMappings, offset);
			}

			IOUtils.write("</table></body></html>", out);
			// The entry must be closed before the stream; the finally block then closes the
			// stream, which completes the zip archive.
			out.closeEntry();
			return backupFile;
		} catch (IOException e) {
			Logger.getInstance()
					.error("write chatgroup back failed", e);
			return null;
		} finally {
			// Runs on both the success path and the error path; closeQuietly ignores a null stream
			// and swallows close errors.
			IOUtils.closeQuietly(out);
		}
	}

	/**
	 * Builds a new list without ISecret messages and leaves the input list unchanged.
	 */
	private List<DomainMessage> filterSecretMessage(
			List<DomainMessage> messages) {
		List<DomainMessage> retList = new ArrayList<DomainMessage>();
		Iterator<DomainMessage> it = messages.iterator();
		while (it.hasNext()) {
			DomainMessage domainMessage = it.next();
			if (domainMessage instanceof ISecret) {
				continue;
			}
			retList.add(domainMessage);
		}
		return retList;
	}

	private void writeMessages(Context context, DateFormat dateInstance,
			List<DomainMessage> nemoMessages, OutputStream out,
			Map<String, String> senderNameMappings, int baseIndex)
			throws IOException {
		for (int index = 0; index < nemoMessages.size(); index++) {
			StringBuilder content = new StringBuilder();
			DomainMessage nemoMessage = nemoMessages.get(index);

			String senderId = nemoMessage.getSenderId();
			String senderName = null;
			if (!senderNameMappings.containsKey(senderId)) {
				Account account = accountDao.findById(senderId);
				if (account == null) {
					// An unknown sender is shown as a question mark, and that placeholder is
					// cached too, so the lookup is not repeated.
					senderName = "?";
				} else {
					senderName = account.getScreenName();
				}
				senderNameMappings.put(senderId, senderName);
			} else {
				senderName = senderNameMappings.get(senderId);
			}

			// Parity comes from the page offset plus the position in the filtered page: offset 500
			// and position 3 give 503, which is an odd row.
			if ((baseIndex + index) % 2 == 0) {
				content.append("<tr class=\"even\">");
			} else {
				content.append("<tr class=\"odd\">");
			}
			content.append("<td>");
			content.append(dateInstance.format(nemoMessage.getCreateTime()));
			content.append("</td>");
			content.append("<td>");
			// Sender names are HTML-encoded. The formatted date and the message text, which each
			// message type gives as HTML with its own text escaped, are appended as is.
			content.append(htmlEncode(senderName));
			content.append("</td>");
			content.append("<td>");
			content.append(nemoMessage.getBackupMessage(context));
			content.append("</td>");
			content.append("</tr>");

			// Each row is written as soon as it is built, so memory holds at most one page of
			// messages and one row string.
			IOUtils.write(content.toString(), out);
		}
	}
}
