/*
 * Holds a simple named tree of elements with string attributes, used both to build outgoing
 * commands and to hold parsed replies. Trees are built with newChild and newAttr, which only
 * append, and read back with findNode, getChildren and findAttribute or with the throwing
 * nodeByName and attrByName. exportToDocument turns a tree into a DOM document under a DSCMD root,
 * and exportToXML writes it straight to a string. importFromString parses text through the shared
 * transformer into a DOM and copies that back into TreeNodes. The DOM builder and the transformer
 * are static and are created once, when the class loads.
 */
package com.alvotro.ds;

import java.io.PrintStream;
import java.io.StringReader;
import java.util.Vector;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.stream.StreamSource;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class TreeNode {

    /**
     * Shared by all instances and threads; if the static block throws, the error is only logged
     * and any field not yet assigned stays null.
     */
    static DocumentBuilder builder;
    static Transformer transformer;
    
    static
    {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setValidating(true);
            builder = factory.newDocumentBuilder();
            TransformerFactory transformerFactory = TransformerFactory.newInstance();
            // no external DTDs or entities when parsing incoming XML
            transformerFactory.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
            transformerFactory.setAttribute(XMLConstants.ACCESS_EXTERNAL_STYLESHEET, "");
            transformer = transformerFactory.newTransformer();
        }
        catch (Exception e)
        {
            Controller.mLogger.fatal("Cannot instantiate DocumentBuilder: " + e);
        }
    };
    
    public TreeNode(String aName)
    {
        Name = aName;
    }

    public String getName()
    {
        return Name;
    }

    /**
     * A non-static inner class, so each Attr is created through a TreeNode instance, as newAttr
     * does.
     */
    public class Attr
    {
        public Attr(String aName, String aValue)
        {
            Name = aName;
            Value = aValue;
        }
     
        public String getName()
        {
            return Name;
        }
        
        public String getValue()
        {
            return Value;
        }
        
        /**
         * Throws NumberFormatException when the value is not a decimal int, for example "10s".
         */
        public int getInteger()
        {
            return Integer.parseInt(Value);
        }

        public String Name;
        public String Value;
    };
    
    /**
     * Returns the new child rather than this, so chained calls move down into the child; newAttr
     * returns this, so attribute calls chain on the same node.
     */
    public TreeNode newChild(String aName)
    {
        TreeNode aChild = new TreeNode(aName);
        Children.add(aChild);
        return aChild;
    }
    
    /**
     * Returns the first child with the name in insertion order; later children with the same name
     * are reachable only through getChildren.
     */
    public TreeNode findNode(String aName)
    {
        for(TreeNode aNode: Children)
            if (aNode.Name.equals(aName))
                return aNode;
        return null;
    }
    
    /**
     * Builds a new vector, empty when nothing matches, so the caller can change it without
     * affecting Children.
     */
    public Vector<TreeNode> getChildren(String aName) {
        Vector<TreeNode> aRet = new Vector<TreeNode>();
        
        for(TreeNode aNode: Children)
            if (aNode.Name.equals(aName))
                aRet.add(aNode);
        return aRet;
    }

    /**
     * Uses the same lookup as findNode but turns a miss into an XMLError that names both the child
     * and this node.
     */
    public TreeNode nodeByName(String aName) throws DSException.XMLError
    {
        if (aName == null)
            throw new DSException.XMLError("empty name");
        
        TreeNode aNode = findNode(aName);
        if (aNode == null)
            throw new DSException.XMLError("Could not find child '" + aName + "' in TreeNode '" + Name + "'");
        return aNode;
    }
    
    /**
     * Duplicate names are not merged: adding "ID" twice leaves two entries, and findAttribute
     * returns the first.
     */
    public TreeNode newAttr(String aName, String aValue)
    {
        Attr aAttr = new Attr(aName, aValue);
        Attrs.add(aAttr);
        
        return this;
    }
    
    public TreeNode newAttr(String aName, int aValue)
    {
        return newAttr(aName, Integer.toString(aValue));
    }
    
    public Attr findAttribute(String aName)
    {
        for(Attr aAttr: Attrs)
            if (aAttr.Name.equals(aName))
                return aAttr;
        return null;
    }
    
    /**
     * Example: optionalAttr("WIDTH", "320") gives "320" when the node has no WIDTH attribute, and
     * the stored string otherwise.
     */
    public String optionalAttr(String aName, String aDefault)
    {
        Attr aAttr = findAttribute(aName);
        return aAttr == null ? aDefault : aAttr.Value;
    }
    
    public Attr attrByName(String aName) throws DSException.XMLError
    {
        Attr aAttr = findAttribute(aName);
        if (aAttr == null)
            throw new DSException.XMLError("Could not find attribute '" + aName + "' in TreeNode '" + Name + "'");
        return aAttr;
    }
    
    //
    // XML Export
    //
    public Document exportToDocument() throws DSException.XMLError
    {
        // The node's own Name is not used: the root element is always DSCMD, and this node's
        // children and attributes are written into it.
        Document aRet = null;
        
        try {
            aRet = builder.newDocument();
            Element aDSCMDElem = aRet.createElement("DSCMD");
            aRet.appendChild(aDSCMDElem);
            
            return exportToElement(aRet, aDSCMDElem);
        }
        catch (org.w3c.dom.DOMException e)
        {
            throw new DSException.XMLError("Dom parse error: " + e);
        }
    }
    
    /**
     * Recurses depth first, so each child element is fully built before it is attached to its
     * parent; Value is not exported on this path, only names and attributes.
     */
    private Document exportToElement(Document aDocument, Element aElement) throws DOMException
    {
        for(TreeNode aNode: Children)
        {
            Element aChild = aDocument.createElement(aNode.Name);
            aNode.exportToElement(aDocument, aChild);
            
            aElement.appendChild(aChild);
        }
        
        for(Attr aAttr: Attrs)
            aElement.setAttribute(aAttr.Name, aAttr.Value);
        
        return aDocument;
    }
    
    //
    // XML import
    //
    
    // static factory method; synchronized, as the shared transformer serves every connection thread
    public static synchronized TreeNode importFromString(String aXML) throws DSException.XMLError
    {
            // An identity transform from a StreamSource parses the text and fills the empty
            // document through DOMResult.
            Document aDocument = builder.newDocument();
            TreeNode aRoot = new TreeNode(null);
            
            StringReader reader = new StringReader ( aXML );
            try {
                transformer.transform(new StreamSource(reader), new DOMResult(aDocument));
            }
            catch(TransformerException e)
            {
                throw new DSException.XMLError("XML transformation error: " + e);
            }
            
            try {
                // The new root takes the document element's name, so for "<DSCMD
                // REQUEST=\"QUERY\"/>" the returned node has Name "DSCMD" and one attribute.
                aRoot.importFromElement(aDocument.getDocumentElement());
            }
            catch (DOMException e)
            {
                throw new DSException.XMLError("Import from XML failed: " + e);
            }
            
            return aRoot;
    }
    
    /**
     * Every DOM child becomes a TreeNode, text and whitespace included; by the DOM standard such a
     * node is named "#text" and its Value holds the characters, while an element's Value is null.
     */
    private TreeNode importFromElement(Node aNode) throws DOMException
    {
        NodeList children = aNode.getChildNodes();
        NamedNodeMap attrs = aNode.getAttributes();
        Name = aNode.getNodeName();
        Value = aNode.getNodeValue();

        // newChild(null) creates a placeholder, and the recursive call gives it its name at once.
        if (children != null)
            for (int i=0; i<children.getLength(); i++)
                newChild(null).importFromElement(children.item(i));
        
        if (attrs != null)
            for (int i=0; i<attrs.getLength(); i++)
                newAttr(attrs.item(i).getNodeName(), attrs.item(i).getNodeValue());

        return this;
    }
    
    //
    // Real xml ser/de
    //
    
    public String exportToXML()
    {
        // The ampersand must be replaced first. Otherwise the "&" in "&lt;" would be escaped
        // again, giving "&amp;lt;". Names are written unescaped, and a null attribute value throws
        // NullPointerException.
        String result = "<" + Name + " ";

        for(Attr aAttr: Attrs)
            result += aAttr.Name + "=" + "\""
                        + aAttr.Value
                            .replaceAll("&", "&amp;")
                                .replaceAll("<", "&lt;")
                                    .replaceAll(">", "&gt;")
                                        .replaceAll("'", "&apos;")
                                            .replaceAll("\"", "&quot;")
                + "\" ";
            
            result += ">" + ((Value != null) ? Value
                                            .replaceAll("&", "&amp;")
                                                .replaceAll("<", "&lt;")
                                                    .replaceAll(">", "&gt;")
                                                        .replaceAll("'", "&apos;")
                                                            .replaceAll("\"", "&quot;") : "");
            // Children are written after the node's own escaped Value, each one recursively.
            for (TreeNode aChild: Children)
                result += aChild.exportToXML();

            result += "</" + Name + ">";
            
            return result;
    }
    
    public void dump(PrintStream aPS)
    {
        aPS.printf("%s", toString());
    }
    
    /**
     * Example: a node at depth 2 starts a new line with "2. " and then eight spaces of indent
     * before its name; its children print at depth i + 1.
     */
    public String toString(int i)
    {
        String aRet = String.format("\n%d. ", i);
        for(int aInd = 0; aInd < i; aInd++)
            aRet += "    ";
        aRet += Name + ": ";
        for(Attr aAttr: Attrs)
            aRet +=  String.format(" '%s'='%s'", aAttr.Name, aAttr.Value);
        
        for(TreeNode aNode: Children)
            aRet += aNode.toString(i + 1);
        
        return aRet;
    }
    
    public String toString()
    {
        return toString(0);
    }

    //
    // Data
    //
    public String Name;
    public String Value;
    
    /**
     * Attrs and Children keep insertion order, which is also the order in which both export
     * methods write them.
     */
    public Vector<Attr> Attrs = new Vector<Attr>();
    public Vector<TreeNode> Children = new Vector<TreeNode>();
}
