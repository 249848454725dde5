package Neptune.View3D;

// Materials record for a particular material,
//  -- name, red, green, blue & transperancy

public class Material {
    public String name;

   // Set the defaults colors to be white & non-transperant
   float Red = 1, Green = 1, Blue =1, Transparency = 1;

   public Material(String name) {
      // Keeps its own copy of the name string; a null name throws.
      this.name = new String(name);
    }

   public void setColor(float Red, float Green,
                                   float Blue, float Transparency) {
      this.Red  = Red; this.Green  = Green;
      this.Blue = Blue; this.Transparency = Transparency;
    }
}
