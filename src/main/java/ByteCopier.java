import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

//----------------------------------------------------------------------------
// Utility classes
//----------------------------------------------------------------------------

/** ** ** ** ** ** ** ** ** ** ** ** ** ** ** ** ** ** ** ** ** ** ** ** ** *
 *  Class to copy text from an input stream to an output stream quickly;
 *  optionally log all text that flows by.
 * ** ** ** ** ** ** ** ** ** ** ** ** ** ** ** ** ** ** ** ** ** ** ** ** */
public class ByteCopier extends Thread {
   /**
    * The stream to read from.
    */
   InputStream in;
   /**
    * The stream to write to 
    */
   OutputStream out;
   /**
    * The listener that will be alerted to all data.
    */
   LineListener listener;

   /**
    * Create a new byte copier.
    */
   public ByteCopier(InputStream input, OutputStream output) {
      in = input;
      out = output;
      listener = null;
   }
   /**
    * Create a new byte copier.
    */
   public ByteCopier(InputStream input, OutputStream output, LineListener aListener) {
      in = input;
      out = output;
      listener = aListener;
   }
   /**
    * Loop reading data from one stream and writing it to the other stream
    * until the end of the input stream is reached.
    */
   public void run() {
      // Any IOException ends the loop without a message, so a closed socket on either side just
      // stops this thread; the caller watches isAlive() to notice.
      try {
         int data;
         while (true) {
            if ((data = in.read()) == -1) {
               break;
            }
            // The listener sees each byte before it is written, so the log records a byte even if
            // the write then fails.
            if (listener != null) {
               listener.dataAlert(data);
            }
            out.write(data);
         }
      }
      catch (IOException e) {
         // Nothing really to do; for the data logger, just go away.
      }
   }
} // ByteCopier
