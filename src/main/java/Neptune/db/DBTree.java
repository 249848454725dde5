package Neptune.db;

/**
 * One node of the class-inheritance tree that DBRecord.CreateTree builds in depth-first order:
 * the index of the class in the record's entries, its name and its depth (0 for a root class).
 */
public class DBTree
{
    private int number;
    private String name;
    private int level;

    //constructor
    public DBTree(int aNumber, String aName, int aLevel)
    {
        number = aNumber;
        name = aName;
        level = aLevel;
    }

    public int getNumber()
    {return number;}

    public String getName()
    {return name;}

    public int getLevel()
    {return level;}
}
