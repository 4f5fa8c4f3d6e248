import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** TCPMapper and ConcurrentServer started as users start them: a child java process each. */
public class ProgramsTest {
   @Rule public TemporaryFolder dir = new TemporaryFolder();
   private final List<Process> processes = new ArrayList<>();
   private ServerSocket destination;
   /** What the destination read on each connection, up to end of stream or "quit". */
   private final BlockingQueue<String> received = new LinkedBlockingQueue<>();

   @After public void cleanUp() throws Exception {
      for (Process process : processes) {
         process.destroyForcibly().waitFor();
      }
      if (destination != null) destination.close();
   }

   @Test public void relaysBytesBothWaysForClientsInARow() throws Exception {
      int port = freePort();
      start("TCPMapper", String.valueOf(port), "127.0.0.1:" + startDestination(), "-nolog");
      // The client closes its sending side: the destination reads exactly what was sent.
      try (Socket client = connect(port)) {
         send(client, "hello world\r\n");
         expect(client, "HELLO WORLD\r\n");
         send(client, "line2 \u0001\u0002 end\n");
         expect(client, "LINE2 \u0001\u0002 END\n");
         client.shutdownOutput();
         assertEquals("hello world\r\nline2 \u0001\u0002 end\n", received.poll(10, SECONDS));
         assertEquals("", readToEnd(client));
      }
      // The destination replies and closes: the client reads exactly that reply.
      try (Socket client = connect(port)) {
         send(client, "abc\nquit\n");
         assertEquals("ABC\nQUIT\n", readToEnd(client));
         assertEquals("abc\nquit\n", received.poll(10, SECONDS));
      }
      assertArrayEquals("-nolog writes no file", new String[0], dir.getRoot().list());
   }

   @Test public void logsEachDirectionOfASession() throws Exception {
      int port = freePort();
      start("TCPMapper", String.valueOf(port), "127.0.0.1:" + startDestination());
      try (Socket client = connect(port)) {
         send(client, "get\r\n\u0001" + "x".repeat(85) + "\nquit\n");
         readToEnd(client);
      }
      // CR is logged as a space, a control byte as '.', and CR LF follows the 80th character of a line.
      String logged = "get \n." + "x".repeat(79) + "\r\n" + "x".repeat(6) + "\nquit\n";
      assertEquals(logged, Files.readString(dir.getRoot().toPath().resolve("Data.0001.To.txt"), ISO_8859_1));
      assertEquals(logged.toUpperCase(), Files.readString(dir.getRoot().toPath().resolve("Data.0001.From.txt"), ISO_8859_1));
   }

   @Test public void badArgumentsPrintUsageAndExit() throws Exception {
      String[][] calls = {{"TCPMapper"}, {"TCPMapper", "port", "127.0.0.1:1"}, {"TCPMapper", "0", "127.0.0.1"}};
      for (String[] call : calls) {
         StringBuffer output = start(call);
         Process process = processes.get(processes.size() - 1);
         assertTrue(process.waitFor(10, SECONDS));
         assertEquals(255, process.exitValue());
         waitFor(output, "Usage: <listeningPort> <destinationHost:port> [-nolog]");
      }
   }

   @Test public void unreachableDestinationDropsTheClientAndGoesOn() throws Exception {
      int port = freePort();
      int nothing = freePort();
      StringBuffer output = start("TCPMapper", String.valueOf(port), "127.0.0.1:" + nothing);
      // Clients that arrive at once still get an id each.
      List<Socket> clients = new ArrayList<>();
      for (int id = 1; id <= 20; id++) clients.add(connect(port));
      for (int id = 1; id <= 20; id++) {
         try (Socket client = clients.get(id - 1)) {
            assertEquals(-1, client.getInputStream().read());
         }
         waitFor(output, "\n" + id + ": Cannot connect to destination '127.0.0.1:" + nothing + "'");
      }
   }

   @Test public void concurrentServerProgramServesPort4646() throws Exception {
      StringBuffer output = start("ConcurrentServer");
      waitFor(output, "Ready.");
      try (Socket client = connect(4646)) {
         assertEquals(-1, client.getInputStream().read());
      }
      waitFor(output, "ConcurrentServer:handleSession()");
   }

   /** Starts a main class from the build's classes in the temporary folder; returns its growing output. */
   private StringBuffer start(String... command) throws Exception {
      List<String> line = new ArrayList<>(List.of(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
            "-cp", new File(TCPMapper.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath()));
      line.addAll(List.of(command));
      Process process = new ProcessBuilder(line).directory(dir.getRoot()).redirectErrorStream(true).start();
      processes.add(process);
      StringBuffer output = new StringBuffer();
      Thread reader = new Thread(() -> {
         try (InputStream in = process.getInputStream()) {
            for (int b; (b = in.read()) != -1; ) output.append((char) b);
         }
         catch (IOException e) {}
      });
      reader.setDaemon(true);
      reader.start();
      return output;
   }

   /** A destination on loopback that answers each line in upper case and closes after "quit". */
   private int startDestination() throws IOException {
      destination = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
      Thread thread = new Thread(() -> {
         while (true) {
            try (Socket socket = destination.accept()) {
               InputStream in = socket.getInputStream();
               ByteArrayOutputStream all = new ByteArrayOutputStream();
               ByteArrayOutputStream line = new ByteArrayOutputStream();
               for (int b; (b = in.read()) != -1; ) {
                  all.write(b);
                  line.write(b);
                  if (b == '\n') {
                     send(socket, line.toString(ISO_8859_1).toUpperCase());
                     if (line.toString(ISO_8859_1).equals("quit\n")) break;
                     line.reset();
                  }
               }
               received.add(all.toString(ISO_8859_1));
            }
            catch (IOException e) {
               return;
            }
         }
      });
      thread.setDaemon(true);
      thread.start();
      return destination.getLocalPort();
   }

   static int freePort() throws IOException {
      try (ServerSocket socket = new ServerSocket(0)) {
         return socket.getLocalPort();
      }
   }

   static void waitUntil(BooleanSupplier condition) throws InterruptedException {
      for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) Thread.sleep(100);
   }

   private static void waitFor(StringBuffer output, String text) throws InterruptedException {
      waitUntil(() -> output.indexOf(text) >= 0);
      assertTrue(output.toString(), output.indexOf(text) >= 0);
   }

   /** Connects to a loopback port, waiting for a program that is still binding it. */
   static Socket connect(int port) throws Exception {
      for (int i = 0; ; i++) {
         try {
            Socket socket = new Socket(InetAddress.getLoopbackAddress(), port);
            socket.setSoTimeout(10000);
            return socket;
         }
         catch (ConnectException e) {
            if (i == 100) throw e;
            Thread.sleep(100);
         }
      }
   }

   private static void send(Socket socket, String text) throws IOException {
      socket.getOutputStream().write(text.getBytes(ISO_8859_1));
   }

   private static void expect(Socket socket, String text) throws IOException {
      assertEquals(text, new String(socket.getInputStream().readNBytes(text.length()), ISO_8859_1));
   }

   private static String readToEnd(Socket socket) throws IOException {
      return new String(socket.getInputStream().readAllBytes(), ISO_8859_1);
   }
}
