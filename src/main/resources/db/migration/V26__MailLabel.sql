ALTER TABLE MailLabel ADD COLUMN labelListVisibility VARCHAR(4000);
