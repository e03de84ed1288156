ALTER TABLE Event ADD COLUMN exchangeMyResponseType INTEGER;
