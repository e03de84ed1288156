ALTER TABLE MailMessage DROP CONSTRAINT MailMessageUniqueMailId;
