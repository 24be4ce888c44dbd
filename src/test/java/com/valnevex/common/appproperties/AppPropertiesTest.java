/*
 * Tests AppProperties' static lookups after readXML, on the shipped file and on files written into
 * a JUnit temporary folder. FolderProperties points the resource directory at such a folder, so
 * the library's own parsing reads the written files. Because the loaded properties are static,
 * each test reads a file before checking, and the @After method restores System.out, clears the
 * environment property and rereads the shipped file. Some tests send System.out into a buffer to
 * check the library's log lines, and the last runs the class's main in a child JVM.
 */
package com.valnevex.common.appproperties;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.URL;
import java.util.Arrays;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The library's jobs on the shipped AppProperties.xml, and on files written to a temporary folder
 * through an AppProperties whose resource directory points there.
 */
public class AppPropertiesTest
{
  /**
   * Gives each test a fresh folder, removed after the test.
   */
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * JUnit makes a new instance per test, so this holds the real System.out before any test
   * replaces it.
   */
  private PrintStream savedOut = System.out;
  private ByteArrayOutputStream captured = new ByteArrayOutputStream();

  /**
   * Reads the AppProperties.xml of a chosen folder, named by a percent-encoded URL as a class
   * loader gives it; the parsing is the library's own.
   */
  static class FolderProperties extends AppProperties
  {
    private final File dir;

    FolderProperties(File dir)
    {
      this.dir = dir;
    }

    protected URL getResourceDir()
    {
      try
      {
        // Only spaces are encoded: "/tmp/my app/lib" gives "file:/tmp/my%20app/lib", the form a
        // class loader's resource URL takes.
        return new URL("file", null, dir.getPath().replace(" ", "%20"));
      }
      catch (Exception e)
      {
        // Wrapped because the overridden method declares no checked exceptions.
        throw new RuntimeException(e);
      }
    }
  }

  @After
  public void rereadShippedFile()
  {
    System.setOut(savedOut);
    // Cleared so a stage forced by one test does not carry into the next read.
    System.clearProperty("com.valnevex.environment");
    new AppProperties().readXML();
  }

  private void captureOut()
  {
    // Autoflush makes printed lines reach the buffer before the assertions read it.
    System.setOut(new PrintStream(captured, true));
  }

  /**
   * Creates missing folders first, then writes the text as UTF-8.
   */
  private File write(File dir, String name, String text) throws Exception
  {
    dir.mkdirs();
    File f = new File(dir, name);
    FileOutputStream out = new FileOutputStream(f);
    out.write(text.getBytes("UTF-8"));
    out.close();
    return f;
  }

  @Test
  public void getPropertyReadsStageChosenByUsestage()
  {
    captureOut();
    new AppProperties().readXML();
    assertEquals("localhost", AppProperties.getProperty("mail.host"));
    // The root attributes usestage and pw are also served as properties prefixed "AppProperties.".
    assertEquals("development", AppProperties.getProperty("AppProperties.usestage"));
    assertEquals("changeme", AppProperties.getProperty("AppProperties.pw"));
    assertNull(AppProperties.getProperty("no.such.name"));
    // A missing name returns null and logs an exception line naming it.
    assertTrue(captured.toString().contains("AppProperties:getProperty()[no.such.name]:Exception"));
  }

  @Test
  public void environmentPropertyOverridesUsestage() throws Exception
  {
    // Set before readXML, since the stage is chosen during the read.
    System.setProperty("com.valnevex.environment", "production");
    new AppProperties().readXML();
    assertEquals("mail.example.com", AppProperties.getProperty("mail.host"));
    assertEquals("production", AppProperties.getProperty("AppProperties.usestage"));
    // the development stage's group is not read
    assertNull(AppProperties.getPropertyGroup("admins"));

    // a file without usestage takes its stage from the system property alone
    File dir = new File(tmp.getRoot(), "classes");
    write(dir, "AppProperties.xml", "<PROPERTIES pw=\"x\"><STAGE name=\"production\">"
      + "<PROPERTY name=\"a\" value=\"prod\"/></STAGE></PROPERTIES>");
    new FolderProperties(dir).readXML();
    assertEquals("prod", AppProperties.getProperty("a"));
    assertEquals("production", AppProperties.getProperty("AppProperties.usestage"));
  }

  @Test
  public void getPropertyGroupReturnsMembersInOrder()
  {
    new AppProperties().readXML();
    assertEquals(Arrays.asList("alice", "bob"), AppProperties.getPropertyGroup("admins"));
    // A group read as a single property gives its list in bracketed text form.
    assertEquals("[alice, bob]", AppProperties.getProperty("admins"));
    assertNull(AppProperties.getPropertyGroup("no.such.group"));
    // A plain property asked for as a group gives an empty list, not null.
    assertTrue(AppProperties.getPropertyGroup("mail.host").isEmpty());
  }

  @Test
  public void setPropertyChangesMemoryUntilFileIsReadAgain()
  {
    new AppProperties().readXML();
    // Changes only the loaded map; the file is untouched, so the next readXML restores localhost.
    AppProperties.setProperty("mail.host", "changed.example.com");
    assertEquals("changed.example.com", AppProperties.getProperty("mail.host"));
    new AppProperties().readXML();
    assertEquals("localhost", AppProperties.getProperty("mail.host"));
  }

  @Test
  public void supplementalFileOverridesMainFile() throws Exception
  {
    // Its usestage "other" is checked below to have no effect on the stage.
    File supp = write(tmp.getRoot(), "supp.xml", "<PROPERTIES usestage=\"other\">\n"
      + "  <PROPERTY name=\"a\" value=\"from-supp\"/>\n"
      + "  <PROPERTY name=\"c\" value=\"only-supp\"/>\n</PROPERTIES>\n");
    File dir = new File(tmp.getRoot(), "classes");
    // The supplemental file is named by the absolute path of supp.xml inside stage "one".
    write(dir, "AppProperties.xml", "<PROPERTIES usestage=\"one\" pw=\"x\">\n"
      + "  <STAGE name=\"one\">\n    <PROPERTY name=\"a\" value=\"main\"/>\n"
      + "    <PROPERTY name=\"b\" value=\"main-b\"/>\n"
      + "    <SUPPLEMENTALFILE value=\"" + supp.getPath() + "\"/>\n  </STAGE>\n</PROPERTIES>\n");
    captureOut();
    new FolderProperties(dir).readXML();
    assertEquals("from-supp", AppProperties.getProperty("a"));
    assertEquals("main-b", AppProperties.getProperty("b"));
    assertEquals("only-supp", AppProperties.getProperty("c"));
    // the supplemental file's root attributes do not change the stage
    assertEquals("one", AppProperties.getProperty("AppProperties.usestage"));
    assertTrue(captured.toString().contains("reading supplemental file [" + supp.getPath() + "]"));
  }

  @Test
  public void missingOrMalformedSupplementalFileKeepsMainFile() throws Exception
  {
    File dir = new File(tmp.getRoot(), "classes");
    String main = "<PROPERTIES usestage=\"one\" pw=\"x\">\n  <STAGE name=\"one\">\n"
      + "    <PROPERTY name=\"a\" value=\"main\"/>\n    <SUPPLEMENTALFILE value=\"%s\"/>\n"
      + "  </STAGE>\n</PROPERTIES>\n";
    // none.xml is never created, so the supplemental read fails and only the main file's values
    // remain.
    write(dir, "AppProperties.xml", String.format(main, new File(tmp.getRoot(), "none.xml")));
    captureOut();
    new FolderProperties(dir).readXML();
    assertEquals("main", AppProperties.getProperty("a"));
    assertTrue(captured.toString().contains("error reading supplemental file - file not found"));

    // The root element is never closed, so parsing fails.
    File bad = write(tmp.getRoot(), "bad.xml", "<PROPERTIES><PROPERTY name=\"c\" value=\"bad\"/>");
    write(dir, "AppProperties.xml", String.format(main, bad.getPath()));
    new FolderProperties(dir).readXML();
    assertEquals("main", AppProperties.getProperty("a"));
    assertTrue(captured.toString().contains("SAXParseException parsing supplemental file"));
  }

  @Test
  public void fileIsFoundInResourceFolderOrOneAbove() throws Exception
  {
    // test() reports where AppProperties.xml was found.
    String shipped = new AppProperties().test();
    assertTrue(shipped, shipped.contains("/com/valnevex/common/appproperties/AppProperties.xml"));

    // a folder name with a space is percent-encoded in the resource URL
    File above = tmp.newFolder("my app");
    File dir = new File(above, "lib");
    // The lib folder does not exist yet, so the file is found one folder above it.
    write(above, "AppProperties.xml", "<PROPERTIES usestage=\"s\" pw=\"x\">"
      + "<STAGE name=\"s\"><PROPERTY name=\"where\" value=\"above\"/></STAGE></PROPERTIES>");
    AppProperties app = new FolderProperties(dir);
    assertTrue(app.test().contains("AppProperties.xml: file:" + above.getPath().replace(" ", "%20") + "/AppProperties.xml\n"));
    app.readXML();
    assertEquals("above", AppProperties.getProperty("where"));

    // Once lib holds its own file, that one is preferred over the one above.
    write(dir, "AppProperties.xml", "<PROPERTIES usestage=\"s\" pw=\"x\">"
      + "<STAGE name=\"s\"><PROPERTY name=\"where\" value=\"resource\"/></STAGE></PROPERTIES>");
    assertTrue(app.test().contains("AppProperties.xml: file:" + dir.getPath().replace(" ", "%20") + "/AppProperties.xml\n"));
    app.readXML();
    assertEquals("resource", AppProperties.getProperty("where"));

    // neither folder holds the file: the read fails and leaves an empty map
    captureOut();
    // Neither lib nor its parent holds the file, so the map is left empty and an exception is
    // logged.
    new FolderProperties(new File(tmp.newFolder("empty"), "lib")).readXML();
    assertNull(AppProperties.getProperty("where"));
    assertTrue(captured.toString().contains("AppProperties: Exception:"));
  }

  @Test
  public void commandLinePrintsEnvironmentVersionAndStage() throws Exception
  {
    // Needs the compiled classes in target/classes; the stage comes from the command-line
    // property.
    ProcessBuilder pb = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
      "-Dcom.valnevex.environment=production", "-cp", "target/classes",
      "com.valnevex.common.appproperties.AppProperties");
    // Merges stderr into stdout so a single read loop drains all output.
    pb.redirectErrorStream(true);
    Process p = pb.start();
    InputStream in = p.getInputStream();
    ByteArrayOutputStream text = new ByteArrayOutputStream();
    int c;
    // Reads to EOF before waitFor so the child cannot block on a full pipe.
    while ((c = in.read()) != -1)
    {
      text.write(c);
    }
    assertEquals(0, p.waitFor());
    String out = text.toString();
    assertTrue(out, out.contains("Environment==>production"));
    assertTrue(out, out.contains("Version==>2.6.2"));
    assertTrue(out, out.contains("currentStage==>production"));
  }
}
