/*
 * Receives the callbacks from merging a message's new labels with its stored labels, and records
 * whether any label other than the all-mails folder was added or deleted. Labels match by name,
 * and updates change nothing.
 */
package com.prilelia.desktop.model.db.mails;

import com.prilelia.common.sync.SyncCallback;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;

final class LabelSyncListener implements SyncCallback<MailLabel, MailLabel> {
	/**
	 * One-element array owned by the caller, who reads index 0 after the merge; it is only ever
	 * set to true here, never reset.
	 */
	private boolean[] changedFlag;

	private MailMessage message;

	LabelSyncListener(MailMessage message, boolean[] changedFlag) {
		this.message = message;
		this.changedFlag = changedFlag;
	}

	@Override
	public boolean matches(@NotNull MailLabel item1, @NotNull MailLabel item2) {
		return StringUtils.equals(item1.name, item2.name);
	}

	@Override
	public void add(MailLabel item) {
		if (!item.isAllMailsFolder()) {
			changedFlag[0] = true;
		}
	}

	@Override
	public void update(@NotNull MailLabel item1, @NotNull MailLabel item2) {
		// nothing to do
	}

	@Override
	public void delete(MailLabel item) {
		if (!item.isAllMailsFolder()) {
			changedFlag[0] = true;
		}
	}
}
