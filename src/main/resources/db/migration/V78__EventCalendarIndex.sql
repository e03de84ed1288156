CREATE INDEX EventCalendarIndex ON Event(fkCalendar);
