ALTER TABLE ExchangeCategory ADD COLUMN useCustomColor BOOLEAN;
