/*
 * Runs one RunTR per thread on the same input file, each given its own index from zero and the
 * shared task count, then waits for all of them to end.
 */
package Neptune.TR;

public class MultRunTR {
	String fileIn;
	int nTasks;

	public static void main(String[] args) {
		try {
			new MultRunTR(args);
		} catch (Exception e) {
			e.printStackTrace(System.out);
		}
	}
	
	public MultRunTR() throws Exception {
		}

	public MultRunTR(String[] args) throws Exception {
		RunTR.strip(args[0]);
		fileIn = args[0];
		nTasks = Integer.parseInt(args[1]);
		oneThread[] threads = new oneThread[nTasks];
		for (int i=0; i<nTasks; i++) {
			threads[i] = new oneThread(fileIn, i);
			threads[i].start();
			}
		// Joining begins only after every thread has started, so the tasks run at once and the
		// constructor returns when all have finished.
		for (int i=0; i<nTasks; i++) {
			threads[i].join();
			}

		} /* MultRunTR constructor */






	/* oneThread  *************************************************************/
            class oneThread extends Thread {
            int nStart = 0;
            String fileIn;

            oneThread(String fileIn, int nStart) {
            	this.nStart = nStart;
			    this.fileIn = fileIn;
            	}

            public void run() {
            	// An exception is printed here and not rethrown, so one failed task does not stop
            	// the others or the joins.
            	try { new RunTR(fileIn, nStart, nTasks); }
            	catch(Exception e) { e.printStackTrace(System.out); }
            	}
       		} // oneThread 

	} /* MultRunTR */
