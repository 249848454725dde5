package Neptune.oktoc;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Vector;

/**
 * The geometry-reading half of Oktoc, for programs that need a KENO geometry without running
 * Oktoc: set materials, then read the units of a deck with readCSAS25Units; globalUnit then holds
 * the global unit.
 */
public class OktocProblem extends Oktoc {

	public OktocProblem(String[] args) {
		super();
	}

	/** The lines of a text file */
	public static String[] readLines(String fileName) throws Exception {
		// Files.readAllLines reads UTF-8; bytes that are not valid UTF-8 throw.
		return Files.readAllLines(Paths.get(fileName)).toArray(new String[0]);
	}

	/** Reads the units between "read geometry" and its "end" */
	public void readCSAS25Units(String[] lines) throws Exception {
		readCSAS25Units(new Vector(Arrays.asList(lines)));
		// A deck that sets no global unit falls back to the first unit read.
		if (globalUnit == null) globalUnit = Unit.units.get(0);
	}
}
