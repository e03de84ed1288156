ALTER TABLE ContactStructuredPostalAddress ADD COLUMN fkContact INTEGER;
