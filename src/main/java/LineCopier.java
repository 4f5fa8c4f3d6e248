import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;

/** ** ** ** ** ** ** ** ** ** ** ** ** ** ** ** ** ** ** ** ** ** ** ** ** *
 *  Class to copy lines from an input stream to an output stream; 
 *  optionally log all text that flows by.
 * ** ** ** ** ** ** ** ** ** ** ** ** ** ** ** ** ** ** ** ** ** ** ** ** */
public class LineCopier extends Thread {
   /**
    * The stream to read from.
    */
   BufferedReader in;
   /**
    * The stream to write to.
    */
   PrintStream out;
   /**
    * The listener that will be alerted to all data.
    */
   LineListener listener;

   /**
    * Create a LineCopier that will copy lines from the given input stream to the
    * given output stream.
    */
   public LineCopier(InputStream input, OutputStream output) {
      in = new BufferedReader(new InputStreamReader(input));
      // Autoflush is on, so each println() pushes its line through the buffer right away.
      out = new PrintStream(new BufferedOutputStream(output), true);
      listener = null;
   }
   /**
    * Create a LineCopier that will copy lines from the given input stream to the
    * given output stream.  If this is used, all of the lines read will be passed
    * to the given listener.
    */
   public LineCopier(InputStream input, OutputStream output, LineListener aListener) {
      in = new BufferedReader(new InputStreamReader(input));
      out = new PrintStream(new BufferedOutputStream(output), true);
      listener = aListener;
   }
   public void run() {
      try {
         String data;
         while (true) {
            // readLine() strips the terminator, and println() appends the platform line separator,
            // so line endings may change in transit.
            data = in.readLine();
            // null means end of input; the thread then ends without closing either stream.
            if (data == null) break;
            if (listener != null) {
               // The listener gets the line without its terminator.
               listener.dataAlert(data);
            }
            out.println(data);
         }
      }
      catch (IOException e) {
         // Nothing really to do; 
      }
   }
} // LineCopier
