ALTER TABLE Calendar ADD COLUMN supportsAttachments BOOLEAN;
