/*
 * Brings a database schema up to date by running SQL scripts bundled under /db/migration, in list
 * order, starting at the position given as the current version. migrate picks the slice of
 * migrationFiles to run and, for a non-zero version, first makes sure DBPROPERTY has a newgcalcols
 * row. runScripts then executes each script line by line over one connection. Versions are
 * positions in migrationFiles, not the numbers inside the file names.
 */
package com.prilelia.desktop.controller

import java.util.logging.Logger
import javax.sql.DataSource
import org.apache.commons.lang.StringUtils

object DbMigrator {
    /**
     * Order here is execution order, and migrate slices this list by index, so a script's version
     * is its position and not the V number in its name. Adding a script at the end raises
     * latestVersion by one. Inserting or removing one earlier shifts every later script's
     * position.
     */
    private val migrationFiles = listOf(
        "V0__baseddl.sql",
        "V1__Contacts_varchar.sql",
        "V2__Contacts_varchar.sql",
        "V3__MailAccount.sql",
        "V4__MailThread.sql",
        "V5__DropConstraints.sql",
        "V6__ContactEmail.sql",
        "V7__MailLabelToMessage.sql",
        "V8__MailAccount.sql",
        "V9__MailLabelToMessage.sql",
        "V10__MailMessage.sql",
        "V11__MailAttachment.sql",
        "V12__MailAlias.sql",
        "V13__MailAttachment.sql",
        "V14__MailAliasAndAttachment.sql",
        "V15__UpperCase.sql",
        "V16__Boolean.sql",
        "V17__Int.sql",
        "V18__BooleanNotNull.sql",
        "V19__MailAttachment.sql",
        "V20__MailAlias.sql",
        "V21__MailAccount.sql",
        "V22__MailImageDownloadAllowedEmail.sql",
        "V23__ContactContent.sql",
        "V24__ContactUserDefinedField.sql",
        "V25__ContactUserDefinedField2.sql",
        "V26__MailLabel.sql",
        "V27__MailAttachment.sql",
        "V28__ContactWebsite.sql",
        "V29__ContactWebsite.sql",
        "V30__MailLabelToMessage.sql",
        "V31__EvernoteNote.sql",
        "V32__MailLabel.sql",
        "V33__MailMessage.sql",
        "V34__MailDrafts.sql",
        "V35__MailDrafts.sql",
        "V36__MailDrafts.sql",
        "V37__MailDrafts.sql",
        "V38__MailDrafts.sql",
        "V39__MailLabel.sql",
        "V40__Account.sql",
        "V41__MailMessage.sql",
        "V42__MailAccount.sql",
        "V43__TasksAccount.sql",
        "V44__Calendar.sql",
        "V45__Attendee.sql",
        "V46__MailLabel.sql",
        "V47__ContactGroup.sql",
        "V48__Event.sql",
        "V49__MailLabel.sql",
        "V50__MailMessage.sql",
        "V51__MailAccount.sql",
        "V52__Event.sql",
        "V53__Event.sql",
        "V54__Event.sql",
        "V55__Account.sql",
        "V56__Event.sql",
        "V57__ExchangeCategory.sql",
        "V58__MailAttachment.sql",
        "V59__Contact.sql",
        "V60__Oauth2keyversion.sql",
        "V61__Contact.sql",
        "V62__ContactEvent.sql",
        "V63__MailMessage.sql",
        "V64__Contact.sql",
        "V65__Contact.sql",
        "V66__TemplateEvent.sql",
        "V67__Account.sql",
        "V68__MailAccount.sql",
        "V69__MailLabel.sql",
        "V70__MailMessage.sql",
        "V71__MailLabel.sql",
        "V72__TemplateAttendee.sql",
        "V73__MailLabelToMessage.sql",
        "V74__Pop3UIDs.sql",
        "V75__Pop3UIDs.sql",
        "V76__MailAccount.sql",
        "V77__MailAccount.sql",
        "V78__EventCalendarIndex.sql",
        "V79__Toodledo.sql",
        "V80__TaskHtmlBody.sql",
        "V81__ParsedRecurrence.sql",
        "V82__Account.sql",
        "V83__MailAccount.sql",
        "V84__ContactImage.sql",
        "V85__Event.sql",
        "V86__MailMessage.sql",
        "V87__OAuth2Tokens.sql",
        "V88__Attachment.sql",
        "V89__TemplateEvent.sql",
        "V90__ExchangeCategories.sql",
        "V91__ExchangeCategories.sql",
        "V92__MailDrafts.sql",
        "V93__GTasksTask.sql",
        "V94__GTasksList.sql",
        "V96__Calendar.sql",
        "V97__Keywords.sql",
        "V98__TemplateEvent.sql",
        "V99__Event.sql",
        "V100__Shortcuts.sql",
        "V101__Event.sql",
        "V102__Event.sql",
        "V95__Templates.sql",
        "V103__SavedNotification.sql",
        "V104__MailAccount.sql",
        "V105__Event.sql",
        "V106__CalendarFolder.sql",
        "V107__Account.sql",
        "V108__Contact.sql",
        "V109__ContactStructuredPostalAddress.sql",
        "V110__Contact.sql",
        "V111__Calendar.sql",
        "V112__MailAccount.sql",
        "V113__Calendar.sql",
        "V114__Calendar.sql",
        "V115__GTasksTask.sql",
        "V116__Event.sql",
        "V117__Calendar.sql",
        "V118__Calendar.sql",
        "V119__Event.sql",
        "V120__MailMessage.sql",
        "V121__MailMessage.sql",
        "V122__Calendar_IDURL.sql",
        "V123__MailAccount.sql",
        "V124__MailingListHeaders.sql",
        "V125__GoogleEventLabels.sql",
        "V126__GoogleLegacyColorMappings.sql",
        "V127__MailSnooze.sql",
        "V128__ContactUid.sql",
        )

    /**
     * @return The latest schema version, the index of the last migration script.
     */
    @JvmStatic
    fun latestVersion(): Int {
        return migrationFiles.size - 1
    }

    /**
     * Runs the scripts from index version through the last one. For example, version 5 runs
     * positions 5, 6 and so on to the end. A version equal to or above the list size runs nothing,
     * and version 0 runs the whole list without touching DBPROPERTY.
     */
    fun migrate(dataSource: DataSource, version: Int) {
        if (version < migrationFiles.size) {
            // The INSERT selects from the one-row SYSIBM.SYSDUMMY1 table, so it adds a single
            // newgcalcols row with value '0' only when none exists and leaves an existing value
            // alone. It uses its own connection, which use closes.
            if (version > 0) {
                // Make sure the newgcalcols property exists before running the remaining scripts
                dataSource.connection.use { it.prepareCall("INSERT INTO DBPROPERTY(NAME, VALUE) SELECT 'newgcalcols', '0' FROM SYSIBM.SYSDUMMY1 WHERE NOT EXISTS (SELECT 1 FROM DBPROPERTY WHERE NAME='newgcalcols')").execute() }
            }
            runScripts(dataSource, migrationFiles.subList(version, migrationFiles.size))
        }
    }

    /**
     * Treats every line as one complete statement, so a statement spread across lines reaches the
     * database in pieces. A failing statement is printed and skipped, and later lines and scripts
     * still run. The connection is closed once, after the last file.
     */
    private fun runScripts(dataSource: DataSource, files: List<String>) {
        val connection = dataSource.connection
        for (file in files) {
            Logger.getGlobal().info("Installing SQL script $file")
            val initScript = javaClass.getResourceAsStream("/db/migration/$file").readBytes().toString(Charsets.UTF_8)
            for (statement: String in initScript.splitToSequence("\n")) {
                try {
                    // Only a semicolon at the very end is dropped: "CREATE TABLE T (A INT);"
                    // becomes "CREATE TABLE T (A INT)", while a semicolon inside the line stays.
                    val cleanStatement = statement.replace(Regex(";$"), "")
                    // Skips blank lines and lines starting with two dashes and a space. A line
                    // such as "--note" without the space is still sent to the database.
                    if (!StringUtils.isBlank(cleanStatement) && !cleanStatement.startsWith("-- ")) {
                        connection.prepareCall(cleanStatement).execute()
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
        connection.close()
    }
}
