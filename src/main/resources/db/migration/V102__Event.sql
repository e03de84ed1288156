ALTER TABLE Event ADD COLUMN hasAttachmentObjects BOOLEAN;
ALTER TABLE Event ADD COLUMN exchangeIsResponseRequested BOOLEAN;
