package Neptune.db;

import java.io.IOException;
import java.util.Vector;

/**
 * The database the editor works on: the records of one RCH file, read and written by DBhtml,
 * and the name of the file it is saved to.
 */
class DB extends DBhtml
{
        private String name;

        public DB(String filename) throws IOException
        {
                super(filename);
                name = filename;
        }

        /**
         * Returns the inherited Record vector itself, so changes reach the database.
         */
        public Vector getRecord()
        {
                return Record;
        }

        public String getName()
        {
                return name;
        }

        /**
         * Changes only the name the database is saved to; the loaded records are kept.
         */
        public void setName(String n)
        {
                name = n;
        }
}
