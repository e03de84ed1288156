ALTER TABLE MailAttachment ADD COLUMN data BLOB;
CREATE INDEX MailAttachmentMessage ON MailAttachment(fkMailMessage);
