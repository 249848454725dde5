package Neptune.oktoc;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;

public class Record  {
	
	BufferedOutputStream out;



public static void main(String[] args) throws Exception {
	new Record();
}

public Record(){
	try {
		out = new BufferedOutputStream( new FileOutputStream("record.out"), 10000);
	} catch( Exception e )
	{System.out.println(e.toString()); 
	 e.printStackTrace();}

}
void flush() throws Exception {
	out.flush();
}

void writeGeneration() throws Exception{
	out.write(1);
}

void writeHistory() throws Exception{
	out.write(2);
}

/**
 * The track length is scaled by 1e3 before the cast, and only its low 8 bits are written, as with
 * every write(int) here.
 */
void writeTrack(int g, int reg, double track) throws Exception {
	
	out.write(3);
	out.write(reg);
	out.write(g);
	out.write((int)(track*1e3));
	
}

void writeFission(int g, int reg, double fission) throws Exception {
	
	out.write(4);
	out.write(reg);
	out.write(g);
	// The fission value is scaled by 1e6 and then cut down to its low byte.
	out.write((int)(fission*1e6));
	
}
void writeFissionSite(int g, int reg, double fission) throws Exception {
	
	out.write(5);
	out.write(reg);
	out.write(g);
	out.write((int)(fission*1e6));
	
}
void writeScatterEnergy(int g, int reg, int newGroup,double scatEnergy) throws Exception {
	
	out.write(6);
	out.write(newGroup);
	out.write(g);
	out.write(reg);
	out.write((int)(scatEnergy*1e6));
	
}
void writeScatterAngle(int g, int reg, int newGroup, int comp ,double angle ) throws Exception {
	
	// Tag 6 is also used by writeScatterEnergy, so the two kinds of record can only be told apart
	// by their length.
	out.write(6);
	out.write(comp);
	out.write(g);
	out.write(reg);
	out.write(newGroup);
	out.write((int)(angle*1e6));
	
}
 
}
