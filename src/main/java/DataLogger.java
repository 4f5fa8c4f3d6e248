import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Class to log text to a file.
 */
public class DataLogger implements LineListener {
   /**
    * Keep track of the number of chars written to the file to stop after 80.  This
    * allows us to open log files with notepad and prevents it from wrapping text.
    */
   int lineCount;
   /**
    * This is the number of characters per line the logger will write before inserting
    * a line break.
    */
   final int LineLength = 80;
   
   /**
    * The output file */
   FileOutputStream file;

   /**
    * Create a new DataLogger that writes to "Data.nn.suffix.txt" where nn is the
    * unique id zero-padded to at least four digits, and suffix is the given 
    * suffix
    */
   public DataLogger(int uniqueId, String suffix) {
      // Ids below 1000 are zero-padded to four digits. For example, id 7 gives "Data.0007.To.txt"
      // and id 12345 gives "Data.12345.To.txt".
      try {
         String padded = "";
         String number = Integer.toString(uniqueId);
         if (uniqueId < 10)
            padded = "000" + number;
         else if (uniqueId < 100)
            padded = "00" + number;
         else if (uniqueId < 1000)
            padded = "0" + number;
         else
            padded = number;
         file = new FileOutputStream("Data." + padded + "." + suffix + ".txt");
      }
      catch (Exception e) {
         System.err.print("DataLogger: Cannot create log file.");
         // With file null, every later dataAlert() and close() does nothing, so copying goes on
         // without a log.
         file = null;
      }
   }
   /**
    * Close the file.
    */
   public void close() {
      try {
         if (file != null) 
            file.close();
      }
      catch (Exception e) {}
   }

   public boolean isPunctuation(char c) {
      // Space and tab are in this set, so they are logged as themselves rather than as '.'.
      String p = "`~!@#$%^&*()-_=+[{]}\\|;:'\",<.>/? \t";
      if (p.indexOf(c) < 0) 
         return false;
      else 
         return true;
   }

   public void dataAlert(int data) {
      if (file == null) return;
   
      lineCount++;
      char c = (char) data;
      // CR is logged as a space, while LF passes through and resets the column count.
      if (c == '\r') c = ' ';
      if (!Character.isLetterOrDigit(c) && 
           !isPunctuation(c) && 
           c != '\n')
         c = '.';
      try {
         // After 80 characters with no newline, CRLF is inserted first and the 81st character
         // starts the new line at count 1.
         if (lineCount > LineLength) {
            file.write('\r');
            file.write('\n');
            lineCount = 1;
         }
         if (c == '\n') 
            lineCount = 0;
         // write(int) keeps only the low eight bits of the char.
         file.write(c);
      }
      catch (IOException e) {}
   }
   public void dataAlert(String data) {
      if (file == null) return;
   
      try {
         file.write(data.getBytes());
      }
      catch (IOException e) {}
   }
} // DataLogger
