import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Vector;

//----------------------------------------------------------------------------
// Template Server
//----------------------------------------------------------------------------
public class ConcurrentServer implements Runnable, Cloneable {
   private Thread life;         // "self" if the original object or
                                // "null" if a clone object
   private Thread twin;         // Handle to thread for this task

   private ServerSocket server; // The "main" server socket
   private Socket socket;       // The "client" socket

   private InputStream in;
   private OutputStream out;

   /**
    * Decides which branch run() takes: the original accepts connections, and a clone services one
    * socket.
    */
   private boolean original = true; // True if "original", false if "clone"
   private boolean runState = false; // Server state
   private boolean connectState = false; // Connection state

   private int connectionID = -1; // Unique connection id (across the life of this object)
   /**
    * Static, so the listening server and all its clones share one list. A connection's id is its
    * index here.
    */
   private static Vector connectionList = null;


   final int defaultPort = 4646;  // Default connect port

// Constructor: ConcurrentServer -------------------------------------
   public ConcurrentServer () {
      // CONSTRUCTOR: Constructs this server.
   }

// Method: main --------------------------------------------------------
   public static void main(String args[ ]) {
      // METHOD: main()
      // USE: Create an instance of a "standard" ConcurrentServer
      //      without deriving a new server class.  Also serves as an example
      //      of how to use this class.
      new ConcurrentServer().start();
      System.out.println("Ready.");
   } // main

// Method: start -------------------------------------------------------
   public void start( ) {
      // METHOD: start()
      // USE: Start the server.
      start(defaultPort);
   } // start

// Method: start() -----------------------------------------------------
   public void start(int thePort) {
      // METHOD: start()
      // USE: Start a standalone server process.
      connectionList = new Vector();

      if (life == null) {
         life = new Thread(this);
         life.setPriority(Thread.MAX_PRIORITY);
      }

      // Connect the server socket to the proper port
      try {
         // The port is bound before the thread starts, so a bind failure is reported and start()
         // returns without launching the accept loop.
         server = new ServerSocket(thePort);
      }
      catch (IOException e) {
         trouble("Could not create new server socket..." + e);
         return;
      }
	   life.start();
   }

// Method: stop() ------------------------------------------------------
   public void stop( ) {
      // METHOD: stop
      // USE: Off we go!
      if (life != null) {
         life.stop( );
      }
      shutdown( );
   }

// Method isRunning() --------------------------------------------------
   public boolean isRunning( ) {
      // METHOD: isRunning()
      // USE: Return true if the server is running.
      return runState;
   }

// isConnected() -------------------------------------------------------
   public boolean isConnected( ) {
      // METHOD: isConnected()
      // USE: Return true if a connection has been established.
      return connectState;
   }

// getConnectionID() ---------------------------------------------------
   public int getConnectionID( ) {
      // METHOD: getConnectionID()
      // USE: Return the connection ID of this client.  -1 if not active
      // or in the connection list.
      return connectionID;
   }

// run() ---------------------------------------------------------------
   public void run( ) {
      // METHOD: run()
      // USE: When the original (not a clone!) object is started, this method
      //      is called to listen for connections for all threads.  When called
      //      from a clone, it calls the handleSession() method and then calls
      //      shutdown() when handleSession() returns.

      ConcurrentServer copy;

      // The original loops on accept() until it fails. A clone runs handleSession() once, then
      // shutdown().
      if (original) {
         // Listen on the bound socket, and when a connection is opened,
         // complete a handshake and spawn a handler to service this
         // connection.
         runState = true;

         // Loop: Continue to wait for new client connections...
         while (true) {
            try {
               // Spawn a new clone...
               socket = server.accept( );
               copy = null;
               try {
                  // clone() copies fields shallowly, so the copy holds the socket just accepted.
                  // The original's socket field is overwritten on the next accept, but the copy
                  // keeps this one.
                  copy = (ConcurrentServer)clone( );
               }
               catch (CloneNotSupportedException e) {
                  trouble("Unexpected 'CloneNotSupported' exception..." + e);
               }

               // ...and prepare it for operation.
               copy.life = null;
               // With server set to null, the copy's shutdown() does not clear the listener's
               // socket. With original set to false, the copy's run() takes the session branch.
               copy.server = null;
               copy.original = false;
               copy.runState = false;
               // The id is assigned before the thread starts, so getConnectionID() is already
               // valid when the session runs.
               copy.addToConnectionList();
               twin = new Thread(copy);
               twin.start( );
            }
            catch (IOException e) {
               trouble("Could not accept incoming calls...");
               // An accept failure ends the loop for good; after shutdown() no further connections
               // are accepted.
               break;
            }
         }
         // Hit break due to exception...
         shutdown( );
         return;
      }
      else {
         // Service the connection that this instance is now bound to.
         // Do the specific service operation here.
         runState = true;
         // connectState tells shutdown() to close this clone's streams and socket.
         connectState = true;
         handleSession(socket);
         shutdown( );
      }
   } // End method - run

// addToConnectionList() -----------------------------------------------
   protected void addToConnectionList( ) {
      // METHOD: addToConnectionList()
      // USE: Find an empty slot in the connectionList list, or add a
      //      the element to the connectionList and assign an id.
      int i;
      // Stays -1 when no slot is free, which sends the new entry to the end of the list.
      int found = -1;

      synchronized (connectionList) {
         for (i = 0; i < connectionList.size(); i++) {
            if (connectionList.elementAt(i) == null) {
               found = i;
               break;
            }
         }

         // The lowest freed slot is reused. With slots [A, null, C] the new connection gets id 1;
         // with three full slots it gets id 3.
         if (found >= 0) {
            connectionID = found;
            connectionList.setElementAt(this, found);
         }
         else {
            connectionID = connectionList.size();
            connectionList.addElement(this);
         }
      }
   } // addToConnectionList

// removeFromConnectionList() ------------------------------------------
   protected void removeFromConnectionList( ) {
      // METHOD: removeFromConnectionList()
      // USE: Re-set this elements to null in the list, and set id to -1.
      // Objects that were never added (id -1) have no slot to clear.
      if (connectionID >= 0) {
         // The slot is set to null, not removed, so the ids of later entries keep their positions.
         connectionList.setElementAt(null, connectionID);
      }
      connectionID = -1;
   } // removeFromConnectionList

// activeConnections() -------------------------------------------------
   public int activeConnections( ) {
      // METHOD: activeConnections()
      // USE: Return the number of active connections.
      int count = 0;

      synchronized (connectionList) {
         for (int i = 0; i < connectionList.size(); i++) {
            // Counts non-null slots rather than the list size, because freed slots stay in the
            // list.
            if (connectionList.elementAt(i) != null) {
               count++;
            }
         }
      }
      return count;
   } // activeConnections

// getConnection() -----------------------------------------------------
   public ConcurrentServer getConnection(int i) {
      // METHOD: getConnection()
      // USE: Return an instance of a ConcurrentServer object.
      // ARGUMENT:
      //    i     The connection id.
      synchronized (connectionList) {
         // Returns null both for ids past the end and for freed slots.
         if (i >= connectionList.size()) {
            return null;
         }
         return (ConcurrentServer) connectionList.elementAt(i);
      }
   } // getConnection

// Method shutdown() ---------------------------------------------------
   public void shutdown( ) {
      // METHOD: shutdown()
      // USE: Close all stream resources and return.
      removeFromConnectionList( );
      life = null;
      twin = null;
      runState = false;

      // Streams and the socket are closed only after a session started. The original closes its
      // listening socket below; clones hold null there.
      if (connectState) {
         try {
            if (in != null)   in.close( );
            if (out != null)  out.close( );
         }
         catch (IOException e) {
            System.err.println(e);
         }

         connectState = false;
         if (socket != null) {
            try {
               socket.close( );
            }
            catch (Exception e) {
               System.err.println(e);
            }
         }
      }

      if (server != null) {
         try {
            server.close( );
         }
         catch (IOException e) {
            System.err.println(e);
         }
      }

      socket = null;
      server = null;
      in = null;
      out = null;
   } // shutdown

// Method trouble() ----------------------------------------------------
   protected void trouble(String message) {
      // METHOD: trouble()
      // USE: Send error message and return.
      System.out.println("ConcurrentServer: " + message);
   } // trouble

// Method: handleSession() ---------------------------------------------
   public void handleSession(Socket socket) {
      // METHOD: handleSession()
      // USE: This is the place where the server logic goes.  The server
      //      is started with a socket opened to the client.  All read/write
      //      operations should be performed using the socket.
      System.out.println("ConcurrentServer:handleSession()");
   }

} // ConcurrentServer
