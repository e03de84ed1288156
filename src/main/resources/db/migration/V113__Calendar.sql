ALTER TABLE Calendar ADD COLUMN primaryCalendar BOOLEAN;
