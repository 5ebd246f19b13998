/*
 * Loads plugin settings from an XML file into static fields read by other code. readConfig builds
 * the file path from the com.intel.dcm.configfile system property, parses the file with entity
 * expansion off, reads the shift from the first PolicyIdShift element and collects manufacturer
 * ids under the first PolicyToMemory element. Problems with the file's contents are logged, not
 * thrown; a parse failure or a missing PolicyIdShift returns early.
 */
package talbeza;

import com.intel.dcm.core.PluginLogger;

import java.io.File;
import java.util.HashSet;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Nm20Config {
	private Nm20Config() {}
	public final static String DcmConfigFile = "com.intel.dcm.configfile";
	public final static String TalbeZaConfigRelativeFilePath = "bin//plugins//";
	public final static String DcmConfigRelativeFilePathInLinux = "conf/user.config.xml";
	public final static String DcmConfigRelativeFilePathInWin = "conf\\user.config.xml";
	public final static String TalbeZaConfigFilename = "TalbeZaConfig.xml";
	
	/**
	 * Kept at 0 or within MIN_SHIFT..MAX_SHIFT; a shift attribute that fails to parse leaves the
	 * previous value in place.
	 */
	public static int policyIdShift = 0;
	
	private static final int MIN_SHIFT = 15;
	private static final int MAX_SHIFT = 100;
	
	/**
	 * readConfig only adds to this set, so ids from earlier calls stay and duplicate ids collapse
	 * into one entry.
	 */
	public static HashSet<Integer> memoryPolicyList=new HashSet<Integer>();

	public static void readConfig(String pluginName) throws Exception {
				
		DocumentBuilderFactory fact = DocumentBuilderFactory.newInstance();
		// do not resolve external entities from the config file
		fact.setFeature("http://xml.org/sax/features/external-general-entities", false);
		fact.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		fact.setExpandEntityReferences(false);
		DocumentBuilder parser = fact.newDocumentBuilder();
		Document doc;
		NodeList links;
		
		
		String DcmConfigPath = System.getProperty(DcmConfigFile);
		String TalbeZaConfigPath;
		// If the property is unset, the bare file name is resolved against the working directory.
		if(DcmConfigPath!=null)
		{
			// The Windows form is checked first, so a path with backslashes becomes
			// "...bin//plugins//TalbeZaConfig.xml"; otherwise the Linux form is replaced, and
			// if neither matches the path stays as given with the file name appended.
			if(DcmConfigPath.contains(DcmConfigRelativeFilePathInWin))
			{
				TalbeZaConfigPath= DcmConfigPath.replace(DcmConfigRelativeFilePathInWin,TalbeZaConfigRelativeFilePath);
			}
			else
			{
				// Example: /opt/dcm/conf/user.config.xml becomes
				// /opt/dcm/bin//plugins//TalbeZaConfig.xml once the file name is appended.
				TalbeZaConfigPath= DcmConfigPath.replace(DcmConfigRelativeFilePathInLinux,TalbeZaConfigRelativeFilePath);
			}
			
			TalbeZaConfigPath=TalbeZaConfigPath.concat(TalbeZaConfigFilename);
		}
		else
			TalbeZaConfigPath=TalbeZaConfigFilename;
		
		try {
		 // On failure only the exception class name is logged, and policyIdShift and
		 // memoryPolicyList keep their values.
		 doc= parser.parse( new File(TalbeZaConfigPath));
		} catch (Exception e) {
			PluginLogger.error("Fail to read " + pluginName + " configuration file: "+TalbeZaConfigPath);
			PluginLogger.error(e.getClass().getName());
			return;
		}
		
		doc.normalize();
		
		links = doc.getElementsByTagName("PolicyIdShift");
		if(links.getLength() == 0)	{
			PluginLogger.error("Invalid " + pluginName + " configuration file");
			return;
		}
		Element element = (Element) links.item(0);
		String shiftStr = element.getAttribute("shift");
		try {
			// A missing or non-numeric attribute makes parseInt throw; the error is logged and
			// reading still goes on to PolicyToMemory.
			policyIdShift = Integer.parseInt(shiftStr, 10);  
			// Example: 10 lies outside 15..100 and is reset to 0, 50 is kept and logged, and 0 is
			// kept without a log line.
			if (policyIdShift == 0 || (policyIdShift >= MIN_SHIFT && policyIdShift <= MAX_SHIFT)) {
				if (policyIdShift > 0) PluginLogger.info("Shift all policy id by " + policyIdShift + " for "+ pluginName);
			} else {
				PluginLogger.error("Invalid shift value for " + pluginName + ": " + policyIdShift + ", use 0 instead.");
				policyIdShift = 0;
			}
		} catch (Exception e) {
			PluginLogger.error("Invalid " + pluginName + " configuration file");
			PluginLogger.error(e.getClass().getName());
		}
		
		//to get the memory policy list (MCP)
		links = doc.getElementsByTagName("PolicyToMemory");
		if(links.getLength() == 0)	{
			PluginLogger.trace("Missing policy storage setting: " + pluginName + " configuration file");
			return;
		}
		
		// Only element children of the first PolicyToMemory are checked; ManufacturerID matches
		// case-insensitively and its first child's text must be a plain decimal, so whitespace or
		// other text is logged at trace level and skipped.
		for (Node platform = links.item(0).getFirstChild(); platform != null; platform = platform.getNextSibling()) {
				if (platform.getNodeType() != Node.ELEMENT_NODE)
					continue;

				// manufacturer id:
				if (platform.getNodeName().equalsIgnoreCase("ManufacturerID") && platform.getFirstChild() != null && platform.getFirstChild().getNodeValue() != null) {
					try {
						memoryPolicyList.add(Integer.parseInt(platform.getFirstChild().getNodeValue()));
					} catch (Exception e) {
						PluginLogger.trace("Parse Memory policy setting with invalid manufacturer id:" + platform.getFirstChild().getNodeValue());
					}
				}

			}
		
	}
}
