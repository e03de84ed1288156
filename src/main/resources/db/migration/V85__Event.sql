ALTER TABLE Event ADD COLUMN conferenceEntryPointsJson VARCHAR(32000);
