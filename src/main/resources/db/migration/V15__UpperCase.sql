UPDATE MailLabel SET label='INBOX' WHERE UPPER(label)='INBOX';
