// A stand-in for the access server. The real one picks a managed device by DEVID and relays its
// VNC stream; it commands other machines and can't be had here. This one takes the DEVID,
// relays to the VNC server at 127.0.0.1:5900+DEVID, and, when KEY isn't "0", XORs every byte
// that goes to the viewer with SEAL's key stream. Bytes from the viewer pass plain.
//
//   java -cp target/classes stubs/AccessServer.java <port> <KEY>

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class AccessServer {

  public static void main(String[] args) throws IOException {
    ServerSocket listener = new ServerSocket(Integer.parseInt(args[0]), 50,
					     InetAddress.getByName("127.0.0.1"));
    byte[] key = SEAL.convertKey(args[1]);
    while (true) {
      Socket viewer = listener.accept();
      new Thread(() -> serve(viewer, key)).start();
    }
  }

  static void serve(Socket viewer, byte[] key) {
    int devid = -1;
    try {
      devid = new DataInputStream(viewer.getInputStream()).readInt();
      System.out.println("Connection for DEVID " + devid);
      Socket device = new Socket("127.0.0.1", 5900 + devid);
      new Thread(() -> relay(viewer, device, null)).start();
      relay(device, viewer, key);
    } catch (IOException e) {
      System.out.println("DEVID " + devid + ": " + e);
      close(viewer);
    }
    System.out.println("Closed DEVID " + devid);
  }

  // Copies from one socket to the other until either closes, then closes both.
  static void relay(Socket from, Socket to, byte[] key) {
    try {
      InputStream in = from.getInputStream();
      if (key != null)
	in = new SEALInputStream(in, key) {};	// XORing with the key stream encrypts as it decrypts
      OutputStream out = to.getOutputStream();
      byte[] buf = new byte[4096];
      int n;
      while ((n = in.read(buf)) > 0)
	out.write(buf, 0, n);
    } catch (IOException e) {
    }
    close(from);
    close(to);
  }

  static void close(Socket s) {
    try {
      s.close();
    } catch (IOException e) {
    }
  }
}
