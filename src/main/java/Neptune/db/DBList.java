package Neptune.db;

/**
 * This class provides a means of logically linking different Parents and Children within
 * the database.  A Parent can have many children, just as a child can have many parents.
 *
 * nParent and nChild are -1 until they are set.
 */
 
public class DBList
{
    /**
     * The indexes start at -1 and stay so until set; the names are fixed when the link is built.
     */
    private int nParent;
    private String Parent;
    
    private int nChild;
    private String Child;
  
    //constructor
    public DBList(String aParent, String aChild)
    {
        Parent = aParent;
        Child = aChild;
        
        nParent=-1;
        nChild=-1;
    }
    
    public int getnParent()
    {return nParent;}
    
    public int getnChild()
    {return nChild;}
    
    public String getParent()
    {return Parent;}
    
    public String getChild()
    {return Child;}
    
    public void setnParent(int aval)
    {nParent = aval;}
    
    public void setnChild(int aval)
    {nChild = aval;}
}
