ALTER TABLE Contact ADD COLUMN billingInformation VARCHAR(4000);
