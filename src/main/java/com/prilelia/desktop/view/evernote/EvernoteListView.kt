/*
 * Loads stored notes that are not deleted. When query.fkNoteBook is positive, only notes of that
 * notebook are loaded. The notes are then filtered by the search text and sorted with the most
 * recently updated first. The NoteQuery is shared with the caller, and typing writes the search
 * text into it before every reload. Choosing a note hands it to the listener. Dragging stores the
 * selected notes in DragDropContainer.current for drop targets elsewhere in the program, and puts
 * their titles on the dragboard as text.
 */
package com.prilelia.desktop.view.evernote

import com.prilelia.desktop.foundation.DragDropContainer
import com.prilelia.desktop.foundation.DragItemGroup
import com.prilelia.desktop.model.db.BaseSettings
import com.prilelia.desktop.model.db.Note
import com.prilelia.desktop.model.db.NoteQuery
import com.prilelia.desktop.persistency.DatabaseAccess
import com.prilelia.desktop.view.custom.ModuleBasePane
import com.prilelia.desktop.view.modularlayout.ViewContext
import javafx.collections.FXCollections
import javafx.scene.control.ListCell
import javafx.scene.control.ListView
import javafx.scene.control.TextField
import javafx.scene.input.ClipboardContent
import javafx.scene.input.TransferMode
import javafx.scene.layout.AnchorPane
import javafx.scene.layout.Priority
import javafx.scene.layout.VBox
import org.apache.commons.lang.StringUtils

/**
 * The stored Evernote notes, filtered by a search text; as a module of the layout or as a chooser.
 * A note is chosen by double click (or Enter), and can be dragged into an event.
 */
class EvernoteListView private constructor(context: ViewContext, baseSettings: BaseSettings?, private val query: NoteQuery) :
    ModuleBasePane(context, baseSettings) {

    /**
     * As a layout module, the view starts from an empty query, so all notes are shown.
     */
    constructor(context: ViewContext, baseSettings: BaseSettings?) : this(context, baseSettings, NoteQuery())

    /**
     * As a chooser, the view has no base settings. The query's search text fills the field, and
     * the same query object is updated while the user types.
     */
    constructor(context: ViewContext, query: NoteQuery) : this(context, null, query)

    /**
     * A null search text shows as an empty field.
     */
    private val search = TextField(query.searchText ?: "")
    private val list = ListView<Note>()
    /**
     * Stays null until setNoteSelectedListener is called; until then, double click and Enter do
     * nothing.
     */
    private var noteSelectedListener: ((Note) -> Unit)? = null

    init {
        search.promptText = context.bundle.getString("search")
        // Every change of the text queries the database again through reload.
        search.textProperty().addListener { _, _, text ->
            query.searchText = text
            reload()
        }
        // Each update builds a new note view. Empty cells drop their graphic, so a reused cell
        // never shows a stale note.
        list.setCellFactory {
            object : ListCell<Note>() {
                override fun updateItem(item: Note?, empty: Boolean) {
                    super.updateItem(item, empty)
                    graphic = if (empty || item == null) null else EvernoteNoteView(item, context)
                }
            }
        }
        list.setOnMouseClicked { if (it.clickCount == 2) choose() }
        list.setOnKeyPressed { if (it.code == javafx.scene.input.KeyCode.ENTER) choose() }
        // Several selected notes travel as one DragItemGroup. The dragboard gets their titles one
        // per line, with a null title giving an empty line. The event is consumed even when
        // nothing is selected.
        list.setOnDragDetected {
            val selected = list.selectionModel.selectedItems.toList()
            if (selected.isNotEmpty()) {
                DragDropContainer.current = DragItemGroup(selected)
                val board = list.startDragAndDrop(TransferMode.COPY)
                board.setContent(ClipboardContent().apply { putString(selected.joinToString("\n") { it.title ?: "" }) })
            }
            it.consume()
        }
        // The box is anchored on all four sides so it fills the module, and the list takes all
        // spare height below the search field.
        val box = VBox(5.0, search, list)
        VBox.setVgrow(list, Priority.ALWAYS)
        AnchorPane.setTopAnchor(box, 0.0)
        AnchorPane.setBottomAnchor(box, 0.0)
        AnchorPane.setLeftAnchor(box, 0.0)
        AnchorPane.setRightAnchor(box, 0.0)
        children.add(box)
        reload()
    }

    /**
     * Does nothing when no note is selected or no listener is set.
     */
    private fun choose() {
        list.selectionModel.selectedItem?.let { note -> noteSelectedListener?.invoke(note) }
    }

    fun setNoteSelectedListener(listener: (Note) -> Unit) {
        noteSelectedListener = listener
    }

    /**
     * A blank search keeps every note. Otherwise the title or content must contain the text,
     * ignoring case. For example, "meet" matches the title "Team Meeting", and a null title or
     * content simply does not match.
     */
    fun reload() {
        val notes = if (query.fkNoteBook > 0) DatabaseAccess.getInstance().findWhere(Note::class.java, "fkNoteBook=? AND deleted=FALSE", query.fkNoteBook)
        else DatabaseAccess.getInstance().findWhere(Note::class.java, "deleted=FALSE", listOf<Any>())
        list.items = FXCollections.observableArrayList(notes.filter {
            StringUtils.isBlank(query.searchText) || StringUtils.containsIgnoreCase(it.title, query.searchText) ||
                StringUtils.containsIgnoreCase(it.content, query.searchText)
        }.sortedByDescending { it.updated })
    }

    override fun getXMLFilename(): String? = null

    override fun getSettingsString(): String? = null

    override fun getNodeName(context: ViewContext): String = context.bundle.getString("evernote")
}
