package Neptune.astronomy;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the observatory-control program that Equipment and Astro reach through curl on
 * http://127.0.0.1:59590 (device status, telescope position and slewing, plate solving, guider,
 * filter wheel, focuser, camera temperature and properties, taking a picture). It answers each
 * request in the XML those classes read (tags such as State, Success, Ra, Dec), keeping the
 * settings it is sent. All devices are connected and idle; a slew ends at once.
 * "Taking a picture" copies the FITS file named on the command line to the Path asked for;
 * "plate solving" a picture answers with its OBJCTRA/OBJCTDEC cards (else the hints).
 *
 * Run as:  ObservatoryStandIn picture.fit
 */
public class ObservatoryStandIn {

	static double ra = 5.588, dec = -5.39;   // telescope position (hours, degrees)
	static int filter = 1, focuser = 3000;
	static double cameraTemperature = 20.;
	static String picture;
	static Map<String, Map<String, String>> solves = new HashMap<>();

	public static void main(String[] args) throws Exception {
		picture = args.length > 0 ? args[0] : null;
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 59590), 0);
		server.createContext("/", ObservatoryStandIn::answer);
		server.start();
		System.out.println("Observatory stand-in answering on http://127.0.0.1:59590");
	}

	static void answer(HttpExchange x) {
		try {
			String path = x.getRequestURI().getPath().toLowerCase();
			Map<String, String> form = new HashMap<>();
			for (String pair : new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&"))
				if (pair.indexOf('=') > 0)
					form.put(pair.substring(0, pair.indexOf('=')).toLowerCase(),
						URLDecoder.decode(pair.substring(pair.indexOf('=') + 1), StandardCharsets.UTF_8).trim());
			String[] part = path.split("/");
			String last = part[part.length - 1];
			String reply = "<Success>true</Success>";
			if (path.startsWith("/devicestatus/")) reply += "<State>IDLE</State><Message>" + last + " connected</Message>";
			else if (path.equals("/telescopepos")) reply += "<Ra>" + ra + "</Ra><Dec>" + dec + "</Dec>";
			else if (path.equals("/telescopeisslewing")) reply += "<IsSlewing>false</IsSlewing>";
			else if (path.equals("/slewtelescopepos")) {
				ra = Double.parseDouble(form.get("ra"));
				dec = Double.parseDouble(form.get("dec"));
			}
			else if (path.equals("/image")) {
				Files.copy(new File(picture).toPath(), new File(form.get("path")).toPath(), StandardCopyOption.REPLACE_EXISTING);
				reply += "<Receipt>image" + System.nanoTime() + "</Receipt>";
			}
			else if (path.equals("/solve")) {
				String receipt = "solve" + System.nanoTime();
				Map<String, String> r = new HashMap<>();
				r.put("Ra", form.get("rahint"));
				r.put("Dec", form.get("dechint"));
				FITS f = new FITS(form.get("imagepath"));
				if (f.objctra != null) r.put("Ra", "" + sexagesimal(f.objctra));
				if (f.objctdec != null) r.put("Dec", "" + sexagesimal(f.objctdec));
				solves.put(receipt, r);
				reply += "<Receipt>" + receipt + "</Receipt><Message>solving</Message>";
			}
			else if (path.startsWith("/solveresults/") && solves.containsKey(part[2]))
				reply += "<Ra>" + solves.get(part[2]).get("Ra") + "</Ra><Dec>" + solves.get(part[2]).get("Dec") + "</Dec><Angle>0.0</Angle>";
			else if (path.equals("/guiderinfo")) reply += "<xSize>640</xSize><ySize>480</ySize>";
			else if (path.equals("/filterwheelpos")) reply += "<Position>" + filter + "</Position>";
			else if (path.startsWith("/setfilterwheelpos/")) filter = Integer.parseInt(last);
			else if (path.equals("/focuserpos")) reply += "<Position>" + focuser + "</Position>";
			else if (path.equals("/setfocuserpos")) focuser = Integer.parseInt(form.get("position"));
			else if (path.equals("/focusertemp")) reply += "<Temperature>12.5</Temperature>";
			else if (path.equals("/cameratemp")) reply += "<Temperature>" + cameraTemperature + "</Temperature>";
			else if (path.equals("/setcameratemp")) cameraTemperature = Double.parseDouble(form.get("temperature"));
			else if (path.equals("/cameraprops")) reply += "<NumPixelsX>2048</NumPixelsX><NumPixelsY>2048</NumPixelsY>";
			else reply = "<Success>false</Success><Message>unknown request " + path + "</Message>";
			send(x, reply);
		} catch (Exception e) {
			send(x, "<Success>false</Success><Message>" + e + "</Message>");
		}
	}

	/** '05 35 17.3' or '-05 23 28' (quotes kept) to hours or degrees */
	static double sexagesimal(String s) {
		String[] w = s.replace("'", "").trim().split("[ :]+");
		double v = 0;
		for (int i = w.length - 1; i >= 0; i--) v = Math.abs(Double.parseDouble(w[i])) + v / 60.;
		return w[0].startsWith("-") ? -v : v;
	}

	static void send(HttpExchange x, String reply) {
		try {
			byte[] b = ("<?xml version=\"1.0\"?><Response>" + reply + "</Response>\n").getBytes(StandardCharsets.UTF_8);
			x.getResponseHeaders().set("Content-Type", "text/xml");
			x.sendResponseHeaders(200, b.length);
			try (OutputStream o = x.getResponseBody()) { o.write(b); }
		} catch (Exception e) {
			System.out.println("Could not answer: " + e);
		}
	}
}
