/*
 * Builds or loads an XML document and turns it into a Node.js script. A logger, DocumentBuilder,
 * XPath and Transformer are taken from Arche, in the order the class's descriptor declares them.
 * startElement and endElement move a cursor element through the tree, and the element methods add
 * leaf children under it. getScript emits a CPX preamble that holds the base64 config, then the
 * decoded base64 text of badgerfish/script, then an exit handler. Errors are logged and give null
 * or partial results rather than exceptions.
 */
package com.googlecode.ralnevia.badgerfish;

import com.googlecode.ralnevia.arche.Arche;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;

import org.slf4j.Logger;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.Text;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Badgerfish is an xml-to-nodejs translator
 * 
 */
public final class Badgerfish {

	/**
	 * Uses the one-argument getArche, so Arche must already have been set up with a logger factory
	 * before this class is initialised.
	 */
	private final static Arche arche = Arche.getArche(Badgerfish.class);

	/**
	 * These four getInstance calls must stay in this order, since each takes the next argument
	 * declared in the descriptor.
	 */
	private final static Logger logger = (Logger) arche.getInstance();

	private final static DocumentBuilder db = (DocumentBuilder) arche
			.getInstance();

	private final static XPath xpath = (XPath) arche.getInstance();

	private final static Transformer transformer = (Transformer) arche
			.getInstance();

	/**
	 * The MIME encoder inserts a CRLF every 76 output characters, which getConfig strips; the MIME
	 * decoder ignores line breaks and other characters outside the base64 alphabet.
	 */
	private final static Base64.Decoder decoder = Base64.getMimeDecoder();

	private final static Base64.Encoder encoder = Base64.getMimeEncoder();

	private final File base;

	private final Document document;

	/**
	 * Cursor for building; null stands for the document itself.
	 */
	private Element element = null;

	public Badgerfish(InputSource source, File base) {

		// If parsing fails, the error is logged and the document field is left null instead of an
		// exception propagating.
		Document document = null;

		this.base = base;

		try {
			if (source == null) {
				document = db.newDocument();
			} else {
				document = db.parse(source);
			}
		} catch (SAXException e) {
			logger.error(e.getMessage(), e);
		} catch (IOException e) {
			logger.error(e.getMessage(), e);
		}

		this.document = document;
	}

	/**
	 * Returns the whole text content of the first matching element, or null when nothing matches.
	 */
	public String selectText(Element element, String xpath) {

		Element text;

		text = selectElement(element, xpath);

		if (text == null) {
			return null;
		}

		return text.getTextContent();
	}

	/**
	 * The expression is compiled on each call; a null element evaluates it against the whole
	 * document, otherwise relative to the given element.
	 */
	public Element selectElement(Element element, String xpath) {

		XPathExpression expr;

		try {
			expr = Badgerfish.xpath.compile(xpath);
		} catch (XPathExpressionException e) {
			logger.error(e.getMessage(), e);

			return null;
		}

		if (element == null) {
			try {
				return (Element) expr.evaluate(document, XPathConstants.NODE);
			} catch (XPathExpressionException e) {
				logger.error(e.getMessage(), e);

				return null;
			}
		}

		try {
			return (Element) expr.evaluate(element, XPathConstants.NODE);
		} catch (XPathExpressionException e) {
			logger.error(e.getMessage(), e);

			return null;
		}
	}

	/**
	 * At document level only one element may be appended, since a DOM document has a single
	 * document element.
	 */
	public void appendChild(Node child) {
		if (element == null) {
			document.appendChild(child);
		} else {
			element.appendChild(child);
		}
	}

	public void startDocument() {
		element = null;
	}

	public void endDocument() {
	}

	/**
	 * tagname is evaluated as an XPath relative to the cursor, so calling it twice with the same
	 * name revisits the existing child instead of adding a second one.
	 */
	public Element startElement(String tagname) {

		Element child = selectElement(element, tagname);

		if (child == null) {
			child = document.createElement(tagname);
			appendChild(child);
		}

		element = child;

		return element;
	}

	/**
	 * At the document element the parent is the Document node, so the cursor becomes null; this
	 * needs a preceding startElement, because it dereferences the current element.
	 */
	public Element endElement() {

		Node node = element.getParentNode();

		if (node.getNodeType() == Node.ELEMENT_NODE) {
			element = (Element) node;
		} else {
			element = null;
		}

		return element;
	}

	/**
	 * Unlike startElement, this always adds a new child and leaves the cursor where it is.
	 */
	public void element(String tagname, String value) {

		Element child = document.createElement(tagname);
		Text text = document.createTextNode(value);

		appendChild(child);

		child.appendChild(text);
	}

	/**
	 * Line breaks are stripped so the encoded config can sit inside the single-quoted CPX.CONF
	 * string literal in getScript.
	 */
	public String getConfig() {

		Element config = selectElement(null, "badgerfish/config");

		ByteArrayOutputStream stream = new ByteArrayOutputStream();

		Source source = new DOMSource(config);
		Result result = new StreamResult(stream);

		try {
			transformer.transform(source, result);
		} catch (TransformerException e) {
			logger.error(e.getMessage(), e);

			return null;
		}

		return encoder.encodeToString(stream.toByteArray()).replaceAll(
				"[\r\n]", "");
	}

	public String getScript() {

		StringBuilder builder;
		Element script;

		builder = new StringBuilder();

		// COUNTER has six slots, and the exit handler appended below uses the sum of the first two
		// as the process exit code, so counts 2 and 1 exit with 3.
		builder.append("var CPX=function(classname){")
				.append("return CPX.ROOT.import(classname);").append("};")
				.append("CPX.COUNTER=[0,0,0,0,0,0];").append("CPX.CONF='")
				.append(getConfig()).append("';")
				.append("CPX.CLASSES=new Array();")
				.append("CPX.CLOSURE=function(result){")
				.append("function badgerfish(){").append("return result;")
				.append("}").append("return badgerfish;").append("};\n");
		// Any of these three caught failures is logged and the script body is skipped, but the
		// exit handler is still appended.
		try {
			script = selectElement(null, "badgerfish/script");

			builder.append(new String(decoder.decode(script
					.getTextContent()), "UTF8"));
		} catch (UnsupportedEncodingException e) {
			logger.error(e.getMessage(), e);
		} catch (DOMException e) {
			logger.error(e.getMessage(), e);
		} catch (IOException e) {
			logger.error(e.getMessage(), e);
		}

		builder.append("process.on('exit',function(){")
				.append("process.exit(CPX.COUNTER[0]+CPX.COUNTER[1])").append(
						"});");

		return builder.toString();
	}

	/**
	 * Reads to the end, then stores the UTF-8 bytes base64-encoded, matching how getScript decodes
	 * badgerfish/script.
	 */
	public void element(String tagname, Reader reader) {

		StringBuilder builder = new StringBuilder();

		char[] buffer = new char[2048];
		int n;

		try {
			while ((n = reader.read(buffer)) > 0) {
				builder.append(buffer, 0, n);
			}
		} catch (IOException e) {
			logger.error(e.getMessage(), e);
		}

		element(tagname, encoder.encodeToString(builder.toString().getBytes(StandardCharsets.UTF_8)));
	}

	/**
	 * The leading slash still makes script.js a child of base; the File is returned even if
	 * writing failed.
	 */
	public File fromFile() {

		File file = new File(base, "/script.js");

		try (Writer writer = new FileWriter(file, StandardCharsets.UTF_8)) {
			writer.append(getScript());
		} catch (IOException e) {
			logger.error(e.getMessage(), e);
		}

		return file;
	}

	@Override
	public String toString() {

		StringWriter writer = new StringWriter();

		Source source = new DOMSource(document);
		Result result = new StreamResult(writer);

		try {
			transformer.transform(source, result);
		} catch (TransformerException e) {
			logger.error(e.getMessage(), e);

			return null;
		}

		try {
			writer.close();
		} catch (IOException e) {
			logger.error(e.getMessage(), e);

			return null;
		}

		return writer.toString();
	}

	/**
	 * Only builds the path outputDirectory/classes.xml without creating it, and returns null when
	 * the config has no outputDirectory.
	 */
	public File toFile() {

		Element outputDirectory;

		outputDirectory = selectElement(null, "badgerfish/config/outputDirectory");

		if (outputDirectory == null) {
			return null;
		}

		return new File(outputDirectory.getTextContent() + "/classes.xml");
	}
}
