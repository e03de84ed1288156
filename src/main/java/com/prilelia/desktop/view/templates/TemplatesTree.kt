/*
 * Builds and edits the template tree. fill() mirrors what TemplatesManager returns into tree
 * items, and move() and delete() change the stored order through relink(). relink() writes one
 * folder as a chain in which each entry points to its predecessor, and each change ends with
 * TemplatesManager.reload(). Cell wires up drag and drop: a drag stores the entry in the shared
 * draggedEntry, stateOf() uses contains() to keep a folder out of its own subtree, and drop()
 * calls move() and then onChanged.
 */
package com.prilelia.desktop.view.templates

import com.prilelia.desktop.model.db.DbEntity
import com.prilelia.desktop.model.db.TemplateEvent
import com.prilelia.desktop.model.db.TemplateFolder
import com.prilelia.desktop.model.db.TemplateOrder
import com.prilelia.desktop.persistency.DatabaseAccess
import com.prilelia.desktop.persistency.TemplatesManager
import javafx.scene.control.TreeCell
import javafx.scene.control.TreeItem
import javafx.scene.control.TreeView
import javafx.scene.input.ClipboardContent
import javafx.scene.input.DragEvent
import javafx.scene.input.TransferMode

/**
 * The template folders and templates as tree items, in the order TemplatesManager keeps them;
 * with reorder, entries can be dragged above, below or into folders.
 */
internal object TemplatesTree {

    fun fill(root: TreeItem<TemplateOrder?>, folder: TemplateFolder?) {
        // Clears first, so calling it again on the same root rebuilds the tree; folders recurse
        // and are expanded.
        root.children.clear()
        for (entry in TemplatesManager.getInstance().getTemplates(folder)) {
            val item = TreeItem<TemplateOrder?>(entry)
            if (entry is TemplateFolder) {
                fill(item, entry)
                item.isExpanded = true
            }
            root.children.add(item)
        }
    }

    fun text(entry: TemplateOrder?): String? = when (entry) {
        is TemplateFolder -> entry.name
        is TemplateEvent -> entry.title
        else -> null
    }

    /**
     * Writes the order of the entries of one folder: each names the one before it.
     */
    fun relink(folderPk: Int, entries: List<TemplateOrder>) {
        var previous: TemplateOrder? = null
        for (entry in entries) {
            // Sets the parent on every entry, so entries taken from another folder move here too.
            // Example: [A, B, C] gives A no predecessor, B after A and C after B, and each is
            // saved.
            entry.fkParentFolder = folderPk
            entry.setPrevObject(previous)
            DatabaseAccess.getInstance().save(entry as DbEntity)
            previous = entry
        }
    }

    /**
     * Moves the entry above, below or into the target and stores the new order of both folders.
     */
    fun move(entry: TemplateOrder, target: TemplateOrder, pos: DragDropGraphicPos) {
        if (entry === target || pos == DragDropGraphicPos.NONE) {
            return
        }
        val manager = TemplatesManager.getInstance()
        val oldFolderPk = entry.fkParentFolder
        // The entry is taken out of its old folder and the rest are relinked first, which closes
        // the gap; the filters drop the entry from every list read afterwards, so it appears only
        // once in the new order.
        val oldSiblings = manager.getTemplates(folderOf(oldFolderPk)).filter { !same(it, entry) }
        relink(oldFolderPk, oldSiblings)
        if (pos == DragDropGraphicPos.ONTO && target is TemplateFolder) {
            // A drop onto a folder makes the entry that folder's last entry.
            val inside = manager.getTemplates(target).filter { !same(it, entry) } + entry
            relink(target.pk, inside)
        } else {
            val folderPk = target.fkParentFolder
            val siblings = manager.getTemplates(folderOf(folderPk)).filter { !same(it, entry) }.toMutableList()
            val index = siblings.indexOfFirst { same(it, target) }
            // Example: siblings [A, B, C] with target B: BELOW inserts at 2, giving [A, B, X, C],
            // and ABOVE at 1, giving [A, X, B, C]. A target that is not found gives index -1, and
            // both cases then insert at 0.
            siblings.add(if (pos == DragDropGraphicPos.BELOW) index + 1 else maxOf(index, 0), entry)
            relink(folderPk, siblings)
        }
        manager.reload()
    }

    /**
     * Class and pk together tell entries apart, so a folder and a template with equal pk values
     * are never taken as the same.
     */
    private fun same(a: TemplateOrder, b: TemplateOrder) = a.javaClass == b.javaClass && a.pk == b.pk

    private fun folderOf(pk: Int): TemplateFolder? =
        if (pk == 0) null else DatabaseAccess.getInstance().findByPk(pk.toLong(), TemplateFolder::class.java)

    /**
     * Deletes the entry; a folder with all it holds.
     */
    fun delete(entry: TemplateOrder) {
        // Children are deleted first, depth first, and each deletion relinks what remains of its
        // folder.
        if (entry is TemplateFolder) {
            for (child in TemplatesManager.getInstance().getTemplates(entry)) {
                delete(child)
            }
        }
        val folderPk = entry.fkParentFolder
        DatabaseAccess.getInstance().delete(entry as DbEntity)
        relink(folderPk, TemplatesManager.getInstance().getTemplates(folderOf(folderPk)))
        TemplatesManager.getInstance().reload()
    }

    /**
     * A tree cell showing folder or template names; with onChanged the entries can be reordered
     * by drag and drop.
     */
    class Cell(private val onChanged: (() -> Unit)?) : TreeCell<TemplateOrder?>() {
        /**
         * Null when onChanged is null: such a tree shows plain labels and takes no drags or drops.
         */
        private val handler: DragDropHandler<TemplateOrder?>?

        init {
            handler = if (onChanged == null) null else DragDropHandler(this, object : DragDropDataSource<TemplateOrder?> {
                override fun stateOf(cell: TreeCell<TemplateOrder?>): DropState {
                    val dragged = draggedEntry
                    val target = cell.item
                    // An empty cell, no drag in progress, or a drop onto the dragged entry itself
                    // allows nothing.
                    if (dragged == null || target == null || target === dragged) {
                        return DropState(false, false, false)
                    }
                    val parent = folderOf(target.fkParentFolder)
                    // Dropping above or below puts the dragged entry into the target's folder, so
                    // it is allowed only when that folder is the top level or lies outside the
                    // dragged entry.
                    val outside = parent == null || !contains(dragged, parent)
                    return DropState(outside, outside, target is TemplateFolder && !contains(dragged, target))
                }

                override fun drop(pos: DragDropGraphicPos, event: DragEvent) {
                    val dragged = draggedEntry ?: return
                    // item is this cell's entry, the drop target.
                    val target = item ?: return
                    move(dragged, target, pos)
                    draggedEntry = null
                    event.isDropCompleted = true
                    event.consume()
                    onChanged.invoke()
                }
            })
            if (onChanged != null) {
                setOnDragDetected {
                    val entry = item ?: return@setOnDragDetected
                    // The entry travels in the shared draggedEntry; the dragboard only holds its
                    // text.
                    draggedEntry = entry
                    val dragboard = startDragAndDrop(TransferMode.MOVE)
                    dragboard.setContent(ClipboardContent().apply { putString(text(entry)) })
                    it.consume()
                }
            }
        }

        override fun updateItem(entry: TemplateOrder?, empty: Boolean) {
            super.updateItem(entry, empty)
            // Cells are reused, so an empty cell must drop the previous label.
            if (empty || entry == null) {
                text = null
                graphic = null
                return
            }
            text = null
            val label = javafx.scene.control.Label(text(entry))
            if (entry is TemplateFolder) {
                label.style = "-fx-font-weight: bold;"
            }
            graphic = handler?.wrapNode(label) ?: label
        }
    }

    /** True when the folder lies inside the dragged entry, so it must not be dropped there. */
    internal fun contains(dragged: TemplateOrder, folder: TemplateOrder): Boolean {
        if (dragged !is TemplateFolder) {
            return false
        }
        // Walks from the folder's parent up through fkParentFolder to the top level, pk 0.
        // Example: dragged folder pk 5, and folder pk 9 inside pk 7 inside pk 5: the walk goes to
        // parent 7, then 5, finds it and returns true.
        var pk = folder.fkParentFolder
        while (pk != 0) {
            if (pk == dragged.pk) {
                return true
            }
            pk = folderOf(pk)?.fkParentFolder ?: 0
        }
        return folder.pk == dragged.pk
    }

    @JvmStatic
    var draggedEntry: TemplateOrder? = null

    fun tree(onChanged: (() -> Unit)?): TreeView<TemplateOrder?> {
        // The root holds null and is hidden, so the top-level entries show as the first rows.
        val root = TreeItem<TemplateOrder?>(null)
        fill(root, null)
        val tree = TreeView(root)
        tree.isShowRoot = false
        tree.setCellFactory { Cell(onChanged) }
        return tree
    }
}
