ALTER TABLE Contact ADD COLUMN changedContactGroups VARCHAR(4000);
