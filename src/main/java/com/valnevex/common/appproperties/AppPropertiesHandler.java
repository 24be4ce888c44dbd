/*
 * SAX callbacks that fill a caller-supplied map from element attributes, keeping only entries
 * inside the STAGE whose name matches the chosen stage. startElement takes the stage from the
 * PROPERTIES element, turns stageFound on at the matching STAGE, then stores PROPERTY name/value
 * pairs in the map or appends values to the open PROPERTYGROUP list. endElement stores a finished
 * group under its name and, when the matched STAGE closes, sets done so later events are ignored.
 * A second parse with the same handler, after setReadingSupplementalFile(true), takes every
 * PROPERTY of that file with no stage match, overwriting equal keys.
 */
package com.valnevex.common.appproperties;

import java.util.ArrayList;
import java.util.HashMap;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class AppPropertiesHandler extends DefaultHandler
{

  /**
   * Keeps the reference, not a copy, so every put lands in the map that readXML in AppProperties
   * holds as the shared properties.
   */
  AppPropertiesHandler(HashMap map)
  {
    lookingFor = "properties";
    this.map = map;

  }

  String lookingFor = "";
  boolean printSw = false;
  /**
   * Compared case-insensitively with each STAGE name attribute; set from the system property or
   * the usestage attribute, and null if neither exists.
   */
  String currentStage = null;
  boolean stillLookingForStage = true;

  /**
   * Turns true at the start of the matching STAGE and never turns false again, so it also means
   * later elements belong to the chosen stage.
   */
  boolean stageFound = false;
  /**
   * Once true, startElement and endElement do nothing for every remaining event; only
   * setReadingSupplementalFile(true) clears it.
   */
  boolean done = false;

  HashMap map = null;

  /**
   * Replaced by a new list at each group start, so lists already put in the map are not altered by
   * later groups.
   */
  ArrayList propertyGroup = null;

  /**
   * A value attribute is stored under whatever name this holds at that moment, so a PROPERTY's
   * name attribute must come before its value in the attribute list.
   */
  StringBuffer holdPropertyName = new StringBuffer();
  boolean inPropertyGroup = false;
  
  boolean supplementalFileFound = false;
  String supplementalFileLoc = "";
  /**
   * Stays empty unless the open group had a name attribute; an empty name makes endElement drop
   * the group.
   */
  StringBuffer holdPropertyGroupName = new StringBuffer();
  boolean readingSupplementalFile = false;

  /**
   * startElement
   * 
   * @param namespaceURI
   * @param sName simple name (localName))
   * @param qName qualified name
   * @param attrs
   */
  public void startElement(String namespaceURI, String sName, // simple name
    String qName, // qualified name
    Attributes attrs) throws SAXException {

    // After the chosen STAGE has closed nothing more is recorded, even a second STAGE with the
    // same name.
    if (!done)
    {
      String eName = sName; // element name

      if ("".equals(eName))
      {
        eName = qName; // namespaceAware = false
      }

      // The PROPERTIES element of a supplemental file is skipped, so it cannot change the stage or
      // the pw entry.
      if (!readingSupplementalFile)
      {
        if (eName.equals("PROPERTIES"))
        {
          // Without usestage, the com.valnevex.environment system property alone names the stage.
          currentStage = System.getProperty("com.valnevex.environment");
          if (currentStage != null)
          {
            map.put("AppProperties.usestage", currentStage);
          }
          if (attrs != null)
          {
            for (int i = 0; i < attrs.getLength(); i++)
            {
              String aName = attrs.getLocalName(i); // Attr name
              if ("".equalsIgnoreCase(aName))
              {
                aName = attrs.getQName(i);
              }
              // Example: usestage="DEV" with com.valnevex.environment set to QA leaves
              // currentStage QA, and QA is what goes into AppProperties.usestage.
              if ("usestage".equalsIgnoreCase(aName))
              {
                currentStage = attrs.getValue(i);
                
                // the com.valnevex.environment system property overrides the usestage attribute
                String tmpEnv = System.getProperty("com.valnevex.environment");
                if (tmpEnv != null) 
                { 
                  System.out.println(new StringBuffer("[AppProperties.java]: VALNEVEX Env found==>").append(tmpEnv).toString());
                  currentStage = tmpEnv;
                  System.out.println(new StringBuffer("[AppProperties.java]: Now use VALNEVEX env==>").append(currentStage).toString());
                }
                else
                {
                  System.out.println(new StringBuffer("[AppProperties.java]: No VALNEVEX env found - Use AppProperties.xml usestage==> ").append(currentStage).toString());
                }
                System.out.println(new StringBuffer("[AppProperties.java]: currentStage==>").append(currentStage).toString());
                
                map.put("AppProperties.usestage", currentStage);
              }
              // Copied into the map under AppProperties.pw whether or not a usestage attribute is
              // present.
              if ("pw".equalsIgnoreCase(aName))
              {
                emit(new StringBuffer("pw=").append(attrs.getValue(i)).toString());
                map.put("AppProperties.pw", attrs.getValue(i));
              }
            }
          }
        }
      }

      if (stillLookingForStage)
      {
        // See if this is the right stage
        if (eName.equals("STAGE"))
        {
          if (attrs != null)
          {
            for (int i = 0; i < attrs.getLength(); i++)
            {
              String aName = attrs.getLocalName(i); // Attr name
              if ("".equalsIgnoreCase(aName))
              {
                aName = attrs.getQName(i);
              }
              if ("name".equalsIgnoreCase(aName))
              {
                // Requires currentStage from usestage or the system property above. A STAGE name
                // attribute seen while it is null throws NullPointerException, which aborts the parse.
                if (currentStage.equalsIgnoreCase(attrs.getValue(i)))
                {
                  stageFound = true;
                  emit("Stage Found");
                }
              }
            }
          }
        }

        // In a supplemental file every element counts as inside the chosen stage, so its PROPERTY
        // entries need no STAGE around them and overwrite equal keys from the main file.
        if (readingSupplementalFile)
        {
          stageFound = true;
        }

        if (stageFound)
        {
          if (eName.equals("PROPERTY"))
          {
            // Inside a group only value attributes are kept, in order; a name attribute on the
            // PROPERTY is ignored.
            if (inPropertyGroup)
            {
              // -- we are adding the properties to a propertygroup --
              if (attrs != null)
              {
                for (int i = 0; i < attrs.getLength(); i++)
                {
                  String aName = attrs.getLocalName(i); // Attr name
                  if ("".equalsIgnoreCase(aName))
                  {
                    aName = attrs.getQName(i);
                  }

                  if ("value".equalsIgnoreCase(aName))
                  {
                    emit(new StringBuffer("  PROPERTYGROUP value: ").append(attrs.getValue(i))
                      .toString());
                    propertyGroup.add(attrs.getValue(i));
                  }
                }
              }
            }
            else
            {
              // -- we are adding a property to the hashmap --
              if (attrs != null)
              {
                for (int i = 0; i < attrs.getLength(); i++)
                {
                  String aName = attrs.getLocalName(i); // Attr name
                  if ("".equalsIgnoreCase(aName))
                  {
                    aName = attrs.getQName(i);
                  }

                  if ("name".equalsIgnoreCase(aName))
                  {
                    holdPropertyName.setLength(0);
                    holdPropertyName.append(attrs.getValue(i));
                  }
                  // Example: a PROPERTY with name db.url and value x stores db.url=x; a later
                  // PROPERTY with the same name replaces it, since put overwrites.
                  if ("value".equalsIgnoreCase(aName))
                  {
                    emit(new StringBuffer("  name: ").append(holdPropertyName.toString())
                      .toString());
                    emit(new StringBuffer("  value: ").append(attrs.getValue(i)).toString());
                    map.put(holdPropertyName.toString(), attrs.getValue(i));
                  }
                }
              }
            }
          }

          // The list is put in the map only by endElement, so until the closing tag the group is
          // not visible through the map.
          if (eName.equals("PROPERTYGROUP"))
          {
            inPropertyGroup = true;
            propertyGroup = new ArrayList();
            emit("PROPERTYGROUP FOUND");

            if (attrs != null)
            {
              for (int i = 0; i < attrs.getLength(); i++)
              {
                String aName = attrs.getLocalName(i); // Attr name
                if ("".equalsIgnoreCase(aName))
                {
                  aName = attrs.getQName(i);
                }

                if ("name".equalsIgnoreCase(aName))
                {
                  holdPropertyGroupName.setLength(0);
                  holdPropertyGroupName.append(attrs.getValue(i));
                }
              }
            }
          }

          // Only the last value attribute is kept as the path; readXML checks it after the first
          // parse and opens it as a file.
          if (eName.equals("SUPPLEMENTALFILE"))
          {
            supplementalFileFound = true;
            emit("\n\nSUPPLEMENTALFILE FOUND\n\n");

            if (attrs != null)
            {
              for (int i = 0; i < attrs.getLength(); i++)
              {
                String aName = attrs.getLocalName(i); // Attr name
                if ("".equalsIgnoreCase(aName))
                {
                  aName = attrs.getQName(i);
                }
                
                emit(new StringBuffer("aName [").append(aName).append("]").toString());

                if ("value".equalsIgnoreCase(aName))
                {
                  emit(new StringBuffer("  value: ").append(attrs.getValue(i)).toString());
                  supplementalFileLoc = attrs.getValue(i);
                }
              }
            }
          }
        }
      }
    }
  }

  /**
   * Each pair of branches does the same work; the first applies when the parser gives no local
   * name and the element name arrives only in qName.
   */
  public void endElement(String namespaceURI, String sName, // simple name
    String qName // qualified name
    ) throws SAXException {
    if (!done)
    {
      if ("".equals(sName))
      {
        // With stage QA, the closing tag of the STAGE named qa sets done, so a later STAGE named
        // QA is never read.
        if ((qName.equals("STAGE")) && stageFound)
        {
          stillLookingForStage = false;
          done = true;
        }
      }
      else
      {
        // namespaceAware = true
        if ((sName.equals("STAGE")) && stageFound)
        {
          stillLookingForStage = false;
          done = true;
        }
      }

      if ("".equals(sName))
      {
        // A group outside the chosen stage never got a name, so it is not stored; a named group
        // replaces any earlier entry with that name.
        if (qName.equals("PROPERTYGROUP"))
        {
          inPropertyGroup = false;
          if (!holdPropertyGroupName.toString().equals(""))
          {
            emit(new StringBuffer("PROPERTYGROUP: adding group: ").append(
              holdPropertyGroupName.toString()).toString());
            map.put(holdPropertyGroupName.toString(), propertyGroup);
          }
          holdPropertyGroupName.setLength(0);
        }
      }
      else
      {
        // namespaceAware = true
        if (sName.equals("PROPERTYGROUP"))
        {
          inPropertyGroup = false;
          if (!holdPropertyGroupName.toString().equals(""))
          {
            emit(new StringBuffer("PROPERTYGROUP: adding group: ").append(
              holdPropertyGroupName.toString()).toString());
            map.put(holdPropertyGroupName.toString(), propertyGroup);
          }
          holdPropertyGroupName.setLength(0);
        }
      }
    }
  }

  /**
   * Text between tags is ignored; every value must be given as an attribute.
   */
  public void characters(char[] buf, int offset, int len) throws SAXException {
  }

  private void emit(String message) {

  }

  /**
   * Returns the same map object passed to the constructor.
   */
  public HashMap getHashMap() {

    return map;
  }

  public boolean isSupplementalFileFound() {

    return supplementalFileFound;
  }

  public String getSupplementalFileLoc() {

    return supplementalFileLoc;
  }

  public boolean isReadingSupplementalFile() {

    return readingSupplementalFile;
  }

  /**
   * Called between the two parses: clearing done and stillLookingForStage lets the handler,
   * stopped at the chosen STAGE's end, accept events again; the next closing STAGE stops it again
   * because stageFound stays true.
   */
  public void setReadingSupplementalFile( boolean enabled) {

    this.readingSupplementalFile = enabled;

    if (readingSupplementalFile)    
    {
      done = false;
      stillLookingForStage = true;
    }
  }

}
