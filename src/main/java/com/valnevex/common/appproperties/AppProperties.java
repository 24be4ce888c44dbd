package com.valnevex.common.appproperties;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXParseException;

/**
 * Loads settings from AppProperties.xml into one map shared by all instances. It keeps only the
 * entries of the STAGE chosen by the usestage attribute or by the com.valnevex.environment system
 * property.
 */
public class AppProperties
{
  /**
   * Shared by every instance and by the static accessors. It is null until the first getProperties
   * call; after that the file is read again only if readXML is called directly.
   */
  private static HashMap properties = null;
  private static String version = "2.6.2";

  public static String getVersion()
  {
    return version;
  }

  /**
   * Diagnostic messages go through here, but the body is empty, so they print nothing. Errors are
   * written with System.out instead.
   */
  private static void emit(String message)
  {}

  public HashMap getProperties() throws Exception {
    if (properties == null)
    {
      readXML();
    }
    return properties;
  }

  /**
   * Reads the XML file that houses the property information and loads it into a
   * HashMap.
   */
  public void readXML() {
    try
    {
      properties = null;
      // The map is replaced before parsing. A failed or partial parse leaves an empty or partly
      // filled map, and getProperties then never retries, because the map is no longer null.
      properties = new HashMap();

      URL newU = getResourceURL();

      emit(new StringBuffer("URL[").append(newU.toString()).append("]").toString());
      // The handler writes straight into the shared map.
      AppPropertiesHandler handler = new AppPropertiesHandler(properties);

      SAXParserFactory factory = SAXParserFactory.newInstance();
      // external entities are not resolved
      factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
      factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      SAXParser saxParser = factory.newSAXParser();
      saxParser.parse(newU.openStream(), handler);

      // The supplemental file is parsed with the same handler and map, so its entries overwrite
      // main-file entries with the same name. Only one level is followed: a SUPPLEMENTALFILE
      // element inside it is not read.
      if (handler.isSupplementalFileFound())
      {
        try
        {
          // The location is used as a local file path, not as a URL.
          String suppFileLoc = handler.getSupplementalFileLoc();
          File f = new File(suppFileLoc);

          if (f.exists()) 
          {
            // The handler must be switched to supplemental mode before this parse. Closing the
            // selected STAGE in the main file set its done flag, and without the switch it would
            // ignore every element.
            newU = f.toURL();
            
            handler.setReadingSupplementalFile(true);
            
            System.out.println(new StringBuffer("AppProperties: reading supplemental file [").append(suppFileLoc).append("]").toString());
            saxParser.parse(newU.openStream(), handler);
            
            
          }
          else
          {
            System.out.println("AppProperties: error reading supplemental file - file not found.");
          }
        }
        catch (SAXParseException eee)
        {
          // A malformed supplemental file is only reported, and the main file's properties stay in
          // place. Any other error reaches the outer catch.
          System.out.println("AppProperties: SAXParseException parsing supplemental file: ");
          System.out.println(new StringBuffer("   ").append(eee.getMessage()).toString());
        }
      }

    }
    catch (Exception eee)
    {
      System.out
        .println(new StringBuffer("AppProperties: Exception: ").append(eee.getMessage()).toString());
      eee.printStackTrace();
    }
  }

  /**
   * Return a property value based on property name.
   * 
   * @param propertyName
   * @return
   */
  public static String getProperty(String propertyName) {

    String result = null;
    AppProperties app = new AppProperties();

    try
    {
      HashMap map = app.getProperties();
      // A missing name throws NullPointerException here; it is logged and null is returned. A
      // property group name returns the list's toString.
      result = map.get(propertyName).toString();
    }
    catch (Exception e)
    {
      System.out.println(new StringBuffer("AppProperties:getProperty()[")
        .append(propertyName == null ? "null" : propertyName).append("]:Exception: ")
        .append(e.getMessage()).toString());
    }
    return result;
  }

  public static void setProperty(String propertyName, String propertyvalue) {

    AppProperties app = new AppProperties();

    try
    {
      HashMap map = app.getProperties();
      // Changes only the in-memory map. The file is untouched, and a later readXML discards the
      // change.
      map.put(propertyName, propertyvalue);
    }
    catch (Exception e)
    {
      System.out.println(new StringBuffer("AppProperties:setProperty()[")
        .append(propertyName == null ? "null" : propertyName).append("]:Exception: ")
        .append(e.getMessage()).toString());
    }
    
    
  }
  /**
   * Return a property group from the configuration file based on the property
   * group name.
   * 
   * @param propertyGroupName
   * @return
   */
  public static ArrayList getPropertyGroup(String propertyGroupName) {

    ArrayList result = new ArrayList();
    AppProperties app = new AppProperties();

    try
    {
      HashMap map = app.getProperties();
      // A missing group name returns null, not the empty list. A name holding a plain property
      // fails the cast, so the empty list is returned.
      result = (ArrayList) map.get(propertyGroupName);
    }
    catch (Exception e)
    {
      System.out
        .println(new StringBuffer("AppProperties:getPropertyGroup()[")
          .append(propertyGroupName == null ? "null" : propertyGroupName).append("]:Exception: ")
          .append(e.getMessage()).toString());
    }
    return result;
  }

  /**
   * for test purpose, returns the location of the AppProperties.xml
   * 
   * @return
   */
  public String test() {
    StringBuffer buffer = new StringBuffer();

    buffer.append("\n*****\nAppProperties.xml: ");
    buffer.append(getResourceURL().toString());
    buffer.append("\n*****\n");

    return buffer.toString();
  }

  private static void dumpProperties(AppProperties x) {
    emit ("Dumping props");
    emit("--------------------------------------");
    try
    {
      HashMap props = x.getProperties();
      Iterator it = props.entrySet().iterator();
      while (it.hasNext())
      {
        Object thisKey = it.next();
        emit (thisKey.toString());

      }
    }
    catch (Exception e)
    {
      emit(new StringBuffer("Dump Properties - Exception: ").append(e.getMessage()).toString());
    }
    emit("--------------------------------------");
  }

  /**
   * Looks for AppProperties.xml in the resource directory, then one directory above it. For
   * example, resource dir /opt/app/lib gives /opt/app/lib/AppProperties.xml or
   * /opt/app/AppProperties.xml. Returns null if the resource directory cannot be determined.
   */
  protected URL getResourceURL() {
    URL newU = null;
    StringBuffer buffer = new StringBuffer();

    try
    {
      URL tmpURL = getResourceDir();
      
      // The URL path is percent-encoded (a space is %20); the file check needs it decoded.
      File f = new File(tmpURL.toURI().getPath(), "/AppProperties.xml");
      
      emit(new StringBuffer("looking for AppProperties.xml in resourceDir: ").append(f.toString()).toString());
        
      if (f.exists())
      {
        //appProperties.xml is in the resource directory
        emit("found AppProperties.xml in resourceDir.");
        buffer.append(tmpURL.getPath());
        buffer.append("/AppProperties.xml");
      }      
      else
      {
        /***
         * at this point, the appProperties.xml file is NOT in the resource directory;
         * we assume that the appProperties.xml is in the parent directory of the
         * resources directory.
         */
        
        String urlPath = tmpURL.getPath();

        // Drops the last path segment, e.g. /opt/app/lib becomes /opt/app.
        int index = urlPath.lastIndexOf("/");
        urlPath = urlPath.substring(0, index);

        buffer.append(urlPath);
        buffer.append("/AppProperties.xml");
        
        emit(new StringBuffer("looking for AppProperties.xml in directory above resourceDir: ").append(buffer.toString()).toString());
      }
      
      newU = new URL("file", null, buffer.toString());

    }
    catch (MalformedURLException eee)
    {
      System.out.println(eee.getMessage());
    }
    catch (Exception eee)
    {
      System.out.println(eee.getMessage());
    }
    return newU;
  }

  /**
   * Returns the directory that holds this class. For a plain class file this is the package
   * directory: file:/opt/app/classes/com/valnevex/common/appproperties/AppProperties.class gives
   * file:/opt/app/classes/com/valnevex/common/appproperties. For a jar or wsjar it is the jar's
   * directory: jar:file:/opt/app/lib/common.jar!/com/... gives file:/opt/app/lib.
   */
  protected URL getResourceDir() {
    URL newU = null;
    StringBuffer buffer = new StringBuffer();
    boolean runningInJar = false;
    
    try {
      Class clazz = Class.forName("com.valnevex.common.appproperties.AppProperties");
      URL u = clazz.getResource("AppProperties.class");
      
      String urlString = u.toString();
      emit(new StringBuffer("getResource:[").append(urlString).append("]").toString());
      String fileSeparator = "/";
      int index = 0;

      /***
       * Eliminate the extraneous stuff that follows the !
       * Need to have just the stuff IN the jar.
       * at this point urlString = "jar:file:/MyJar.jar!/com/.../classesName.class
       */
      buffer.setLength(0);
      index = urlString.indexOf("!");
      
      buffer.append(urlString);
      
      if(index > 1)
      {
        buffer.setLength(0);
        buffer.append(urlString.substring(0, index));
      }
      
      urlString = buffer.toString();
          
      /***  
       *  If urlString starts with JAR, this product is running in a jar.
       */
      buffer.setLength(0);
      buffer.append(urlString);
      
      if (urlString.startsWith("jar:") || urlString.startsWith("wsjar:"))
      {
        runningInJar = true;
        buffer.setLength(0);
        if (urlString.startsWith("jar:"))
        {
          // Removing the jar: or wsjar: prefix leaves the inner file: URL, which new URL can
          // parse.
          buffer.append(urlString.substring(4));
        }
        else
        {
          buffer.append(urlString.substring(6));
        }
        emit("running in a jar.");
      }        
      
      /***
       *  Pull out the filename at end.
       */
      urlString = buffer.toString();
      
      buffer.setLength(0);
      index = urlString.lastIndexOf(fileSeparator);

      buffer.setLength(0);
      buffer.append(urlString);
      
      if(index > 1)
      {
        buffer.setLength(0);
        buffer.append(urlString.substring(0, index));
      }
      
      if (runningInJar)
      {
        urlString = buffer.toString();
        
        buffer.setLength(0);
        String packageName = "/com/valnevex/common/appproperties";
        // After the cut at "!", the package path remains only if the jar's own directory path
        // contains it. In that case everything from its last occurrence is dropped.
        index = urlString.lastIndexOf(packageName);

        buffer.setLength(0);
        buffer.append(urlString);
        
        if(index > 1)
        {
          buffer.setLength(0);
          buffer.append(urlString.substring(0, index));
        }

      }
      
      newU = new URL (buffer.toString());
    }
    catch (MalformedURLException eee) {
      System.out.println (eee.getMessage());
    }
    catch (Exception eee) {
      System.out.println (eee.getMessage());
    }
    return newU;
  }

  /**
   * Prints the environment and version, then triggers a read through dumpProperties. Since emit
   * prints nothing, only errors and the handler's stage messages appear.
   */
  public static void main(String[] args) {

    System.out.println("ready to read the AppProperties.xml ..."+
        "Environment==>"+System.getProperty("com.valnevex.environment"));

    AppProperties x = new AppProperties();

    System.out.println(new StringBuffer("[AppProperties.java]: Version==>").append(AppProperties.getVersion()).toString());
    
    dumpProperties(x);
  }
}
