ALTER TABLE Account ADD COLUMN oauth2keyversion INTEGER;
ALTER TABLE TasksAccount ADD COLUMN oauth2keyversion INTEGER;
ALTER TABLE MailAccount ADD COLUMN oauth2keyversion INTEGER;
