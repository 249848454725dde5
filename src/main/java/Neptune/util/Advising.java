/*
 * Reads a text advising record line by line, splits each line on whitespace, and writes a summary
 * of name, program, semester headings and courses to Advising.out, echoing lines, tokens and
 * findings to the console. Keyword lines switch the mode among transfer, institution and future
 * courses, which decides how later course rows are split into fields. A Subject Course heading
 * starts a course block that a line counter walks: a row with an all-caps department begins a
 * course, the line after it gives the hours, and the course is then printed. The constructor does
 * all the work and closes both streams.
 */
package Neptune.util;

import Neptune.io.LimitedPrintStream;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.StringTokenizer;

/**
 *  A class to read an advising record and write a summary of it
 *  to the file Advising.out
 *
 */

public class Advising {

    LimitedPrintStream screen = new LimitedPrintStream(System.out);
    LimitedPrintStream out;
    StringTokenizer st;
    String[] tokens;
    String name, college, program, semester, institution, catalog;
    Course currentCourse;
    boolean readingCourse = false;
    /**
     * Position within the current course's lines, stepped once per line of a course block.
     */
    int courseCount;

    /**
     * Starts as TRANSFER, so course rows before any mode line are read as transfer credit.
     */
    int mode = TRANSFER;
    /**
     * AP shares the value 2 with FUTURE.
     */
    final static int TRANSFER = 0, UT = 1, FUTURE = 2, AP = 2;

    /**
     * Reads the advising record named by the first argument.
     */

    public static void main(String argv[])
        throws FileNotFoundException, IOException
    {
        try{
            if(argv.length == 0){
                System.out.println(" No argument given.");
                return;
            }
            FileInputStream fis;
            DataInputStream dis;
            fis = new FileInputStream(argv[0]);
            dis = new DataInputStream(fis);

            // All reading and writing happens in the constructor.
            new Advising(dis);
        }
        catch(Exception e){
            e.printStackTrace(System.out);
        }
    }

    public Advising(DataInputStream dis)
        throws Exception
    {
        out = new LimitedPrintStream("Advising.out");
        String streamLine = dis.readLine();
        while(streamLine != null){
            st = new StringTokenizer(streamLine);
            tokens = new String[st.countTokens()];
            screen.ffln(streamLine);
            for(int i = 0;i < tokens.length;i++){
                tokens[i] = st.nextToken();
                screen.ffln("   Token @ii == @a ", i, tokens[i]);
            }
            // Every test below is applied to every line, including lines inside a course block.
            if(tokens.length > 2 && tokens[0].compareTo("Information") == 0 &&
                    tokens[1].compareTo("for") == 0){
                name = concat(2);
                screen.ffln(">>> Name is @s ", name);
                out.ffln("Name: @s ", name);
            }
            if(tokens.length > 1 && tokens[0].compareTo("College:") == 0){
                college = concat(1);
                screen.ffln(">>> College is @s ", college);
            }
            if(tokens.length > 1 && tokens[0].compareTo("Program:") == 0){
                program = concat(1);
                screen.ffln(">>> Program is @s ", program);
                out.ffln("Program: @s ", program);
            }
            if(tokens.length > 2 && tokens[0].compareTo("TRANSFER") == 0 &&
                    tokens[1].compareTo("CREDIT") == 0){
                mode = TRANSFER;
                screen.ffln(">>> Mode set to TRANSFER ");
            }
            if(tokens.length > 2 && (tokens[0].compareTo("Fall") == 0 ||
                                     tokens[0].compareTo("Summer") == 0 ||
                                     tokens[0].compareTo("Spring") == 0)){
                // The first two tokens form the semester and the rest the institution; the
                // transfer heading is written only in TRANSFER mode.
                semester = concat(0, 1);
                screen.ff(">>> @sss ", semester);
                institution = concat(2);
                if(mode == TRANSFER) out.ff("\n*** TRANSFER from @sss ", institution);
                out.ffln(" @sss ", semester);
                screen.ffln(" at @sss ", institution);
            }
            if(tokens.length > 2 && tokens[0].compareTo("INSTITUTION") == 0 &&
                    tokens[1].compareTo("CREDIT") == 0){
                mode = UT;
                screen.ffln(">>> Mode set to UT ");
            }
            if(tokens.length > 2 && tokens[0].compareTo("COURSES") == 0 &&
                    tokens[1].compareTo("IN") == 0){
                mode = FUTURE;
                screen.ffln(">>> Mode set to FUTURE ");
            }
            if(tokens.length > 1 && tokens[0].compareTo("Term:") == 0){
                // Two tokens give the term as is; otherwise tokens 1 and 3 are joined without a
                // space and token 2 is left out.
                if(tokens.length == 2) semester = tokens[1];
                else semester = tokens[1] + tokens[3];
                screen.ffln(">>> Semester is @s ", semester);
                out.ffln("\n*** UT Semester: @s ", semester);
                // Only the first Term line sets the catalog.
                if(catalog == null) catalog = getCatalog(semester);
            }
            if(tokens.length > 2 && tokens[0].compareTo("Subject") == 0 &&
                    tokens[1].compareTo("Course") == 0){
                courseCount = 0;
                readingCourse = true;
                screen.ffln(">>> Reading course");
            }
            else if(readingCourse){
                // A course starts only on a line whose first token is all capitals; anything else,
                // an empty line included, ends the block.
                if(courseCount == 0){
                    screen.ffln(">>> token count is @i ", tokens.length);
                    if(tokens.length == 0 || !allCaps(tokens[0])){
                        readingCourse = false;
                    }
                    else {
                        currentCourse = new Course();
                        currentCourse.department = tokens[0];
                        currentCourse.number = tokens[1];
                        // UT rows hold department, number, level, title, then grade last: tokens M
                        // 408C UG CALCULUS I B give level UG, grade B and title CALCULUS I.
                        if(mode == UT){
                            currentCourse.grade = tokens[tokens.length - 1];
                            currentCourse.level = tokens[2];
                            currentCourse.title = concat(3, tokens.length - 2);
                        }
                        else if(mode == TRANSFER){
                            // Transfer rows have no level column, so level is fixed at UG and the
                            // title starts at token 2.
                            currentCourse.grade = tokens[tokens.length - 1];
                            currentCourse.level = "UG";
                            currentCourse.title = concat(2, tokens.length - 2);
                        }
                        else {
                            // Future rows have no grade, so the title runs to the last token.
                            currentCourse.grade = "-";
                            currentCourse.level = tokens[2];
                            currentCourse.title = concat(3, tokens.length - 1);
                        }
                        // Raised to 2 by the increment below, so the very next line is the one
                        // read for hours.
                        courseCount = 1;
                    }
                }
                if(courseCount == 2){
                    // On an Advanced line the earlier grade moves into the title, the grade
                    // becomes AP plus this line's last token, and one more line is read whose
                    // first token gives the hours.
                    if(tokens[0].compareTo("Advanced") == 0){
                        currentCourse.title += (" " + currentCourse.grade);
                        currentCourse.grade = "AP" + tokens[tokens.length-1];
                        streamLine = dis.readLine();
                        st = new StringTokenizer(streamLine);
                        tokens = new String[st.countTokens()];
                        screen.ffln(streamLine);
                        for(int i=0;i<tokens.length;i++){
                            tokens[i] = st.nextToken();
                            screen.ffln("   Token @ii == @a ", i, tokens[i]);
                        }
                    }
                    // The hours token is parsed as a double and truncated, so 3.0 gives 3.
                    currentCourse.hours = (int)Double.parseDouble(tokens[0]);
                    currentCourse.print();
                }
                courseCount++;
                screen.ffln(">>> Course count is now " + courseCount);
                // After the hours line, lines at counts 3 to 6 are skipped and the count then
                // returns to 0, so a course spans its row, the hours row and four more before the
                // next course row.
                if(courseCount == 7){
                    courseCount = 0;
                }
            }
            streamLine = dis.readLine();
        }
        // The catalog year is written once, after the whole record.
        out.ffln("\n\n  Catalog: @s ", catalog);
        dis.close();
        out.close();
    }

    /**
     * Joins tokens from start to the end of the line with one space between them.
     */
    String concat(int start){
        StringBuffer sb = new StringBuffer();
        for(int i=start;i<tokens.length;i++){
            sb.append(tokens[i]);
            if(!(i == (tokens.length-1))) sb.append(" ");
        }
        return sb.toString();
    }

    /**
     * Joins tokens start through end inclusive; a space follows each token except the line's last,
     * so a range ending earlier keeps a trailing space.
     */
    String concat(int start, int end){
        StringBuffer sb = new StringBuffer();
        for(int i=start;i<(end+1);i++){
            sb.append(tokens[i]);
            if(!(i == (tokens.length-1))) sb.append(" ");
        }
        return sb.toString();
    }

    /**
     * One course row; print writes its summary line to Advising.out and echoes it to the screen.
     */
    class Course {
        String department;
        String    number, level, grade, title;
        int hours;

        void print(){
            screen.ffln("\n>>> Course @s @s: @s ", department, number, title);
            out.ffln(" @ssss @sss (@i) Grade: @sss Title: @s ", department, number, hours,
                     grade, title);
            screen.ffln(">>>      Grade: @s ", grade);
        }

    }

    /**
     * True only if every char is A to Z, so digits, lower case and punctuation fail while an empty
     * string passes.
     */
    boolean allCaps(String s){
        int len = s.length();
        for(int i=0;i<len;i++){
            char ch = s.charAt(i);
            if(ch < 'A' || ch > 'Z') return false;
        }
        return true;
    }
    
    /**
     * Takes the year from the last four characters; a semester ending in year Y gives Y for Fall
     * and Y minus 1 for any other season.
     */
    String getCatalog(String sem){
        int year = Integer.parseInt(sem.substring(sem.length()-4, sem.length()));
        if(!sem.startsWith("Fall")) year--;
        return new String("" + year);
    }
}
