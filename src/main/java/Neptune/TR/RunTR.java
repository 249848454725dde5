package Neptune.TR;

import Neptune.montecarlo.ImportanceDeducer;
import Neptune.montecarlo.MyRandom;

/**
 * Runs one task's share (histories nStart, nStart+nTasks, ...) of the problem AnalyzeTR sets up.
 * A particle flies from the point source through void, scoring the dose maps along its track;
 * at a shield face it is reflected, transmitted after collisions or transmitted uncollided, as the
 * shield's TR response gives, with the weight corrected for the probabilities used. The task
 * that finishes last writes the run's summed maps to the .csv (and, with a target, the .imp).
 */
public class RunTR extends AnalyzeTR {
	/**
	 * These statics are shared by every task of a run; the last task to finish resets tasksDone
	 * for the next run.
	 */
	static int tasksDone = 0;	/* tasks of the present run that have finished */
	static DoseMap[] runMap;	/* the run's maps, summed over its tasks */
	static DoseMap runTarget;
	static int runHistories;
	static double runScore;
	int firstShield;	/* this task's first shield in Shield.shields (no initializer: set in readInput) */
	int nStart, nTasks;
	int historiesRun = 0;
	double scoreSum = 0.;
	double idScore = 0.;	/* the score the importance deducers see: each track's own, its splits counted */
	MyRandom random;

	public RunTR(String file, int nStart, int nTasks) throws Exception {
		super(new String[] {file});
		this.nStart = nStart;
		this.nTasks = nTasks;
		// Seeds differ by task (nStart+1), so no two tasks of a run start the same stream.
		random = new MyRandom(nStart+1);
		sor.random = random;
		// Histories are dealt out in turn: with 4 tasks, task 1 runs 1, 5, 9, ...
		for (int n=nStart; n<nHistories; n+=nTasks) {
			elapsedTime = (System.currentTimeMillis()-startTime)/60000.;
			// The time limit is checked before each history; finish still counts only the
			// histories actually run.
			if (elapsedTime > minutes) break;
			// The importance deducers are shared by every task, so with a target the histories
			// take turns.
			if (target == null) history(n);
			else synchronized (ImportanceDeducer.class) { history(n); }
			historiesRun++;
			if (historiesRun%frequency == 0) screen.ffln("  Task @ii: @iiiiiiiii histories", nStart, historiesRun);
		}
		finish();
	}

	void readInput() throws Exception {
		// The shield count before this task's deck is read, so shield(i) indexes only this task's
		// own shields.
		firstShield = Shield.shields.size();   // the deck is read one task at a time
		super.readInput();
	}

	RectangularShield shield(int i) {
		return (RectangularShield) Shield.shields.get(firstShield+i);
	}

	void history(int n) throws Exception {
		boolean print = debug;
		for (int i=0; i<debugPrint.length; i++) if (debugPrint[i] == n) print = true;
		if (print) screen.ffln("\n History @iiiiiiiii", n);
		// Both scores start at zero for each history.
		score = idScore = 0.;
		for (int i=0; i<nShield; i++) shield(i).reset();
		TRState s = sor.chooseSource();
		s.importance = fromImportance0;
		bank.add(s);
		// Each banked copy's track is a history of its own for the deducers: its decisions score
		// only what it and the copies it stands for score, not what later copies do.
		while (bank.size() > 0) {
			// The bank is taken last-in first-out, so the newest copy is tracked first.
			track(bank.remove(bank.size()-1), print);
			// Reported after every banked track, the first one included.
			if (target != null) ImportanceDeducer.historyScore(idScore);
		}
		scoreSum += score;
	}

	/**
	 * Follows one particle until it escapes or is killed.
	 */
	void track(TRState s, boolean print) throws Exception {
		double share = 1.;	/* the weights this track stands for: each split multiplies by the copies made */
		while (true) {
			if (print) s.print(screen);
			/* Nearest shield ahead; boxes are convex, so the one just left is not hit again */
			int hit = -1;
			// 1.e30 stands for no shield ahead; an escaping track still scores out to it.
			double dist = 1.e30;
			for (int i=0; i<nShield; i++) {
				if (i == s.shieldNumber) continue;
				double d = shield(i).findIntersectionDistance(s, 0.);
				if (d >= 0. && d < dist) {
					dist = d;
					hit = i;
				}
			}
			double total = detector[s.g]*sourceMult;
			for (int m=0; m<doseMap.length; m++) doseMap[m].contribute(s, dist, total, screen);
			if (target != null) {
				double c = target.contribute(s, dist, total, screen);
				score += c;
				idScore += share*c;
			}
			if (hit < 0) return;   // escapes

			shieldCurrent = shield(hit);
			TRState a = new TRState(s, dist);
			a.shieldNumber = hit;
			a.importance = s.importance;
			inSide = shieldCurrent.findSide(a);
			int axis = inSide/2;
			double[] dir = {a.mu, a.eta, a.xsi};
			inCosine = Math.abs(dir[axis]);
			// Decision numbers run 12 per shield: 0-5 for the entering sides, 6-11 for the leaving
			// sides. Shield 2 entered by side 3 gives 27.
			if (target != null) ImportanceDeducer.decisionMade(hit*12+inSide, share*a.weight, idScore);

			/* Real probabilities from the slab response; the used ones as AnalyzeTR set them */
			TR tr = shieldCurrent.tr;
			int D = tr.direction(inCosine);
			prefl = tr.reflect[a.g][D];
			ptrans = tr.transmit[a.g][D];
			// The uncollided chance along the slant path; mfp 1 at cosine 0.5 gives e^-2, about
			// 0.135.
			puncl = Math.exp(-tr.mfp[a.g]/inCosine);
			double pr = preflUsed, pt = ptransUsed, pu = punclUsed;
			// Unaccelerated, the used chances are the real ones scaled to sum to 1, so each branch
			// multiplies the weight by prefl+ptrans+puncl.
			if (!accelerate) {
				double sum = prefl+ptrans+puncl;
				pr = prefl/sum;
				pt = ptrans/sum;
				pu = puncl/sum;
			}
			double u = random.nextDouble();
			if (u < pr+pt) {
				/* Reflected or collided transmitted: group and direction from the response */
				boolean reflected = u < pr;
				// Real over used probability keeps the expected weight unchanged.
				a.weight *= reflected ? prefl/pr : ptrans/pt;
				// XOR with 1 pairs opposite faces on the same axis: 0 with 1, 2 with 3, 4 with 5.
				outSide = reflected ? inSide : inSide^1;
				// A sign of -1 picks the reflected directions (mu<0); +1 picks the transmitted
				// ones.
				outCosine = emerge(a, tr.response[a.g][D], tr.mu, reflected ? prefl : ptrans, reflected ? -1. : 1.);
				double sin = Math.sqrt(1.-outCosine*outCosine);
				double phi = 2.*Math.PI*random.nextDouble();
				// The beam enters along +axis at a low face (even side), along -axis at a high one.
				dir[axis] = (inSide%2 == 0 ? 1. : -1.)*(reflected ? -outCosine : outCosine);
				dir[(axis+1)%3] = sin*Math.cos(phi);
				dir[(axis+2)%3] = sin*Math.sin(phi);
				a.mu = dir[0]; a.eta = dir[1]; a.xsi = dir[2];
				double[] face = {shieldCurrent.xmin, shieldCurrent.xmax, shieldCurrent.ymin,
					shieldCurrent.ymax, shieldCurrent.zmin, shieldCurrent.zmax};
				double[] pos = {a.x, a.y, a.z};
				// Only the coordinate on the leaving face changes; the other two are kept as they
				// were at entry.
				pos[axis] = face[outSide];
				a.x = pos[0]; a.y = pos[1]; a.z = pos[2];
			}
			else {
				/* Uncollided: straight through to the face where it leaves */
				a.weight *= puncl/pu;
				// The importance is carried over by hand, as it is for a above.
				double importance = a.importance;
				a = new TRState(a, shieldCurrent.findIntersectionDistance(a, 1.e-9));
				a.importance = importance;
				outSide = shieldCurrent.findSide(a);
				outCosine = inCosine;
			}
			if (target != null) ImportanceDeducer.decisionMade(hit*12+6+outSide, share*a.weight, idScore);

			/* Splitting or roulette by the importances read, if any */
			if (importancesRead) {
				toImportance = importances[hit*12+6+outSide];
				fromImportance = a.importance;
				// A zero importance on either side leaves weight and importance as they are.
				if (fromImportance > 0. && toImportance > 0.) {
					double ratio = toImportance/fromImportance;
					shieldCurrent.contributeScore(ratio);
					a.importance = toImportance;
					a.weight /= ratio;
					// Floor of ratio plus a uniform draw averages to ratio copies. Ratio 2.3 gives
					// 3 copies three times in ten, else 2; ratio 0.25 kills the particle three
					// times in four.
					int copies = (int) (ratio + random.nextDouble());
					if (copies == 0) return;
					share *= copies;   // this copy's score enters for each copy's share of the weight
					for (int i=1; i<copies; i++) {
						// The copies share a's reduced weight and wait in the bank until this
						// track ends.
						TRState c = new TRState(a, 0.);
						c.importance = toImportance;
						bank.add(c);
					}
				}
			}
			// The threshold is relative to the source weight. A survivor's weight is divided by
			// rrProb, so the expected weight stays the same.
			if (a.weight < rrCutoff*sor.weight) {   // Russian roulette
				if (random.nextDouble() >= rrProb) return;
				a.weight /= rrProb;
			}
			s = a;
		}
	}

	/**
	 * Sets the group of the emerging particle, chosen with direction d (sign of mu[d] the side it
	 * leaves by) in proportion to the response; returns |mu[d]|.
	 */
	double emerge(TRState a, double[][] response, double[] mu, double sum, double sign) {
		// r lies in [0, sum), and sum is the reflected or transmitted total for this beam.
		double r = random.nextDouble()*sum;
		// If no entry qualifies, the group is kept and |mu[0]| is returned. If r never goes
		// negative, the last qualifying entry is used.
		int gLast = a.g, dLast = 0;
		for (int g=0; g<response.length; g++) {
			for (int d=0; d<mu.length; d++) {
				if (mu[d]*sign <= 0. || response[g][d] <= 0.) continue;
				gLast = g;
				dLast = d;
				r -= response[g][d];
				if (r < 0.) break;
			}
			if (r < 0.) break;
		}
		a.g = gLast;
		return Math.abs(mu[dLast]);
	}

	/**
	 * Adds this task's maps to the run's; the last task of the run writes them.
	 */
	void finish() throws Exception {
		// Locked on the class because the run fields are static and shared by all tasks.
		synchronized (RunTR.class) {
			if (tasksDone == 0) {
				// The first task to finish lends its own maps as the run's sums, and later tasks
				// add into them.
				runMap = doseMap;
				runTarget = target;
				runHistories = 0;
				runScore = 0.;
			}
			else {
				for (int m=0; m<doseMap.length; m++) add(runMap[m], doseMap[m]);
				if (target != null) add(runTarget, target);
			}
			runHistories += historiesRun;
			runScore += scoreSum;
			screen.ffln("  Task @ii done after @iiiiiiiii histories", nStart, historiesRun);
			// Only the last task of the run writes. Resetting tasksDone lets a following run start
			// again.
			if (++tasksDone < nTasks) return;
			tasksDone = 0;

			elapsedTime = (System.currentTimeMillis()-startTime)/60000.;
			out.ffln("\n\n Histories run: @iiiiiiiii in @ffff.fff minutes", runHistories, elapsedTime);
			screen.ffln("\n\n Histories run: @iiiiiiiii in @ffff.fff minutes", runHistories, elapsedTime);
			for (int m=0; m<runMap.length; m++) {
				// Normalized by the histories of all tasks together.
				runMap[m].normalize(runHistories);
				out.ffln(" Average of @aaaaaaaaaaa @e.eeeeeeee ", runMap[m].key, runMap[m].average());
				screen.ffln(" Average of @aaaaaaaaaaa @e.eeeeeeee ", runMap[m].key, runMap[m].average());
				outcsv.ffln("\n " + runMap[m].key);
				runMap[m].makeCSV(outcsv);
			}
			out.ffln("\n CSV file written: " + csvFile);
			if (runTarget != null) {
				runTarget.normalize(runHistories);
				out.ffln(" Average of target @e.eeeeeeee ", runTarget.average());
				ImportanceDeducer.printAll(out);
				// The source's importance: score per history per unit of starting weight
				ImportanceDeducer.printImp(impout, runScore/runHistories/sor.weight);
				out.ffln(" Importance file written: " + impoutFile);
			}
		}
	}

	/**
	 * The sum map must be at least as large as m on every axis.
	 */
	void add(DoseMap sum, DoseMap m) {
		for (int i=0; i<m.nx; i++)
			for (int j=0; j<m.ny; j++)
				for (int k=0; k<m.nz; k++) sum.map[i][j][k] += m.map[i][j][k];
	}
}
