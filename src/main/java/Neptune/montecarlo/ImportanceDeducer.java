/*
 * Estimates, for each registered decision point, the mean effect of a decision on a history's
 * final score. Constructing an instance adds it to the shared static list. During a history,
 * decisionMade() queues a weight and the score at that moment for an ID. At the end of the
 * history, historyScore() turns every queued pair of every instance into one sample, (final -
 * initial)/weight, adds it to the running moments and clears the queues. getMean() and getFSD()
 * read those moments, and the print methods report them.
 */
package Neptune.montecarlo;

import Neptune.io.LimitedPrintStream;

import java.util.Vector;

public class ImportanceDeducer {

    public static boolean debug = false;
    /**
     * Registry searched by find(); ids are tried first as list positions, but they need not match.
     */
    static Vector<ImportanceDeducer> all = new Vector<ImportanceDeducer>();
    public int id;
    public String name;
    double val    = 0.;  // values of first and second moments for ID
    double val2   = 0.;
    double count  = 0.;

    Vector<Double> initialWeight = new Vector<Double>();
    Vector<Double> initialScore = new Vector<Double>();
    
    // Default output stream
    static LimitedPrintStream screen = (new LimitedPrintStream (System.out));

    public static void main(String[] argv) {
        try {
            new ImportanceDeducer(0, "Name");
        } catch (Exception e) {
	    e.printStackTrace(System.out);
        }
    }

    public ImportanceDeducer(int newId, String newNam)
        throws Exception {
        if (debug) screen.ffln (" ID "+newId+" "+newNam);
        id    = newId;
        name  = newNam;
        all.add(this);
    }

    public static void decisionMade (int id, double weight, double intialScore)
        throws Exception {
        // Non-positive weights are dropped without being recorded.
        if (weight <= 0.) return;
        if (debug) screen.ffln ("     ID decisionMade with "+id+" "+weight
            +" "+intialScore);
        ImportanceDeducer idc = ImportanceDeducer.find (id);
        if (idc == null)
            throw new Exception ("Error: Tried to score an non-initialized ID "+id);
        idc.initialWeight.add (new Double (weight));
        idc.initialScore.add (new Double (intialScore));
    }
    
    /**
     * Tries position id first, then a linear search; returns null when no instance has that id.
     */
    static ImportanceDeducer find (int id) {
        if (id < all.size()) {
            ImportanceDeducer idc = all.get(id);
            if (idc.id == id) return idc;
        }
        for (int it=0; it<all.size(); it++) {
            ImportanceDeducer idc = all.get (it);
            if (idc.id == id) return idc;
        }
        return null;
    }

    public static void historyScore(double score) {
        if (debug) screen.ffln ("     ID in historyScore "+score);
        for (int i=0; i<all.size(); i++) {
            ImportanceDeducer idc = all.get (i);
            if (debug) screen.ffln ("       number "+idc.id);
            idc.scoreIt (score);
        }
    }

    /**
     * With final score 10, initial score 4 and weight 2, the sample is 3. The queues are emptied
     * afterwards so each pair counts only once.
     */
    void scoreIt(double score) {
        for (int i=0; i<initialScore.size(); i++) {
            double val = (score - initialScore.get (i).doubleValue())
                            / initialWeight.get (i).doubleValue();
            this.val += val;
            val2 += val * val;
            if (debug) screen.ffln ("     score "+score);
            if (debug) screen.ffln ("     initial "+initialScore.get (i).doubleValue());
            if (debug) screen.ffln ("     weight "+initialWeight.get (i).doubleValue());
            if (debug) screen.ffln ("     contrib "+val);
            count += 1.;
        }
        initialWeight.removeAllElements();
        initialScore.removeAllElements();
    }

    public static void printAll (LimitedPrintStream st) {
        if (st == null) st = screen;
        for (int i=0; i<all.size(); i++) {
            all.get(i).println (st);
        }
    }
    
    public static void printImp (LimitedPrintStream st, double tot) {
        st.ffln ("importance =");
        for (int i=0; i<all.size(); i++) {
            // Starts a new line before every sixth mean after the first.
            if ((i != 0) && (((i/6)*6) == i))
                st.ffln (" ");
            double mean = all.get(i).getMean();
            if (Double.isNaN (mean)) mean = 0.;
            st.ff (" @e.eeeeeeeeee ", mean);
        }
        st.ffln ("\n total = @e.eeeeeeeeee ", tot);
    }
    
    public void println (LimitedPrintStream st) {
        if (st == null) st = screen;
        print (st);
        st.ffln (" ");
    }

    public void print (LimitedPrintStream st) {
        if (st == null) st = screen;
        double mean = getMean();
        if (Double.isNaN (mean)) mean = 0.;
        st.ff (" ID @ii @sssssssssssssssssssss Average: @e.eeeeeeee "
               +" +/- @f.fff ",id, name, mean, getFSD());
    }

    public double getMean() {
        double fm = 0.;
        if (count > 0.)
            fm = val/count;
        return fm;
    }

    /**
     * Relative standard error of the mean. For samples 1 and 3, fm is 2 and fm2 is 5, so f =
     * sqrt((1/2)·1/2) = 0.5, and the result is 0.5/2 = 0.25.
     */
    public double getFSD() {
        double fm = 0.;
        double fm2 = 0.;
        double f   = 0.;
        if (count > 0.) {
            fm  = val/count;
            fm2 = val2/count;
            f = Math.sqrt (((count - 1.)/count)*(fm2 - fm*fm)/count);
        }
        return f/fm;
    }
        
}
