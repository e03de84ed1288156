ALTER TABLE MailMessage ADD COLUMN needsUpload BOOLEAN DEFAULT FALSE;
CREATE INDEX MailMailId ON MailMessage(fkMailAccount, mailId);
CREATE INDEX MailMessageId ON MailMessage(fkMailAccount, messageId);
