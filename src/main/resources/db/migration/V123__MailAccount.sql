ALTER TABLE MailAccount ADD COLUMN oauthProvider INTEGER;
