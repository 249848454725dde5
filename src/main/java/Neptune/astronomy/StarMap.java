package Neptune.astronomy;

import Neptune.io.LimitedPrintStream;

import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.Calendar;
import java.util.Vector;
import java.util.function.Function;

import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JScrollPane;

/** StarMap: the main window.  It reads the catalogues, holds the chart state
 *  that Screen draws, the latest camera image (StarView), the data displays
 *  and buttons below the chart, and the telescope and camera (Equipment).
 *
 *  Run as:  StarMap [ra dec [radius [folder]]]
 *     ra, dec  centre of the chart (hours, degrees; default the Orion nebula)
 *     radius   half the chart height in degrees (default 30)
 *     folder   the folder with the catalogues (default the working directory);
 *              camera images are in its subfolder temp.
 *  The observing site is set by -Dlatitude=... -Dlongitude=... (degrees, east positive).
 */
public class StarMap extends Frame implements ActionListener {

	public int width = 1600, height = 1000;
	boolean debug = false;

	//  Precess results, read right after each call
	static double translatedRA, translatedDec;
	//  Years from J2000.0 to the date the catalogues are precessed to (now).
	static double years = (System.currentTimeMillis() / 86400000. - 10957.5) / 365.25;
	/**
	 * A latitude or longitude property that is not a number throws when the class loads.
	 */
	static double latitude = Double.parseDouble(System.getProperty("latitude", "35.0"));
	static double longitude = Double.parseDouble(System.getProperty("longitude", "-110.0"));

	String folder = ".";

	// view
	double[] center = {5.588, -5.39};
	double dradius = 30.;
	double[] matrix = new double[9], unmatrix = new double[9];
	double rotateView = 0., rotateStep = 1.;
	double degreesPerPixel = 0.;
	double fratio = 6.3;
	double mag = 9., brighten = 0.;
	double moonLatCorr = 0.;
	double timeOffset = 0.;   // days added to now
	double altitude = 0.;
	Calendar now = Calendar.getInstance();
	String status = "";
	double raPolar, decPolar;
	int candToShow = 0;

	// stars: the bright catalogue plus the current dim-star region
	Star[] stars, brightStars;
	Star[] visibleStars;
	int nVisibleStars = 0;
	/**
	 * Regions span 22.5 degrees of RA (16 x 22.5 = 360) and 11.25 degrees of Dec (16 x 11.25 =
	 * 180). RA is in degrees here, while star RA is in hours.
	 */
	double[] ralow = new double[16], rahigh = new double[16], declow = new double[16], dechigh = new double[16];
	int raCurrent = -1, decCurrent = -1;
	double dHash = 1.;
	int[] hash = new int[181];

	// overlays
	Line[] lines = new Line[0];
	int nline = 0;
	Constellation[] constellations = new Constellation[0];
	int nconst = 0;
	NGC[] ngcs = new NGC[0];
	int ngccount = 0;
	DoubleStar[] ds = new DoubleStar[0];
	int dscount = 0;
	Asteroid[] asteroids = new Asteroid[0];
	int nasteroid = 0;
	Planet[] planets = new Planet[0];
	int nplanet = 0;
	Vector<Note> notes = new Vector<Note>();
	Vector<MarkedObject> marked = new Vector<MarkedObject>();
	Vector<StarName> starNames = new Vector<StarName>();

	boolean flipHorizontal = false, flipVertical = false;
	boolean brightOn = false, fromDataOnly = false, showMagnitudes = false;
	boolean constellationOn = true, ngcOn = false, messierOn = false, faintOn = false, nameOn = false;
	boolean doubleOn = false, asteroidOn = false, planetOn = true, noteOn = true, namingStars = false;
	boolean gridOn = false, CameraOn = false, drawArrows = false;

	Screen screen;
	StarView sv;
	Equipment equipment = new Equipment();
	JEditorPane jNGCPane = new JEditorPane();
	JFrame NGCframe = new JFrame("NGC");

	DataDisplay ra0, dec0, ra1, dec1, ra2, dec2, rot0, drot0;
	ButtonDisplay timeBtn, gridBtn, namingStarsBtn, doubleBtn, ngcBtn, asteroidBtn, planetBtn,
		messierBtn, flipBtn, constellationBtn, faintBtn, nameBtn, DSIBtn, FratioBtn, magBtn,
		rotateRightBtn, rotateLeftBtn, rotatePlusBtn, rotateMinusBtn, raLeftBtn, brightenBtn,
		takePictureBtn, scopeToStarMapPositionBtn, starMapToScopePositionBtn,
		plateSolveStarViewPictureBtn, dimBtn, dimResetBtn;

	public static void main(String[] args) throws Exception {
		StarMap sm = new StarMap(args);
		sm.setVisible(true);
		sm.screen.paintit();
	}

	public StarMap(String[] args) throws Exception {
		super("StarMap");
		if (args.length > 1) {
			center[0] = Double.parseDouble(args[0]);
			center[1] = Double.parseDouble(args[1]);
		}
		if (args.length > 2) dradius = Double.parseDouble(args[2]);
		if (args.length > 3) folder = args[3];
		setLayout(null);

		// 16 RA x 16 Dec regions of dim stars; the two polar bands are read whole
		for (int i = 0; i < 16; i++) {
			ralow[i] = 22.5 * i; rahigh[i] = 22.5 * (i + 1);
			declow[i] = -90. + 11.25 * i; dechigh[i] = declow[i] + 11.25;
		}

		// catalogues
		brightStars = read("stars.dat", s -> new Star(s, true)).toArray(new Star[0]);
		// The chart starts with the bright catalogue only; readDimStars replaces stars later.
		stars = brightStars;
		visibleStars = new Star[stars.length];
		// Zero-length arrays passed to toArray come back as new arrays of the right size.
		lines = read("lines.dat", Line::new).toArray(lines);
		nline = lines.length;
		constellations = read("constellations.dat", Constellation::new).toArray(constellations);
		nconst = constellations.length;
		ngcs = read("ngc.dat", NGC::new).toArray(ngcs);
		ngccount = ngcs.length;
		ds = read("doubles.dat", DoubleStar::new).toArray(ds);
		dscount = ds.length;
		asteroids = read("asteroids.dat", Asteroid::new).toArray(asteroids);
		nasteroid = asteroids.length;
		starNames = read("starnames.dat", StarName::new);
		// the Sun first: the other bodies use its position
		planets = read("planets.dat", s -> new Planet(this, s.trim())).toArray(planets);
		nplanet = planets.length;
		// Asteroid positions are set for now plus timeOffset, and again whenever Time +1 day is
		// pressed.
		for (int i = 0; i < nasteroid; i++) asteroids[i].settime(getDate());
		readNotes();

		// displays and buttons under the chart
		double f = 0.8;
		ra0 = new DataDisplay(1, 0, "RA centre", center[0], this, 0, f);
		dec0 = new DataDisplay(3, 0, "Dec centre", center[1], this, 0, f);
		ra1 = new DataDisplay(5, 0, "RA scope", 0, this, 0, f);
		dec1 = new DataDisplay(7, 0, "Dec scope", 0, this, 0, f);
		ra2 = new DataDisplay(9, 0, "RA solved", 0, this, 0, f);
		dec2 = new DataDisplay(11, 0, "Dec solved", 0, this, 0, f);
		rot0 = new DataDisplay(13, 0, "Rotation (h)", rotateView, this, 0, f);
		drot0 = new DataDisplay(15, 0, "Rotation step", rotateStep, this, 0, f);
		timeBtn = button(2, 2, "Time +1 day");
		gridBtn = button(5, 2, "Grid");
		constellationBtn = button(8, 2, "Constellations");
		namingStarsBtn = button(11, 2, "Star names");
		nameBtn = button(14, 2, "Labels");
		planetBtn = button(17, 2, "Planets");
		asteroidBtn = button(20, 2, "Asteroids");
		ngcBtn = button(2, 3, "NGC");
		messierBtn = button(5, 3, "Messier");
		doubleBtn = button(8, 3, "Doubles");
		faintBtn = button(11, 3, "Faint off");
		magBtn = button(14, 3, "Mag " + (int) mag);
		brightenBtn = button(17, 3, "Brighten");
		dimBtn = button(20, 3, "Dim");
		dimResetBtn = button(22, 3, "Reset");
		flipBtn = button(2, 4, "Flip");
		raLeftBtn = button(5, 4, "RA left");
		rotateLeftBtn = button(8, 4, "Rotate left");
		rotateRightBtn = button(11, 4, "Rotate right");
		rotatePlusBtn = button(14, 4, "Step x2");
		rotateMinusBtn = button(17, 4, "Step /2");
		DSIBtn = button(20, 4, "Camera");
		FratioBtn = button(22, 4, "f/" + fratio);
		takePictureBtn = button(3, 5, "Take picture");
		plateSolveStarViewPictureBtn = button(8, 5, "Plate solve");
		scopeToStarMapPositionBtn = button(13, 5, "Scope to StarMap");
		starMapToScopePositionBtn = button(18, 5, "StarMap to scope");

		// The screen is added after the displays and buttons.
		screen = new Screen(this, 0.);
		add(screen);
		File temp = new File(folder, "temp");
		sv = new StarView(temp.getPath(), this);
		// The camera's image file lives in the temp subfolder, as an absolute path.
		equipment.fileName = new File(temp, "temp.fit").getAbsolutePath();
		equipment.checkStatus();
		status = equipment.loadStatus();

		jNGCPane.setEditable(false);
		NGCframe.add(new JScrollPane(jNGCPane));
		NGCframe.setSize(700, 600);

		// reCenter writes into ra0 and dec0, so it must follow their creation.
		reCenter();
		setSize(width, height);
		screen.setBounds(0, 0, width, height);
		addComponentListener(new ComponentAdapter() {
			public void componentResized(ComponentEvent e) {
				width = getWidth(); height = getHeight();
				screen.setBounds(0, 0, width, height);
				screen.paintit();
			}
		});
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) { System.exit(0); }
		});
		// keys typed on the chart come here (Screen passes them on)
		addKeyListener(new KeyAdapter() {
			public void keyTyped(KeyEvent e) {
				char c = e.getKeyChar();
				// Zooming in has no lower limit; zooming out stops at 180 degrees.
				if (c == '+' || c == '=') dradius = dradius / 2.;
				else if (c == '-') dradius = Math.min(dradius * 2., 180.);
				else if (c == 'm') showMagnitudes = !showMagnitudes;
				else if (c == 'd') fromDataOnly = !fromDataOnly;
				else if (c == 'i') sv.identify();
				else if (c == 'n' || c == 'p') {
					if (c == 'n') StarView.setFileToNext(); else StarView.setFileToPrevious();
					sv.readTempFile();
				} else if (c == 'a') {
					Note note = new Note("");
					note.ra = center[0]; note.dec = center[1];
					// Gives the date and hour:minute from one argument. readNotes takes the rest
					// of the line, so the space survives.
					note.date = String.format("%1$tF %1$tR", Calendar.getInstance());
					notes.add(note);
					saveNotes();
					screen.showNote(note, false, 400, 400);
				} else return;
				screen.paintit();
			}
		});
	}

	ButtonDisplay button(int x, int y, String label) {
		ButtonDisplay b = new ButtonDisplay(x, y, label, 0., this, 0, 0.8);
		b.button.addActionListener(this);
		return b;
	}

	public void actionPerformed(ActionEvent e) {
		Object b = e.getSource();
		if (b == timeBtn.button) {
			timeOffset += 1.;
			for (int i = 0; i < nplanet; i++) planets[i].settime(getDate());
			for (int i = 0; i < nasteroid; i++) asteroids[i].settime(getDate());
		}
		else if (b == gridBtn.button) gridOn = !gridOn;
		else if (b == constellationBtn.button) constellationOn = !constellationOn;
		else if (b == namingStarsBtn.button) namingStars = !namingStars;
		else if (b == nameBtn.button) nameOn = !nameOn;
		else if (b == planetBtn.button) planetOn = !planetOn;
		else if (b == asteroidBtn.button) asteroidOn = !asteroidOn;
		else if (b == ngcBtn.button) ngcOn = !ngcOn;
		else if (b == messierBtn.button) messierOn = !messierOn;
		else if (b == doubleBtn.button) doubleOn = !doubleOn;
		else if (b == faintBtn.button) {
			faintOn = !faintOn;
			faintBtn.setLabel(faintOn ? "Faint on" : "Faint off");
		}
		else if (b == magBtn.button) {
			// The magnitude limit steps 9, 10, ... 15, then wraps to 4. The label reads mag after
			// setMag.
			screen.setMag(mag >= 15. ? 4. : mag + 1.);
			magBtn.setLabel("Mag " + (int) mag);
		}
		else if (b == brightenBtn.button) brighten += 0.5;
		else if (b == dimBtn.button) brighten -= 0.5;
		else if (b == dimResetBtn.button) brighten = 0.;
		else if (b == flipBtn.button) flipVertical = !flipVertical;
		else if (b == raLeftBtn.button) {
			flipHorizontal = !flipHorizontal;
			raLeftBtn.setLabel(flipHorizontal ? "RA right" : "RA left");
		}
		else if (b == rotateLeftBtn.button) rotateView -= rotateStep;
		else if (b == rotateRightBtn.button) rotateView += rotateStep;
		else if (b == rotatePlusBtn.button) rotateStep *= 2.;
		else if (b == rotateMinusBtn.button) rotateStep /= 2.;
		else if (b == DSIBtn.button) {
			CameraOn = !CameraOn;
			drawArrows = CameraOn;
		}
		else if (b == FratioBtn.button) {
			// Cycles 6.3, 10, 3.3 and back to 6.3; any other value goes to 6.3.
			fratio = fratio == 6.3 ? 10. : fratio == 10. ? 3.3 : 6.3;
			FratioBtn.setLabel("f/" + fratio);
		}
		else if (b == takePictureBtn.button) {
			equipment.takePicture();
			StarView.setFileToLast();
			sv.readTempFile();
		}
		else if (b == plateSolveStarViewPictureBtn.button) {
			if (Equipment.plateSolve(StarView.filename, this)) {
				ra2.value = Equipment.plateSolveRA;
				dec2.value = Equipment.plateSolveDec;
				marked.add(new MarkedObject(Equipment.plateSolveRA, Equipment.plateSolveDec, "solved"));
			}
		}
		else if (b == scopeToStarMapPositionBtn.button) equipment.scopeToStarMapPosition(center[0], center[1]);
		else if (b == starMapToScopePositionBtn.button) {
			double ra = equipment.getRaNexRemote();
			double dec = equipment.getDecNexRemote();
			// -99 from either call means no position, and the chart stays where it is.
			if (ra != -99. && dec != -99.) {
				ra1.value = ra; dec1.value = dec;
				// A new array, followed by reCenter to rebuild the rotation for it.
				center = new double[] {ra, dec};
				reCenter();
			}
		}
		// Only these four buttons talk to the equipment, so only they refresh its status.
		if (b == takePictureBtn.button || b == plateSolveStarViewPictureBtn.button
			|| b == scopeToStarMapPositionBtn.button || b == starMapToScopePositionBtn.button) {
			equipment.checkStatus();
			status = equipment.loadStatus();
		}
		// The rotation displays follow every button, whichever one was pressed.
		rot0.value = rotateView;
		drot0.value = rotateStep;
		screen.paintit();
	}

	/** Precesses a J2000 position (hours, degrees) to the date, by rotating it
	    about the pole of the ecliptic as Screen.changeEpoch does. */
	static void Precess(double ra, double dec) {
		double c = 0.917484, s = 0.397772;   // cos and sin of the obliquity
		// The angle is in radians; 25 years give about 0.0061 rad, 0.35 degrees.
		double angle = years * 0.000243764;  // 50.28 arcsec a year
		double r = Math.PI / 180.;
		double x = Math.cos(dec * r) * Math.cos(ra * 15. * r);
		double y = Math.cos(dec * r) * Math.sin(ra * 15. * r);
		double z = Math.sin(dec * r);
		// Turns the equatorial vector into ecliptic axes, rotates it about the ecliptic pole, then
		// turns it back.
		double ye = c * y + s * z, ze = -s * y + c * z;
		double xr = Math.cos(angle) * x - Math.sin(angle) * ye;
		double yr = Math.sin(angle) * x + Math.cos(angle) * ye;
		y = c * yr - s * ze;
		z = s * yr + c * ze;
		translatedRA = Planet.mod(Math.atan2(y, xr) / r / 15., 24.);
		// The clamp keeps asin defined when rounding puts z just past 1 or -1.
		translatedDec = Math.asin(Math.max(-1., Math.min(1., z))) / r;
	}

	/** Builds the rotation taking the centre to the pole of the chart, north up,
	    and its inverse; shows the centre. */
	void reCenter() {
		double r = Math.PI / 180.;
		double ca = Math.cos(center[0] * 15. * r), sa = Math.sin(center[0] * 15. * r);
		double cd = Math.cos(center[1] * r), sd = Math.sin(center[1] * r);
		// The third row is the centre's unit vector, so the centre maps to (0, 0, 1), the chart
		// pole.
		matrix = new double[] {sd * ca, sd * sa, -cd, -sa, ca, 0., cd * ca, cd * sa, sd};
		for (int i = 0; i < 3; i++)
			for (int j = 0; j < 3; j++) unmatrix[3 * i + j] = matrix[3 * j + i];
		ra0.value = center[0];
		dec0.value = center[1];
	}

	/** Day number of the orbital elements: days from 1999 Dec 31 0h UT, plus timeOffset */
	double getDate() {
		return System.currentTimeMillis() / 86400000. - 10956. + timeOffset;
	}

	/** Sets now (with timeOffset) and the altitude of the centre at the site */
	void findAltAz() {
		now = Calendar.getInstance();
		// Days become whole minutes, truncated: 1.5 days gives 2160.
		now.add(Calendar.MINUTE, (int) (timeOffset * 1440));
		double d = now.getTimeInMillis() / 86400000. - 10957.5;   // days from J2000.0
		// Sidereal time in hours, east longitude positive. It is not reduced to 0..24, which
		// cos(ha) does not need.
		double lst = 18.697374558 + 24.06570982441908 * d + longitude / 15.;
		double r = Math.PI / 180.;
		double ha = (lst - center[0]) * 15. * r;
		double sinAlt = Math.sin(latitude * r) * Math.sin(center[1] * r)
			+ Math.cos(latitude * r) * Math.cos(center[1] * r) * Math.cos(ha);
		// Rounded to 0.1 degree.
		altitude = Math.round(Math.asin(sinAlt) / r * 10.) / 10.;
	}

	/** Loads the bright stars plus the dim stars of one region (raRegion 99: the
	    whole Dec band) from dimstars.dat. */
	void readDimStars(int raRegion, int decRegion) {
		Vector<Star> v = new Vector<Star>();
		for (Star st : brightStars) v.add(st);
		// The whole file is read on each call, with the bright stars listed first.
		for (Star st : read("dimstars.dat", s -> new Star(s, false))) {
			if (st.dec < declow[decRegion] || st.dec > dechigh[decRegion]) continue;
			// Star RA in hours times 15 compares with region limits in degrees. raRegion 99 skips
			// this test.
			if (raRegion != 99 && (st.ra * 15. < ralow[raRegion] || st.ra * 15. > rahigh[raRegion])) continue;
			v.add(st);
		}
		stars = v.toArray(new Star[0]);
		visibleStars = new Star[stars.length];
		raCurrent = raRegion;
		decCurrent = decRegion;
	}

	/** The NGC object nearest the centre (Messier only in Messier mode), or null */
	NGC closestNGC() {
		NGC best = null;
		double close = 1.e9;
		for (int i = 0; i < ngccount; i++) {
			if (messierOn && !ngcs[i].Messier) continue;
			// IEEEremainder keeps the RA difference within 12 hours: RA 23.9 and 0.1 differ by 0.2
			// h, or 3 degrees times cos(dec).
			double dra = Math.IEEEremainder(ngcs[i].ra - center[0], 24.) * 15. * Math.cos(center[1] * Math.PI / 180.);
			double ddec = ngcs[i].dec - center[1];
			if (dra * dra + ddec * ddec < close) { close = dra * dra + ddec * ddec; best = ngcs[i]; }
		}
		return best;
	}

	/** notes.dat: for each note a line "ra dec date", its text lines, then a line "end" */
	void readNotes() {
		Note note = null;
		for (String s : readLines("notes.dat")) {
			if (note == null) {
				// A limit of 3 keeps any spaces inside the date.
				String[] w = s.trim().split("\\s+", 3);
				note = new Note("");
				note.ra = Double.parseDouble(w[0]);
				note.dec = Double.parseDouble(w[1]);
				note.date = w.length > 2 ? w[2] : "";
			} else if (s.trim().equals("end")) {
				notes.add(note);
				note = null;
			} else note.text = note.text + s + "\n";
		}
	}

	void saveNotes() {
		try {
			// The whole file is rewritten from notes on each save.
			LimitedPrintStream lps = new LimitedPrintStream(new File(folder, "notes.dat").getPath());
			for (Note note : notes) {
				lps.println(note.ra + " " + note.dec + " " + note.date);
				lps.print(note.text);
				// Makes sure "end" sits on a line of its own, as readNotes expects.
				if (note.text.length() > 0 && !note.text.endsWith("\n")) lps.println("");
				lps.println("end");
			}
			lps.close();
		} catch (Exception e) {
			System.out.println(" Could not save the notes: " + e);
		}
	}

	/** Non-blank lines of a catalogue in the folder; a missing file gives none */
	Vector<String> readLines(String name) {
		Vector<String> v = new Vector<String>();
		try (BufferedReader br = new BufferedReader(new FileReader(new File(folder, name)))) {
			for (String s = br.readLine(); s != null; s = br.readLine())
				if (s.trim().length() > 0) v.add(s);
		} catch (Exception e) {
			System.out.println(" No catalogue " + name + " in " + folder);
		}
		return v;
	}

	/** The records of a catalogue; a line that does not parse is reported and skipped */
	<T> Vector<T> read(String name, Function<String, T> record) {
		Vector<T> v = new Vector<T>();
		for (String s : readLines(name)) {
			try {
				v.add(record.apply(s));
			} catch (RuntimeException e) {
				System.out.println(" Cannot read this line of " + name + " (" + e + "): " + s);
			}
		}
		return v;
	}
}
