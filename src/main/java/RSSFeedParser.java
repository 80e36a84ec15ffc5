/*
 * Streams an Atom-style feed over HTTP with StAX and builds a Feed object with its entries.
 * Feed-level fields read before the first "entry" start tag become the Feed header. Each "entry"
 * end tag adds a FeedEntry built from the values last read. The constructor, the reading step and
 * XML errors all report failures as RuntimeException, so callers deal only with unchecked
 * exceptions.
 */
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Iterator;

import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.Attribute;
import javax.xml.stream.events.Characters;
import javax.xml.stream.events.XMLEvent;

public class RSSFeedParser {
static final String TITLE = "title";
static final String SUBTITLE = "subtitle";
static final String LINK = "link";
static final String ID = "id";
static final String RIGHTS = "rights";
static final String UPDATED = "updated";
static final String IDENTCODE = "spatial_dataset_identifier_code";
static final String ITEM = "entry";
/**
 * Set once in the constructor, so each parser reads a single feed.
 */
final URL url;

public RSSFeedParser(String feedUrl) {
try {
this.url = new URL(feedUrl);
} catch (MalformedURLException e) {
throw new RuntimeException(e);
}
}

/**
 * Returns null if the document contains no entry element. The field variables are not reset
 * between entries, so a field missing from an entry keeps the value last read, from the header or
 * an earlier entry.
 */
public Feed readFeed() {
Feed feed = null;
try {
boolean isFeedHeader = true;
String title = "";
String subtitle = "";
String link = "";
String id = "";
String rights = "";
String updated = "";
String identCode = "";
XMLInputFactory inputFactory = XMLInputFactory.newInstance();
// the feed comes from the network: no DTDs, no external entities
inputFactory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
inputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);

InputStream in = read();
XMLEventReader eventReader = inputFactory.createXMLEventReader(in);
while (eventReader.hasNext()) {
XMLEvent event = eventReader.nextEvent();
if (event.isStartElement()) {
String localPart = event.asStartElement().getName().getLocalPart();
if (localPart.equals(ITEM)) {
if (isFeedHeader) {
isFeedHeader = false;
// The header is built once, from the values read so far, when the first entry starts.
feed = new Feed(title, subtitle, link, id, rights, updated);
}
event = eventReader.peek();
} else if (localPart.equals(TITLE)) {
title = getCharacterData(event, eventReader);
} else if (localPart.equals(SUBTITLE)) {
subtitle = getCharacterData(event, eventReader);
} else if (localPart.equals(LINK)) {
// Atom links carry their target in the href attribute rather than in text.
link = getAttributeData(event, "href");
} else if (localPart.equals(ID)) {
id = getCharacterData(event, eventReader);
} else if (localPart.equals(RIGHTS)) {
rights = getCharacterData(event, eventReader);
} else if (localPart.equals(UPDATED)) {
updated = getCharacterData(event, eventReader);
} else if (localPart.equals(IDENTCODE)) {
identCode = getCharacterData(event, eventReader);
}
} else if (event.isEndElement()) {
if (event.asEndElement().getName().getLocalPart().equals(ITEM)) {
FeedEntry entry = new FeedEntry();
entry.setTitle(title);
entry.setLink(link);
entry.setId(id);
entry.setUpdated(updated);
entry.setIdentCode(identCode);
feed.getEntries().add(entry);
event = eventReader.peek();
continue;
}
}
}
} catch (XMLStreamException e) {
throw new RuntimeException(e);
}
return feed;
}

/**
 * Reads only the event that directly follows the start tag. If that is not text, for example an
 * empty element, the result is "". All newlines, tabs and spaces are removed, so "a b" becomes
 * "ab".
 */
private String getCharacterData(XMLEvent event, XMLEventReader eventReader)
throws XMLStreamException {
String result = "";
event = eventReader.nextEvent();
if (event instanceof Characters) {
result = event.asCharacters().getData();
result = result.replaceAll("[\\n\\t ]", "");
}
return result;
}

/**
 * Matches the attribute's name in string form. If several attributes match, the last one wins, and
 * "" means none was found.
 */
private String getAttributeData(XMLEvent event, String attrName)
{
    String value = "";
    Iterator<Attribute> attributes = event.asStartElement().getAttributes();
    while( attributes.hasNext() )
    {
       Attribute attribute = attributes.next();
       if( attribute.getName().toString().equals(attrName) ) value = attribute.getValue();
    }
    return value;  
}


/**
 * Opens the connection with default settings and returns its stream unbuffered.
 */
private InputStream read() {
try {
HttpURLConnection connection = (HttpURLConnection) url.openConnection();
return connection.getInputStream();
} catch (IOException e) {
throw new RuntimeException(e);
}
}
}
