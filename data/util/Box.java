package demo;

// A small class to tidy and document.
public class Box {
// volume of the box
public double volume(double w, double h, double d) {
return w*h*d;
}
	public void print(String label) {
		System.out.println(label);
	}
}
