package Neptune.oktoc;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;

public class Record  {
	
	DataOutputStream out;



public static void main(String[] args) throws Exception {
	new Record();
}

public Record(){
	try {
		out = new DataOutputStream(new BufferedOutputStream( new FileOutputStream("record.out"), 10000));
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
 * The track length is scaled by 1e3 before the cast and written as a whole 4-byte int; tags,
 * regions and groups are single bytes.
 */
void writeTrack(int g, int reg, double track) throws Exception {
	
	out.write(3);
	out.write(reg);
	out.write(g);
	out.writeInt((int)(track*1e3));
	
}

void writeFission(int g, int reg, double fission) throws Exception {
	
	out.write(4);
	out.write(reg);
	out.write(g);
	// The fission value is scaled by 1e6 and written as a 4-byte int.
	out.writeInt((int)(fission*1e6));
	
}
void writeFissionSite(int g, int reg, double fission) throws Exception {
	
	out.write(5);
	out.write(reg);
	out.write(g);
	out.writeInt((int)(fission*1e6));
	
}
void writeScatterEnergy(int g, int reg, int newGroup,double scatEnergy) throws Exception {
	
	out.write(6);
	out.write(newGroup);
	out.write(g);
	out.write(reg);
	out.writeInt((int)(scatEnergy*1e6));
	
}
void writeScatterAngle(int g, int reg, int newGroup, int comp ,double angle ) throws Exception {
	
	// Tag 6 is also used by writeScatterEnergy, so the two kinds of record can only be told apart
	// by their length.
	out.write(6);
	out.write(comp);
	out.write(g);
	out.write(reg);
	out.write(newGroup);
	out.writeInt((int)(angle*1e6));
	
}
 
}
