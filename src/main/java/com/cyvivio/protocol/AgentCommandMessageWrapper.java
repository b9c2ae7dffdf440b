/*
 * Converts messages to and from XML with one shared XStream, whose allow list is set once in the
 * static block.
 */
package com.cyvivio.protocol;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.XStreamException;

import java.io.IOException;
import java.util.Collection;
import java.util.Date;

/**
 * The text form of a message on the wire: XStream XML whose root element names the concrete
 * message class, so every field (nested objects included) survives the round trip.
 */
public class AgentCommandMessageWrapper {

    private static final XStream xstream = new XStream();

    static {
        // Only classes under com.cyvivio, String, Date and Collection types may be created on
        // read; anything else makes XStream throw, and fromString turns that into an IOException.
        xstream.allowTypesByWildcard(new String[]{"com.cyvivio.**"});
        xstream.allowTypes(new Class[]{String.class, Date.class});
        xstream.allowTypeHierarchy(Collection.class);
    }

    private final Message content;

    public AgentCommandMessageWrapper(Message content) {
        this.content = content;
    }

    public static AgentCommandMessageWrapper fromString(String text) throws IOException {
        try {
            return new AgentCommandMessageWrapper((Message) xstream.fromXML(text));
        } catch (XStreamException | ClassCastException e) {
            throw new IOException("Cannot read message: " + e.getMessage(), e);
        }
    }

    public Message getContent() {
        return content;
    }

    public String getContentAsString() {
        return xstream.toXML(content);
    }
}
