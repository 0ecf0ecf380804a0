/*
 * Reads the advanced reports XML file under the conf directory into Module objects and stores each
 * one in AdvancedReportsDataStore under its module ID. Parsing runs once, in the private
 * constructor reached through getInstance, which first creates the shared AdvancedReportsUtil that
 * parseData uses as a factory for Module, Component and InventoryProperties objects. Before
 * parsing, a ppm-applied.txt marker under the root directory triggers a build number check that
 * can run AdvReportsAvailMonitorsMigration. Each element child of InventoryData becomes a module,
 * which setComponentsData and setParentComponentSequence fill before it is stored.
 */
package com.calvodex.opmanager.server.advancedreports;

import com.adventnet.me.opmanager.server.api.APIDBUtil;
import com.adventnet.me.opmanager.server.util.XmlUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.PureUtils;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.io.File;
import java.io.FileInputStream;
import java.util.Arrays;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilder;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class AdvancedReportsConfigParser
{
	private final String filePath = PureUtils.confDir+File.separator+"AdvancedReportsConfiguration.xml";
	/**
	 * Lazily created singleton. It is set only after the constructor has parsed the whole file, so
	 * a failed parse leaves it null and the next getInstance call tries again.
	 */
	private static AdvancedReportsConfigParser parser = null;
	private static AdvancedReportsUtil util = null;

	private AdvancedReportsConfigParser () throws Exception
	{
		parseData();
	}

	public static AdvancedReportsConfigParser getInstance () throws Exception
	{
		if(parser  == null)
		{
			// The util must exist before the constructor runs, because parseData calls it for
			// every module, component and property.
			util = new AdvancedReportsUtil();
			parser = new AdvancedReportsConfigParser();
		}
		return parser;
	}

	/**
	 * Returns an empty Properties object when the file is missing or loading fails. Load and close
	 * errors are logged rather than thrown, and the finally block closes the stream on both paths.
	 */
	protected Properties loadProperties(String fileName){

		File propsFile = new File(fileName);
		Properties props = new Properties();
		if(propsFile.exists())
		{
			FileInputStream fs = null;			
			try
			{
				fs = new FileInputStream(propsFile);
				props.load(fs);
			}
			catch(Exception e)
			{
				OpManagerLogger.printErr(1, "AdvancedReportsConfigParser.loadProperties() :: Error occured.",e);
			}
			finally{
				if(fs!=null){
					try{
						fs.close();
					}
					catch(Exception e){
						OpManagerLogger.printErr(1, "AdvancedReportsConfigParser.Stream close Error occured.",e);                    	
					}
				}
			}
		}
		return props;
	}

	private void parseData() throws Exception
	{		
		File ppmApplied =  new File(PureUtils.rootDir + "ppm-applied.txt");
		if(ppmApplied.exists()){
			DataObject doForBuildNumber= APIDBUtil.getInstance().getInstalledPatchDetailsDO("SUCCESS");
			if(doForBuildNumber!=null){
				Row installedPatchDetails = doForBuildNumber.getFirstRow("InstalledPatchDetails");
				// Both build numbers are parsed from strings. A missing or non-numeric value
				// throws out of parseData, so the instance is not created.
				int previousBuildNumber=Integer.parseInt(installedPatchDetails.get("BUILD_NUMBER").toString());
				int currentBuildNumber=Integer.parseInt(installedPatchDetails.get("PPM_BUILD_NUMBER").toString());
				// For example, previous 125300 and current 125400 run the migration, previous
				// 125400 skips it, and previous 125229 always skips it.
				if(previousBuildNumber!=125229 && previousBuildNumber<=125343 && currentBuildNumber>=125343) {
					new AdvReportsAvailMonitorsMigration().doMigrate();
				}
			}
		}
		AdvancedReportsDataStore dataStore= AdvancedReportsDataStore.getInstance();
		OpManagerLogger.printLog(4,"NEW Parsing of ReportBuilderConfiguration.xml is started");		
		DocumentBuilder safeDocumentBuilder = XmlUtil.getSafeDocumentBuilder();
		Document document=safeDocumentBuilder.parse(filePath);
		// Only the first InventoryData element is read, and that element must exist, since
		// invenData is dereferenced without a check.
		Element invenData = (Element) document.getElementsByTagName("InventoryData").item(0);
		NodeList childNodes = invenData.getChildNodes();

		for(int i=0;i<childNodes.getLength();i++)
		{
			Node nodetag = childNodes.item(i);
			// Whitespace text and comment nodes between module elements are skipped.
			if(nodetag.getNodeType() == Node.ELEMENT_NODE)
			{
				Element moduleData = (Element)nodetag;
				Module moduleObject = util.getNewModuleObject();
				// An absent or non-numeric ID attribute makes parseInt throw, which aborts the
				// whole parse.
				moduleObject.id = Integer.parseInt(moduleData.getAttribute("ID"));
				moduleObject.displayName = moduleData.getAttribute("DISPLAYNAME");
				// getElementsByTagName searches all descendants, so the first BaseQuery in
				// document order is used. There must be one, or the cast result is null and
				// getAttribute fails.
				moduleObject.baseQuery = ((Element)moduleData.getElementsByTagName("BaseQuery").item(0)).getAttribute("query");
				moduleObject.basetable = moduleData.getAttribute("BASETABLE");
				moduleObject.defaultConditionColumn=moduleData.getAttribute("defaultConditionColumn");
				moduleObject.defaultConditionValue=moduleData.getAttribute("defaultConditionValue");
				moduleObject.defaultConditionSQL=moduleData.getAttribute("defaultConditionSQL");
				moduleObject.moNameColumn=moduleData.getAttribute("MONAMECOl");

				// The split does no trimming, so "A,B" gives A and B, but "A, B" keeps " B" with
				// its leading space.
				String[] basecolumns = moduleData.getAttribute("BASECOLUMNS").split(",");
				moduleObject.baseColumns.addAll(Arrays.asList(basecolumns));

				// Components are likewise collected from every descendant of the module element.
				setComponentsData(moduleData.getElementsByTagName("Component"), moduleObject);
				setParentComponentSequence(moduleObject, moduleData);

				dataStore.setModulesData(moduleObject.id, moduleObject);

				// Only modules 1 and 2 receive custom field data, and this happens after the
				// module has been handed to the data store.
				if(moduleObject.id == 1 || moduleObject.id == 2)
					util.populateCustomFieldsData(moduleObject.id, moduleObject);
			}
		}
	}

	/**
	 * Requires a ParentComponentSequence element. Each ParentComponent NAME becomes a key in two
	 * maps, one holding its INDEX and the other its TRANSLATIONKEY, both as strings.
	 */
	private void setParentComponentSequence(Module module, Element moduleElement) {

		NodeList parentComponent = ((Element)moduleElement.getElementsByTagName("ParentComponentSequence").item(0)).getElementsByTagName("ParentComponent");
		int length = parentComponent.getLength();
		for(int i=0; i<length; i++) {

			Element parentSequence = (Element) parentComponent.item(i);
			module.parentComponentSequence.put(parentSequence.getAttribute("NAME"), parentSequence.getAttribute("INDEX"));
			module.parentComponentSequenceKey.put(parentSequence.getAttribute("NAME"), parentSequence.getAttribute("TRANSLATIONKEY"));
		}
	}

	private void setComponentsData(NodeList components, Module moduleObject)
	{
		if(components!= null)
		{
			for(int i=0;i<components.getLength();i++)
			{
				Component componentObject = util.getNewComponentObject();
				Element componentData = (Element)components.item(i);
				// ORDERTOPROCESS serves as the component ID and later as its key in the module's
				// componentData.
				componentObject.id = Integer.parseInt(componentData.getAttribute("ORDERTOPROCESS"));
				componentObject.componentType = componentData.getAttribute("COMPONENTTYPE");
				componentObject.componentTypeTranslationKey = componentData.getAttribute("COMPONENTTYPETRANSLATIONKEY");
				String condition = componentData.getAttribute("CONDITION");
				// An empty CONDITION leaves the field at its default instead of setting it to an
				// empty string.
				if(condition != null && !condition.isEmpty())
					componentObject.condition = condition;
				String parentComponentName = componentData.getAttribute("PARENTCOMPONENTNAME");
				// A blank or whitespace-only parent name is ignored, while a non-blank one is
				// stored untrimmed.
				if(parentComponentName != null && !parentComponentName.trim().equals(""))
					componentObject.parentComponentName = parentComponentName;
				componentObject.sourceTable = componentData.getAttribute("SOURCETABLE");
				componentObject.join = componentData.getAttribute("JOIN");
				componentObject.referredName = componentData.getAttribute("REFERREDNAME");
				componentObject.referenceName = componentData.getAttribute("REFERENCENAME");
				// parseBoolean gives true only for "true" in any letter case, so an absent
				// attribute means false.
				componentObject.internalFunction = Boolean.parseBoolean(componentData.getAttribute("INTERNALFUNCTION"));
				componentObject.isCustomPatch = Boolean.parseBoolean(componentData.getAttribute("ISCUSTOMPATCH"));
				
				String internalQuery = componentData.getAttribute("INTERNALQUERY");
				// Unlike the flags above, INTERNALQUERY must be exactly "true", in lower case,
				// before the data attribute of the first nested query element is read.
				if(internalQuery != null && !internalQuery.isEmpty() && internalQuery.equals("true"))
				{
					Element query = (Element)componentData.getElementsByTagName("query").item(0);
					componentObject.query = query.getAttribute("data");
				}
				String isCentral = componentData.getAttribute("ISCENTRAL");
				// onlyCentral is changed only when ISCENTRAL has non-blank text, and otherwise
				// keeps its default.
				if(isCentral != null && !isCentral.trim().equals(""))
					componentObject.onlyCentral = Boolean.parseBoolean(isCentral);

				// properties elements are matched anywhere beneath the component, not just as
				// direct children.
				NodeList properties = componentData.getElementsByTagName("properties");
				int propertiesLength=properties.getLength();
				for(int j=0;j<propertiesLength;j++)
				{
					Element inventoryProperties = (Element)properties.item(j);
					InventoryProperties inventoryPropertiesObject = util.getNewInventoryPropertiesObject();
					inventoryPropertiesObject.displayName = inventoryProperties.getAttribute("DISPLAYNAME");
					inventoryPropertiesObject.columnName = inventoryProperties.getAttribute("COLUMNNAME");
					inventoryPropertiesObject.columnType = inventoryProperties.getAttribute("columnType");
					inventoryPropertiesObject.isFunction = Boolean.parseBoolean(inventoryProperties.getAttribute("isFunction"));
					inventoryPropertiesObject.ignoreFilter= Boolean.parseBoolean(inventoryProperties.getAttribute("ignoreFilter"));
					inventoryPropertiesObject.isCustomFunction=Boolean.parseBoolean(inventoryProperties.getAttribute("isCustomFunction"));
					// functionName is read only when a property is marked as a function or as a
					// custom function.
					if(inventoryPropertiesObject.isFunction || inventoryPropertiesObject.isCustomFunction){
						inventoryPropertiesObject.functionName = inventoryProperties.getAttribute("functionName");
					}
					inventoryPropertiesObject.tableName = inventoryProperties.getAttribute("TABLENAME");
					String predefinedFilterValues1 = inventoryProperties.getAttribute("predefinedFilterValues");
					// Requires exactly "true". Each filterproperties entry maps its COLUMNVALUE to
					// the DISPLAYNAME after that text goes through NmsUtil.GetString.
					if(predefinedFilterValues1 != null && predefinedFilterValues1.equals("true"))
					{
						NodeList filterproperties =inventoryProperties.getElementsByTagName("filterproperties");
						for(int k=0;k<filterproperties.getLength();k++){
							Element predefinedFilterValues =(Element)filterproperties.item(k);
							inventoryPropertiesObject.filterValues.put(predefinedFilterValues.getAttribute("COLUMNVALUE"),NmsUtil.GetString(predefinedFilterValues.getAttribute("DISPLAYNAME")));
						}
					}
					// Properties are keyed by column name within the component.
					componentObject.inventoryData.put(inventoryPropertiesObject.columnName, inventoryPropertiesObject);
				}
				moduleObject.componentData.put(componentObject.id,componentObject);
			}
		}
	}

}
