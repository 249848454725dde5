/*
 * Exception whose message starts as the constructor text and grows through add, each call
 * appending a newline and the new text; toString returns the whole accumulated message.
 */
package Neptune.io;

import java.util.Vector;

public class NeptuneException extends Exception  {

    StringBuffer message;
    Vector<String> variables = new Vector<String>();

    NeptuneException(String name) {
        super(name);
        message = new StringBuffer(this.getMessage());
    }

    public String toString() {
	  return message.toString();
    }

    public static void main(String[] args) {
        NeptuneException foo = new NeptuneException("test");
    }

    public void add(String msg){
	message.append("\n"+msg);
    } 
}
