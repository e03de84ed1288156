ALTER TABLE MailAccount ADD COLUMN ignoreCertificateErrors BOOLEAN;
