package demo;

// A small class to tidy and document.
public class Box {
    // volume of the box
    public double volume(double w, double h, double d) {
        double area = w*h;
        // Width times height gives the base area; times depth, the volume.
        double v = area*d;
        return v;
    }
	public void print(String label) {
		System.out.println(label);
	}
}
