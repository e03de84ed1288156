/*
 * Collects CalDAV task lists from a multistatus XML response using a SAX handler. startElement
 * clears the shared text buffer and notes entry into propstat and the supported component set.
 * characters appends element text, and endElement copies that text into per-response fields. When
 * a propstat closes, the response may add one CalendarEntry2 to the caller's list. That happens if
 * it is a calendar collection with a non-blank href, and either a VTODO component was seen or
 * requireTodo is false. The closing response element then clears the per-response flags.
 */
package com.prilelia.desktop.network.tasks;

import java.util.List;

import lombok.SneakyThrows;

import org.apache.commons.lang.StringUtils;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public final class CalDavTaskListHandler
    extends DefaultHandler {
    /**
     * Buffer owned by the caller and cleared at every element start, so at an element end it holds
     * only the text read since the most recent start tag.
     */
    private final StringBuilder text;
    private final List<CalendarEntry2> taskLists;
    private String displayName;
    private String href;
    private String syncToken;
    private String ctag;
    private boolean isCollection;
    private boolean isCalendar;
    private boolean inPropstat;
    private boolean inComponentSet;
    private boolean vtodoFound;
    private boolean added;
    /**
     * When true, a calendar is listed only if its supported component set names VTODO; when false,
     * any calendar collection qualifies.
     */
    private boolean requireTodo;

    public CalDavTaskListHandler(StringBuilder text, List<CalendarEntry2> taskLists, boolean requireTodo) {
      this.text = text;
      this.taskLists = taskLists;
      this.requireTodo = requireTodo;
    }
    
    @SneakyThrows
    public final void startElement(String uri, String localName, String qName, Attributes attributes) {
  		super.startElement(uri, localName, qName, attributes);
  		text.setLength(0);
  		if (StringUtils.equals(uri, "DAV:")) {
  			if (localName.equals("propstat")) {
  				inPropstat = true;
  			}
  		} else if (StringUtils.equals(uri, "urn:ietf:params:xml:ns:caldav")) {
  			if (localName.equals("supported-calendar-component-set")) {
  				inComponentSet = true;
  			} else if (inComponentSet && localName.equals("comp")) {
  				String name = attributes.getValue("name");
  				if (StringUtils.equals(name, "VTODO")) {
  					vtodoFound = true;
  				}
  			}
  		}
    }

    @SneakyThrows
    public final void endElement(String uri, String localName, String qName) {
			super.endElement(uri, localName, qName);
			if (StringUtils.equals(uri, "DAV:")) {
				// Only an href outside propstat is taken as the resource path, so an href nested
				// inside a property value cannot overwrite it.
				if (!inPropstat && localName.equals("href")) {
					href = text.toString();
				} else if (localName.equals("collection")) {
					isCollection = true;
				} else if (localName.equals("displayname")) {
					displayName = text.toString();
				} else if (localName.equals("sync-token")) {
					syncToken = text.toString();
				} else if (localName.equals("response")) {
					// Reset the values of the current response.
					href = null;
					displayName = null;
					isCollection = false;
					isCalendar = false;
					inPropstat = false;
					vtodoFound = false;
					inComponentSet = false;
					added = false;
				} else if (localName.equals("propstat")) {
					inPropstat = false;
					// The entry is created when a propstat closes, so the collection, calendar and
					// component flags must have been seen in this or an earlier propstat of the
					// same response.
					if (isCollection && isCalendar && !StringUtils.isBlank(href)) {
						if (vtodoFound || !requireTodo) {
							if (!added) {
								// Add only the first tasks list in the response.
								added = true;
								CalendarEntry2 calendarEntry = new CalendarEntry2(href, displayName, syncToken, ctag);
								taskLists.add(calendarEntry);
							}
						}
					}
				}
			} else if (StringUtils.equals(uri, "urn:ietf:params:xml:ns:caldav")) {
				if (localName.equals("calendar")) {
					isCalendar = true;
				} else if (localName.equals("supported-calendar-component-set")) {
					inComponentSet = false;
				}
			} else if (StringUtils.equals(uri, "http://calendarserver.org/ns/")) {
				if (localName.equals("getctag")) {
					ctag = text.toString();
				}
			}
		}

    public final void characters(char ch[], int start, int length) throws SAXException {
    	super.characters(ch, start, length);
    	text.append(new String(ch, start, length));
		}
}
