ALTER TABLE MailAccount ADD COLUMN archiveFolderPkAndLabel VARCHAR(4000);
