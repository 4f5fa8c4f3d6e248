/*
 * Tests two copiers and a logger: each copier runs as its own thread, so each test starts it and
 * joins it before checking the copied output and what its listener heard. Recorder keeps every
 * alert in arrival order in one list, byte alerts as integers and line alerts as strings.
 */
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;

/** ByteCopier, LineCopier and the DataLogger that listens to them. */
public class CopierTest {
   /** Records what a copier tells its listener. */
   static class Recorder implements LineListener {
      final List<Object> seen = new ArrayList<>();

      public void dataAlert(int data) {
         seen.add(data);
      }

      public void dataAlert(String data) {
         seen.add(data);
      }
   }

   @Test public void byteCopierCopiesAndTellsEachByte() throws Exception {
      // 0xFF must be reported as 255, not as a negative byte, and 0 and newline are passed on like
      // any other byte.
      byte[] bytes = {'a', 0, '\n', (byte) 0xFF};
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      Recorder recorder = new Recorder();
      ByteCopier copier = new ByteCopier(new ByteArrayInputStream(bytes), out, recorder);
      copier.start();
      copier.join();
      assertArrayEquals(bytes, out.toByteArray());
      assertEquals(List.of(97, 0, 10, 255), recorder.seen);
   }

   @Test public void lineCopierCopiesAndTellsEachLineWithoutItsTerminator() throws Exception {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      Recorder recorder = new Recorder();
      // CR LF, bare LF and a missing final terminator all end a line, and each copied line gets
      // the platform separator, even the last.
      LineCopier copier = new LineCopier(new ByteArrayInputStream("one\r\ntwo\nthr\u00e9e".getBytes(UTF_8)), out, recorder);
      copier.start();
      copier.join();
      String n = System.lineSeparator();
      assertEquals("one" + n + "two" + n + "thr\u00e9e" + n, out.toString(UTF_8));
      assertEquals(List.of("one", "two", "thr\u00e9e"), recorder.seen);
   }

   @Test public void dataLoggerNamesItsFileFromTheId() throws Exception {
      int[] ids = {7, 12345};
      // Ids are zero-padded to at least four digits: 7 becomes 0007, while 12345 stays whole.
      String[] names = {"Data.0007.Test.txt", "Data.12345.Test.txt"};
      for (int i = 0; i < ids.length; i++) {
         Path file = Path.of(names[i]);
         try {
            DataLogger logger = new DataLogger(ids[i], "Test");
            logger.dataAlert('a');
            logger.close();
            assertEquals("a", Files.readString(file));
         }
         finally {
            // The log file lands in the working directory, so it is deleted even when an assertion
            // fails.
            Files.deleteIfExists(file);
         }
      }
   }
}
