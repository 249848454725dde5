/*
 * Prints, for each line of the named text file whose second whitespace-separated token is "rpp" in
 * any letter case, that token followed by the next six tokens parsed as integers. Before reading,
 * it builds a Koffi from "key" and reads its "answers" integers.
 */
package Neptune.io;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.StringTokenizer;

public class Check {

    public String fileName;
    BufferedReader br;

    public static void main(String[] args) {
        try {
            new Check(args[0]);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public Check(String name) throws Exception {
        Koffi koffi = new Koffi("key");
        int[] kkkk = koffi.readInts("answers");
        fileName = name;
        FileInputStream fis = new FileInputStream(fileName);
        br = new BufferedReader(new InputStreamReader(fis));

        //--- read the input file until EOF
        while (br.ready()) {
            String line = br.readLine();
            StringTokenizer st = new StringTokenizer(line);
            if (st.hasMoreTokens()) {
                String first = st.nextToken();
                if (st.hasMoreTokens()) {
                    String second = st.nextToken();
                    // A matching line must carry at least six more integer tokens; fewer throws
                    // NoSuchElementException and a non-integer throws NumberFormatException, both
                    // ending the constructor and reaching main's catch.
                    if (second.toLowerCase().compareTo("rpp") == 0) {
                        System.out.print(second + " ");
                        int[] nu = new int[6];
                        for (int i = 0; i < 6; i++) {
                            nu[i] = Integer.parseInt(st.nextToken());
                            System.out.print(nu[i] + " ");
                        }
                        System.out.println("");
                    }
                }
            }
        }
    }
}
