ALTER TABLE MailAccount ADD COLUMN exchangeSharedCalendars VARCHAR(4000);
