import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.List;
import java.util.Vector;
import org.junit.Test;

/** ConcurrentServer as the base class of a server, in this process. */
public class ConcurrentServerTest {
   /** A subclass as users write one: it tells the client its id, then waits for the client to end. */
   static class IdServer extends ConcurrentServer {
      static final List<ConcurrentServer> sessions = new Vector<>();

      public void handleSession(Socket socket) {
         sessions.add(this);
         try {
            socket.getOutputStream().write(getConnectionID());
            socket.getInputStream().read();
         }
         catch (IOException e) {}
      }
   }

   @Test public void eachClientGetsASessionAndTheLowestFreeId() throws Exception {
      IdServer server = new IdServer();
      int port = ProgramsTest.freePort();
      server.start(port);
      try {
         Socket[] clients = new Socket[3];
         for (int id = 0; id < 3; id++) {
            clients[id] = ProgramsTest.connect(port);
            assertEquals(id, clients[id].getInputStream().read());
         }
         assertEquals(3, IdServer.sessions.size());
         assertEquals(3, server.activeConnections());
         assertSame(IdServer.sessions.get(1), server.getConnection(1));
         assertNull(server.getConnection(3));

         clients[1].close();
         ProgramsTest.waitUntil(() -> server.activeConnections() == 2);
         assertEquals(2, server.activeConnections());
         assertNull(server.getConnection(1));
         try (Socket next = ProgramsTest.connect(port)) {
            assertEquals(1, next.getInputStream().read());
         }
         assertEquals(4, IdServer.sessions.size());
         clients[0].close();
         clients[2].close();
      }
      finally {
         server.stop();
      }
   }

   @Test public void portInUseKeepsASecondServerDownAndStopFreesIt() throws Exception {
      ConcurrentServer server = new ConcurrentServer();
      int port = ProgramsTest.freePort();
      server.start(port);
      ProgramsTest.waitUntil(server::isRunning);
      ConcurrentServer second = new ConcurrentServer();
      second.start(port);
      Thread.sleep(300); // time enough for a started accept loop to be running
      assertFalse(second.isRunning());

      server.stop();
      assertFalse(server.isRunning());
      // Java frees the port when the accept loop wakes from accept(), a moment after stop() returns.
      ProgramsTest.waitUntil(() -> refused(port));
      assertTrue("connected after stop()", refused(port));
   }

   private static boolean refused(int port) {
      try (Socket client = new Socket()) {
         // A connection the system holds for a listener that never accepts it is accepted or times out.
         client.connect(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 1000);
         return false;
      }
      catch (IOException e) {
         return e instanceof ConnectException;
      }
   }
}
