ALTER TABLE TemplateEvent ADD COLUMN googleEventLabelColor INTEGER;
ALTER TABLE TemplateReminder ADD COLUMN absoluteTime TIMESTAMP;
