ALTER TABLE MailAccount ADD COLUMN pop3deletemessages BOOLEAN;
