/*
 * Looks up one hex-encoded data block in an XML file on external storage and returns it as bytes.
 * readXML opens <storage root>/<lang>_RSAData.xml and scans the Item elements for the first one
 * whose integer id attribute matches. It takes the text of that item's first SecureData child
 * element, removes the spaces and hex-decodes it through Common.getBytesFromHexString. A missing
 * file, a parse failure or no match all yield null.
 */
package com.zallatia.android.audiojack.config;

import android.os.Environment;

import com.zallatia.android.audiojack.Common;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class LaguageXMLHelper {


    public static byte[] readXML(int id, String lang) {

        byte[] keyByte = null;
        String keyStr = null;
        boolean found = false;
        InputStream inputStream = null;

        try {
            String path = Environment.getExternalStorageDirectory().toString();
            path += "/" + lang + "_RSAData.xml";
            File xmlFile = new File(path);
            inputStream = new FileInputStream(xmlFile);
            DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
            DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
            Document doc = docBuilder.parse(inputStream);

            Element rootElement = doc.getDocumentElement();
            NodeList nodes = rootElement.getElementsByTagName("Item");
            for (int i = 0; i < nodes.getLength(); i++) {
                // Set once SecureData is found; it is needed because the inner break only leaves
                // the child loop.
                if(found)
                    break;
                Element itemElement = (Element) nodes.item(i);
                // Every Item scanned before the match needs an integer id attribute, because
                // parseInt's NumberFormatException is not one of the caught exceptions.
                int itemId = Integer.parseInt(itemElement.getAttribute("id"));
                if (itemId == id) {
                    NodeList childNodes = itemElement.getChildNodes();
                    for (int j = 0; j < childNodes.getLength(); j++) {
                        // Skips text and comment nodes, such as whitespace between tags, which
                        // cannot be cast to Element.
                        if (childNodes.item(j).getNodeType() == Node.ELEMENT_NODE) {
                            Element childElement = (Element) childNodes.item(j);
                            if ("SecureData".equals(childElement.getNodeName())) {
                                keyStr = childElement.getFirstChild()
                                        .getNodeValue();
                                found = true;
                                break;
                            }
                        }
                    }

                }
            }
        } catch (ParserConfigurationException e) {

        } catch (SAXException e) {

        } catch (IOException e) {

        } finally {
            // Closes the stream on every path, including after a caught parse error.
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {

                }
            }
        }

        if (null != keyStr) {
            // Spaces are stripped before decoding, so text like "0A 1B" becomes "0A1B".
            keyStr = keyStr.replaceAll(" ", "");

            keyByte = Common.getBytesFromHexString(keyStr);
        }

        return keyByte;
    }

}
