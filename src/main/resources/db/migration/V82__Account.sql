ALTER TABLE Account ADD COLUMN exchangeSharedCalendars VARCHAR(4000);
