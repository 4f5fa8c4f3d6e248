import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.StringTokenizer;

//----------------------------------------------------------------------------
// TCPMapper Server
//----------------------------------------------------------------------------

/**
 * <P>The <b>TCPMapper</b> is a simple <b>socket-in to socket-out</b>
 * portmapper that prepares a bridge between a TCP/IP <b>input</b>
 * port number  (which will
 * be used to listen for client connections on the interface local to
 * this server) and the TCP/IP host address and port number (to which
 * this server will connect when a client connects).  When started,
 * the server listens for connections on the <b>input</b> port number and
 * spawns clones that connect to the destination server.
 * </P>
 *
 * <P>One good use for this server would be to test "direct" connections to
 * remote ports on consumer broadband systems. Rather than running on the
 * remote port, complete the NAT or IP masquarade port mapping to the host
 * running this server.  This server can then map the ports which allows 
 * the client services to be run on different ports than the server.
 * Additionally, this server allows you to monitor the traffic that flows 
 * through it.
 *
 * Note: this server does NOT provide a security firewall type service.  All
 * connections to the listening ports will be mapped.
 * </p>
 *
 **/
public class TCPMapper extends ConcurrentServer {
   /**
    * The port to listen on.
    */
   private static int port;
   /**
    * A unique id number used to generate log file names.
    */
   private static int uniqueId;
   /**
    * A monitor for locking the uniqueId so no two connections use a dupe.
    */
   private static Integer uniqueIdMonitor = new Integer(0);
   
   /**
    * The host and port to which the connections should be mapped.
    */
   private static String proxyHost = "webhost.example";
   private static int proxyPort = 80;
   
   /**
    * True to log all input and output, otherwise false.
    */
   private static boolean logging = true;

//-----------------------------------------------------------------------------
   public TCPMapper( ) {
      // CONSTRUCTOR: Constructs an instance of TCPMapper.
      super( );
   }
//-----------------------------------------------------------------------------
   static public void main(String argv[ ]) {
      // usage() calls System.exit(), so each failed check ends the process instead of going on
      // with bad values.
      if (argv.length < 2) {
         usage();
      }
      try {
         port = Integer.parseInt(argv[0]);
      }
      catch (Exception e) {
         print("Invalid port number: " + argv[0]);
         usage();
      }
      print("TCPMapper Server 1.2");
      print("  by Jane Doe (jane.doe@mail.example)\n");
      try {
         // Space and colon both separate host from port, so "host:8080" and "host 8080" are both
         // accepted. A missing or non-numeric port counts as invalid.
         StringTokenizer t = new StringTokenizer(argv[1], " :");
         proxyHost = t.nextToken();
         proxyPort = Integer.parseInt(t.nextToken());
      }
      catch (Exception e) {
         print("Invalid destination host/port: " + argv[1]);
         usage();
      }
      // -nolog is recognised only as the third argument; any other third argument leaves logging
      // on.
      if (argv.length == 3 && argv[2].equalsIgnoreCase("-nolog")) {
         logging = false;
      }

      print("Setting listening port to: " + port);
      print("Setting destination to: " + proxyHost + ":" + proxyPort);
      if (logging)
         print("Logging is enabled.");
      else
         print("Logging is disabled.");
      print("Ready for connections...");

      // Start the mapper server.
      new TCPMapper().start(port);
   }
//-----------------------------------------------------------------------------
   public static void usage( ) {
      print("Usage: <listeningPort> <destinationHost:port> [-nolog]");
      System.exit(-1);
   }
//-----------------------------------------------------------------------------
   public void handleSession(Socket socketFromClient) {
      Socket socketToServer = null;
      InputStream serverIn = null; 
      OutputStream serverOut = null;
   
      // Each session takes the next id, which names its two log files and prefixes its messages.
      int id;
      synchronized (uniqueIdMonitor) {
         id = ++uniqueId;
      }
   
      String from = socketFromClient.getInetAddress().toString();
      String to = proxyHost + ":" + proxyPort;
      print(id + ": Mapping connection from " + from + " to " + to);
   
      try {
         DataInputStream clientIn = new DataInputStream(socketFromClient.getInputStream());
         DataOutputStream clientOut = new DataOutputStream(socketFromClient.getOutputStream());
      
         // Connect to the server
         socketToServer = new Socket(proxyHost, proxyPort);
         serverIn = socketToServer.getInputStream();
         serverOut = socketToServer.getOutputStream();
         
         ByteCopier copier1 = null;
         ByteCopier copier2 = null;
         DataLogger logger1 = null;
         DataLogger logger2 = null;
         
         // Each session gets two files: "To" holds client-to-destination bytes and "From" holds
         // the replies.
         if (logging) {
            logger1 = new DataLogger(id, "To");
            logger2 = new DataLogger(id, "From");
            copier1 = new ByteCopier(clientIn, serverOut, logger1);
            copier2 = new ByteCopier(serverIn, clientOut, logger2);
         }
         else {
            copier1 = new ByteCopier(clientIn, serverOut);
            copier2 = new ByteCopier(serverIn, clientOut);
         }
      
         copier1.start();
         copier2.start();
         // Polling ends as soon as either direction stops, so one side closing ends the whole
         // session.
         while (copier1.isAlive() && copier2.isAlive()) {
            waitHere(100);
         }
      
         if (logging) {
            logger1.close();
            logger2.close();
         }
         copier1 = null;
         copier2 = null;
      
         // Only the destination side is closed here. The client socket is closed by shutdown()
         // after handleSession() returns.
         try {
            serverIn.close();
            serverOut.close();
            socketToServer.close();
         }
         catch (Exception e) {}
      }
      catch (IOException e) {
         // If the destination is unreachable, the client connection is simply dropped when
         // shutdown() runs.
         print(id + ": Cannot connect to destination '" + to + "': " + e);
      }
   }
//-----------------------------------------------------------------------------
   public synchronized void waitHere(long millis) {
      try {
         // A timed wait on this object serves as a 100 ms pause. The method is synchronized
         // because wait() needs the caller to own the monitor.
         wait(millis);
      }
      catch (InterruptedException e) {}
   }
//-----------------------------------------------------------------------------
   public static void print(String message) {
      System.out.println(message);
      // Flushing keeps console messages from different session threads appearing promptly.
      System.out.flush();
   }
//-----------------------------------------------------------------------------

} // TCPMapper
