ALTER TABLE MailLabelToMessage ADD COLUMN needsUpload BOOLEAN;
CREATE INDEX MailLabelToMessageMessage ON MailLabelToMessage(fkMailMessage);
