/*
 * Keeps a list of HTML editor snapshots with an index for undo and redo.
 * receiveCursorPositionAndCreateUndoPosition first drops any entries after the index. It then
 * appends the editor's current HTML with the given cursor position and moves the index to that
 * last entry. getUndoText returns the entry at the index and steps back, and getRedoText steps the
 * index forward.
 */
package com.prilelia.desktop.view.mails;

import java.util.List;

import javafx.scene.web.HTMLEditor;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.Nullable;

/**
 * This class keeps a stack of HTML editor states for undo and redo.
 */
public class WebUndoManager {

	private List<HtmlClipboardData> entries;
	private HTMLEditor editor;
	private int position;

	public WebUndoManager(List<HtmlClipboardData> entries, HTMLEditor editor) {
		this.entries = entries;
		this.editor = editor;
	}

	public void receiveCursorPositionAndCreateUndoPosition(String cursorPosition) {
		HtmlClipboardData beforeText = entries.size() > 0 ? entries.get(entries.size() - 1) : null;
		String htmlText = editor.getHtmlText();
		// An unchanged document adds no entry, so repeated calls without edits do not grow the
		// list.
		if (beforeText != null && StringUtils.equals(beforeText.getHtmlText(), htmlText)) {
			return;
		}
		// Entries after the index are discarded, so a new edit made after undoing removes the
		// states that redo could have reached.
		if (position >= 0 && position < entries.size() - 1) {
			entries.subList(position + 1, entries.size()).clear();
		}
		entries.add(new HtmlClipboardData(htmlText, cursorPosition));
		position = entries.size() - 1;
	}

	@Nullable
	public HtmlClipboardData getUndoText() {
		if (position >= 0 && position < entries.size()) {
			HtmlClipboardData data = entries.get(position);
			position--;
			return data;
		}
		return null;
	}

	@Nullable
	public HtmlClipboardData getRedoText() {
		if (position >= 0 && position < entries.size() - 2) {
			position++;
			return entries.get(position + 1);
		} else {
			return null;
		}
	}

}
