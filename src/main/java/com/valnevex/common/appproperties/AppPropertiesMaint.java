/*
 * Serves an HTML maintenance console for the AppProperties XML file from a single servlet address,
 * choosing a page from the numeric cmd request parameter. Each request goes through doStuff, which
 * stores the URI, command, password and freshly loaded property values in instance fields and then
 * calls one cmd_ method that reads those fields, so doStuff is synchronized to keep one request's
 * values in place until its page is written. A session attribute records whether the password
 * check under command 01 succeeded, and pages other than the login prompt, the post-login menu and
 * logout test it first. File access goes through getXMLfile and the two writeXMLfile overloads,
 * which read and write AppProperties.xml in the resource directory reported by AppProperties; a
 * rewrite only shows up after command 30 reads the file again.
 */
package com.valnevex.common.appproperties;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * allows maintenance of the AppProperties XML file
 */

public class AppPropertiesMaint extends HttpServlet {

	/**
	 * Raw cmd parameter, defaulting to "00"; doStuff parses it as an int to pick the page.
	 */
	String cmd = null;
	/**
	 * Password typed on the login form, or "" when absent.
	 */
	String pw = null;
	/**
	 * Property map taken from a new AppProperties on each request; source of the stage and
	 * password below.
	 */
	HashMap properties = null;
	/**
	 * Value of AppProperties.usestage, compared against stage names by cmd_20 and cmd_21.
	 */
	String currentStage = null;
	/**
	 * Password the login form must match.
	 */
	String AppProperties_pw = null;

	/**
	 * Directory that holds AppProperties.xml; getXMLfile and both writeXMLfile overloads build the
	 * file path from it.
	 */
	URL thisDir = null;
	/**
	 * Request URI used as every form action and link base, so each page posts or links back to
	 * this same servlet.
	 */
	String thisURI = null;


	/**
	 * call method doStuff
	 */
	public void doPost(HttpServletRequest request, HttpServletResponse response)
		throws ServletException, IOException {
		// POST and GET share one dispatcher, so form submissions and the menu's query-string links
		// are handled alike.
		doStuff(request, response);
	}

	/**
	 * call method doStuff
	 */
	public void doGet(HttpServletRequest request, HttpServletResponse response)
		throws ServletException, IOException {
		// Menu links arrive here as GETs carrying ?cmd=NN.
		doStuff(request, response);
	}

	/**
	 * just pull parameter 'cmd' out of the request and do
	 * the command method, e.g. cmd_00(...);
	 * synchronized, as the fields above hold one request's values
	 */
	private synchronized void doStuff(HttpServletRequest request, HttpServletResponse response)
		throws ServletException, IOException {

		// Stored first because every page builder writes it into forms and links.
		this.thisURI = request.getRequestURI();

		// not caching this page
		response.setHeader("Cache-Control", "no-cache");
		// Together with Cache-Control, makes the browser fetch pages again after an edit or stage
		// change instead of showing a stored copy.
		response.setHeader("Pragma", "no-cache");

		// No cmd means the login prompt, since "00" parses to 0.
		cmd = request.getParameter("cmd");
		if (cmd == null)
			cmd = "00";

		// An absent password becomes "" so the equalsIgnoreCase call in case 01 has a non-null
		// receiver.
		pw = request.getParameter("pw");
		if (pw == null)
			pw = "";

		// session stuff
		HttpSession session = request.getSession(true);
		// On a new session the flag starts as false, so later casts to Boolean find a value.
		if (session.getAttribute("AppProperties_LoginOK") == null)
			session.setAttribute("AppProperties_LoginOK", new Boolean(false));

		// get output stream
		ServletOutputStream out = response.getOutputStream();

		// get properties and resource directory
		try {
			// Loaded again on every request; if construction throws, the empty catch leaves
			// properties and thisDir holding their earlier values.
			AppProperties ap = new AppProperties();
			properties = ap.getProperties();
			thisDir = ap.getResourceDir();
		} catch (Exception exc) {
		}

		// Read before dispatch so cmd_20 can mark the running stage and cmd_21 can detect an
		// unchanged choice.
		currentStage = (String) properties.get("AppProperties.usestage");
		AppProperties_pw = (String) properties.get("AppProperties.pw");

		// switch on the command (0, 20, 30, etc.)
		int command = Integer.parseInt(cmd);
		// Literals 00, 01 and 02 are octal in Java but equal 0, 1 and 2, so cmd "01" parses to 1
		// and matches case 01. A non-numeric cmd makes parseInt throw before this point, and a
		// number with no case writes no page.
		switch (command) {

			case (00) :
				cmd_00(request, response, session, out);
				break;

			case (01) :

				// Password taken from the map loaded for this request.
				AppProperties_pw = (String) properties.get("AppProperties.pw");

				// Comparison ignores case, so "Secret" and "SECRET" both match a stored "secret".
				if (pw.equalsIgnoreCase(AppProperties_pw)) {
					// Flag set before the menu is shown; later commands rely on it instead of a
					// password.
					session.setAttribute("AppProperties_LoginOK", new Boolean(true));
					cmd_01(request, response, session, out);
				} else {
					// A wrong password clears the flag even if the session was logged in before.
					session.setAttribute("AppProperties_LoginOK", new Boolean(false));
					badLogin(response, out);
				}
				break;

			case (02) :
				cmd_02(request, response, session, out);
				break;

		case (20) :
			// choose stage
			cmd_20(request, response, session, out);
			break;

		case (21) :
			// set stage
			cmd_21(request, response, session, out);
			break;

		case (25) :
			// show properties
			cmd_25(request, response, session, out);
			break;

		case (30) :
			// reload XML
			cmd_30(request, response, session, out);
			break;

		case (40) :
			// edit XML
			cmd_40(request, response, session, out);
			break;

		case (41) :
			// re-write XML
			cmd_41(request, response, session, out);
			break;

			case (99) :
				cmd_99(request, response, session, out);
				break;

		} // end switch
	}


	// build the beginning of the HTML page
	private String htmlBegin() {
		// Opens the document, style sheet and centred table cell; htmlEnd closes them, so each
		// page prints htmlBegin first and htmlEnd last.
		StringBuffer b = new StringBuffer();
		b.append("<HTML>" + "\n");
		b.append("<HEAD>" + "\n");
		// The version appears in both the title and the page heading.
		b.append("<TITLE>AppProperties Maint " + AppProperties.getVersion() + "</TITLE>" + "\n");
		b.append("</HEAD>" + "\n");
		b.append("<STYLE>" + "\n");
		b.append("body {font-family: verdana; font-size: 8pt; background: white; color: black; font-weight:normal;}" + "\n");
		b.append("h3 {font-family: verdana; font-size: 12pt; background: white; color: black; font-weight:bold;}" + "\n");
		b.append("td {font-family: verdana; font-size: 8pt; background: white; color: black; font-weight:normal;}" + "\n");
		b.append("a {font-family: verdana; font-size: 8pt; text-decoration: none; color: black; font-weight:bold;}" + "\n");
		b.append("a:hover { background: white;}" + "\n");
		b.append("input {font-family: verdana; font-size: 8pt; text-decoration: none; font-weight:bold;}" + "\n");
		b.append("textarea {font-family: Lucida Console, Courier New; font-size: 8pt; text-decoration: none; font-weight:normal;}" + "\n");
		b.append("</STYLE>" + "\n");    	
		b.append("<BODY>" + "\n");
		b.append("<TABLE WIDTH=\"100%\" HEIGHT=\"100%\" BORDER=\"0\">" + "\n");
		b.append("<TR><TD VALIGN=\"TOP\" ALIGN=\"CENTER\" WIDTH=\"100%\" HEIGHT=\"100%\">" + "\n");
		b.append("<h3>AppPropertiesMaint - version " + AppProperties.getVersion()  + "</h3>" + "\n");
		return b.toString();
	}

	// build the ending of the HTML page
	private String htmlEnd() {
		// Closes the TD, TR, TABLE, BODY and HTML tags opened by htmlBegin.
		return ("</TD></TR></TABLE></BODY></HTML>");
	}


	/**
	 * prompt for password
	 */
	private void cmd_00(HttpServletRequest request, HttpServletResponse response, HttpSession session, ServletOutputStream out) {
		// Login prompt; it checks no session flag because it is where logging in starts.
		try {
			out.println(htmlBegin());
			out.println("<FORM action=\"" + thisURI + "\" method=\"POST\" name=\"thisForm\">");
			out.println("<b>Enter login password:</b>" +
						"<BR><input type=\"text\" name=\"pw\" value=\"\" style=\"text-align:center;\"><BR>" +
						"<input type=\"submit\" value=\"login\">");
			// Submitting posts pw with cmd 01, which doStuff checks before showing the menu.
			out.println("<input type=\"hidden\" name=\"cmd\" value=\"01\">");
			out.println("<script>");
			// Puts the cursor in the password field when the page loads.
			out.println("document.thisForm.pw.focus(); document.thisForm.pw.select();");
			out.println("</script>");
			out.println(htmlEnd());
		} catch (Exception exc) {
			System.out.println("Exception:cmd_02: " + exc.getMessage());
		}
	}


	/**
	 * show the menu after a successful login
	 */
	private void cmd_01(HttpServletRequest request, HttpServletResponse response, HttpSession session, ServletOutputStream out) {
		try {
			// Reached only after the password matched in doStuff, so it skips the session check.
			response.setContentType("text/html");
			out.println(htmlBegin());
			menu(out);
			out.println(htmlEnd());
		} catch (Exception exc) {
			System.out.println("Exception:cmd_01: " + exc.getMessage());
		}
	}

	/**
	 * show XML file
	 */
	private void cmd_02(HttpServletRequest request, HttpServletResponse response, HttpSession session, ServletOutputStream out) {
		try {
			// Session flag set by case 01; false sends the bad-login page instead of file
			// contents.
			Boolean ok = (Boolean) session.getAttribute("AppProperties_LoginOK");
			if (!ok) {
				badLogin(response, out);
			} else {
				response.setContentType("text/html");
				out.println(htmlBegin());
				menu(out);
				ArrayList lines = getXMLfile();
				// An empty list, meaning the file is missing or could not be read, leaves only the
				// menu on the page.
				if (lines.size() > 0) {
					out.println("<p>File Location: " + thisDir + " <BR><BR><FORM>");
					out.println("<TEXTAREA rows='40' style='width:95%;'>");
					// Lines are printed as read, inside a read-only display form with no submit.
					for (int i = 0; i < lines.size(); i++)
						out.println((String) lines.get(i));
					out.println("</TEXTAREA>");
					out.println("</FORM>");
				}
				out.println(htmlEnd());
			}
		} catch (Exception exc) {
			System.out.println("Exception:cmd_01: " + exc.getMessage());
		}
	}


	/**
	 * show stages currently available and allow user to choose stage
	 */
	private void cmd_20(HttpServletRequest request, HttpServletResponse response, HttpSession session, ServletOutputStream out) {
		try {
			// Opposite branch order from the other pages, same effect: true shows the chooser,
			// false the bad-login page.
			Boolean ok = (Boolean) session.getAttribute("AppProperties_LoginOK");
			if (ok) {
				response.setContentType("text/html");
				out.println(htmlBegin());
				menu(out);
				out.println("<FORM method=\"POST\" action=\"" + thisURI + "\">");
				out.println("<table>");
				ArrayList lines = getXMLfile();
				for (int i = 0; i < lines.size(); i++) {
					// Trimming and lowercasing let "  <Stage" and "<STAGE" both match, so offered
					// stage names come out lowercase.
					String s = ((String) lines.get(i)).trim().toLowerCase();
					if (s.startsWith("<stage")) {
						// A stage line without a name attribute yields "" and still gets a radio
						// button.
						String thisStage = getThisStage(s);
						out.print("<tr><td><input type=\"radio\" name=\"useStage\" value=\"");
						out.print(thisStage);
						out.print("\"");
						// Case-insensitive because the extracted name is lowercase while
						// currentStage keeps the file's case.
						if (thisStage.equalsIgnoreCase(currentStage)) {
							out.print(" CHECKED ");
						}
						out.println("></td><td>" + thisStage + "</td></tr>");
					}
				}
				out.println("</table>");
				// The selected useStage value goes to cmd 21 for the rewrite.
				out.println("<p><input type=\"submit\"><input type=\"hidden\" name=\"cmd\" value=\"21\"></FORM>");
				out.println(htmlEnd());
			} else {
				badLogin(response, out);
			}
		} catch (Exception exc) {
			System.out.println("Exception:cmd_01: " + exc.getMessage());
		}
	}

	/**
	 * revise the stage in the XML file to reflect the user's choice
	 *  (actual stage will not be updated until the XML is re-read)
	 */
	private void cmd_21(HttpServletRequest request, HttpServletResponse response, HttpSession session, ServletOutputStream out) {
		try {
			Boolean ok = (Boolean) session.getAttribute("AppProperties_LoginOK");
			if (!ok) {
				badLogin(response, out);
			} else {
				response.setContentType("text/html");
				out.println(htmlBegin());
				menu(out);
				// No radio selected falls back to the current stage, which leads to the
				// unchanged-stage message below.
				String useStage = request.getParameter("useStage");
				if (useStage == null)
					useStage = currentStage;
				// A choice equal to the current stage leaves the file untouched.
				if (useStage.equalsIgnoreCase(currentStage)) {
					out.println("<p><p>chosen stage <b>" + escapeHtml(useStage) + "</b> same as previous stage <b>" + escapeHtml(currentStage) + "</b>");
				} else {
					// open XML file and rewrite it with the stage specified
					ArrayList lines = getXMLfile();
					// the line holding usestage (an XML declaration may come first)
					int row = 0;
					// Stops at the first line containing "usestage" in any case, or at the last
					// line if none does; that line is the one edited.
					while (row < lines.size() - 1 && ((String) lines.get(row)).toLowerCase().indexOf("usestage") < 0)
						row++;
					String s = ((String) lines.get(row));
					String sNoCase = s.toLowerCase();
					// Position of the "u" in usestage; adding 10 skips the eight letters plus =
					// and the opening quote, so in usestage="dev" it points at "d".
					int loc = sNoCase.indexOf("usestage");
					loc += 10; //beyond usestage="
					// Closing quote after the old value; the splice keeps everything before the
					// value and from this quote on, so choosing "prod" gives usestage="prod".
					int loc2 = s.indexOf("\"", loc);
					String newString = s.substring(0, loc) + useStage + s.substring(loc2);
					lines.set(row, newString);
					// The whole file is rewritten from the edited list; null signals a failed
					// write.
					lines = writeXMLfile(lines);
					if (lines == null) {
						out.println("<h3>Some sort of error re-writing the file!</h3>");
					} else {
						// currentStage still shows the old stage because the map is only reloaded
						// by cmd 30.
						out.println("<hr><p><p>stage changed from <b>" +  escapeHtml(currentStage) + "</b> to <b>" + escapeHtml(useStage) + "</b>");
						out.println("<p>");
						out.println("<font color=\"red\">XML file has been rewritten, but you must <a href=\"" + 
									 thisURI +"?cmd=30\">re-read the XML</a> to make the change effective.</font>");
					}
				}
				out.println(htmlEnd());
			}
		} catch (Exception exc) {
			System.out.println("Exception:cmd_01: " + exc.getMessage());
		}
	}


	/**
	 * re-read the XML file and output (dump) the properties
	 */
	private void cmd_30(HttpServletRequest request, HttpServletResponse response, HttpSession session, ServletOutputStream out) {
		try {
			Boolean ok = (Boolean) session.getAttribute("AppProperties_LoginOK");
			if (!ok) {
				badLogin(response, out);
			} else {
				response.setContentType("text/html");
				out.println(htmlBegin());
				menu(out);
				// A new instance whose readXML reads the file from disk again, so a rewrite made
				// by cmd 21 or 41 appears in the dump below.
				AppProperties reloaded = new AppProperties();
				reloaded.readXML();
				out.println("<p>Done</p>");
				dumpProperties(reloaded, out);
				out.println(htmlEnd());
			}
		} catch (Exception exc) {
			System.out.println("Exception:cmd_01: " + exc.getMessage());
		}
	}

	/**
	 * edit XML file in a text pane, then move to cmd_41 to re-write the file
	 */
	private void cmd_40(HttpServletRequest request, HttpServletResponse response, HttpSession session, ServletOutputStream out) {
		try {
			Boolean ok = (Boolean) session.getAttribute("AppProperties_LoginOK");
			if (!ok) {
				badLogin(response, out);
			} else {
				response.setContentType("text/html");
				out.println(htmlBegin());
				menu(out);
				ArrayList lines = getXMLfile();
				// With no readable file, no editor form is shown.
				if (lines.size() > 0) {
					out.println("<p>File Location: " + thisDir + " <BR><BR>");
					out.println("<FORM action=\"" + thisURI + "\" method=\"POST\" name=\"thisForm\">");
					// The textarea name must match the parameter cmd_41 reads.
					out.println("<TEXTAREA name=\"xmlfilecontents\" rows='40' style=';width:95%;'>");
					for (int i = 0; i < lines.size(); i++)
						out.println((String) lines.get(i));
					out.println("</TEXTAREA>");
					// Reset returns the textarea to the text as loaded.
					out.println("<P><input type=\"submit\" value=\"update\"> <input type=\"reset\" value=\"reset\">" );
					// Submitting sends the edited text to cmd 41.
					out.println("<input type=\"hidden\" name=\"cmd\" value=\"41\">" );
					out.println("</FORM>");
				}
				out.println(htmlEnd());
			}
		} catch (Exception exc) {
			System.out.println("Exception:cmd_01: " + exc.getMessage());
		}
	}


	/**
	 * re-write the XML file and tell them to do a cmd_30
	 */
	private void cmd_41(HttpServletRequest request, HttpServletResponse response, HttpSession session, ServletOutputStream out) {
		try {
			Boolean ok = (Boolean) session.getAttribute("AppProperties_LoginOK");
			if (!ok) {
				badLogin(response, out);
			} else {
				response.setContentType("text/html");
				out.println(htmlBegin());
				menu(out);
				// Without the textarea parameter nothing is written and only the menu is shown.
				String xmlFileContents = request.getParameter("xmlfilecontents");
				if (xmlFileContents != null ) {
					// The submitted text replaces the whole file in one write.
					boolean success = writeXMLfile(xmlFileContents);
					if (success) {
						out.println("<p>");
						out.println("<font color=\"red\">XML file has been rewritten, but you must <a href=\"" + 
									 thisURI +"?cmd=30\">re-read the XML</a> to make the change effective.</font>");
					} else {
						out.println("<h3>Some sort of error re-writing the file!<br>Check the server log for more info.</h3>");
					}
				}
				out.println(htmlEnd());
			}
		} catch (Exception exc) {
			System.out.println("Exception:cmd_01: " + exc.getMessage());
		}
	}


	/**
	 * show properties in a table
	 */
	private void cmd_25(HttpServletRequest request, HttpServletResponse response, HttpSession session, ServletOutputStream out) {
		try {

			Boolean ok = (Boolean) session.getAttribute("AppProperties_LoginOK");
			if (!ok) {
				badLogin(response, out);
			} else {
				response.setContentType("text/html");
				out.println(htmlBegin());
				menu(out);
				// Built fresh so the table reflects what AppProperties holds now.
				AppProperties appProperties = new AppProperties();
				dumpProperties(appProperties, out);
				out.println(htmlEnd());
			}
		} catch (Exception exc) {
			System.out.println("Exception:cmd_01: " + exc.getMessage());
		}
	}



	// template
	private void cmd_xx(HttpServletRequest request, HttpServletResponse response, HttpSession session, ServletOutputStream out) {
		// Shows the sequence a protected page follows: session check, content type, header, menu,
		// body, footer.
		try {

			Boolean ok = (Boolean) session.getAttribute("AppProperties_LoginOK");
			if (!ok) {
				badLogin(response, out);
			} else {
				response.setContentType("text/html");
				out.println(htmlBegin());
				menu(out);
				out.println(htmlEnd());
			}
		} catch (Exception exc) {
			System.out.println("Exception:cmd_01: " + exc.getMessage());
		}
	}

	/**
	 * log them out
	 */
	private void cmd_99(HttpServletRequest request, HttpServletResponse response, HttpSession session, ServletOutputStream out) {
		try {
			// not logged in
			session.setAttribute("AppProperties_LoginOK", new Boolean(false));
			response.setContentType("text/html");
			out.println(htmlBegin());
			out.println("Logged Out");
			// The link carries no cmd, so it lands on the login prompt through the "00" default.
			out.println("<p>| <a href=\"" + thisURI + "\">log back in</a> ");
			out.println("| <a href=\"javascript:self.close();\">close this window</a> |");
			out.println(htmlEnd());
		} catch (Exception exc) {
			System.out.println("Exception:cmd_01: " + exc.getMessage());
		}
	}

	/**
	 * show error if they log in with the wrong password
	 */
	private void badLogin(HttpServletResponse response, ServletOutputStream out) {
		// Shown both for a wrong password and when a protected page finds the flag false; its back
		// link returns to the login prompt.
		try {
			response.setContentType("text/html");
			out.println(htmlBegin());
			out.println("Bad Password <a href=\"" + thisURI + "\">back</a>");
			out.println(htmlEnd());
		} catch (Exception exc) {
			System.out.println("Exception:cmd_02: " + exc.getMessage());
		}
	}


	// menu
	private void menu(ServletOutputStream out) {

		try {
			// Each link is a GET with a cmd query, which doGet passes to doStuff like a form post.
			out.println("<div style='background:silver;'>");
			out.println("<a href=\"" + thisURI + "?cmd=99\"> logout </a>&nbsp;&nbsp;");
			out.println("<a href=\"" + thisURI + "?cmd=02\"> show file </a>&nbsp;&nbsp;");
			out.println("<a href=\"" + thisURI + "?cmd=40\"> edit file </a>&nbsp;&nbsp;");
			out.println("<a href=\"" + thisURI + "?cmd=20\"> change stage </a>&nbsp;&nbsp;");
			out.println("<a href=\"" + thisURI + "?cmd=25\"> show HashMap </a>&nbsp;&nbsp;");
			out.println("<a href=\"" + thisURI + "?cmd=30\"> re-read XML </a>");
			out.println("</div>");
		} catch (Exception exc) {
			System.out.println("Exception:cmd_02: " + exc.getMessage());
		}
	}



	/**
	 * get the XML file and return as an array of lines
	 */
	private ArrayList getXMLfile() {

		// Returned empty when the file is missing or reading fails; callers treat size 0 as
		// nothing to show.
		ArrayList lines = new ArrayList();

		try {
			String XMLfileName = "AppProperties.xml";
			// The resource URL becomes a file-system path through toURI().getPath(), then the
			// fixed file name is appended.
			File xmlFile = new File(thisDir.toURI().getPath() + "/" + XMLfileName);
			if (xmlFile.exists()) {
				FileReader fileReader = new FileReader(xmlFile);
				BufferedReader bufferedReader = new BufferedReader(fileReader);
				String line;
				// readLine strips line endings; pages and writeXMLfile add them back with println.
				while ((line = bufferedReader.readLine()) != null) {
					lines.add(line);
				}
				bufferedReader.close();
				return lines;
			}
		} catch (Exception ignore) {
		}
		return lines;
	}

	/**
	 * write out the file
	 */
	private boolean writeXMLfile(String xmlFileContents) {

		// Set true only after the write and both closes finish; any exception leaves it false.
		boolean success = false;
		try {
			String XMLfileName = "AppProperties.xml";
			// Same path as getXMLfile, so the file shown is the file replaced.
			File xmlFile = new File(thisDir.toURI().getPath() + "/" + XMLfileName);
			FileOutputStream fileStream = new FileOutputStream(xmlFile);
			PrintWriter writer = new PrintWriter(fileStream);
			// println adds one line separator after the submitted text.
			writer.println(xmlFileContents);
			writer.close();
			fileStream.close();
			success = true;
		} catch (Exception ignore) {
		}
		return success;
	}


	/**
	 * write out the file; null if it could not be written
	 */
	private ArrayList writeXMLfile(ArrayList lines) {

		// Returns the same list on success so cmd_21 can test the result for null.
		try {
			String XMLfileName = "AppProperties.xml";
			File xmlFile = new File(thisDir.toURI().getPath() + "/" + XMLfileName);
			// Opening the stream truncates the existing file before any line is written.
			FileOutputStream fileStream = new FileOutputStream(xmlFile);
			PrintWriter writer = new PrintWriter(fileStream);
			for (int i = 0; i < lines.size(); i++) {
				writer.println(lines.get(i));
			}
			writer.close();
			fileStream.close();
			return lines;
		} catch (Exception ignore) {
		}

		// Reached only when opening, writing or closing threw.
		return null;
	}

	// encode text for inclusion in HTML output
	private String escapeHtml(String s) {
		// Null passes through unchanged, so callers can pass a missing stage value.
		if (s == null)
			return null;
		// Sized to the input; entities such as "&lt;" grow it as needed, so "a<b" becomes
		// "a&lt;b".
		StringBuffer b = new StringBuffer(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
				case '<' : b.append("&lt;"); break;
				case '>' : b.append("&gt;"); break;
				case '&' : b.append("&amp;"); break;
				case '"' : b.append("&quot;"); break;
				case '\'' : b.append("&#39;"); break;
				default : b.append(c);
			}
		}
		return b.toString();
	}

	// extract the value of the name="..." attribute from a stage line
	private String getThisStage(String s) {
		// Stays "" when the line has no name attribute.
		String thisStage = "";

		int loc = s.indexOf("name=\"");
		// A match at index 0 is not taken; stage lines from cmd_20 start with "<stage", so the
		// attribute comes later.
		if (loc > 0) {
			// Six is the length of name=" so loc lands on the value; for <stage name="test"> the
			// substring up to the next quote is "test".
			loc += 6;
			int loc2 = s.indexOf("\"", loc);
			thisStage = s.substring(loc, loc2);
		}

		return thisStage;
	}

	/**
	 * print all lines comprising the HashMap
	 */
	private void dumpProperties(AppProperties appProperties, ServletOutputStream out) throws IOException {

		// Header row printed outside the try, so the table frame appears even if reading the
		// properties fails.
		out.println("<h3>Properties</h3>" +
					"<table border='1' cellpadding='2' cellspacing='0'>"+
					"<tr>");
		out.println("<td align='center' style='font-weight:bold; color:black; background:silver;'>property</td>");
		out.println("<td align='center' style='font-weight:bold; color:black; background:silver;'>value</td>" +
					"</tr>");

		try {
			HashMap props = appProperties.getProperties();
			// Rows follow HashMap key order, which has no fixed sequence.
			Iterator it = props.keySet().iterator();
			while (it.hasNext()) {
				out.println("<tr><td align='center'>");
				Object thisKey = it.next();
				out.println(thisKey.toString());
				out.println("</td><td align='center'>");
				// The value comes from the static AppProperties.getProperty, not from the props
				// map of the passed instance.
				out.println(AppProperties.getProperty(thisKey.toString()));
				out.println("</td></tr>");
			}
		} catch (Exception exc) {
			// An exception becomes a table row, and the closing table tag below still prints.
			out.println("<tr><td>Dump Properties - Exception: " + exc.getMessage() + "</td></tr>");
		}
		out.println("</table>");
	}

}
