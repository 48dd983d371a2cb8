/*
 * Wraps one entry of an SFTP directory listing as a RemoteFile. The constructor parses
 * permissions, link count, owner, group, size and a date from the entry's ls-style long name, then
 * replaces that date with the entry's modification time when the attributes carry one. The type
 * tests read the first permission character.
 */
package net.milenix.remotefs.sftp;

import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.SftpATTRS;

import java.util.Date;
import java.util.StringTokenizer;

import net.milenix.remotefs.RemoteFile;

public class SftpFile extends RemoteFile {

	private String line;
	private boolean parsed = false;
	private String permissions;
	private int count;
	private String owner;
	private String group;

	public SftpFile(ChannelSftp.LsEntry entry, SftpAdapter adapter) {

		name = adapter.fromUTF8(entry.getFilename());
		line = entry.getLongname();

		// The long name needs at least eight space-separated tokens, with numeric count and size
		// fields, or construction throws.
		parseUnixLine(line);

		SftpATTRS attrs = entry.getAttrs();
		if(attrs != null) {
			// Modify time is unsigned in SFTP, so it must be interpreted as unsigned to not get 1970
			if((attrs.getFlags() & SftpATTRS.SSH_FILEXFER_ATTR_ACMODTIME) != 0) {
				// The 32-bit seconds value is read unsigned: a raw -1 becomes 4294967295 seconds,
				// a date in 2106, rather than a moment before 1970.
				Date d = new Date((Integer.toUnsignedLong(attrs.getMTime()) * 1000));
				creationDate = d;
				modificationDate = d;
			}
		}

	}

	private boolean isParsed() {
		return parsed;
	}

	private void parseUnixLine(String line) {
		StringTokenizer st = new StringTokenizer(line, " ");
		permissions = st.nextToken();
		count = Integer.parseInt(st.nextToken());
		owner = st.nextToken();
		group = st.nextToken();
		size = Long.parseLong(st.nextToken());
		StringBuilder date = new StringBuilder();
		date.append(st.nextToken());
		date.append(" ").append(st.nextToken());
		date.append(" ").append(st.nextToken());
		// StringTokenizer folds repeated spaces, so a padded listing such as "Jan  5 12:34" still
		// yields three date tokens.
		Date d = parseDate(date.toString());
		creationDate = d;
		modificationDate = d;
		parsed = true;
	}

	public boolean isFile() {
		if(!isParsed()) {
			parseUnixLine(line);
		}
		// Anything not marked "d" counts as a file, links included.
		return !permissions.startsWith("d");
	}

	public boolean isDirectory() {
		if(!isParsed()) {
			parseUnixLine(line);
		}
		return permissions.startsWith("d");
	}

	public boolean isLink() {
		if(!isParsed()) {
			parseUnixLine(line);
		}
		return permissions.startsWith("l");
	}

	public Date getCreationDate() {
		if(!isParsed()) {
			parseUnixLine(line);
		}
		return super.getCreationDate();
	}

	public Date getModificationDate() {
		if(!isParsed()) {
			parseUnixLine(line);
		}
		return super.getModificationDate();
	}

	public long size() {
		if(!isParsed()) {
			parseUnixLine(line);
		}
		return super.size();
	}
}
