/*
 * Reads an autoconfig XML document with Jackson's XML module into providers. Each provider lists
 * incoming and outgoing servers with host, port, socket type, user name and authentication.
 */
package com.prilelia.desktop.model.xml;

import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlElementWrapper;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;

import java.util.List;

/**
 * A mail provider's autoconfig file (clientConfig XML): its incoming and outgoing servers.
 */
public class ClientConfig {
    /**
     * Without wrapping, repeated emailProvider elements sit directly under the root instead of
     * inside a wrapper element; the same holds for the server lists.
     */
    @JacksonXmlElementWrapper(useWrapping = false)
    public List<EmailProvider> emailProvider;

    public static class EmailProvider {
        /**
         * Read from the element's id attribute rather than from a child element.
         */
        @JacksonXmlProperty(isAttribute = true)
        public String id;
        @JacksonXmlElementWrapper(useWrapping = false)
        public List<Server> incomingServer;
        @JacksonXmlElementWrapper(useWrapping = false)
        public List<Server> outgoingServer;
    }

    public static class Server {
        @JacksonXmlProperty(isAttribute = true)
        public String type;
        public String hostname;
        public Integer port;
        public String socketType;
        public String username;
        public String authentication;
    }
}
