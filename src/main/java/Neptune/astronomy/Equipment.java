/*
 * Drives a telescope, camera, focuser, filter wheel and plate solver by launching curl against an
 * HTTP service on the local machine and pulling single values out of its XML replies. Every device
 * call goes through query or queryInfo. These rely on runCommand to run the process and collect
 * its output, and on extract to cut out the text between one tag pair. Getters turn failures into
 * sentinel values such as -99, "0x0", "Lum" or false, while setters only print what came back.
 * Instance fields cache device status and settings, but receipt and the plate-solve results are
 * static and shared by all instances. checkStatus has to run before loadStatus for the report to
 * be current.
 */
package Neptune.astronomy;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class Equipment {

	/**
	 * checkStatus fills these pairs. Each status keeps "NC" until its device reports connected,
	 * and then holds the State text from the service.
	 */
	public boolean telescopeConnected = false;
	public String  telescopeStatus = "NC";
	public boolean cameraConnected = false;
	public String  cameraStatus = "NC";
	public boolean focuserConnected = false;
	public String  focuserStatus = "NC";
	public boolean rotatorConnected = false;
	public String  rotatorStatus = "NC";
	public boolean filterwheelConnected = false;
	public String  filterwheelStatus = "NC";
	public String  plateSolverStatus = "IDLE";

/**
 * scopeToStarMapPosition adds these offsets to every requested position before slewing.
 */
public double    raDelta=0;
public double    decDelta=0;

/**
 * takePicture builds its command from the first character of cameraResolution, from
 * cameraExposureSetting and from fileName; getFilterSetting and setFilterSetting keep
 * filterSetting in step with the wheel.
 */
public double    cameraTemperatureSetting = 0;
public double    cameraExposureSetting    = 5;
public String    cameraResolution         = "3x3";
public String    fileName                 = "c:\\neptune\\astronomy\\Temp\\temp.fit";
public int       focuserSetting           = 3000;
public String    filterSetting            = "Lum";
/**
 * Static results of the last plateSolve, shared by every instance. They are written one after
 * another, so a parse failure on a later tag leaves the earlier ones already updated.
 */
public static double plateSolveRA    = 0;
public static double plateSolveDec   = 0;
public static double plateSolveAngle = 0;

/**
 * The device counts as connected unless the State tag reads exactly DISCONNECTED, so a reply
 * without that tag ("na") also counts as connected; any exception gives false.
 */
static boolean checkConnection(String device) {
try {
	String res = query("curl -v http://127.0.0.1:59590/devicestatus/"+device+"?format=xml","State");
	boolean value = true;
	if (res.compareTo("DISCONNECTED")==0) value=false;
	return value;
	} catch (Exception e) {
		return false;
	}
};
/**
 * Runs the same request three times, once per tag, filling Message, State and Success in that
 * order. On an exception the array keeps the entries fetched so far and null in the rest.
 */
String[] getConnectionInfo(String device) {
String products[] = new String[3];
try {
	String command = "curl -v http://127.0.0.1:59590/devicestatus/"+device+"?format=xml";
	products[0]=query(command,"Message");
	products[1]=query(command,"State");
	products[2]=query(command,"Success");
	return products;
	} catch (Exception e) {
		return products;
	}
};
public boolean checkTelescopeConnection() {
return checkConnection("telescope");
};
public boolean checkCameraConnection() {
	return checkConnection("camera");
};
public boolean checkFocuserConnection() {
return checkConnection("focuser");
};
public boolean checkFilterConnection() {
return checkConnection("filterwheel");
};

/**
 * Returns the Ra tag of the position reply as a number. It returns -99 when curl fails or the tag
 * is missing, because parsing "na" throws.
 */
public double getRaNexRemote() {
	try {
		String res = query("curl -v http://127.0.0.1:59590/telescopepos?format=xml","Ra");
		return Double.parseDouble(res);
		} catch (Exception e) {
			return -99.;
		}
	};
	/**
	 * Sends fileName with sky.center[0] and sky.center[1] as RA and Dec hints, keeps the job's
	 * Receipt, then polls solveresults for that receipt. It returns true only after Ra, Dec and
	 * Angle all parse; a disconnected solver, a Success other than "true", 100 failed polls or any
	 * exception gives false.
	 */
	public static boolean plateSolve(String fileName,StarMap sky) {
		try {
			System.out.println(" Got to plateSolve");
			System.out.println(" Status: "+checkConnection("platesolver"));
			if (!checkConnection("platesolver")) {
				System.out.println(" PlateSolver not connected");
		return false;
			}
			System.out.println(" PlateSolver connected");
			System.out.println(" Trying to solve picture <"+fileName+">");
			String command = "curl -v http://127.0.0.1:59590/solve?format=xml "+
					"-d ImagePath="+ fileName+ " " +
							"-d BlindSolve=false "+
							"-d RaHint="+ sky.center[0] +" -d DecHint="+sky.center[1]+" "+
							"-d ScaleHint=1.6";
			System.out.println(" Trying to send <"+command+">");
			String res = query(command);  // Send the command to the plate solver
			 System.out.println("     Sent: \""+command+"\"");
			 System.out.println(" Returned: \""+res+"\"");
			    String message = queryInfo(res,"Message");
			    System.out.println(" Message: "+message);
			    // receipt is static, so a later picture call replaces it; the poll below reads it
			    // right away for that reason.
			    receipt = queryInfo(res,"Receipt");
			    System.out.println(" Receipt: "+receipt);
			    String success = queryInfo(res,"Success");
			    System.out.println(" Success: "+success);
			    if (success.compareTo("true")!=0) return false;
			System.out.println(" Now trying to pull up the data");
			command = "curl -v http://127.0.0.1:59590/solveresults/"+receipt+"?format=xml";
		 	System.out.println(" Got to 1 <"+command+">");
				// Poll for the solve results, at most 100 times
				int notFound = 1;
				int nTry=0;
				while((notFound!=0) && (nTry<100)) {
					nTry++;
					System.out.println("nTry is "+nTry);
	 				res = query(command);
					String success2 = queryInfo(res,"Success");
					System.out.println(" Success is "+success2);
					if (success2.compareTo("true")==0) {
						notFound=0;
					} else {
						// A 200 ms pause after each unsuccessful poll limits the sleeping to about
						// 20 seconds, plus the time each curl run takes.
						Thread.sleep(200);
					};
				};
				if (notFound !=0) return false;
	 			System.out.println(" Got to 2 <"+res+">");
				plateSolveRA = Double.parseDouble(queryInfo(res,"Ra"));
	 			System.out.println(" RA gives "+plateSolveRA);
				plateSolveDec = Double.parseDouble(queryInfo(res,"Dec"));		
	 			System.out.println(" Dec gives "+plateSolveDec);
				plateSolveAngle = Double.parseDouble(queryInfo(res,"Angle"));
	 			System.out.println(" Angle gives "+plateSolveAngle);
				return true;
	 	} catch (Exception e) {
	 		System.out.println(" PlateSolve failed");
	 			return false;
	 		}
	 	};
	 	public static String receipt;
	 	/**
	 	 * The 500 ms pause comes before every query, so a caller looping on this method polls
	 	 * about twice a second at most. Any reply other than exactly "false", including a missing
	 	 * tag, counts as slewing, while a failed curl counts as not slewing.
	 	 */
	 	public boolean scopeIsSlewing() {
	 try {
		 Thread.sleep(500);
		 String slewTelescopePos = query("curl -v http://127.0.0.1:59590/telescopeisslewing?format=xml","IsSlewing");
		 System.out.println(" is slewing state "+ slewTelescopePos);
		 boolean value = true;
		if (slewTelescopePos.compareTo("false")==0) value=false;
		return value;
		} catch (Exception e) {
			System.out.println(" is slewing failed");
			return false;
		}
	};
	/**
	 * Checks the connection first and then reads Dec from the position reply. It returns -99 when
	 * the telescope is not connected or when the query or the parse fails.
	 */
	public double getDecNexRemote() {
		double result = -99.;
		try {
			 if (checkTelescopeConnection()) {
				String res = query("curl -v http://127.0.0.1:59590/telescopepos?format=xml");
				result = Double.parseDouble(queryInfo(res,"Dec"));	
			 } else {
				 if (checkTelescopeConnection()!=true) {
					 return -99;
				 };
			 };
			} catch (Exception e) {
				return -99;
			};
			return result;
		};
		/**
		 * Reads the guider size from xSize and ySize and only prints it. Nothing is stored or
		 * returned, and failures are printed instead of thrown.
		 */
		public void getGuideImage() {
			try {
			String command = "curl -v http://127.0.0.1:59590/guiderinfo?format=xml";
			 System.out.println(" Sending <"+command+">");
				String res = query(command);
				 System.out.println(" Response is <"+res+">");
				 System.out.println(" xsize gives <"+queryInfo(res,"xSize")+">");
				int xSize = Integer.parseInt(queryInfo(res,"xSize"));
				 int ySize = Integer.parseInt(queryInfo(res,"ySize"));
		 		System.out.println(" Guider image is "+xSize+" by "+ySize+" pixels");
		 		} catch (Exception e) {
		 			System.out.println("  getGuideImage failed");
		 		};
		 		
		};
		/**
		 * Maps wheel positions 1 to 5 to filter names and stores the name in filterSetting. Any
		 * other position stores and returns an empty string, while a failed query returns "Lum"
		 * and leaves filterSetting unchanged.
		 */
		public String getFilterSetting() {
			try {
				int pos = Integer.parseInt(
						query("curl -v http://127.0.0.1:59590/filterwheelpos?format=xml","Position")
						);
				String result="";
				if (pos==5) result="BaaderMV";
				if (pos==1) result="Lum";
				if (pos==2) result="Blue";
				if (pos==3) result="Red";
				if (pos==4) result="Green";
				filterSetting = result;
				return result;
			} catch (Exception e) { return "Lum";}
		};
/**
 * Reads the Temperature tag from the focuser temperature reply; -99 marks any failure.
 */
public double getTelescopeTemperature() {
		double result = -99.;
		try {
			String res = query("curl -v http://127.0.0.1:59590/focusertemp?format=xml","Temperature");
			result = Double.parseDouble(res);			
			} catch (Exception e) {
				return -99.;
			};
			return result;
		};
		public double getCameraTemperature() {
			double result = -99.;
			try {
				String res = query("curl -v http://127.0.0.1:59590/cameratemp?format=xml","Temperature");
				result = Double.parseDouble(res);			
				} catch (Exception e) {
					return -99.;
				};
				return result;
			};
			/**
			 * Builds a square size from NumPixelsX alone, so 1024 gives "1024x1024"; "0x0" marks a
			 * failure.
			 */
			public String getCameraResolution() {
				String result = "0x0";
				try {
					String res = query("curl -v http://127.0.0.1:59590/cameraprops?format=xml","NumPixelsX");
					int value= Integer.parseInt(res);
					result=""+value+"x"+value;
				return result;
				} catch (Exception e) {
					return "0x0";
				}
			};
			public int getFocuserSetting() {
		int result=-99;
		try {
		String res = query("curl -v http://127.0.0.1:59590/focuserpos?format=xml","Position");
		result = Integer.parseInt(res);
		} catch (Exception e) {
			return -99;
		};
		return result;
	};
	public void setCameraTemperature(double temperature) {
		try {
		// The format keeps two decimals and adds a trailing space, so -10 becomes "-10.00 ".
		// Runtime.exec splits the command on whitespace, so that space only ends the argument.
		String command = "curl -v http://127.0.0.1:59590/setcameratemp?format=xml -d Temperature="+String.format("%1$1.2f ", temperature);
		String res = query(command,"Success");
		 System.out.println("     Sent: \""+command+"\"");
		 System.out.println(" Returned: \""+res+"\"");
		 } catch (Exception e) {
		 	System.out.println("     Some sort of error");
		 };
	};	
	public void setFocuserSetting(int setting) {
		try {
			// "%1$4d " pads to width four, so 300 gives " 300 ". When exec splits the command, the
			// padding becomes argument separators.
			String command = "curl -v http://127.0.0.1:59590/setfocuserpos?format=xml -d position="+String.format("%1$4d ", setting);
			String res = query(command,"Success");
			 System.out.println("     Sent: \""+command+"\"");
			 System.out.println(" Returned: \""+res+"\"");
		} catch (Exception e) {
			System.out.println("     Some sort of error");
		};
	};	
	/**
	 * filterSetting stores the given name as it is, but any name other than the five known ones is
	 * sent as position 1.
	 */
	public void setFilterSetting(String setting) {
		filterSetting=setting;
		int newPosition = 1;
		if (setting.compareTo("BaaderMV")==0) newPosition=5;
		if (setting.compareTo("Lum")==0)      newPosition=1;
		if (setting.compareTo("Blue")==0)     newPosition=2;
		if (setting.compareTo("Red")==0)      newPosition=3;
		if (setting.compareTo("Green")==0)    newPosition=4;
		try {
			String command=
			"curl -v http://127.0.0.1:59590/setfilterwheelpos/"+newPosition+"?format=xml";
			String res = query(command,"Success");
			 System.out.println("     Sent: \""+command+"\"");
			 System.out.println(" Returned: \""+res+"\"");
		} catch (Exception e) {
			System.out.println("     Some sort of error");
		};
	};
	/**
	 * Adds the stored offsets before formatting: ra 5.5 with raDelta 0.1 is sent as 5.600000. The
	 * reply is printed but not checked.
	 */
	public void scopeToStarMapPosition(double ra,double dec) {
		double x=ra+raDelta;
		double y=dec+decDelta;
		try {
			String command = 
				"curl -v http://127.0.0.1:59590/slewtelescopepos?format=xml "+
			 	"-d ra="+String.format("%1$3.6f ", x)+
			 	" -d dec="+String.format("%1$3.6f ",y);
			String res = query(command,"Success");
			 System.out.println("     Sent: \""+command+"\"");
			 System.out.println(" Returned: \""+res+"\"");
		} catch (Exception e) { System.out.println("     Some sort of error");
		};
	};
	/**
	 * BinningMode is the first character of cameraResolution, so "3x3" sends 3. ExposureLength is
	 * the double's text, such as 5.0. The Receipt goes into the static receipt and replaces any
	 * value left by plateSolve.
	 */
	public void takePicture() {
		try {
			String command=
					" curl -v http://127.0.0.1:59590/image?format=xml"+
						" -d BinningMode="+cameraResolution.substring(0,1)+
						" -d ExposureLength="+cameraExposureSetting+
						" -d Path="+fileName+""+
						" -d FrameType=Light"+
						" -d UseSubframe=false"+
						" -d Iso=true"+
						" -d Gain=true";
				String res = query(command,"Receipt");
				receipt=res;
				 System.out.println("     Sent: \""+command+"\"");
				 System.out.println(" Returned: \""+res+"\"");
		} catch (Exception e) { System.out.println("     Some sort of error");
		};
	};
	/**
	 * Sends a fixed binning, exposure and path and ignores the instance settings; takeSnapshot
	 * sends the very same command.
	 */
	public void takePictureQuick() {
		try {
			String command=" curl -v http://127.0.0.1:59590/image?format=xml -d BinningMode=3"+
				" -d ExposureLength=5"+
				" -d Path=c:\\Neptune\\Astronomy\\Temp\\temp -d FrameType=Light"+
				" -d UseSubframe=false"+
				" -d Iso=true"+
				" -d Gain=true";
			String res = query(command,"Receipt");
			receipt=res;
			 System.out.println("     Sent: \""+command+"\"");
			 System.out.println(" Returned: \""+res+"\"");
		} catch (Exception e) { 
			System.out.println("     Some sort of error");
		};
	};
	public void takeSnapshot() {
		try {
			String command=" curl -v http://127.0.0.1:59590/image?format=xml -d BinningMode=3"+
				" -d ExposureLength=5"+
				" -d Path=c:\\Neptune\\Astronomy\\Temp\\temp -d FrameType=Light"+
				" -d UseSubframe=false"+
				" -d Iso=true"+
				" -d Gain=true";
			String res = query(command,"Receipt");
			receipt=res;
			 System.out.println("     Sent: \""+command+"\"");
			 System.out.println(" Returned: \""+res+"\"");
		} catch (Exception e) { System.out.println("     Some sort of error");
		};
	};
	/**
	 * Runtime.exec splits input2 on whitespace with no quoting, so no argument can contain a
	 * space. Only standard output is read, and its lines are joined with no separators. An
	 * interrupt or a nonzero exit closes the reader and then raises an Exception.
	 */
	public static String runCommand(String input2) throws IOException,Exception {
				int debug = 0;
				 Process p = Runtime.getRuntime().exec(input2);
				 InputStream out = p.getInputStream();
				 BufferedReader ir = new BufferedReader(new InputStreamReader(out));

				  StringBuffer output = new StringBuffer();
				    String line;
				    if (debug!=0) System.out.println(" starting str prints");
				    while ((line = ir.readLine())!= null) {
				      if (debug!=0) System.out.println(line);
				      output.append(line);
				    };   
				    if (debug!=0) System.out.println(" ending str prints");
				    // Wait for the process to finish
				    try {
				      // The wait has to come before exitValue, which throws while the process is
				      // still running.
				      p.waitFor();
				    } catch (InterruptedException i) {
				      ir.close();
				      throw new Exception("ERROR: Run was interrupted");
				    };
				    
				    if (debug!=0) System.out.println(" Run terminated with code "+p.exitValue());

				    // All done. Clean up
				    if (p.exitValue()!=0) {
				      ir.close();
				      throw new Exception("ERROR: Run did not end normally");
				    };
				    ir.close();
				    return output.toString();
	};
	/**
	 * This overload runs a command and extracts one tag. query(type) returns the raw reply so that
	 * queryInfo can pull several tags from it without running curl again.
	 */
	static String query(String type,String flag) throws Exception {	
			return extract(runCommand(type),flag);
		};
		static String query(String type) throws Exception {	
			return runCommand(type);
		};
		static String queryInfo(String type,String flag) throws Exception {
			return extract(type,flag);
		};
		// Returns the text between <flag> and </flag>, or "na" if not found
		static String extract(String input,String flag) {
			// Content starts after "<flag>", which is flag.length()+2 characters long. For
			// "<Ra>1.5</Ra>" with flag Ra, start is 0, end is 7 and the result is "1.5". A missing
			// closing tag (-1) also yields "na".
			int start=input.indexOf("<"+flag+">");
			if (start<0) return "na";
			int end=input.indexOf("</"+flag+">");
			if (end<start) {
				return "na";
			};
			input= input.substring(start+flag.length()+2,end);
			 return input;
		};
		/**
		 * Each connected device costs four curl runs, one check plus three in getConnectionInfo,
		 * and only the State entry is kept.
		 */
		public void checkStatus() {
			telescopeConnected = Equipment.checkConnection("telescope");
			telescopeStatus    = "NC";
			if (telescopeConnected) telescopeStatus = getConnectionInfo("telescope")[1];
			cameraConnected = Equipment.checkConnection("camera");
			cameraStatus    = "NC";
			if (cameraConnected) cameraStatus = getConnectionInfo("camera")[1];
			focuserConnected = Equipment.checkConnection("focuser");
			focuserStatus    = "NC";
			if (focuserConnected) focuserStatus = getConnectionInfo("focuser")[1];
			rotatorConnected = Equipment.checkConnection("rotator");
			rotatorStatus    = "NC";
			if (rotatorConnected) rotatorStatus = getConnectionInfo("rotator")[1];
			filterwheelConnected = Equipment.checkConnection("filterwheel");
			filterwheelStatus    = "NC";
			if (filterwheelConnected) filterwheelStatus = getConnectionInfo("filterwheel")[1];
		};
		/**
		 * Reads only the cached fields, so the report shows the last checkStatus call and whatever
		 * plateSolverStatus currently holds.
		 */
		public String loadStatus() {
			StringBuffer result = new StringBuffer();
			result.append(" Telescope: "   +telescopeStatus);
			result.append(" Camera: "      +cameraStatus);
			result.append(" Focuser: "     +focuserStatus);
			result.append(" Rotator: "     +rotatorStatus);
			result.append(" FilterWheel: " +filterwheelStatus);
			
			result.append(" PlateSolver: " +plateSolverStatus);
			return result.toString();
		};
		
};
