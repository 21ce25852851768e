package com.samsung.android.app.migration.xml;

import com.samsung.android.app.memo.util.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Parses xml files restored from S note.
 */
public class XMLParser {
    private static final String TAG = "XMLParser";
    /**
     * Created lazily on the first getInstance call. The parsed values are stored here, so every
     * caller shares the results of the latest parse.
     */
    private static XMLParser instance = null;

    /**
     * Appended to the folder exactly as written. A folder of "/data/restore" gives
     * "/data/restore/snote/snote.xml", and a folder ending in a slash gives a doubled separator.
     */
    public static final String XML_CONTENT_FILE = "/snote/snote.xml";
    public static final String XML_SETTINGS_FILE = "/snote/settings.xml";

    /**
     * When a parse fails, each field it sets is left null or 0, because each parse clears its
     * fields before reading the file.
     */
    private String content;
    private String templateType;
    private long createdTime, modifiedTime;

    /**
     * Creates a new instance of XMLParser.
     */
    private XMLParser() {
    }

    /**
     * Returns instance of XMLParser, as a singleton.
     * 
     * @return instance of XMLParser
     */
    public static XMLParser getInstance() {
        if (instance == null) {
            instance = new XMLParser();
        }
        return instance;
    }

    /**
     * Parses xml file into XMLHandler, so that content of memo can be available.
     * 
     * @param folder
     *            location of xml file.
     */
    public void parseXMLContent(String folder) {
        InputStream inStream = null;
        content = null;
        try {
            /* Get a SAXParser from the SAXPArserFactory. */
            SAXParserFactory spf = SAXParserFactory.newInstance();
            SAXParser sp = spf.newSAXParser();

            /* Get the XMLReader of the SAXParser we created. */
            XMLReader xr = sp.getXMLReader();

            /* Create a new ContentHandler and apply it to the XML-Reader */
            XMLHandler myXMLHandler = new XMLHandler();
            xr.setContentHandler(myXMLHandler);
            // External entities go to the handler, which resolves each one to empty input. The
            // parse therefore never opens a file or URL named inside the document.
            xr.setEntityResolver(myXMLHandler);

            /* Open InputStream from xml file. */
            inStream = new FileInputStream(new File(folder + XML_CONTENT_FILE));

            /* Create new Inputsource from stream to parse. */
            InputSource inputSource = new InputSource(inStream);

            /* Parse the xml file. */
            xr.parse(inputSource);

            content = myXMLHandler.getContent();

        } catch (SAXException e) {
            // parse also throws SAXException for malformed XML, so document errors land here, not
            // only setup failures.
            Logger.e(TAG, "Exception during SAX initialization.", e);

        } catch (ParserConfigurationException e) {
            Logger.e(TAG, "Exception during SAX initialization.", e);

        } catch (FileNotFoundException e) {
            // Must stay ahead of the IOException catch. FileNotFoundException is a subclass, so
            // swapping the two makes this catch unreachable and the class fails to compile.
            Logger.e(TAG, folder + XML_CONTENT_FILE + " was not found.", e);

        } catch (IOException e) {
            Logger.e(TAG, "Exception during XML parsing.", e);

        } finally {
            // Null when the factory, the parser or the file open failed before the stream existed.
            if (inStream != null) {
                try {
                    inStream.close();
                } catch (IOException e) {
                    Logger.e(TAG, "Exception during closing InputStream.", e);
                }
            }
        }
    }

    /***
     * Parses xml settings file into XMLHandler, so that template type or created / modified time of memo can be available.
     * 
     * @param folder
     *            location of xml file
     */
    public void parseXMLSettings(String folder) {
        InputStream inStream = null;
        templateType = null;
        createdTime = 0;
        modifiedTime = 0;
        try {
            /* Get a SAXParser from the SAXPArserFactory. */
            SAXParserFactory spf = SAXParserFactory.newInstance();
            SAXParser sp = spf.newSAXParser();

            /* Get the XMLReader of the SAXParser we created. */
            XMLReader xr = sp.getXMLReader();

            /* Create a new ContentHandler and apply it to the XML-Reader */
            XMLHandler myXMLHandler = new XMLHandler();
            xr.setContentHandler(myXMLHandler);
            xr.setEntityResolver(myXMLHandler);

            /* Open InputStream from xml settings file. */
            inStream = new FileInputStream(new File(folder + XML_SETTINGS_FILE));

            /* Create new Inputsource from stream to parse. */
            InputSource inputSource = new InputSource(inStream);

            /* Parse the xml settings file. */
            xr.parse(inputSource);

            templateType = myXMLHandler.getTemplateType();
            createdTime = myXMLHandler.getCreatedTime();
            modifiedTime = myXMLHandler.getModifiedTime();

        } catch (SAXException e) {
            Logger.e(TAG, "Exception during SAX initialization.", e);

        } catch (ParserConfigurationException e) {
            Logger.e(TAG, "Exception during SAX initialization.", e);

        } catch (FileNotFoundException e) {
            Logger.e(TAG, folder + XML_SETTINGS_FILE + " was not found.", e);

        } catch (IOException e) {
            Logger.e(TAG, "Exception during XML parsing.", e);

        } finally {
            if (inStream != null) {
                try {
                    inStream.close();
                } catch (IOException e) {
                    Logger.e(TAG, "Exception during closing InputStream.", e);
                }
            }
        }

    }

    public String getContent() {
        return content;
    }

    public String getTemplateType() {
        return templateType;
    }

    public long getCreatedTime() {
        return createdTime;
    }

    public long getModifiedTime() {
        return modifiedTime;
    }

    /**
     * SAX handler collecting memo content, template type and created / modified time into an XMLItem.
     */
    private static class XMLHandler extends DefaultHandler {
        private static final String TAG_CONTENT = "t";
        private static final String TAG_TEMPLATE_TYPE = "TemplateInfo";
        private static final String TAG_CREATED_TIME = "createdTime";
        private static final String TAG_MODIFIED_TIME = "modifiedTime";
        /**
         * Attribute holding the value of {@link #TAG_TEMPLATE_TYPE}, {@link #TAG_CREATED_TIME} or {@link #TAG_MODIFIED_TIME}. */
        private static final String TAG_VALUE = "val";

        /**
         * True only from the start of a <t> to the next end tag of any element. Text that follows
         * a child element nested inside <t> is therefore dropped.
         */
        private boolean currentElement = false;

        /**
         * Never cleared, so with several <t> elements each end tag stores all text collected so
         * far. For example, <t>ab</t><t>cd</t> leaves the content as "abcd".
         */
        private StringBuilder buf;
        private XMLItem item;

        public String getContent() {
            return (item == null) ? null : item.getContent();
        }

        public String getTemplateType() {
            return (item == null) ? null : item.getTemplateType();
        }

        public long getCreatedTime() {
            return (item == null) ? 0 : item.getCreatedTime();
        }

        public long getModifiedTime() {
            return (item == null) ? 0 : item.getModifiedTime();
        }

        public XMLHandler() {
            buf = new StringBuilder();
            item = new XMLItem();
        }

        /* External entities are never loaded. */
        @Override
        public InputSource resolveEntity(String publicId, String systemId) throws IOException, SAXException {
            // Every external entity or DTD reference expands to nothing.
            return new InputSource(new StringReader(""));
        }

        @Override
        public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
            if (localName.equals(TAG_CONTENT)) {
                currentElement = true;

            } else if (localName.equals(TAG_TEMPLATE_TYPE)) {
                // Null when the element has no val attribute.
                item.setTemplateType(attributes.getValue(TAG_VALUE));

            } else if (localName.equals(TAG_CREATED_TIME)) {
                // A missing or non-numeric val attribute is passed on as a SAXException, which the
                // parse methods catch.
                try {
                    long t = Long.parseLong(attributes.getValue(TAG_VALUE));
                    item.setCreatedTime(t);
                } catch (NumberFormatException e) {
                    throw new SAXException(e);
                }
            } else if (localName.equals(TAG_MODIFIED_TIME)) {
                try {
                    long t = Long.parseLong(attributes.getValue(TAG_VALUE));
                    item.setModifiedTime(t);
                } catch (NumberFormatException e) {
                    throw new SAXException(e);
                }
            }
        }

        @Override
        public void endElement(String uri, String localName, String qName) throws SAXException {
            currentElement = false;

            /* End of element <t>. */
            if (localName.equalsIgnoreCase(TAG_CONTENT)) {
                item.setContent(buf.toString());
            }
        }

        @Override
        public void characters(char[] ch, int start, int length) throws SAXException {
            // The parser may split one text run across several calls, so chunks are appended
            // rather than assigned.
            if (currentElement) {
                /* Copy the characters into the StringBuffer. */
                for (int i = start; i < start + length; i++) {
                    buf.append(ch[i]);
                }
            }
        }
    }
}
