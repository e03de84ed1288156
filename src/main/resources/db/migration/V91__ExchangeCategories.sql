ALTER TABLE ExchangeCategory ADD COLUMN customColor INTEGER;
CREATE INDEX ExchangeCategoryAccount ON ExchangeCategory(fkAccount, accountType);
