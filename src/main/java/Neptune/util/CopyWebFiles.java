/*
 * Downloads a list of files from a web site named in a Koffi input file given as the first
 * argument: each name in the files entry is appended to the website entry after a slash and saved
 * under that same name in the working directory.
 */
package Neptune.util;

import Neptune.io.Koffi;

import java.io.InputStream;
import java.net.URI;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Paths;

public class CopyWebFiles 
{
    static Koffi koffi;
    
    public static void main(String [] args) throws Exception
    {
        try
        {
            koffi = new Koffi(args[0]);
            String site = koffi.readString("website");
            System.out.println(" website is " + site);
            String [] fileNames = koffi.readStrings("files");
            for (int i=0; i<fileNames.length; i++)
            {
                try
                {
                    String url = site + "/" + fileNames[i];
                    System.out.println(".." + url);
                    // Files.copy refuses to overwrite, so an existing local file raises
                    // FileAlreadyExistsException and is passed over; any other failure leaves the
                    // loop through the outer handler and ends the remaining downloads.
                    download(url,fileNames[i]);
                }
                catch (FileAlreadyExistsException e)
                {
                    // Skip files that already exist locally
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace(System.out);
        }
    }
    public static void download(String urlF, String fileName) throws Exception
    {
        try (InputStream in = URI.create(urlF).toURL().openStream())
        {
            Files.copy(in, Paths.get(fileName));
        }
    }
}
