/*
 * Reads two XML files below a given folder with a SAX reader and keeps the extracted values in one
 * shared instance. parseXMLContent reads XML_CONTENT_FILE and keeps the text gathered from "t"
 * elements. parseXMLSettings reads XML_SETTINGS_FILE and keeps the "val" attributes of the
 * TemplateInfo, createdTime and modifiedTime elements. Both return 0 on success or -2 on any
 * failure, and a failed parse leaves the fields as an earlier call set them. Each call uses a
 * fresh XMLHandler, so the getters reflect the most recent parse that completed.
 */
package com.samsung.android.app.memo.control.core.migration.xml;

import com.samsung.android.app.memo.control.core.sync.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class XMLParser {
	
	private static final String TAG = "XMLParser";
	public static final String XML_CONTENT_FILE = "/snote/snote.xml";
	public static final String XML_SETTINGS_FILE = "/snote/settings.xml";
	
	/**
	 * Created on the first getInstance call and shared afterwards, so every caller reads and
	 * overwrites the same fields.
	 */
	private static XMLParser instance = null;
	private String content;
	private String templateType;
	private long createdTime;
	private long modifiedTime;
	
	private XMLParser() {
		
	}
	
	public static XMLParser getInstance() {
		
		if (instance == null) {
			instance = new XMLParser();
		} 
		
		return instance;
	}
	
	/**
	 * setFeature throws when a factory does not recognise one of these features; the parse methods
	 * catch that and return -2.
	 */
	private static SAXParserFactory newParserFactory()
			throws ParserConfigurationException, SAXException {
		SAXParserFactory factory = SAXParserFactory.newInstance();
		// XMLHandler matches local names, which a parser fills in only with namespace processing on
		factory.setNamespaceAware(true);
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		return factory;
	}
	
	public int parseXMLContent(String folderPath) {
		
		// Stays 0 only when no exception is thrown; every catch below sets -2.
		int res = 0;
		InputStream is = null;
		
        try {

        	SAXParserFactory saxPF = newParserFactory();
        	SAXParser saxP = saxPF.newSAXParser();
        	XMLReader xmlR = saxP.getXMLReader();
        	XMLHandler xmlH = new XMLHandler();
        	
        	xmlR.setContentHandler(xmlH);
        	
        	is = new FileInputStream(new File(folderPath + XML_CONTENT_FILE));
        	InputSource inStream = new InputSource(is);
        	xmlR.parse(inStream);
        	
        	// Only reached after a complete parse, so a failed parse leaves the previous content
        	// in place.
        	content = xmlH.getContent();
        	
        	
        } catch (SAXException e) {
        	Logger.e(TAG, "Exception during SAX initialization.", e);
        	res =  -2;
        } catch (ParserConfigurationException e) {
        	Logger.e(TAG, "Exception during SAX initialization.", e);
        	res =  -2;
        } catch (FileNotFoundException e) {
        	Logger.e(TAG, folderPath + XML_CONTENT_FILE + " was not found." , e);
        	res =  -2;
        } catch (IOException e) {
        	Logger.e(TAG, "Exception during XML parsing." , e);
        	res =  -2;
        } finally {
        	try {
				if (is != null)
					is.close();
			} catch (IOException e) {
				Logger.e(TAG, "Exception during closing InputStream.", e);
			}
        }
        
        return res;
	}
	
	public int parseXMLSettings(String folderPath) {
		int res = 0;
		InputStream is = null;
		
        try {

        	SAXParserFactory saxPF = newParserFactory();
        	SAXParser saxP = saxPF.newSAXParser();
        	XMLReader xmlR = saxP.getXMLReader();
        	XMLHandler xmlH = new XMLHandler();
        	
        	xmlR.setContentHandler(xmlH);
        	
        	is =  new FileInputStream(new File(folderPath + XML_SETTINGS_FILE));
        	InputSource inStream = new InputSource(is);
        	xmlR.parse(inStream);
        	
        	// All three values are copied only after a complete parse; a parse failure leaves the
        	// earlier values.
        	templateType = xmlH.getTemplateType();
        	createdTime = xmlH.getCreatedTime();
        	modifiedTime = xmlH.getModifiedTime();
        	
        } catch (SAXException e) {
        	Logger.e(TAG, "Exception during SAX initialization.", e);
        	res =  -2;
        } catch (ParserConfigurationException e) {
        	Logger.e(TAG, "Exception during SAX initialization.", e);
        	res =  -2;
        } catch (FileNotFoundException e) {
        	Logger.e(TAG, folderPath + XML_SETTINGS_FILE + " was not found." , e);
        	res =  -2;
        } catch (IOException e) {
        	Logger.e(TAG, "Exception during XML parsing." , e);
        	res =  -2;
        } finally {
        	try {
				if (is != null)
					is.close();
			} catch (IOException e) {
				Logger.e(TAG, "Exception during closing InputStream.", e);
			}
        }
        
        return res;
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
	 * Collects values into one XMLItem as SAX events arrive; one handler serves one parse.
	 */
	private static class XMLHandler extends DefaultHandler {
		
		private static final String TAG_CONTENT = "t";
		private static final String TAG_TEMPLATE_TYPE = "TemplateInfo";
		private static final String TAG_VALUE = "val";
		private static final String TAG_CREATED_TIME = "createdTime";
		private static final String TAG_MODIFIED_TIME = "modifiedTime";
		
		/**
		 * currentElement is true from a "t" start tag to the next end tag. buf is never cleared,
		 * so several "t" elements add up: <t>ab</t><t>cd</t> stores "ab", then "abcd".
		 */
		private boolean currentElement = false;
		private StringBuilder buf = new StringBuilder();
		private XMLItem item;
		
		public XMLHandler() {
			item = new XMLItem();
		}
		
		public String getContent() {
			
			return (item == null) ? null : item.getContent();
		}
		
		public String getTemplateType() {
			return (item == null) ? null : item.getTemplateType();
		}
		
		public long getCreatedTime() {
			return (item == null) ? null : item.getCreatedTime();
		}
		
		public long getModifiedTime() {
			return (item == null) ? null : item.getModifiedTime();
		}
		
		@Override
		public void startElement(String uri, String localName, String qName,
				Attributes attributes) throws SAXException {
			
			if (localName.equals(TAG_CONTENT)) {
				currentElement = true;
			} else if (localName.equals(TAG_TEMPLATE_TYPE)) {
				// A TemplateInfo element without a "val" attribute stores null, since
				// Attributes.getValue returns null for a missing name.
				item.setTemplateType(attributes.getValue(TAG_VALUE));
			} else if (localName.equals(TAG_CREATED_TIME)) {
				// A missing or non-numeric "val" makes parseLong throw NumberFormatException,
				// which is passed on as a SAXException so the parse methods return -2.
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
		public void endElement(String uri, String localName, String qName)
				throws SAXException {
			
			// Any end tag clears the flag, including one nested inside "t", so text after a nested
			// child within the same "t" is not collected.
			currentElement = false;
			
			// Matched ignoring case here, while startElement matches "t" exactly.
			if (localName.equalsIgnoreCase(TAG_CONTENT)) {
				item.setContent(buf.toString());
			}
		}
		
		@Override
		public void characters(char[] ch, int start, int length)
				throws SAXException {
			
			// A parser may split one text node over several calls; appending each chunk keeps the
			// whole text.
			if (currentElement) {
				for (int i = start; i < start + length; i++) {
					buf.append(ch[i]);
				}
			}
		}
	}
	
}
