/** ** ** ** ** ** ** ** ** ** ** ** ** ** ** ** ** ** ** ** ** ** ** ** ** *
 *  Interface class through which the any listeners are notified with data
 *  is passed through a DataLogger.
 * ** ** ** ** ** ** ** ** ** ** ** ** ** ** ** ** ** ** ** ** ** ** ** ** */
public interface LineListener {
   /**
    * Called with one byte; from ByteCopier this is a value from 0 to 255.
    */
   void dataAlert(int data);
   /**
    * Called with one whole line of text.
    */
   void dataAlert(String data);
} // LineListener
