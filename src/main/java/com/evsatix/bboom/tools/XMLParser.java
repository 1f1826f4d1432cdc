/*
 * Runs a SAX parser over a stream with this object as the handler, so a subclass overriding the
 * DefaultHandler callbacks receives the events.
 */
package com.evsatix.bboom.tools;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.FactoryConfigurationError;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Parser for XML.
 */

public class XMLParser extends DefaultHandler {
	
	public void parse(InputStream is){
		try {
			SAXParserFactory spf = SAXParserFactory.newInstance();
			
			
			if (spf != null) {
				SAXParser sp = spf.newSAXParser();
				sp.parse(is, this);
			}
			
			// Reached only when parsing succeeds; each listed exception ends the method without
			// output and skips this close.
			if (is != null) is.close();
		} catch (FactoryConfigurationError e) {
		} catch (ParserConfigurationException e) {
		} catch (SAXException e) {
		} catch (IOException e) {	
		}
	}
}
