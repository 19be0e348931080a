/*
 * Feeds XML to an XmlParser model through a SAX parser whose content handler is an
 * XmlElementHandler built on that model. The input bytes are first written to an application file
 * named tmpFile, then read back as the parser's input. Any exception from file handling or parsing
 * is printed and swallowed, so callers get no failure signal and the model may hold only part of
 * the document.
 */
package app.common;

import android.content.Context;
import android.util.Xml;

import app.command3.XmlParser;

import com.torrazo.core.CoreApplication;

import java.io.FileInputStream;
import java.io.FileOutputStream;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import lombok.SneakyThrows;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class XmlLoader
{

    private XmlParser model;


    public XmlLoader(XmlParser model)
    {
        this.model = model;
    }

    public final void parseBytes(byte[] bytes)
    {
        parse(bytes, false);
    }

    /**
     * isDecodeNeeded becomes the handler's decodeValues flag; parseBytes, and so parseString, pass
     * false.
     */
    public void parse(byte[] bytes, boolean isDecodeNeeded) {
        try {
            XmlElementHandler xmlHandler = new XmlElementHandler(this.model);
            xmlHandler.decodeValues = isDecodeNeeded;
            SAXParserFactory reader = SAXParserFactory.newInstance();
            // The handler reads each element's local name, which only a namespace-aware parser fills.
            reader.setNamespaceAware(true);
            SAXParser saxParser = reader.newSAXParser();
            XMLReader xmlReader = saxParser.getXMLReader();
            // external entities are not resolved
            try {
                xmlReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
                xmlReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            } catch (SAXException e) {
                // the parser does not support these features
            }
            // The file is opened in append mode, so deleting it first keeps the bytes of an
            // earlier parse from being read ahead of the new document.
            CoreApplication.getInstance().deleteFile("tmpFile");
            FileOutputStream output = CoreApplication.getInstance().openFileOutput("tmpFile", Context.MODE_APPEND);
            output.write(bytes);
            output.close();
            FileInputStream inStream = CoreApplication.getInstance().openFileInput("tmpFile");
            InputSource is = new InputSource(inStream);
            xmlReader.setContentHandler(xmlHandler);
            xmlReader.parse(is);
            inStream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @SneakyThrows
    public void parseString(String text) {
        parseBytes(text.getBytes(Xml.Encoding.UTF_8.toString()));
    }

    public static void parseText(String text, XmlParser xmlModel) {
        XmlLoader parser = new XmlLoader(xmlModel);
        parser.parseString(text);
    }


}
