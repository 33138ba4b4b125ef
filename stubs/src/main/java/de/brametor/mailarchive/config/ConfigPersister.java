/*
 * Stand-in for the archive core's configuration persister: reads and writes the configuration as
 * XML, e.g. <benno><archive name="BennoArchive" path="archive"/><rest jettyConfig="etc/jetty.xml"
 * passwdFile="etc/rest.secret" sharedSecret="notset" indexCacheTTL="60000"/></benno>.
 */
package de.brametor.mailarchive.config;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Writer;
import java.util.Map;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

public class ConfigPersister {

	public void write(BennoConfig config, Writer writer) throws XMLStreamException {
		write(config, XMLOutputFactory.newInstance().createXMLStreamWriter(writer));
	}

	public void write(BennoConfig config, OutputStream out) throws XMLStreamException {
		write(config, XMLOutputFactory.newInstance().createXMLStreamWriter(out, "UTF-8"));
	}

	private void write(BennoConfig config, XMLStreamWriter xml) throws XMLStreamException {
		xml.writeStartDocument("UTF-8", "1.0");
		xml.writeCharacters("\n");
		xml.writeStartElement("benno");
		for (Map.Entry<String, String> archive : config.archives.entrySet()) {
			xml.writeCharacters("\n  ");
			xml.writeEmptyElement("archive");
			xml.writeAttribute("name", archive.getKey());
			xml.writeAttribute("path", archive.getValue());
		}
		xml.writeCharacters("\n  ");
		xml.writeEmptyElement("rest");
		xml.writeAttribute("jettyConfig", config.rest.jettyConfig);
		xml.writeAttribute("passwdFile", config.rest.passwdFile);
		xml.writeAttribute("sharedSecret", config.rest.sharedSecret);
		xml.writeAttribute("indexCacheTTL", Long.toString(config.rest.indexCacheTTL));
		xml.writeCharacters("\n");
		xml.writeEndElement();
		xml.writeCharacters("\n");
		xml.writeEndDocument();
		xml.flush();
	}

	/** Reads the file's values over those of the given config. */
	public BennoConfig read(File file, BennoConfig config) throws IOException, XMLStreamException {
		try (InputStream in = new FileInputStream(file)) {
			final XMLStreamReader xml = XMLInputFactory.newInstance().createXMLStreamReader(in);
			while (xml.hasNext()) {
				if (xml.next() != XMLStreamConstants.START_ELEMENT) {
					continue;
				}
				if (xml.getLocalName().equals("archive")) {
					config.archives.put(xml.getAttributeValue(null, "name"), xml.getAttributeValue(null, "path"));
				} else if (xml.getLocalName().equals("rest")) {
					config.rest.jettyConfig = attribute(xml, "jettyConfig", config.rest.jettyConfig);
					config.rest.passwdFile = attribute(xml, "passwdFile", config.rest.passwdFile);
					config.rest.sharedSecret = attribute(xml, "sharedSecret", config.rest.sharedSecret);
					config.rest.indexCacheTTL = Long.parseLong(attribute(xml, "indexCacheTTL", Long.toString(config.rest.indexCacheTTL)));
				}
			}
		}
		return config;
	}

	private static String attribute(XMLStreamReader xml, String name, String defaultValue) {
		final String value = xml.getAttributeValue(null, name);
		return value == null ? defaultValue : value;
	}
}
