/*
 * Queries device states from a local HTTP status service by running curl as a child process and
 * pulling one tag's text out of the returned XML. runCommand captures the process's standard
 * output, query pairs it with extract, and main prints the State of five devices in turn.
 */
package Neptune.astronomy;

import Neptune.io.LimitedPrintStream;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class Astro {

  static LimitedPrintStream screen = new LimitedPrintStream(System.out);
  static public void main(String arg[]) throws Exception {
    String device = "Telescope";
    String cmd = "curl -v http://127.0.0.1:59590/devicestatus/"+device+"?format=xml";
    System.out.println(device+": "+query(cmd,"State"));
    device = "Camera";
    cmd = "curl -v http://127.0.0.1:59590/devicestatus/"+device+"?format=xml";
    System.out.println(device+": "+query(cmd,"State"));
    device = "Focuser";
    cmd = "curl -v http://127.0.0.1:59590/devicestatus/"+device+"?format=xml";
    System.out.println(device+": "+query(cmd,"State"));
    device = "Rotator";
    cmd = "curl -v http://127.0.0.1:59590/devicestatus/"+device+"?format=xml";
    System.out.println(device+": "+query(cmd,"State"));
    device = "FilterWheel";
    cmd = "curl -v http://127.0.0.1:59590/devicestatus/"+device+"?format=xml";
    System.out.println(device+": "+query(cmd,"State"));
  }
  
  
  static public String runCommand(String command) throws IOException, Exception
  {
    int DEBUG = 0; // nonzero prints the command output
    
    // exec splits the command string on whitespace, so no single argument can contain a space.
    Process process = Runtime.getRuntime().exec(command);

    InputStream is = process.getInputStream();
    BufferedReader is_read = new BufferedReader( new InputStreamReader(is) );
    if(DEBUG != 0) System.out.println(" starting str prints");
    String str;
    StringBuffer b = new StringBuffer();
    // Lines are appended without separators, so multi-line output becomes one string; the whole
    // stream is read before the process is waited on.
    while((str = is_read.readLine()) != null) {
      if(DEBUG != 0) screen.println(str);
      b.append(str);
    }
    if(DEBUG != 0) System.out.println(" ending str prints");

    try {
      int int_sts = process.waitFor();
    }
    catch (InterruptedException e)
      {
        is_read.close();
        throw new Exception("ERROR: Run was interrupted");
      }
    if(DEBUG != 0) screen.ffln(" Run terminated with code @ii",process.exitValue());
    // A nonzero exit throws even though the output was already read, so callers get either the
    // full output or an exception.
    if(process.exitValue() != 0) {
      is_read.close();
      throw new Exception("ERROR: Run did not end normally");
    }
    else {
      is_read.close();
      return b.toString();
    }
  }

  static String query(String cmd, String tag) throws Exception
  {
    String r = runCommand(cmd);
    return extract(r,tag);
  }

  static String extract(String r, String tag) {
    // Uses the first opening and first closing tag; e.g. "<State>Idle</State>" gives st = 0, nd =
    // 11 and substring(7, 11) = "Idle". A missing closing tag makes nd -1, below st, so "na" is
    // returned.
    int st = r.indexOf("<"+tag+">");
    if(st < 0) return "na";
    int nd = r.indexOf("</"+tag+">");
    if(nd < st) return "na";
    return r.substring(st+tag.length()+2,nd);
  }

  static String query1(String device) throws Exception
  {
    // Builds the same request main builds for each device, reduced to the State tag.
    String cmd = "curl -v http://127.0.0.1:59590/devicestatus/"+device+"?format=xml";
    String r = runCommand(cmd);
    return extract(r,"State");
  }
}
