/*
 * Keeps mail messages in a BaseEntityStore but loads them without their bodies.
 */
package com.prilelia.desktop.persistency

import com.prilelia.desktop.model.db.DbEntity
import com.prilelia.desktop.model.db.mails.MailMessage

class MailMessageRepository(
    clazz: Class<MailMessage>,
    orderBy: String?,
    addObject: (MailMessage) -> Unit,
    removeObject: (MailMessage) -> Unit,
    updateObject: (MailMessage) -> Unit = { DatabaseAccess.getInstance().save(it) }
) : BaseEntityStore<MailMessage>(clazz, orderBy, addObject, removeObject, updateObject) {

    companion object {
        /**
         * Built once from MailMessage, with bodyHtml and bodyPlain passed as the columns to leave
         * out.
         */
        private val selectAllSql: String = DatabaseAccess.buildColumnList(
            MailMessage::class.java,
            setOf("bodyHtml", "bodyPlain")
        )
    }

    // Mails are loaded without their bodies.
    override fun reload() {
        // This override runs from the base class init block, so it reads only inherited fields and
        // the companion constant.
        val newValues = arrayListOf<MailMessage>()
        // Each row the query delivers is flagged as loaded without body before it is collected.
        val createAction: (DbEntity) -> Unit = { entity ->
            val mailMessage: MailMessage = entity as MailMessage
            mailMessage.wasLoadedWithoutBody()
            newValues.add(mailMessage)
        }
        if (orderBy != null) {
            DatabaseAccess
                .getInstance()
                .queryColumnsWhere(clazz, "SELECT $selectAllSql", "1=1 $orderBy", createAction)
        } else {
            DatabaseAccess
                .getInstance()
                .queryColumnsWhere(clazz, "SELECT $selectAllSql", "1=1", createAction)
        }
        // The collected rows replace items in one call after the query finishes.
        this.items.setAll(newValues)
    }
}
