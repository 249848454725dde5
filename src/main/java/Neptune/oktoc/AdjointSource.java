/*
 * Keeps adjoint source entries in a static list that grows as needed, each entry tying a cell and
 * energy group to a weight, fisw and radius. add appends an entry, printAll reports every entry,
 * and clear empties the list so it can be refilled.
 */
package Neptune.oktoc;

public class AdjointSource{
  
  public static AdjointSource[] list=new AdjointSource[1000];
  static int length=0;
  
  public Cell cell;
  public int group;
  public double weight;
  public double fisw;
  public double radius;
  
  public AdjointSource(Cell cell, int group, double weight, double fisw, double radius){
    this.cell=cell;
    this.group=group;
    this.weight=weight;
    this.fisw=fisw;
    this.radius=radius;
  }
  
  /**
   * Appends this entry and doubles the backing array when it is full, so with the initial 1000
   * slots the 1001st add grows it to 2000.
   */
  public void add(){
    if (length==list.length){
      AdjointSource[] newList=new AdjointSource[length*2];
      for (int i=0; i<length; i++) newList[i]=list[i];
      list=newList;
      System.out.println("\n  Extended AdjointSource to "+length*2);
    }
    list[length++]=this;
  }
  
  public static void printAll(){
    System.out.println(" Printing all AdjointSources");
    for (int i=0; i<length; i++){
      AdjointSource as=list[i];
      System.out.println(" Cell "+as.cell.number
      +", group "+as.group
      +",wt "+as.weight
      +", fisw "+as.fisw);
    }
  }
  
  /**
   * Resets only the count, so the next adds overwrite the old slots.
   */
  public static void clear(){
    length=0;
  }
}
