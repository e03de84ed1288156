ALTER TABLE Calendar ADD COLUMN eventLabelsSupported BOOLEAN;
