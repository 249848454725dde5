/*
 * Generates a set of input files and a batch script from one template file that also holds a block
 * of variables. The command-line path expands include lines into a single working file and splits
 * it into template lines and a variables block, which is loaded through Koffi from a temporary
 * copy. It then writes one output file per entry of the output keyword, replacing $$ string, &&
 * real and ## integer markers with the value at that file's index. Lines that start with # and a
 * word are kept or dropped by command-line flags and by the default rule in checkFlags.
 * writeTemplateFiles must run before writeCSV, because it sets the number formats and the output
 * count that writeCSV reads.
 */
package Neptune.util;

import Neptune.io.Koffi;
import Neptune.io.KoffiKeywordNotFound;
import Neptune.io.KoffiNotEnoughData;
import Neptune.io.LimitedPrintStream;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.DecimalFormat;
import java.util.Scanner;
import java.util.Vector;

/**
 * Read and process a templated file.
 *
 */
public class Temple
{

/**
 * Open a template file and go.
 *
 * This routine parses the commandline, then calls the various read and
 * write modules.
 */
public static void main(String[] args)
{
    int i,length;
    Temple t;

    try
    {
        System.out.println(" args length is "+args.length);
        // With no arguments this exception is caught below, so the syntax message appears as a
        // printed stack trace and the program returns without calling exit.
        if(args.length==0)throw new Exception("Error: Syntax is:             "+
                                              "temple inputfile <optional flags>");
        else if(args.length==1)
        {
            t = new Temple(expand(args[0]),"test.out");
        }
        else // args.length>1
        {
            // A trailing argument of exactly "variables" turns off marker substitution for every
            // output file and is not itself taken as a flag.
            if(args[args.length-1].compareTo("variables")==0)translatingVariables=false;
            if(args.length>1)
            {
                length=args.length;
                if(!translatingVariables)length--;
                // Arguments between the input file and the optional trailing "variables" become
                // lower-cased flags, e.g. args {case.tpl, Fast, variables} give flags [fast] and
                // no substitution.
                for(i=1;i<length;++i)
                {
                    flags.add(args[i].toLowerCase());
                }
            }
            // The input is first expanded into one working file, and the constructor reads that
            // file's name; the batch-file hint is ignored by that constructor.
            t = new Temple(expand(args[0]),"test.out");
        }
        t.writeTemplateFiles();
        // The CSV is named after the input's text before its first dot, e.g. case.tpl gives
        // case.csv.
        t.writeCSV(beforeDot(args[0]));
        // Exit happens only on success; each catch below prints the stack trace and returns
        // normally.
        System.exit(0);
    }
    catch(KoffiKeywordNotFound kexcpt)
    {
        kexcpt.printStackTrace(System.out);
    }
    catch(java.io.IOException iexcpt)
    {
        iexcpt.printStackTrace(System.out);
    }
    catch(Exception excpt)
    {
        excpt.printStackTrace(System.out);
    }
}

/**
 * Constructor for complex / scale integration.
 */
public Temple(String file, String batchFileHint) throws Exception
{
    // The hint is not used, so construction is the same as in the one-argument form.
    this(file);
}

/**
 * Simple constructor.
 */
public Temple(String file) throws Exception
{
    int j,number;
	String tempS[];
	
	if(debug)System.out.println("\nReading template information...");
	// Both passes read the same file: readTemplate keeps lines outside the read/end variables
	// block and readKoffi keeps lines inside it.
	readTemplate(file);
	
	System.out.println("\nReading Koffi variables...");
    System.out.println(" readkoffi");
	readKoffi(file);
	if(debug)kof.writeAllData();
    System.out.println(" readkoffi back");

	//identify counters
	number=0;
    System.out.println(" counters");
	// A missing counters keyword is not an error; number stays 0 and no counters are made.
	try{number=kof.count("counters");}catch(KoffiKeywordNotFound exception){}
    System.out.println(" counters back");
	if(number>0)
	{
		tempS=kof.readStrings("counters",number);
		for(j=0;j<number;++j)
		{
			// Each counter is advanced by intReplace whenever a ## name that is not a keyword
			// begins with the counter's name.
			counters.add(new Counter(tempS[j]));
			System.out.println(" Counter "+(j+1)+" is <"+tempS[j]+">");
		}
	}
			
}

/**
 * Nonzero values whose magnitude is below smallestFloat or above largestFloat use the scientific
 * pattern and all others the fixed one; with the defaults, 0.005 and 25000.0 go scientific while
 * 0.0 and 123.4 stay fixed. Both patterns are built in writeTemplateFiles, so that must run first.
 */
String DoubletoString(double x)
{
    String out;
    if(x!=0.0&&(Math.abs(x) < smallestFloat || Math.abs(x) > largestFloat))out = sciFormat.format(x);
    else out = floatFormat.format(x);
    return out;
}

/**
 * Writes root.csv as a table with one column per Koffi keyword: row 0 holds the keyword names and
 * row r holds the value used for output file r. An exception outside the array branch's own catch
 * stops the whole table and only prints a stack trace.
 */
void writeCSV(String root)
{
    try
    {
    LimitedPrintStream out = new LimitedPrintStream(root+".csv");
    int i,j,nkeywords,count,length;
    String var;
    String[][] v;
    
    nkeywords=kof.nKeyword();
	// Each keyword row keeps its name in column 0 and its per-file values in columns 1 to nfiles;
	// the table is stored by keyword and transposed when printed.
	v = new String[nkeywords][nfiles+1];
	double d[];
	String s[];
    
    for(j=0;j<nkeywords;++j)
    {
        var=kof.keyword(j);
        v[j][0]=var;
        count=kof.count(var);
        // A value starting with '[' is read as a numeric array and formatted like real markers;
        // other keywords are copied as strings.
        if(kof.readString(var).charAt(0) == '[')
        {
            d=null;
            try
            {
            d=kof.readDoubles(var);
            for(i=0;i<nfiles;++i)
            {
                length=d.length;
                
                // Files past the end of the array reuse its last element: with three values and
                // nfiles 5, files 4 and 5 both get d[2]. An empty array gives index -1, which
                // lands in the catch below.
                if(d.length>i)length=i;
                else length=d.length-1;
                v[j][i+1]=DoubletoString(d[length]);
            }
            }
            catch(ArrayIndexOutOfBoundsException excpt)
            {
                System.out.println(" Error with keyword: "+var+"\n"+excpt.toString()+"\n Number of variables is "+ d.length);
                System.out.println(" Not enough variables in file "+kof.fileName);
                excpt.printStackTrace();
            }
        }
        else if(count==1)
        {
            // A single value is repeated for every output file.
            s=kof.readStrings(var,1);
            for(i=0;i<nfiles;++i)
            {
                v[j][i+1]=s[0];
            }        
        }
        else if(count<nfiles)
        {
            // With fewer values than files, the first count files get them in order and the rest
            // get a single space, so every row keeps its column count.
            s=kof.readStrings(var,count);
            for(i=0;i<count;++i)
            {
                v[j][i+1]=s[i];
            }
            for(i=count;i<nfiles;++i)
            {
                v[j][i+1]=" ";
            }
        }
        else
        {
            // With at least nfiles values only the first nfiles are used.
            s=kof.readStrings(var,nfiles);
            for(i=0;i<nfiles;++i)
            {
                v[j][i+1]=s[i];
            }
        }
    
    }
    // Rows follow files with the header row first, and columns follow keywords; every cell is
    // followed by a comma, so each row ends with a comma before the blank.
    for(i=0;i<nfiles+1;++i)
    {
        for(j=0;j<nkeywords;++j)
        {
            out.print(v[j][i]+",");
        }
        out.println(" ");
    }




    }
    catch(Exception excpt)
    {
        excpt.printStackTrace();
    }
}

/**
 * Create output files from template and koffi files.
 */
public void writeTemplateFiles() throws Exception
{
    int i,j;
    String prefix,suffix;
    String[] outputFile;
    LimitedPrintStream batch,outFile;
    FileInputStream ff;
    boolean yup;
    Scanner sin;
    
	// Formatting settings come from optional keywords, falling back to 5 decimals and the fixed
	// range 0.01 to 10000 when a keyword is absent.
	try{kof.find("nDecimals");nDecimals=kof.readInt("nDecimals");}
    catch(KoffiKeywordNotFound exception){nDecimals=5;}
	
	try{kof.find("largestFloat");largestFloat=kof.readDouble("largestFloat");}
    catch(KoffiKeywordNotFound exception){largestFloat=10000.0;}
	
	try{kof.find("smallestFloat");smallestFloat=kof.readDouble("smallestFloat");}
    catch(KoffiKeywordNotFound exception){smallestFloat=0.01;}
    
    // nDecimals sets how many optional fraction digits both patterns show; any value above 19 or
    // below 0 falls to the default of 20. With nDecimals 3, 1.23456 prints as 1.235.
    switch(nDecimals)
    {
        case 0 : floatFormat=new DecimalFormat("##0."); sciFormat=new DecimalFormat("0.E0") ; break;
        case 1 : floatFormat=new DecimalFormat("##0.#"); sciFormat=new DecimalFormat("0.#E0") ; break;
        case 2 : floatFormat=new DecimalFormat("##0.##"); sciFormat=new DecimalFormat("0.##E0") ; break;
        case 3 : floatFormat=new DecimalFormat("##0.###"); sciFormat=new DecimalFormat("0.###E0") ; break;
        case 4 : floatFormat=new DecimalFormat("##0.####"); sciFormat=new DecimalFormat("0.####E0") ; break;
        case 5 : floatFormat=new DecimalFormat("##0.#####"); sciFormat=new DecimalFormat("0.#####E0") ; break;
        case 6 : floatFormat=new DecimalFormat("##0.######"); sciFormat=new DecimalFormat("0.######E0") ; break;
        case 7 : floatFormat=new DecimalFormat("##0.#######"); sciFormat=new DecimalFormat("0.#######E0") ; break;
        case 8 : floatFormat=new DecimalFormat("##0.########"); sciFormat=new DecimalFormat("0.########E0") ; break;
        case 9 : floatFormat=new DecimalFormat("##0.#########"); sciFormat=new DecimalFormat("0.#########E0") ; break;
        case 10 : floatFormat=new DecimalFormat("##0.##########"); sciFormat=new DecimalFormat("0.##########E0") ; break;
        case 11 : floatFormat=new DecimalFormat("##0.###########"); sciFormat=new DecimalFormat("0.###########E0") ; break;
        case 12 : floatFormat=new DecimalFormat("##0.############"); sciFormat=new DecimalFormat("0.############E0") ; break;
        case 13 : floatFormat=new DecimalFormat("##0.#############"); sciFormat=new DecimalFormat("0.#############E0") ; break;
        case 14 : floatFormat=new DecimalFormat("##0.##############"); sciFormat=new DecimalFormat("0.##############E0") ; break;
        case 15 : floatFormat=new DecimalFormat("##0.###############"); sciFormat=new DecimalFormat("0.###############E0") ; break;
        case 16 : floatFormat=new DecimalFormat("##0.################"); sciFormat=new DecimalFormat("0.################E0") ; break;
        case 17 : floatFormat=new DecimalFormat("##0.#################"); sciFormat=new DecimalFormat("0.#################E0") ; break;
        case 18 : floatFormat=new DecimalFormat("##0.##################"); sciFormat=new DecimalFormat("0.##################E0") ; break;
        case 19 : floatFormat=new DecimalFormat("##0.###################"); sciFormat=new DecimalFormat("0.###################E0") ; break;
        default : floatFormat=new DecimalFormat("##0.####################"); sciFormat=new DecimalFormat("0.####################E0") ;
    }
	
    // Without an output keyword nothing is written, not even the batch file, and writeCSV later
    // sees nfiles 0.
    nfiles=0;
	try{
		nfiles=kof.count("output");
        System.out.println("  There are "+nfiles+" output files");
	}
	catch(KoffiKeywordNotFound exception)
	{
		System.out.println("\nERROR: No keyword OUTPUT found, so no templates can be made.");
		return;
	}

	outputFile=kof.readStrings("output",nfiles);

	// inprefix and insuffix default to empty and wrap each output name, e.g. prefix run_ and
	// suffix .inp turn a into run_a.inp.
	prefix=kof.readString("inprefix","");
	suffix=kof.readString("insuffix","");
    System.out.println(" Prefix is "+prefix);
    System.out.println(" Got here");
	for(i=0;i<outputFile.length;++i)
	{
		outputFile[i]=prefix+outputFile[i]+suffix; 
	}

	System.out.println("\n "+nfiles+" input files were produced:");

    String batchFile=null; 
    // The batch file name comes from the batchFile keyword, else from the first flag plus .bat,
    // else RunIt.bat.
    try{batchFile=kof.readString("batchFile");}
    catch(KoffiKeywordNotFound kexcpt)
    {
        if(flags.size()==0)batchFile="RunIt.bat";
        else batchFile = flags.get(0)+".bat";
    }

    batch=new LimitedPrintStream(batchFile);
    for(i=0;i<nfiles;++i)
    {
        // Once neverOverwrite is set, later files are neither checked nor written, but each still
        // gets a batch line.
        if(!neverOverwrite)
        {
            yup=false;
            try
            {
                // Opening the file only tests whether it exists; FileNotFoundException marks it as
                // new through yup.
                ff = new FileInputStream(outputFile[i]);
                yup=false; 
                // The prompt is reached only when overwriteAll is false; an answer whose first
                // character is not y, n, a or f repeats the question.
                overwrite=overwriteAll;
                if(neverOverwrite)overwrite=false;
                if(!overwrite)
                {
                    sin = null;
                    char what='g';
                    while(what!='y'&&what!='n'&&what!='a'&&what!='f')
                    {
                        System.out.println("\n\n File "+outputFile[i]+" exists.  Do you want to overwrite? (yes/no/all/forget it)");
                        sin = new Scanner(System.in);
                        what=sin.next().charAt(0);
                    }
                    // a also sets overwriteAll, so the remaining existing files are overwritten
                    // without asking; f stops all further writing.
                    if(what=='y'||what=='a')overwrite=true;
                    if(what=='a')overwriteAll=true;
                    if(what=='f')
                    {
                        neverOverwrite=true;
                        overwrite=false;
                    }
                }
                ff.close();
            }
            catch(FileNotFoundException excpt){yup=true;}
            // An existing file that is not to be overwritten is skipped, and continue also skips
            // its batch line below.
            if(!(yup||overwrite))continue;
            outFile=new LimitedPrintStream(outputFile[i]);
            System.out.println("      "+outputFile[i]);
            Vector vValue;
            vValue = new Vector();
            int nt;
            for(j=0;j<templateFile.size();++j)
            {
				// vValue holds only the current template line, so the inner loop runs once per
				// template line.
				vValue.clear();
				vValue.add(templateFile.elementAt(j));
				int nLines=1;
				for(nt=0;nt<nLines;++nt)
                {   
					// templateLine is the shared working copy that replace and the methods it
					// calls rewrite in place.
					templateLine=(String)vValue.get(nt); 
                    // $$ marks string, && real and ## integer variables
                    if(translatingVariables)
                    {
                        // Strings are replaced first, so && or ## markers brought in by a string
                        // value are expanded by the later passes. replace returns false on every
                        // path, so each while runs its body once, while replace itself walks all
                        // markers of its type in the line.
                        while(replace('$',i)){}
                        while(replace('&',i)){}
                        while(replace('#',i)){}
                    }
                    outFile.println(templateLine);
				}
			}
            outFile.close();
        }
        try
        {
            kof.find("execute");
            // Each batch line is the execute keyword's text followed directly by the file name, or
            // call runscale and the name when that keyword is absent.
            batch.println(kof.readString("execute")+outputFile[i]);
        }
        catch(KoffiKeywordNotFound ex){batch.println("call runscale "+outputFile[i]);}
	}	
    
	batch.close();
	System.out.println("\n\n Batch file is "+batchFile);

}

/**
 * Replaces each doubled marker of the given type in templateLine with the value at index i of the
 * named keyword, clamped to the last value when the keyword has fewer than i+1 values. The name
 * runs from after the second marker character to the next space, comma or underscore, or to the
 * line end. A single marker character is passed over, and an empty name ends the scan.
 */
boolean replace(char type, int i) throws KoffiNotEnoughData, Exception
{
    int k,m,n;
    String tempS;
    k=templateLine.indexOf(type);
    while(k!=-1)
    {
        // k now points just past the first marker character; a match needs the character there to
        // be the same marker.
        ++k;
        if(templateLine.length()>k&&templateLine.charAt(k)==type)
        {
            m=indexOfSpecial(templateLine,k);
            if(m<0)m=templateLine.length();
			if(m-k==1)return false;
            // For "&&len_mm" the scan finds k 1 and m 5, so the name is len.
            tempS=templateLine.substring(k+1,m);
            try
            {
                if(type=='$')
                {
                    int count=kof.count(tempS);
                    String[] varString=kof.readString(tempS,kof.count(tempS));
                    n=i;
                    if(n>count-1)n=count-1;
                    if(templateLine.length()<m-1&&templateLine.charAt(m)=='_')++m;
                    // The cut starts at k-1 so both marker characters and the name are removed.
                    templateLine=templateLine.substring(0,k-1).concat(varString[n]).concat(templateLine.substring(m));
                }
                else if(type=='&')
                {
                    int count=kof.countNumbers(tempS);
                    double d[]=kof.readDoubles(tempS,count);
                    n=i;
                    if(n>count-1)n=count-1;
                    // A terminating underscore is consumed, so "&&len_mm" becomes the value
                    // followed directly by mm, e.g. 2.5mm.
                    if(templateLine.length()>m&&templateLine.charAt(m)=='_')++m;                    
                    templateLine=templateLine.substring(0,k-1).concat(DoubletoString(d[n])).concat(templateLine.substring(m));
                }
                else if(type=='#')
                {
                    int count=kof.countNumbers(tempS);
                    int[] j=kof.readInts(tempS,count);
                    n=i;
                    if(n>count-1)n=count-1;
                    if(templateLine.length()<m-1&&templateLine.charAt(m)=='_')++m;
                    // As with reals, an underscore right after the name is dropped from the
                    // output.
                    if(templateLine.length()>m&&templateLine.charAt(m)=='_')++m;
                    templateLine=templateLine.substring(0,k-1).concat(Integer.toString(j[n])).concat(templateLine.substring(m));
                }
            }
            catch(KoffiKeywordNotFound exception)
            {
                if(type=='&')
                {
                    
                    try{
                        // An unknown real name is passed to kof.FeetInches; only if that also
                        // fails is it reported as a missing keyword.
                        double ff = kof.FeetInches(tempS);
                        String aString =templateLine.substring(0,k-1);
                        aString = aString.concat(DoubletoString(ff));
                        aString = aString.concat(templateLine.substring(m));
                        if(debug)System.out.println(" New line:"+aString);
                        templateLine = aString;
                    }
                    catch(Exception excpt)
                    {
                        if(debug)kof.writeAllData();
                        throw new Exception("\n\n ERROR: Could not find REAL keyword <"+tempS+"> referred to in line:\n "+templateLine);
                    }
                }
                else if(type=='$')throw new Exception("\n\n ERROR: Could not find STRING keyword <"+tempS+"> referred to in line:\n "+templateLine);
                else if(type=='#')intReplace(i); // a counter, else the same INTEGER keyword error
                else throw new Exception ("\n\n ERROR: Could not find UNKNOWN TYPE ("+type+") keyword <"+tempS+"> referred to in line:\n "+templateLine);
            }
        }
        // Scanning resumes from k on the possibly rewritten line, so inserted text at k or later
        // is scanned too.
        k=templateLine.indexOf(type,k);
    }
    return false;
}

/**
 * Replaces only the first $$ marker in templateLine with the string at index i of its keyword,
 * clamped to the last value, and returns true. It returns false when the first $ is not doubled or
 * the name is empty, and, unlike replace, it leaves an underscore terminator in the line.
 */
boolean stringReplace(int i) throws KoffiNotEnoughData, Exception
{
    int k,m,n;
    String tempS;
    String s[];

    k=templateLine.indexOf('$');
    if(k==-1)return false;
    ++k;
    if(templateLine.length()<k+1||templateLine.charAt(k)!='$')k=-1;
    if(k==-1)return false;
    m=indexOfSpecial(templateLine,k);
    if(m<0)m=templateLine.length();
	if(m-k==1)return false;
    tempS=templateLine.substring(k+1,m);
    try
    {
        int vl = kof.count(tempS);
        s=kof.readStrings(tempS,kof.count(tempS));
        n=i;
        if(n>vl-1)n=vl-1;
        templateLine=templateLine.substring(0,k-1).concat(s[n]).concat(templateLine.substring(m));
        }
        catch(KoffiKeywordNotFound excpt)
        {
            throw new Exception("\n\n ERROR: Could not find REAL keyword <"+tempS+"> referred to in line:\n "+templateLine);
        }
    return true;
}

/**
 * Does the same single-marker replacement for the first && marker, with the kof.FeetInches
 * fallback for unknown names; an index error while reading the values is rethrown as a plain
 * Exception naming the variable.
 */
boolean realReplace(int what) throws KoffiNotEnoughData, Exception
{
int k,m,n,index;
String tempS;
double[] d;
if(debug)System.out.println(" realReplace line:\n"+templateLine);
k=templateLine.indexOf('&');
if(debug)System.out.println(" first i1 is "+k);
if(k==-1)return false;
++k;
if(templateLine.length()<k+1||templateLine.charAt(k)!='&')k=-1;
if(debug)System.out.println(" second i1 is "+k);
if(k==-1)return false;
m=indexOfSpecial(templateLine,k);
if(m<0)m=templateLine.length();
if(debug)System.out.println(" There IS one! It is at characters "+k+" to "+(m-1));
if(m-k==1)return false;
tempS=templateLine.substring(k+1,m);
if(debug)System.out.println("Keyword is <"+tempS+">");
try
{
    if(debug)System.out.println(" calling countNumbers "+tempS);
    n = kof.countNumbers(tempS);
    if(debug)System.out.println(" back from countNumbers");
    if(debug)System.out.println("   there are "+n+" values");

    d = kof.readDoubles(tempS,n);
    if(debug)System.out.println("Replace with "+d[what]);
    index=what;
    if(index>n-1)index=n-1;
            String aString =templateLine.substring(0,k-1);
            aString = aString.concat(DoubletoString(d[index]));
            aString = aString.concat(templateLine.substring(m));
            if(debug)System.out.println(" New line:"+aString);
            templateLine = aString;
    }
    catch(KoffiKeywordNotFound excpt)
    {
        try{
                double ff = kof.FeetInches(tempS);
                String aString =templateLine.substring(0,k-1);
                aString = aString.concat(DoubletoString(ff));
                aString = aString.concat(templateLine.substring(m));
                if(debug)System.out.println(" New line:"+aString);
                templateLine = aString;
            }
            catch(Exception excpt2)
            {
                if(debug)kof.writeAllData();
                throw new Exception("\n\n ERROR: Could not find REAL keyword <"+tempS+"> referred to in line:\n "+templateLine);
            }
    }
    catch(ArrayIndexOutOfBoundsException excpt)
    {
        throw new Exception("  Array index problem while reading variable "+tempS);
    }
return true;
}

/**
 * Walks every ## marker in templateLine and replaces each with the integer at index i of its
 * keyword, clamped to the last value. A name that is not a keyword is checked against the
 * counters: the first counter whose name the marker name starts with is used, so counter run
 * matches both run and run2.
 */
boolean intReplace(int i) throws KoffiNotEnoughData, Exception
{
	int k,m,j,l,n,index;
	String tempS;
	int d[];
	k=0;
	while(k>-1)
	{
		k=templateLine.indexOf('#',k);
		if(k==-1)return false;
		++k;
		if(templateLine.length()>k&&templateLine.charAt(k)=='#')
		{
			m=indexOfSpecial(templateLine,k);
			if(m<0)m=templateLine.length();
			// An empty name ends the scan and returns false, leaving later markers unreplaced.
			if(m-k==1)return false;
			tempS=templateLine.substring(k+1,m);
			try
			{
				n=kof.countNumbers(tempS);
				d=kof.readInts(tempS,n);
				index=i;
				if(index>n-1)index=n-1;
				templateLine=templateLine.substring(0,k-1).concat(Integer.toString(d[index])).concat(templateLine.substring(m));
			}
			catch(KoffiKeywordNotFound exception)
			{
				// not a keyword, so look for a counter with this name
				l=-1;
				for(j=0;j<counters.size();++j)
					if(tempS.startsWith(counters.get(j). name))
					{
						l=j;
						// current starts at 1 and is raised before use, so the first reference
						// prints 1, the next 2, and so on; nothing resets it, so numbering runs on
						// across lines and output files.
						counters.get(j).current++;
						break;
					}
				if(l>-1)
				{
					index=counters.get(l).current-1;
                    System.out.println(" Variable "+tempS+" is counter "+l+", value "+ index);
					templateLine=templateLine.substring(0,k-1).concat(Integer.toString(index)).concat(templateLine.substring(m));
					// continue rescans from k on the rewritten line, so later markers are still
					// handled.
					continue;
				}
				throw new Exception("\n\n ERROR: Could not find INTEGER keyword <"+tempS+"> referred to in line:\n "+templateLine);
			}
		}
	}
	return true;
}

/**
 * Print the stored template lines.
 */
public void printTemplate()
{
    int i;
    String line;

    System.out.println("\n"+
                       "     ********************\n"+
                       "     *                  *\n"+
                       "     *  Templated file: *\n"+
                       "     *                  *\n"+
                       "     ********************\n");
    for(i=0;i<templateFile.size();++i)
    {
        line=(templateFile.elementAt(i));
        System.out.println(line);
    }
}

/**
 * Read template portion from the file.
 *
 * This routine reads the template line by line and stores it in a vector for
 * later use.
 */
void readTemplate(String file) throws Exception
{
    boolean inTemplate, foundNone;
    String line;
    int j;
    FileInputStream ff;
    BufferedReader rff;

    if(file!=null)
    {
        ff=new FileInputStream(file);
        rff=new BufferedReader(new InputStreamReader(ff));

        inTemplate = true;
        foundNone=true;
        while(rff.ready())
        {
            line = rff.readLine();
            //now check that the variables are being read
            if(line.trim().startsWith("read")&&line.trim().endsWith("variables"))
            {
                inTemplate=false;
            }
            if(inTemplate)
            {
                foundNone=false;
                // An #include line, in any case, splices in another file's lines without flag or
                // comment processing; the line itself is not stored.
                if(line.toLowerCase().startsWith("#include"))
                {
                        addFile(templateFile,line.substring(8).trim());
                        defaultActive=true;
                        if(debug)System.out.println("..defaultActive turned on 1");
                }
                else if(line.startsWith("#"))
                {
                    // Other # lines are flag lines: checkFlags returns the text after the flag
                    // word, or null to drop the line.
                    line=checkFlags(line.substring(1));
                    if(line!=null)templateFile.add(line);
                }
                else if(line.startsWith("//"))
                {
					// Comment lines are dropped but, like plain lines, re-enable default lines.
					defaultActive = true;
                    if(debug)System.out.println("..defaultActive turned on 2");
                }
                else
                {
                    defaultActive = true;
                    if(debug)System.out.println("..defaultActive turned on 3");
                    // A trailing // comment is cut off and the text before it is kept as is,
                    // trailing spaces included.
                    j=line.indexOf("//");
                    if(j==-1)templateFile.add(line);
                    else templateFile.add(line.substring(0,j));
                }
            }
            else
            {
				defaultActive = true;
                if(debug)System.out.println("..defaultActive turned on 4");
                if(line.trim().startsWith("end")&&line.trim().endsWith("variables"))
                {
                    inTemplate=true;
                }
            }
        }
        if(foundNone)System.out.println("\n      ***  No template information found  ***\n");
    }
}

/**
 * Read Koffi portion from the file.
 *
 * This copies the variables section into a temporary file and loads it.
 */
void readKoffi(String file) throws Exception
{
    boolean inVars;
    boolean foundNone;
    String temp="zzKoffi",line,flagged;
    FileInputStream ff;
    LimitedPrintStream kvars;
    BufferedReader rff;

    inVars=false;
    ff=new FileInputStream(file);
    // The variables are copied into a fixed temporary file named zzKoffi, which Koffi then loads.
    kvars=new LimitedPrintStream(temp);
    rff=new BufferedReader(new InputStreamReader(ff));

    foundNone=true;
    while(rff.ready())
    {
        line = rff.readLine();
        // The end check comes first, so the first end ... variables line stops copying and is not
        // copied itself; only the first variables block is loaded.
        if(line.trim().startsWith("end") && line.trim().endsWith("variables")) {
            break;
        }
        // inVars is tested before the read line sets it, so the read ... variables line itself is
        // not copied.
        if(inVars){
            if(line.startsWith("//"))
            {
				defaultActive = true;
                if(debug)System.out.println("..defaultActive turned on 5");
            } else if(line.startsWith("#")) {
                 // Flag lines in the variables block follow the same flag and default rules as
                 // template lines.
                 flagged = checkFlags(line.substring(1));
                 if(flagged!=null)kvars.ffln(flagged);
            } else {
                defaultActive = true;
                if(debug)System.out.println("..defaultActive turned on 6");
                kvars.ffln(line);
            }
        }
        if(line.trim().startsWith("read")&&line.trim().endsWith("variables"))
        {
            inVars=true;
            foundNone=false;
        }
    }
    kvars.close();
    // Without a variables block kof is left null.
    if(foundNone)
    {
        System.out.println("\n      ***  No Koffi variables found  ***\n");
        kof=null;
    }
    else kof=new Koffi(temp);
}

/**
 * Cuts at the first dot anywhere in the string, e.g. a.b.tpl gives a; a name without a dot is
 * returned whole.
 */
static String beforeDot(String file)
{
    int i;
    i=file.indexOf('.');
    if(i==-1)return file;
    return file.substring(0,i);
}

/**
 * Removes one leading dot, e.g. .csv gives csv; other strings are returned unchanged.
 */
static String afterDot(String file)
{
    if(file.startsWith("."))return file.substring(1);
    return file;
}

/**
 * A named counter for ## markers; current is the value the next matching reference will insert.
 */
private class Counter{
	String name;
	int current;
	private Counter(String s){name=new String(s); current=1;}
}

/**
 * Add a file to the end of the template file vector.
 *
 * When a template file has an #include statement then
 * this routine is expected to intrepret that statement and add the appropriate
 * lines to the vector being built.
 */
void addFile(Vector<String> v, String file) throws IOException
{
    int k;
    FileInputStream ffi;
    BufferedReader rff;
    boolean useIt,active;
    String s,marker,line;

	useIt=false;
	s=file;
    marker="";
	// A # in the argument splits it into a file name and a marker; with a marker, only lines after
	// a line starting with # plus the marker are added, up to but not including the next line
	// starting with #. Marker matching is by prefix, so marker a also opens a section headed #ab.
	k=file.indexOf('#');
	active=false;
	if(k>-1)
    {
        useIt=true;
        s=file.substring(0,k);
        marker=file.substring(k+1);
    }

    try
    {
        System.out.println(" INCLUDING file "+s);
        if(useIt)System.out.println("       marker is <"+marker+">");
        ffi=new FileInputStream(s);
        rff=new BufferedReader(new InputStreamReader(ffi));
        while(rff.ready())
        {
            line = rff.readLine();
            // Without a marker every line is added, including lines starting with #.
            if(useIt==false)v.add(line);
            if(useIt) 
            {
				if(active)
				{
					if(line.startsWith("#"))active=false;
					else v.add(line);
				}
				else if(line.startsWith("#"+marker))active=true;
				
            }
        }
    }
    catch(FileNotFoundException fn)
    {
        // A missing include file is reported and skipped, and processing goes on.
        System.out.println("ERROR: File "+file+" could not be included because not found");
    }
}


/**
 * Returns the position of the first space, comma or underscore at or after
 * position, or -1 if there is none.
 *
 * Find spaces, commas, etc. to distingush string names.
 */
int indexOfSpecial(String line, int position)
{
	int j,i;

	// 100000 is a sentinel above any expected position; if it survives, no delimiter was found and
	// -1 is returned. For "&&len_mm, x" from position 1 the underscore at 5 comes before the comma
	// at 8 and the space at 9, so 5 is returned.
	i=100000;
 	j=line.indexOf(' ',position);
 	if(j>-1&&j<i) i=j;
 	j=line.indexOf(',',position);
 	if(j>-1&&j<i) i=j;
 	j=line.indexOf('_',position);
 	if(j>-1&&j<i) i=j;
 	if(i>99999) i=-1;
 	return i;
}

/**
 * Read in and process flags for the temple file.
 */
String checkFlags(String line)
{
    int i;
    String s;

    if(debug)System.out.println(" checkFlag line <"+line+">");
    if(debug)System.out.println(" ..checking for default");
    // A default line is kept only while defaultActive is true, which plain, comment and include
    // lines set and a matched flag line clears; either way it sets defaultActive again. After
    // "#fast a" and "#default b", the flag fast keeps a and drops b, while without it a is dropped
    // and b is kept unless an earlier matched flag line left defaultActive false.
    s="default ";
    if(line.startsWith(s))
    {
        if(debug)System.out.println(" ..found it");
        if(defaultActive){defaultActive=true; return line.substring(s.length());}
        else{defaultActive=true; return null;}
    }
    else{if(debug)System.out.println(" ..Did not find it");}
    if(flags.size()>0)
    {
        for(i=0;i<flags.size();++i)
        {
            // A flag matches as a leading word followed by a space, and the first matching flag
            // wins; since flags are stored lower-cased, only lower-case flag words in the file can
            // match.
            s=flags.get(i)+" ";
            if(debug)System.out.println(" ..checking for flag <"+s+">");
            if(line.startsWith(s))
            {
                defaultActive=false;
                if(debug)System.out.println("..found it");
                if(debug)System.out.println("..defaultActive turned off");
                return line.substring(s.length());
            }
            else{if(debug)System.out.println(" ..Did not find it");}
        }
        if(debug)System.out.println(" ..No flags found");
    }
// Lines that name no given flag are dropped.
return null;
}

/**
 * Copies file and, recursively, each file named on a "#include " line in any case, into one
 * working file named after the first input plus xxx, and returns that name. The output stream is
 * static and opened on the first call only, so nested includes are written into the same file
 * where their include line stood.
 */
public static String expand(String file) throws Exception
{
	FileInputStream ff;
	BufferedReader rff;
    String line;
	if(expandedFile==null)
	{
		expandedFile=file+"xxx";
		expand = new LimitedPrintStream(expandedFile);	
	}

	
    ff=new FileInputStream(file);
    rff=new BufferedReader(new InputStreamReader(ff));

    while(rff.ready())
    {
        line = rff.readLine();
        // substring(9) skips "#include " with its space; the include line itself is not copied.
        if(line.toLowerCase().startsWith("#include "))expand(line.substring(9).trim());
		else
		{
			expand.ffln(line);
		}
   	}
	return expandedFile;
}

///Attributes=================================
    private Koffi kof;
    /**
     * Built in writeTemplateFiles from nDecimals and used by DoubletoString.
     */
    private DecimalFormat floatFormat,sciFormat;
	/**
	 * Whether a #default line is kept; see checkFlags.
	 */
	private boolean defaultActive = true;
	/**
	 * Template lines after include, flag and comment handling, each written as one output line per
	 * file.
	 */
	private Vector<String> templateFile=new Vector();
	/**
	 * The line being rewritten by the replace methods; set before each call.
	 */
	private String templateLine;
	private Vector<Counter> counters=new Vector();
    /**
     * Lower-cased command-line flags, filled by main before any instance is built.
     */
    private static Vector<String> flags=new Vector();
	/**
	 * With overwriteAll true, existing output files are overwritten without a prompt;
	 * neverOverwrite stops all later writing.
	 */
	private boolean overwrite=false,neverOverwrite=false,overwriteAll=true;
	private int nDecimals=5;
	private double largestFloat=10000.0,smallestFloat=0.01;
	/**
	 * Number of output files, set by writeTemplateFiles and used by writeCSV.
	 */
	private int nfiles=0;
    private boolean debug = false;
    /**
     * False when the last argument is variables; output files then copy template lines without
     * substitution.
     */
    private static boolean translatingVariables=true;

	/**
	 * Name of the expanded working file, set on the first expand call and shared by its recursive
	 * calls.
	 */
	static String expandedFile;
	static LimitedPrintStream expand;
}
