/*
 * Runs a vocabulary drill from a text file. main reads each non-blank line into the parallel
 * spanish and english vectors, then loops on commands typed into a Swing input dialog until "q".
 * The static fields shared by all methods hold the listed window (startCurrent to endCurrent,
 * normally ten items), the range under test (testStart to testEnd) and one used flag per item.
 * Navigation commands move the window and call printCurrent. Test commands call test, which asks
 * items at random and relies on findUnanswered to turn a random rank into an item not yet marked.
 * collapse joins accent sequences while the file is read.
 */
package Neptune.util;

import Neptune.io.LimitedPrintStream;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.Vector;

import javax.swing.JOptionPane;

public class Tester
  {
	static LimitedPrintStream out = new LimitedPrintStream(System.out);
	/**
	 * startCurrent and endCurrent bound the listed window as a half-open index range, so 0 and 10
	 * cover the first ten items. startTotal is the start set by the "#" command, and the "c"
	 * command tests from there.
	 */
	static int startTotal = 0, startCurrent = 0, endCurrent = 10;
	/**
	 * These form the half-open index range covered by the running test. test sets them, and
	 * findUnanswered reads them.
	 */
	static int testStart, testEnd;
	
	/**
	 * This maps window positions to item indices for printCurrent. It is filled from
	 * RandomOrder.sequential over the item count once loading is done.
	 */
	static int[] order;
	static int[] testOrder;
	/**
	 * There is one flag per item. A flag is set when that item gets an empty reply during a test,
	 * and test clears all flags when it starts.
	 */
	static boolean[] used;
	/**
	 * When this is true, printCurrent hides the english column. "s" toggles it and "n" clears it.
	 */
	static boolean firstOnly = false;
	
	/**
	 * The vectors are parallel: index i in each holds the two fields of the same input line.
	 */
	static Vector<String> spanish = new Vector<String>(); 
	static Vector<String> english = new Vector<String>();
  
  public static void main(String[] args)
  {
   try
    {
      // args[0] is the vocabulary file. With no argument this throws, and the catch at the end of
      // main prints the trace.
      FileReader fileReader = new FileReader(args[0]);
      BufferedReader bufferedReader = new BufferedReader(fileReader);
      
      int i = 0;
      
      // ready() stops at the first point the reader has nothing buffered. Blank lines are skipped;
      // every other line must hold at least two fields, or the charAt scans below run past the end
      // and throw.
      while (bufferedReader.ready() == true)
      {
        String line = bufferedReader.readLine();    
        if (line.trim().length() == 0)
          continue;
        
        // Get the first field (spanish)
          // Scan past spaces
        int begin = 0;
        int end;
        // The first field is one word, and the second is the rest of the line, spaces included.
        // For "  casa   house", begin is 2, end is 6 and second is 9, giving "casa" and "house".
        // For "ir a go", the fields are "ir" and "a go".
        while (line.charAt(begin) == ' ')
          begin++;
        
          // Scan past non-spaces
        end = begin + 1;
        while (line.charAt(end) != ' ')
          end++;
      
        // Get the second field (english)
          // Scan past spaces
        int second = end + 1;
        while (line.charAt(second) == ' ')
          second++;
            
        spanish.add(collapse(line.substring(begin, end)));
        english.add(collapse(line.substring(second)));
     
        i++;
      }
      
      order = RandomOrder.sequential(spanish.size());
      used = new boolean[spanish.size()];
      // Clips the first window so it fits a list of fewer than ten items.
      if (endCurrent > spanish.size())
        endCurrent = spanish.size();
      
      // cmd starts as "help", so the menu is shown before the first dialog. Cancelling a dialog
      // returns null, and the next compareTo then throws, which ends main through the catch below.
      String cmd = "help";
      while (cmd.compareTo("q") != 0)
        {
    	  printMenu();
    	  cmd = JOptionPane.showInputDialog(null, "Command?");
    	  
    	  if (cmd.compareTo("l") == 0)
    	    printCurrent();
    	  
    	  // "#n" starts the window at item n, counted from 1. For example, "#21" gives
    	  // startCurrent 20, startTotal 20 and endCurrent 30, clipped to the list size. Text after
    	  // "#" that is not a number throws NumberFormatException and ends the program.
    	  if (cmd.startsWith("#"))
            {
              startCurrent = Integer.parseInt(cmd.substring(1)) - 1;
              startTotal = startCurrent;
              endCurrent = startCurrent + 10;
              if (endCurrent > spanish.size())
                endCurrent = spanish.size();
            }
    	  
    	  if (cmd.compareTo("a") == 0)
            test(0, spanish.size());
    	  
    	  // Tests from startTotal to the end of the current window. After "#21" and two "n"
    	  // commands, startTotal is 20 and endCurrent is 50, so 30 items are tested.
    	  if (cmd.compareTo("c") == 0)
            test(startTotal, endCurrent - startTotal);
          
    	  if (cmd.compareTo("s") == 0)
            {
              firstOnly = firstOnly == false;
              printCurrent();
            }
    	  
    	  if (cmd.compareTo("t") == 0)
            test(startCurrent, endCurrent - startCurrent);
          
    	  // "f a b" sets the window to items a through b, counted from 1 and inclusive. For "f 3
    	  // 8", begin is 2, end is 3 and b is 4, giving startCurrent 2 and endCurrent 8. Both
    	  // numbers must be present and separated by spaces, or charAt runs past the end and
    	  // throws. The second number is not clipped to the list size.
    	  if (cmd.startsWith("f"))
            {
              int b;
              int begin = 1;
              while (cmd.charAt(begin) == ' ')
                begin++;
              
              int end = begin;
              while (cmd.charAt(end) != ' ')
                end++;
              
              b = end;
              while (cmd.charAt(b) == ' ')
                b++;
              
              startCurrent = Integer.parseInt(cmd.substring(begin, end)) - 1;
              endCurrent = Integer.parseInt(cmd.substring(b));
              
              printCurrent();
            }
    	  
    	  
    	  if (cmd.compareTo("n") == 0)
            {
              firstOnly = false;
              
              // The window advances only while more than ten items lie past its start. With 25
              // items, starts go 0, 10, 20 (ending at 25), and further "n" commands stay at 20.
              if (startCurrent < spanish.size() - 10)
                {
                  startCurrent += 10;
                  endCurrent = startCurrent + 10;
                  if (endCurrent > spanish.size())
                    endCurrent = spanish.size();
                }
              printCurrent();
            }
    	  
    	  if (cmd.compareTo("p") == 0)
            {
              // Moves back ten items, stopping at the first item.
              startCurrent -= 10;
              if (startCurrent < 0)
                startCurrent = 0;
              
              // endCurrent stops at the end of the list, which may hold fewer than 10 items.
              endCurrent = startCurrent + 10;
              if (endCurrent > spanish.size())
                endCurrent = spanish.size();
              
              printCurrent();
            }

    	  if (cmd.compareTo("r") == 0)
            {
    		  // Swaps the two columns, so prompts and listings then show the english side first.
    		  // order is unchanged, and a second "r" restores the original layout.
    		  reverse();
              
              printCurrent();
            }
    	  
        }  // End of command loop
        
      
    }
    catch (Exception exception)
    {
      // Any exception from parsing, dialogs or findUnanswered ends main here after the trace is
      // printed.
      exception.printStackTrace(System.out);
    }

  }

  
 
    /**
     * Tests the items in the half-open range from action to action+count. Each round shows one
     * unmarked item's first column, waits, shows its second column and waits again. An empty reply
     * marks the item; any other reply keeps it in the pool. The loop ends when every item in the
     * range is marked. Items are read from spanish by index directly, not through order.
     */
    static void test(int action, int count) throws Exception
    {
      for (int i = 0; i < used.length; i++)
        used[i] = false;
      
      testStart = action;
      testEnd = testStart + count;
      
      // The blank lines push the previous listing off the screen before testing starts.
      for (int i2 = 0; i2 < 100; i2++)
  		  out.ffln(" ");
      
      int remaining = count, counter = 0;
      boolean answered;
      int previousQuestion = 0;

      while (remaining > 0)
  	    {
          // Pick one of the remaining items at random
    	    counter++;
  	    	// This is a random rank among the items still unmarked. With remaining at 4, n is 0 to
  	    	// 3.
  	    	int n = (int)(Math.random() * remaining);
  	    	if (n == remaining)
  	    	  n--;
  	    	
  	    	n = findUnanswered(n);
            
            out.ffln("@s ?", spanish.elementAt(n));
            
            // Cancelling returns to the menu. A "b" reply unmarks the item asked in the previous
            // round, returning it to the pool if it was marked, and then asks the current item
            // again. previousQuestion starts at 0, so "b" in the first round acts on item index 0.
            String response = JOptionPane.showInputDialog(null, "Press any key");
            if (response == null)
              return;
            if (response.compareTo("b") == 0)
              {
                if (used[previousQuestion] == true)
                  remaining++;
                used[previousQuestion] = false;
                
                out.ffln("@s ?", spanish.elementAt(n));
                response = JOptionPane.showInputDialog(null, "Press any key");
              }
            
            // A reply that is not empty and not a command keeps the item in the pool, so it is
            // asked again in a later round.
            answered = true;
            
            out.ffln("    @s ", english.elementAt(n));
            response = JOptionPane.showInputDialog(null, "Press any key");
            if (response == null)
              return;
            
            if (response.compareTo("") == 0)
              answered = false;
            
            // Check for special commands    	    	
    	    if (response.compareTo("q") == 0)
              System.exit(0);
            
    	    if (response.compareTo("xx") == 0)
              return;
            
            // An empty reply marks the item as known
            if (answered == false)
              {
      	        used[n] = true;
                remaining--;
              }
            
            // Print grade so far
            double grade = (double)(testEnd - testStart - remaining) /
                           (double)counter * 100;
            
            if (remaining == 0)
              out.ffln(
                "                           Final grade is @ff.f % \n", grade);
            else
              out.ffln(
                "         @iii                     Grade is @ff.f % \n", 
                remaining, grade);
    	    
            // This is kept for a "b" reply in the next round.
            previousQuestion = n;
  	    }
  
    }
  
    
    /**
     * Walks from testStart to testEnd counting only unmarked items, and returns the index of the
     * unmarked item whose 0-based rank equals chosen. With testStart at 0 and used as [T,F,T,F],
     * chosen 1 returns 3. If fewer unmarked items exist, it throws, and the exception passes up
     * through test to main.
     */
    static int findUnanswered(int chosen) throws Exception
    {
      int count = 0;
      
      for (int i = testStart; i < testEnd; i++)
    	{
          if (used[i] == true)
          	{
            }
        
          if (used[i] == false)
	    	{
	    	  if (count == chosen)
	    	    return i;
	    	  else
	    	    count++;
	    	}
    	}
      
      throw new Exception(
        " ERROR: You asked for untested item number " + chosen + 
        ", but we" + " got to the end of the test sequence with only " + 
        (count - 1)+ " untested.");
    }
    
    static void printCurrent()
    {
      // Each row's label counts up from startCurrent+1 in order, but its words come from the
      // shuffled offset. So a label shows the row position, not which item it is.
      int[] randomOrder = RandomOrder.random(endCurrent - startCurrent);
      for (int i2 = 0; i2 < 100; i2++)
        out.ffln(" ");
      out.ffln("\n");
        
      for (int i = 0; i < endCurrent - startCurrent; i++)
        {
          int position = startCurrent + randomOrder[i];
          out.ff(" @ii @ssssssssssssssssssss ", 
           startCurrent + i + 1, spanish.elementAt(order[position]));
          
          if (firstOnly == false)
            out.ffln(" ==> " + english.elementAt(order[position]));
          else
            out.ffln(" ");
        }
    }

    static void reverse()
    {
      for (int i = 0; i < spanish.size(); i++)
  	  {
        String temp = spanish.elementAt(i);
        spanish.set(i, english.elementAt(i));
        english.set(i, temp);
  	  }
    }
    
    /**
     * Replaces a letter followed by "~" or "'" with one character. It removes the letter already
     * appended and appends the replacement instead. For "nin~o", "n", "i" and "n" are appended,
     * then "~" removes the last "n" and adds the replacement, and the result is four characters
     * long. A "~" or "'" after any other letter is kept. A "~" or "'" in the first position reads
     * index -1 and throws.
     */
    static String collapse(String inString)
    {
      StringBuffer outString = new StringBuffer();
      for (int i = 0; i < inString.length(); i++)
        {
          char c = inString.charAt(i);
          
          // These are for replacing special characters
          if (c == '~')
            {
              if (inString.charAt(i - 1) == 'n')
                {
                  outString.deleteCharAt(outString.length() - 1);
                  c = '\u00a4';  // n~ lowercase
                }
              else if (inString.charAt(i - 1) == 'N')
                {
                  outString.deleteCharAt(outString.length() - 1);
                  c = '\u00a5';  // N~ uppercase
                }
            }
          
          if (c == '\'')
            {
              if (inString.charAt(i - 1) == 'a')
                {
                  outString.deleteCharAt(outString.length() - 1);
                  c = '\u00a0';  // a' 
                }
              else if (inString.charAt(i - 1) == 'i')
                {
                  outString.deleteCharAt(outString.length() - 1);
                  c = '\u00a1';  // i' 
                }
              else if (inString.charAt(i - 1) == 'o')
                {
                  outString.deleteCharAt(outString.length() - 1);
                  c = '\u00a2';  // o' 
                }
              else if (inString.charAt(i - 1) == 'u')
                {
                  outString.deleteCharAt(outString.length() - 1);
                  c = '\u00a3';  // u' 
                }
            }
          
          outString.append(c);
        }
      
      return outString.toString();
    }

    /**
     * Expands each character made by collapse back into its letter and mark, then lowercases the
     * whole result.
     */
    static String uncollapse(String inString)
    {
      StringBuffer outString = new StringBuffer();
      
      for (int i = 0; i < inString.length(); i++)
        {
          char c = inString.charAt(i);
          
          if (c == '\u00a4')
            {
              outString.append('n');
              outString.append('~');
            }
          else if (c == '\u00a5')
            {
              outString.append('N');
              outString.append('~');
            }
          else if (c == '\u00a0')
            {
              outString.append('a');
              outString.append('\'');
            }
          else if (c == '\u00a1')
            {
              outString.append('i');
              outString.append('\'');
            }
          else if (c == '\u00a2')
            {
              outString.append('o');
              outString.append('\'');
            }
          else if (c == '\u00a3')
            {
              outString.append('u');
              outString.append('\'');
            }
          else
            outString.append(c);
        }
      
      return outString.toString().toLowerCase();      
    }    
  
    static void printMenu()
    {
      out.ffln("\n        What do you want to do?");
      out.ffln("        a Test all");
      out.ffln("        c Test from beginning");
      out.ffln("        l Learn current set of 10");
      out.ffln("        n Go to next set of 10");
      out.ffln("        p Go to previous set of 10");
      out.ffln("        q Quit");
      out.ffln("        r Reverse");
      out.ffln("        s Single column only");
      out.ffln("        t Test current set of 10");
      // Both "f" numbers and the "#" number count items from 1.
      out.ffln("    f # # Set current from first to second number");
      out.ffln("  #number Start at line number");
    }
  }
