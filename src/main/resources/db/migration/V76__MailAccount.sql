ALTER TABLE MailAccount ADD COLUMN pop3deleteafterxdays INTEGER;
