ALTER TABLE Event ADD COLUMN exchangeResponseTypeToUpload INTEGER;
