ALTER TABLE ContactUserDefinedField ADD COLUMN fkContact INTEGER;
