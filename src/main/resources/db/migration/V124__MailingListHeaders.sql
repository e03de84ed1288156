ALTER TABLE MailMessage ADD COLUMN mailListUnsubscribe CLOB;
ALTER TABLE MailMessage ADD COLUMN mailingList CLOB;
ALTER TABLE MailMessage ADD COLUMN mailListId CLOB;
ALTER TABLE MailMessage ADD COLUMN mailListPost CLOB;
ALTER TABLE MailMessage ADD COLUMN mailListHelp CLOB;
ALTER TABLE MailMessage ADD COLUMN mailListArchive CLOB;
ALTER TABLE MailMessage ADD COLUMN mailListSubscribe CLOB;
