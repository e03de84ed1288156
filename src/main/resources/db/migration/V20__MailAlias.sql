ALTER TABLE MailAlias ADD COLUMN smtpMsa_securityMode VARCHAR(4000);
