package Neptune.io;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStreamReader;

/*
   Opens a file for reading.

   InputFile m = new InputFile("file.name");

   the constructor creates a FileInputStream fis and a 
   new BufferedReader br.

   method/field            action
   ------------            ------

   fileName                field containing the filename
*/
public class InputFile{
/**
 * Kept so callers can report which file the reader was opened on.
 */
public String fileName;
BufferedReader br;

/**
 * Throws at once if the file cannot be opened; the reader is left for other code in the package to
 * use.
 */
public InputFile(String name) throws FileNotFoundException{
    fileName = name;
    FileInputStream fis = new FileInputStream(fileName);
    br = new BufferedReader(new InputStreamReader(fis));
}
}
