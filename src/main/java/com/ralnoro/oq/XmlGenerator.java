/*
 * Builds an XML test report made of one index.xml in the working directory plus one XML file per
 * test run. generateIndexXml starts the index afresh with a stylesheet reference, a SASOQ root and
 * an Information block describing host, user and time. Each generateTestXml call writes the test's
 * own file, then reads index.xml back from disk, appends a Test summary and, for product names
 * this instance has not yet seen, a Product entry, and rewrites the index. generateIndexXml must
 * therefore run before any generateTestXml, and the products list is the only state carried
 * between calls.
 */
package com.ralnoro.oq;

import com.ralnoro.oq.api.IOutput;
import com.ralnoro.oq.api.IWorkingDirectory;
import com.ralnoro.oq.api.IXmlGenerator;
import com.ralnoro.oq.util.Assert;
import com.ralnoro.oq.util.FileUtility;
import com.ralnoro.oq.util.Utility;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.ProcessingInstruction;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class XmlGenerator implements IXmlGenerator
{
    
    private IWorkingDirectory workingDirectory;

    /**
     * Product names already given a Product node by this instance; a new instance starts empty, so
     * it may add a Product entry that an existing index already holds.
     */
    private List<String> products;
    
    /**
     * Serialises as UTF-8 with indentation, overwriting any existing file; try-with-resources
     * closes the stream even when transform throws.
     */
    private static void writeXml(final Document doc, final String dataPath) throws TransformerException, IOException {
        TransformerFactory transformerFactory = TransformerFactory.newInstance();
        Transformer transformer = transformerFactory.newTransformer();
        transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
        // Indent amount uses the Apache xslt output key; INDENT on the next line switches
        // indenting on.
        transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
        transformer.setOutputProperty(OutputKeys.INDENT, "yes");
        DOMSource source = new DOMSource(doc);
        try (FileOutputStream output = new FileOutputStream(dataPath)) {
            StreamResult result = new StreamResult(output);
            transformer.transform(source, result);
        }                
    }

    public XmlGenerator(final IWorkingDirectory workingDirectory)
    {
        Assert.assertIsNotNull(workingDirectory, "workingDirectory");
        setWorkingDirectory(workingDirectory);
        setProducts(new ArrayList<String>(5));
    }

    private void addStylesheet(final Document doc, final String value)
    {
        ProcessingInstruction stylesheet = doc.createProcessingInstruction("xml-stylesheet", value);
        // Both callers add this before the root element, so the instruction lands in the prolog
        // ahead of SASOQ.
        doc.appendChild(stylesheet);
    }

    private void createDataDirectory(final String dataPath)
    {
        // FileOutputStream does not create directories, so dataPath's parent is made here; a
        // dataPath with no parent component gives getParent null, and new File(null) throws
        // NullPointerException.
        File file = new File(dataPath);
        String parent = file.getParent();
        File data = new File(parent);
        data.mkdirs();
    }

    private String getIndexXmlPath()
    {
        IWorkingDirectory workingDirectory = getWorkingDirectory();
        File file = workingDirectory.get();
        File index = new File(file, "index.xml");
        String dataPath = index.getAbsolutePath();
        return dataPath;
    }

    private void generateActualRcNode(final Document doc, final Element test, final int returnCode)
    {
        String actual = String.valueOf(returnCode);
        setTextContent(doc, test, "ActualRC", actual);
    }
    
    private void generateDateNode(final Document doc, final Element information) 
    {
        LocalDate dateObj = LocalDate.now();
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd");
        String date = dateObj.format(formatter);
        setTextContent(doc, information, "Date", date);
    }

    private void generateDescriptionNode(final Document doc, final Element information)
    {
        setTextContent(doc, information, "Description", "SASOQ Results");
    }

    private void generateExpectedRcNode(final Document doc, final Element test, final int expectedRc)
    {
        String expected = String.valueOf(expectedRc);
        setTextContent(doc, test, "ExpectedRC", expected);
    }
    
    @Override
    public void generateIndexXml() throws XmlGeneratorException 
    {
        String dataPath = getIndexXmlPath();
        DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
        try
        {
            DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
            Document doc = docBuilder.newDocument();
            // Relative href, so index.xsl is looked up beside index.xml.
            addStylesheet(doc, "type=\"text/xsl\" href=\"index.xsl\"");
            Element rootElement = doc.createElement("SASOQ");
            doc.appendChild(rootElement);
            generateInformationNode(doc, rootElement);
            writeXml(doc, dataPath);
        }
        catch (ParserConfigurationException | IOException | TransformerException exception)
        {
            // Wrapped with the cause alone, so the exception's message becomes the cause's
            // toString.
            throw new XmlGeneratorException(exception);
        }
    }

    private void generateIndexXml(final int actualRc, final String sysin, final String outputPath, final int expectedRc, final List<String> extraArgs, final String index) throws ParserConfigurationException, SAXException, IOException, TransformerException
    {
            DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
            // Reject DOCTYPE declarations to avoid external entity resolution
            docFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
            // The index is re-read from disk rather than kept in memory, so the base is whatever
            // generateIndexXml or the previous test wrote; a missing index.xml surfaces as
            // IOException.
            String xmlData = normalizeXml(index);
            Document doc = docBuilder.parse(new InputSource(new StringReader(xmlData)));
            Element rootElement = doc.getDocumentElement();
            // The index's Test entry is a shorter summary than the per-test file: product name,
            // "Table" rather than "TableName", test name and status.
            generateTestNode(doc, rootElement, actualRc, sysin, outputPath, expectedRc);
            generateProductNode(sysin, doc, rootElement);
            writeXml(doc, index);
    }
    
    /**
     * The call order fixes the element order: Description, Machine, Date, User, Time, OS.
     */
    private void generateInformationNode(final Document doc, final Element rootElement) 
    {
        Element information = doc.createElement("Information");
        rootElement.appendChild(information);
        generateDescriptionNode(doc, information);
        generateMachineNode(doc, information);
        generateDateNode(doc, information);
        generateUserNode(doc, information);
        generateTimeNode(doc, information);
        generateOsNameNode(doc, information);
    }


    private void generateMachineNode(final Document doc, final Element information) 
    {
        String machine;
        try
        {
            machine = InetAddress.getLocalHost().getHostName();
        }
        catch (UnknownHostException e)
        {
            // A failed host lookup does not abort the report; "Unknown" is recorded instead.
            machine = "Unknown";
        }
        setTextContent(doc, information, "Machine", machine); 
    }
    
    private void generateNameNode(final Document doc, final Element test, final String product)
    {
        setTextContent(doc, test, "Name", product);
    }
    
    private void generateOsNameNode(final Document doc, final Element information)
    {
        String osName = Utility.getOS();
        setTextContent(doc, information, "OS", osName);
    }
    
    private void generatePassNode(final Document doc, final Element test, final int actualRc, final int expectedRc)
    {
        String status = "PASS";
        // PASS only on exact equality; expected 0 with actual 4 gives FAIL.
        if (expectedRc != actualRc)
        {
            status = "FAIL";
        }
        setTextContent(doc, test, "Status", status);
    }
    
    /**
     * Adds an empty Process element; nothing in this class fills it.
     */
    private void generateProcessNode(final Document doc, final Element rootElement) {
        Element process = doc.createElement("Process");
        rootElement.appendChild(process);
    }

    private void generateProductNameNode(final Document doc, final Element test, final String sysin)
    {
        File file = new File(sysin);
        String productName = FileUtility.toParentName(file);
        setTextContent(doc, test, "ProductName", productName);
    }

    private void generateProductNode(final Document doc, final Element rootElement, final String productName)
    {
        Element product = doc.createElement("Product");
        rootElement.appendChild(product);
        generateNameNode(doc, product, productName);
    }

    /**
     * Overload told apart by parameter order; two tests whose sysin paths give the same parent
     * name produce one Product entry, since the name is recorded after its first node.
     */
    private void generateProductNode(final String sysin, final Document doc, final Element rootElement)
    {
        File file = new File(sysin);
        String productName = FileUtility.toParentName(file);
        List<String> products = getProducts();
        if (!products.contains(productName))
        {
            generateProductNode(doc, rootElement, productName);
            products.add(productName);
        }
    }

    /**
     * setTextContent escapes the text when the file is written. This also inserts "sas" into the
     * caller's extraArgs list.
     */
    private String generateRunContent(final List<String> extraArgs)
    {
        // Add the program 'sas' to the first index:
        extraArgs.add(0, "sas");
        // Quote arguments containing white space:
        List<String> args = Utility.addQuotesToArgsWithSpaces(extraArgs);
        // Example: extraArgs [-sysin, a.sas] gives Run text "sas -sysin a.sas".
        String run = String.join(" ", args);
        return run;
    }

    private void generateRunNode(final Document doc, final Element test, final List<String> extraArgs)
    {
        String runCommand = generateRunContent(extraArgs);
        setTextContent(doc, test, "Run", runCommand);
    }

    /**
     * The element name is a parameter because the index Test node calls it "Table" and the
     * per-test node "TableName".
     */
    private void generateTableNameNode(final Document doc, final Element test, final String outputPath, final String node)
    {
        File file = new File(outputPath);
        String tableName = FileUtility.toBasename(file);
        setTextContent(doc, test, node, tableName);
    }


    private void generateTestNameNode(final Document doc, final Element test, final String sysin)
    {
        File file = new File(sysin);
        String testName = FileUtility.toBasename(file);
        setTextContent(doc, test, "TestName", testName);
    }


    private void generateTestNode(final Document doc, final Element rootElement, final int actualRc, final String sysin, final String outputPath, final int expectedRc)
    {
        Element test = doc.createElement("Test");
        rootElement.appendChild(test);
        generateProductNameNode(doc, test, sysin);
        generateTableNameNode(doc, test, outputPath, "Table");
        generateTestNameNode(doc, test, sysin);
        generatePassNode(doc, test, actualRc, expectedRc);
    }
    
    /**
     * Full per-test record, written in the order ExpectedRC, TableName, ProductName, ActualRC,
     * TestName, Status, Run.
     */
    private void generateTestNode(final Document doc, final Element rootElement, final int actualRc, final String sysin, final String outputPath, final int expectedRc, final List<String> extraArgs) 
    {
        Element test = doc.createElement("Test");
        rootElement.appendChild(test);
        generateExpectedRcNode(doc, test, expectedRc);
        generateTableNameNode(doc, test, outputPath, "TableName");
        generateProductNameNode(doc, test, sysin);    
        generateActualRcNode(doc, test, actualRc);
        generateTestNameNode(doc, test, sysin);
        generatePassNode(doc, test, actualRc, expectedRc);
        generateRunNode(doc, test, extraArgs);
    }

    @Override
    public void generateTestXml(final int actualRc, final IOutput output) throws XmlGeneratorException
    {
        String dataPath = output.getDataPath();
        // Created before anything is written, because writeXml opens dataPath directly.
        createDataDirectory(dataPath);
        String sysin = output.getSysin();
        String outputPath = output.getOutputPath();
        int expectedRc = output.getReturnCode();
        List<String> extraArgs = output.getExtraArgs();
        String index = getIndexXmlPath();
        DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
        try
        {
            // The per-test file is written before the index is touched, so a failure here leaves
            // index.xml as it was.
            generateTestXml(actualRc, dataPath, sysin, outputPath, expectedRc, extraArgs, docFactory);
            generateIndexXml(actualRc, sysin, outputPath, expectedRc, extraArgs, index);
        }
        catch (ParserConfigurationException | IOException | TransformerException | SAXException exception)
        {
            throw new XmlGeneratorException(exception);
        }
    }

    private void generateTestXml(final int actualRc, final String dataPath, final String sysin, final String outputPath, final int expectedRc, final List<String> extraArgs, final DocumentBuilderFactory docFactory) throws ParserConfigurationException, TransformerException, IOException
    {
            DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
            Document doc = docBuilder.newDocument();
            // The href climbs two directories, so test.xsl is expected two levels above the data
            // file's directory.
            addStylesheet(doc, "type=\"text/xsl\" href=\"../../test.xsl\"");
            Element rootElement = doc.createElement("SASOQ");
            doc.appendChild(rootElement);
            // Process precedes Information in per-test files; index.xml has no Process element.
            generateProcessNode(doc, rootElement);
            generateInformationNode(doc, rootElement);
            generateTestNode(doc, rootElement, actualRc, sysin, outputPath, expectedRc, extraArgs);
            writeXml(doc, dataPath);
    }


    private void generateTimeNode(final Document doc, final Element information) {
        LocalDateTime dateObj = LocalDateTime.now();
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("HH:mm:ss");
        String time = dateObj.format(formatter);
        setTextContent(doc, information, "Time", time);
    }


    private void generateUserNode(final Document doc, final Element information) {
        String user = System.getProperty("user.name");
        setTextContent(doc, information, "User", user);
    }

    private List<String> getProducts()
    {
        return this.products;
    }
    
    private IWorkingDirectory getWorkingDirectory()
    {
        return this.workingDirectory;
    }

    
    private static String normalizeXml(final String filePath) throws IOException {
        // readAllLines decodes UTF-8, matching the encoding writeXml writes.
        List<String> lines = Files.readAllLines(Paths.get(filePath));
        // Lines are joined with no separator, so a line break inside text content is dropped;
        // removing whitespace between tags keeps the previous write's indentation from coming back
        // as text nodes that would be indented again on rewrite.
        String xmlString = String.join("", lines);        
        // remove spaces between the xml tags
        String res = xmlString.replaceAll(">\\s+<", "><"); 
        // trim the whole string
        return res.trim(); 
    }   
    
    private void setProducts(final List<String> products)
    {
        this.products = products;
    }
    
    private void setTextContent(final Document doc, final Element parent, final String elementName, final String value) 
    {
        Element element = doc.createElement(elementName);
        element.setTextContent(value);
        parent.appendChild(element);        
    }
        
    private void setWorkingDirectory(final IWorkingDirectory workingDirectory)
    {
        this.workingDirectory = workingDirectory;
    }
}
