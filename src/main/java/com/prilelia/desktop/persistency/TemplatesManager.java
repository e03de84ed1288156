/*
 * Keeps the event templates and template folders, loaded through DatabaseAccess. All templates are
 * exposed as an observable list, which reload refreshes after every save. getTemplates rebuilds
 * the display order of one folder by following each entry's link to the entry before it, and save
 * appends new entries by linking them to the current last sibling. The single instance is created
 * lazily and loads the list when it is constructed. Templates are made from an event through
 * CalendarData, and then its reminders and guests are copied onto them.
 */
package com.prilelia.desktop.persistency;

import com.prilelia.android.ConvertTranslations;
import com.prilelia.desktop.model.db.Event;
import com.prilelia.desktop.model.db.SimpleEvent;
import com.prilelia.desktop.model.db.TemplateEvent;
import com.prilelia.desktop.model.db.TemplateFolder;
import com.prilelia.desktop.model.db.TemplateOrder;

import java.util.ArrayList;
import java.util.List;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

/**
 * The event templates and their folders. Within a folder each entry names the folder or template
 * it follows (fkPrevFolder, fkPrevEvent).
 */
public final class TemplatesManager {
    /**
     * Created on the first getInstance call; getInstance is synchronized, so concurrent first
     * calls share one instance.
     */
    private static TemplatesManager instance;

    /**
     * All templates, in folder order.
     */
    public final ObservableList<TemplateEvent> templates = FXCollections.observableArrayList();

    private TemplatesManager() {
        reload();
    }

    public static synchronized TemplatesManager getInstance() {
        if (instance == null) {
            instance = new TemplatesManager();
        }
        return instance;
    }

    public void reload() {
        // Replaces the whole list with every template row ordered by pk. The condition "1=1"
        // selects all rows, and the folder chain is not applied here.
        templates.setAll(DatabaseAccess.getInstance().findWhere(TemplateEvent.class, "1=1 ORDER BY pk", (List<?>) null));
    }

    /**
     * The folders and templates directly in the folder (null: the top level), in their order.
     */
    public List<TemplateOrder> getTemplates(TemplateFolder folder) {
        // The top level is stored as parent pk 0.
        int parent = folder == null ? 0 : folder.getPk();
        List<TemplateOrder> entries = new ArrayList<>();
        // Folders are loaded before templates, which is also the fallback order when the chain
        // breaks.
        entries.addAll(DatabaseAccess.getInstance().findWhere(TemplateFolder.class, "fkParentFolder=? ORDER BY pk", parent));
        entries.addAll(DatabaseAccess.getInstance().findWhere(TemplateEvent.class, "fkParentFolder=? ORDER BY pk", parent));
        List<TemplateOrder> ordered = new ArrayList<>();
        TemplateOrder previous = null;
        // Each round removes one entry, so the loop ends after as many rounds as there are
        // entries, even when links repeat or form a loop. Finding each next entry scans the rest,
        // so the cost grows with the square of the folder's size.
        while (!entries.isEmpty()) {
            TemplateOrder next = null;
            for (TemplateOrder o : entries) {
                if (follows(o, previous)) {
                    next = o;
                    break;
                }
            }
            if (next == null) {
                // A broken chain keeps the rest in the order they were stored.
                next = entries.get(0);
            }
            entries.remove(next);
            ordered.add(next);
            previous = next;
        }
        return ordered;
    }

    /**
     * A link names its predecessor in exactly one of two fields, so folder 3 and template 3 are
     * told apart. After folder 3 the next entry needs fkPrevFolder 3 and fkPrevEvent 0, and after
     * template 3 it needs fkPrevEvent 3 and fkPrevFolder 0. The first entry has both fields at 0.
     */
    private static boolean follows(TemplateOrder o, TemplateOrder previous) {
        if (previous == null) {
            return o.getFkPrevFolder() == 0 && o.getFkPrevEvent() == 0;
        }
        return previous instanceof TemplateFolder ? o.getFkPrevFolder() == previous.getPk() && o.getFkPrevEvent() == 0
                : o.getFkPrevEvent() == previous.getPk() && o.getFkPrevFolder() == 0;
    }

    /**
     * Saves the entry; a new one is put at the end of its folder.
     */
    public void save(TemplateOrder entry) {
        // Only a new entry (pk 0) is linked. Its fkParentFolder must already be set, because it
        // decides which siblings the entry is appended to. The siblings are read before the save,
        // so the new entry is not among them.
        if (entry.getPk() == 0) {
            List<TemplateOrder> siblings = getTemplates(folder(entry.getFkParentFolder()));
            entry.setPrevObject(siblings.isEmpty() ? null : siblings.get(siblings.size() - 1));
        }
        DatabaseAccess.getInstance().save((com.prilelia.desktop.model.db.DbEntity) entry);
        // Every save reloads the template list, even when the saved entry is a folder.
        reload();
    }

    private static TemplateFolder folder(int pk) {
        // Parent pk 0 stands for the top level, which getTemplates takes as null.
        return pk == 0 ? null : DatabaseAccess.getInstance().findByPk(pk, TemplateFolder.class);
    }

    /**
     * Adds the folder at the end of the parent folder (null: the top level).
     */
    public void saveFolder(TemplateFolder parent, TemplateFolder folder) {
        folder.setFkParentFolder(parent == null ? 0 : parent.getPk());
        save(folder);
    }

    /**
     * Saves a template made from the event, with its reminders and guests, at the end of the
     * folder (null: the top level).
     */
    public TemplateEvent saveAsTemplate(SimpleEvent event, TemplateFolder folder, CalendarData calendarData) {
        // The template is built from the full Event that calendarData returns for the event.
        Event e = calendarData.getEvent(event);
        TemplateEvent template = new TemplateEvent(e);
        template.setFkParentFolder(folder == null ? 0 : folder.getPk());
        // The template is saved, and so placed at the end of the folder, before its reminders and
        // guests are copied onto it.
        save(template);
        template.copyRemindersToThisTemplate(e, new ConvertTranslations(), calendarData);
        template.copyAttendeesToThisTemplate(e, new ConvertTranslations(), calendarData);
        return template;
    }

    /**
     * Does the same as saveAsTemplate and returns its template.
     */
    public TemplateEvent addEventToFolder(SimpleEvent event, TemplateFolder folder, CalendarData calendarData) {
        return saveAsTemplate(event, folder, calendarData);
    }
}
