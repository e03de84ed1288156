ALTER TABLE MailMessage ADD COLUMN emailPriority INTEGER;
