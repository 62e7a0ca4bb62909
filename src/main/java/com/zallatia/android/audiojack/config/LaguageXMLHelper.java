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


    public static byte[] readXML(int m_id, String lang) {

        byte[] keyByte = null;
        String keyStr = null;
        boolean m_fFlag = false;
        InputStream inputStream = null;

        try {
            String temp = "/" + lang + "_RSAData.xml";
            String path = Environment.getExternalStorageDirectory().toString();
            path += temp;
            File xmlFlie = new File(path);
            inputStream = new FileInputStream(xmlFlie);
            DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
            DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
            Document doc = docBuilder.parse(inputStream);

            Element rootElement = doc.getDocumentElement();
            NodeList nodes = rootElement.getElementsByTagName("Item");
            for (int i = 0; i < nodes.getLength(); i++) {
                if(m_fFlag)
                    break;
                Element EDataElement = (Element) nodes.item(i);
                int ID = new Integer(EDataElement.getAttribute("id"));
                if (ID == m_id) {
                    NodeList KeyNodes = EDataElement.getChildNodes();
                    for (int j = 0; j < KeyNodes.getLength(); j++) {
                        if (KeyNodes.item(j).getNodeType() == Node.ELEMENT_NODE) {
                            Element childElement = (Element) KeyNodes.item(j);
                            if ("SecureData".equals(childElement.getNodeName())) {
                                keyStr = ((Element) childElement).getFirstChild()
                                        .getNodeValue();
                                m_fFlag = true;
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
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {

                }
            }
        }

        if (null != keyStr) {
            keyStr = keyStr.replaceAll(" ", "");

            keyByte = Common.getBytesFromHexString(keyStr);
        }

        return keyByte;
    }

}
