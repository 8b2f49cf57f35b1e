// Stand-in for the FastDFS tracker server, for the tests and the example on this machine.
// Run: java stubs/StubTracker.java PORT [GROUP IP STORAGE_PORT]
import java.io.*;
import java.net.*;
import java.nio.ByteBuffer;
import java.util.Arrays;

public class StubTracker {

    public static void main(String[] args) throws IOException {
        ServerSocket server = new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getLoopbackAddress());
        System.out.println("StubTracker listening on 127.0.0.1:" + args[0]);
        while (true) {
            Socket socket = server.accept();
            new Thread(() -> serve(socket, args)).start();
        }
    }

    /** ACTIVE_TEST (111), QUERY_STORE_WITHOUT_GROUP_ONE (101: the storage server, or ENOENT), QUIT (82) */
    static void serve(Socket socket, String[] args) {
        try (socket) {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            while (true) {
                long length = in.readLong();
                byte command = in.readByte();
                in.readByte();
                in.skipNBytes(length);
                if (command == 82) {
                    return;
                }
                boolean store = command == 101 && args.length >= 4;
                // Any command other than 111, 101 or 82 gets status 22 and an empty body here,
                // while the real FastDFS tracker serves many more commands.
                byte status = (byte) (command == 111 || store ? 0 : command == 101 ? 2 : 22);
                ByteBuffer reply = ByteBuffer.allocate(50).putLong(store ? 40 : 0).put((byte) 100).put(status);
                if (store) {
                    reply.put(Arrays.copyOf(args[1].getBytes(), 16)).put(Arrays.copyOf(args[2].getBytes(), 15))
                            .putLong(Long.parseLong(args[3])).put((byte) 0);
                }
                socket.getOutputStream().write(reply.array(), 0, reply.position());
            }
        } catch (IOException e) {
            // the client has gone
        }
    }
}
