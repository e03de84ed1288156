/*
 * Stores one folder or Gmail label of a mail account as a JPA entity, with its message counters,
 * IMAP sync markers and hidden flag. Folder roles come from matching tokens in the space-separated
 * attributes string; inbox is the exception, detected by name or flag instead. JavaFX properties
 * mirror the counters and the hidden flag for the UI. The setters push counter changes into them,
 * hasLoaded copies freshly loaded fields into them, and a listener installed by each constructor
 * writes hidden-property changes back to the persisted field.
 */
package com.prilelia.desktop.model.db.mails;

import com.prilelia.desktop.model.db.DbEntity;
import com.prilelia.desktop.network.mail.MailManager;
import com.prilelia.desktop.network.mail.MailStore;
import com.prilelia.desktop.persistency.LoadAwareEntity;

import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleIntegerProperty;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.Transient;
import javax.persistence.UniqueConstraint;

import org.apache.commons.lang.StringUtils;

/**
 * Allows at most one row for each combination of account, label and type.
 */
@Entity
@Table(uniqueConstraints = @UniqueConstraint(columnNames = { "fkMailAccount", "label", "type" }))
public class MailLabel implements DbEntity, LoadAwareEntity {

	/**
	 * Gmail's label kinds; type holds the typename.
	 */
	public enum LabelType {
		SYSTEM("system"),
		USER("user");

		public final String typename;

		LabelType(String typename) {
			this.typename = typename;
		}
	}

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	public int pk;

	@Override
	public int getPk() {
		return pk;
	}

	@Override
	public void setPk(int pk) {
		this.pk = pk;
	}

	// When set, isInboxFolder treats this folder as the inbox whatever its name.
	public boolean isInbox;

	// The pk of the owning MailAccount; isInboxFolderForUnifiedInbox looks the account up by this
	// value.
	public int fkMailAccount;

	public String label;
	public String name;
	public String syncState;

	public String messageListVisibility;
	public String labelListVisibility;
	public String type;
	public String pathSeparator;

	public int folderType;

	// Bindable mirrors of the counters; only setMessagesTotal and hasLoaded update the total.
	@Transient
	public SimpleIntegerProperty _messagesTotalProperty = new SimpleIntegerProperty();

	@Transient
	public SimpleIntegerProperty _messagesUnreadProperty = new SimpleIntegerProperty();

	@Column(columnDefinition = "integer default -1")
	private int messagesTotal;
	@Column(columnDefinition = "integer default -1")
	private int messagesUnread;
	@Column(columnDefinition = "integer default -1")
	public int threadsTotal;
	@Column(columnDefinition = "integer default -1")
	public int threadsUnread;

	// Space-separated folder flags; isSystemFolder matches whole tokens against it.
	public String attributes;

	// Starts at -1 for new instances as well as in the schema.
	@Column(columnDefinition = "integer default -1")
	public long uidvalidity = -1;

	@Column(columnDefinition = "integer default -1")
	public long highestModSeq = -1;

	@Transient
	public SimpleBooleanProperty _hiddenProperty = new SimpleBooleanProperty();

	// The persisted hidden flag, kept equal to _hiddenProperty by the listener set up in
	// initHiddenProperty.
	public boolean hidden = false;

	// Each constructor calls initHiddenProperty, so every instance writes UI changes to the hidden
	// property back into the hidden field.
	public MailLabel() {
		this.initHiddenProperty();
	}

	public MailLabel(String label, String name) {
		this.label = label;
		this.name = name;
		this.initHiddenProperty();
	}

	public boolean isAllMailsFolder() {
		return this.isSystemFolder("\\All");
	}

	public boolean isSpamFolder() {
		return this.isSystemFolder("\\Junk");
	}

	public boolean isSentFolder() {
		return this.isSystemFolder("\\Sent");
	}

	public boolean isInboxFolder() {
		// Compares the name, not label, case-insensitively with INBOX, so "Inbox" matches too.
		return StringUtils.equalsIgnoreCase("INBOX", this.name) || this.isInbox;
	}

	public boolean isTrashFolder() {
		return this.isSystemFolder("\\Trash");
	}

	public boolean isDraftFolder() {
		return this.isSystemFolder("\\Drafts");
	}

	public boolean isStarredFolder() {
		return this.isSystemFolder("\\Flagged");
	}

	// True only when this is an inbox folder and its owning account exists in the store and is
	// visible.
	public boolean isInboxFolderForUnifiedInbox() {
		MailManager manager = MailManager.INSTANCE;
		MailStore store = MailManager.getStore();
		MailAccount account = store.getAccounts().findByPk(this.fkMailAccount);
		return this.isInboxFolder() && account != null && account.isVisible();
	}

	// Splits attributes on single spaces and compares each token exactly and case-sensitively. For
	// example, "\HasNoChildren \Sent" matches "\Sent" but not "\sent"; blank or null attributes
	// give false.
	public boolean isSystemFolder(String systemFolderName) {
		if (StringUtils.isBlank(this.attributes)) {
			return false;
		}
		for (String s : this.attributes.split(" ")) {
			if (StringUtils.equals(s, systemFolderName)) {
				return true;
			}
		}
		return false;
	}

	public MailLabel(int fkMailAccount, String label, String name, LabelType type) {
		this.fkMailAccount = fkMailAccount;
		this.label = label;
		this.name = name;
		this.type = type.typename;
		this.initHiddenProperty();
	}

	public int getMessagesTotal() {
		return this.messagesTotal;
	}

	// Updates the persisted field and its bindable mirror together.
	public void setMessagesTotal(int messagesTotal) {
		this.messagesTotal = messagesTotal;
		this._messagesTotalProperty.set(messagesTotal);
	}

	public int getMessagesUnread() {
		return this.messagesUnread;
	}

	public void setMessagesUnread(int messagesUnread) {
		this.messagesUnread = messagesUnread;
		this._messagesUnreadProperty.set(messagesUnread);
	}

	// Writes every change to _hiddenProperty, including a set from hasLoaded, back into the
	// persisted hidden field.
	private void initHiddenProperty() {

		this._hiddenProperty.addListener((observable, ov, nv) -> {

			MailLabel.this.hidden = nv;
		});

	}

	// Runs after loading, because the loaded values land directly in the fields and do not pass
	// through the setters. Setting _hiddenProperty here fires the listener, which writes the same
	// value back to hidden.
	@Override
	public void hasLoaded() {
		this._hiddenProperty.set(this.hidden);
		this._messagesTotalProperty.set(this.messagesTotal);
		this._messagesUnreadProperty.set(this.messagesUnread);
	}

	// label must not be null. "inbox" in any case gives "\Inbox", a system label named "Sent"
	// gives "\Sent", and user labels return their name unchanged.
	public String getGMailLabelName() {
		if (this.label.equalsIgnoreCase("INBOX")) {
			return "\\Inbox";
		} else if (StringUtils.equals(this.type, LabelType.SYSTEM.typename)) {
			return "\\" + this.name;
		} else {
			return this.name;
		}
	}

	// Returns the display name, which can be null when only label was set.
	@Override
	public String toString() {
		return this.name;
	}
}
