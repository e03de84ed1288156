ALTER TABLE Event ADD COLUMN exchangeAppointmentReplyTime TIMESTAMP;
