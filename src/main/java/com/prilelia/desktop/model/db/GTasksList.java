/*
 * Persisted task list plus its in-memory tree of tasks. The database fields describe the list
 * itself, while _tasks holds the loaded GTasksTask objects as a flat list. Depth comes from each
 * task's parentId chain, and the insert and move methods keep subtasks right after their parent.
 * After tasks move, fixPrevTaskConnections recomputes prevTaskPk from the flat order, and
 * performUpload saves pending tasks and flags the list modified. _nameProperty and _colorProperty
 * mirror name and color for JavaFX; hasLoaded fills them after a read, and the setters keep them
 * in step.
 */
package com.prilelia.desktop.model.db;

import app.color.ColorUtils;
import com.prilelia.android.ConvertTranslations;
import com.prilelia.desktop.foundation.DialogUtils;
import com.prilelia.desktop.foundation.Utils;
import com.prilelia.desktop.model.Task2;
import com.prilelia.desktop.model.TaskList;
import com.prilelia.desktop.network.SyncContext;
import com.prilelia.desktop.network.TaskManager;
import com.prilelia.desktop.persistency.DatabaseAccess;
import com.prilelia.desktop.persistency.LoadAwareEntity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.TimeZone;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Future;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.scene.paint.Color;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Transient;

/**
 * A task list of a task account (fkAccount). Its tasks are kept in _tasks in display order: each
 * task follows its parent and the sibling named by its prevTaskPk.
 */
@Entity
public class GTasksList implements DbEntity, TaskList, LoadAwareEntity {

    /**
     * Assigned by the database on insert; until then it is 0, which addTask copies into
     * fkTasksList.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    public int pk;

    public int fkAccount;
    public String identifier;
    public String name;
    public String updated;
    /**
     * Packed colour int; _colorProperty is derived from it and writes back into it through the
     * listener set in the constructor.
     */
    public int color;
    public int sortpos;
    /**
     * Set by performUpload when at least one task was saved for upload.
     */
    public boolean modified;
    public boolean minimized;
    public boolean showCompleted = true;
    public boolean deleted;

    /**
     * Not persisted and filled after loading. Its order matters: getArrayWithChildrenOf reads a
     * task's subtasks as the run of deeper-indented tasks right after it.
     */
    @Transient
    public List<GTasksTask> _tasks = new ArrayList<>();
    @Transient
    public SyncContext _context;
    /**
     * The macOS reminders source the list belongs to.
     */
    @Transient
    public String _ekSourceIdentifier;
    @Transient
    public final StringProperty _nameProperty = new SimpleStringProperty();
    @Transient
    public final ObjectProperty<Color> _colorProperty = new SimpleObjectProperty<>();

    public GTasksList() {
        // A colour set through the property is converted into the persisted int; a null colour
        // leaves color unchanged.
        _colorProperty.addListener((observable, oldValue, newValue) -> {
            if (newValue != null) {
                color = DialogUtils.colorToInt(newValue);
            }
        });
    }

    public GTasksList(String name, String identifier, SyncContext context, int fkAccount, String updated) {
        // this() installs the colour listener before any field below is set.
        this();
        setName(name);
        this.identifier = identifier;
        this._context = context;
        this.fkAccount = fkAccount;
        this.updated = updated;
        // A list that comes from a server gets a colour of the palette by the number of lists, as a
        // list made here does, so its name shows.
        Utils.applyPaletteColorToTasks(this, DatabaseAccess.getInstance().findWhere(GTasksList.class, "1=1", (List<?>) null).size());
    }

    @Override
    public void hasLoaded() {
        // Copies the loaded field values into the JavaFX properties, which the fields alone do not
        // update.
        _nameProperty.set(name);
        _colorProperty.set(DialogUtils.toColor(color));
    }

    @Override
    public int getPk() {
        return pk;
    }

    @Override
    public void setPk(int pk) {
        this.pk = pk;
    }

    @Override
    public int getFkAccount() {
        return fkAccount;
    }

    public void setFkAccount(int fkAccount) {
        this.fkAccount = fkAccount;
    }

    public String getIdentifier() {
        return identifier;
    }

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        // Updates the bound property too; assigning name directly would leave _nameProperty
        // showing the old name.
        this.name = name;
        _nameProperty.set(name);
    }

    public String getUpdated() {
        return updated;
    }

    public void setUpdated(String updated) {
        this.updated = updated;
    }

    @Override
    public int getColor() {
        return color;
    }

    @Override
    public void setColor(int color) {
        this.color = color;
        // Setting the property fires the constructor listener, which writes the converted colour
        // back into color.
        _colorProperty.set(DialogUtils.toColor(color));
    }

    @Override
    public int getSortpos() {
        return sortpos;
    }

    @Override
    public void setSortpos(int sortpos) {
        this.sortpos = sortpos;
    }

    public boolean isModified() {
        return modified;
    }

    @Override
    public void setModified(boolean modified) {
        this.modified = modified;
    }

    @Override
    public boolean isMinimized() {
        return minimized;
    }

    public void setMinimized(boolean minimized) {
        this.minimized = minimized;
    }

    @Override
    public boolean isShowCompleted() {
        return showCompleted;
    }

    @Override
    public void setShowCompleted(boolean showCompleted) {
        this.showCompleted = showCompleted;
    }

    public boolean isDeleted() {
        return deleted;
    }

    @Override
    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }

    @Override
    public List<GTasksTask> get_tasks() {
        return _tasks;
    }

    @Override
    public List<? extends Task2> getTasks() {
        return _tasks;
    }

    /**
     * Appends at the end and links the task to this list; fkTasksList takes the current pk, so a
     * list not yet saved hands out 0.
     */
    public void addTask(GTasksTask task) {
        task._thistaskslist = this;
        task.fkTasksList = pk;
        _tasks.add(task);
    }

    @Override
    public void addTasksToTop(List<? extends Task2> tasks) {
        // Tasks of other Task2 types are skipped. The kept tasks go to the front in their given
        // order, and their prevTaskPk is left as it was.
        List<GTasksTask> added = new ArrayList<>();
        for (Task2 task : tasks) {
            if (task instanceof GTasksTask) {
                ((GTasksTask) task)._thistaskslist = this;
                ((GTasksTask) task).fkTasksList = pk;
                added.add((GTasksTask) task);
            }
        }
        _tasks.addAll(0, added);
    }

    public GTasksTask getTaskWithPk(int taskPk) {
        // Linear search by pk; null when no loaded task has it.
        int index = indexOfTaskObjectWithPk(taskPk);
        return index >= 0 ? _tasks.get(index) : null;
    }

    public int indexOfTaskObjectWithPk(int taskPk) {
        for (int i = 0; i < _tasks.size(); i++) {
            if (_tasks.get(i).pk == taskPk) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The subtasks of the task (all levels below it), in list order, without the task itself.
     */
    @Override
    public List<GTasksTask> getArrayWithChildrenOf(GTasksTask task) {
        List<GTasksTask> result = new ArrayList<>();
        int index = _tasks.indexOf(task);
        if (index < 0) {
            return result;
        }
        int indent = task.getIndent();
        // Stops at the first task no deeper than the given one. Example: a task at indent 0
        // followed by indents 1, 2, 0 yields the two tasks at indents 1 and 2.
        for (int i = index + 1; i < _tasks.size() && _tasks.get(i).getIndent() > indent; i++) {
            result.add(_tasks.get(i));
        }
        return result;
    }

    /**
     * Inserts tasks after before and its subtasks.
     */
    public void addTasksAfterTask(GTasksTask before, List<GTasksTask> tasks) {
        // Each task is moved into this list first, which records its old list when the list
        // changes (see GTasksTask.setFkTasksList).
        for (GTasksTask task : tasks) {
            task._thistaskslist = this;
            task.setFkTasksList(pk, this);
        }
        int index = _tasks.indexOf(before);
        // When before is not in the list, the tasks simply go to the end.
        if (index < 0) {
            _tasks.addAll(tasks);
            return;
        }
        // Skips before and its whole subtree. Example: before at index 2 with 3 subtasks inserts
        // at 2 + 3 + 1 = 6.
        _tasks.addAll(index + getArrayWithChildrenOf(before).size() + 1, tasks);
    }

    /**
     * Puts task after the subtree of previous, on previous's level; without previous, as the first
     * subtask of parent, right after it.
     */
    public void addTaskOnSameLevelAfter(GTasksTask task, GTasksTask previous, GTasksTask parent) {
        // Removed first so it is not held twice and so the indexes computed below refer to the
        // list without it.
        _tasks.remove(task);
        task._thistaskslist = this;
        if (previous == null) {
            // With parent null, parentId becomes 0 and indexOf gives -1, so the task goes to index
            // 0 as the first top-level task.
            task.parentId = parent != null ? parent.pk : 0;
            _tasks.add(_tasks.indexOf(parent) + 1, task);
        } else {
            // Taking previous's parent makes the task its sibling; it is then placed after
            // previous's whole subtree. prevTaskPk is not updated here.
            task.parentId = previous.parentId;
            addTasksAfterTask(previous, Collections.singletonList(task));
        }
    }

    @Override
    public void removeAllTasks(List<GTasksTask> tasks) {
        // Only drops the tasks from memory; unlike deleteTasks nothing is flagged or saved.
        _tasks.removeAll(tasks);
    }

    /**
     * Marks the tasks deleted for the next upload and takes them out of the list.
     */
    @Override
    public void deleteTasks(List<GTasksTask> tasks, TaskManager taskManager) {
        // Each task is saved with deleted and needsUpload set, so its row stays in the database
        // flagged for the next upload while it leaves the list.
        for (GTasksTask task : tasks) {
            task.deleted = true;
            task.needsUpload = true;
            DatabaseAccess.getInstance().save(task);
        }
        _tasks.removeAll(tasks);
    }

    /**
     * Sets each task's prevTaskPk to the sibling before it in list order.
     *
     * @param markForUpload changed tasks are marked for upload
     * @param save changed tasks are saved
     */
    public void fixPrevTaskConnections(boolean markForUpload, boolean save) {
        // For each task, walks backwards to the nearest earlier task with the same parent.
        // Reaching the parent itself first means the task is its parent's first child, and prev
        // stays 0. Example: order A, A1, A2, B, with A1 and A2 under A, gives A 0, A1 0, A2 A1.pk
        // and B A.pk. The walk is quadratic in the list size.
        for (int i = 0; i < _tasks.size(); i++) {
            GTasksTask task = _tasks.get(i);
            int prev = 0;
            for (int j = i - 1; j >= 0; j--) {
                GTasksTask candidate = _tasks.get(j);
                if (candidate.parentId == task.parentId) {
                    prev = candidate.pk;
                    break;
                }
                if (candidate.pk == task.parentId) {
                    break;
                }
            }
            if (task.prevTaskPk != prev) {
                // Only the last replaced value is kept in oldPrevTaskPk; a second change
                // overwrites it.
                task.oldPrevTaskPk = task.prevTaskPk;
                task.prevTaskPk = prev;
                if (markForUpload) {
                    task.needsUpload = true;
                }
                if (save) {
                    DatabaseAccess.getInstance().save(task);
                }
            }
        }
    }

    @Override
    public int getNumberOfUncompletedTasks() {
        // Counts open tasks still in _tasks that are not flagged deleted; subtasks count like
        // top-level tasks.
        int count = 0;
        for (GTasksTask task : _tasks) {
            if (!task.completed && !task.deleted) {
                count++;
            }
        }
        return count;
    }

    /**
     * Saves the tasks waiting for upload and marks the list modified, so the next sync of the
     * account sends them.
     */
    public void performUpload(ColorUtils colorUtils, ConvertTranslations translations, TimeZone timeZone) {
        boolean changed = false;
        // Only tasks flagged needsUpload are saved, and the flag stays set. The list itself is
        // saved as modified only when at least one such task was found.
        for (GTasksTask task : new ArrayList<>(_tasks)) {
            if (task.needsUpload) {
                DatabaseAccess.getInstance().save(task);
                changed = true;
            }
        }
        if (changed) {
            modified = true;
            DatabaseAccess.getInstance().save(this);
        }
    }

    /**
     * Only macOS lists load completed tasks on demand; the others hold them in _tasks.
     */
    @Override
    public Future<List<GTasksTask>> get_completedMacOSTasks() {
        // The future is already complete, so get() returns the empty list at once.
        return CompletableFuture.completedFuture(Collections.emptyList());
    }

    @Override
    public Future<Integer> get_macOSCompletedCount() {
        // Likewise already complete, reporting zero.
        return CompletableFuture.completedFuture(0);
    }

    public boolean isSameAs(TaskList other) {
        // Equal only when both pk and identifier match; a null identifier matches only another
        // null.
        return other instanceof GTasksList && pk == other.getPk() && Objects.equals(identifier, ((GTasksList) other).identifier);
    }

    @Override
    public String toString() {
        return name;
    }
}
