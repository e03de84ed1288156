package com.prilelia.desktop.model.db;

import javax.persistence.Entity;

/**
 * A reminder of a template (fkEvent is the TemplateEvent's pk).
 */
@Entity
public class TemplateReminder extends BaseReminder {
}
