/*
 * Stand-in for the product's VPN servers: speaks the app's VPN link on one address of this
 * machine. It reads the user and password lines, answers "ERR <reason>" when either is empty and
 * otherwise "OK <tunnel address>", then sends every frame back.
 */
package app.pelmelia.stubs;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class VpnServer implements Closeable {
    private final ServerSocket mServer;
    private final List<Socket> mClients = new CopyOnWriteArrayList<>();

    public VpnServer(String address, int port) throws IOException {
        mServer = new ServerSocket(port, 50, InetAddress.getByName(address));
        new Thread(() -> {
            try {
                while (true) {
                    Socket client = mServer.accept();
                    mClients.add(client);
                    new Thread(() -> serve(client)).start();
                }
            } catch (IOException e) {
                // closed
            }
        }).start();
    }

    private void serve(Socket client) {
        try (client) {
            DataInputStream in = new DataInputStream(client.getInputStream());
            DataOutputStream out = new DataOutputStream(client.getOutputStream());
            String user = readLine(in);
            String pass = readLine(in);
            if (user.isEmpty() || pass.isEmpty()) {
                out.write("ERR user and password are required\n".getBytes(StandardCharsets.UTF_8));
                return;
            }
            out.write("OK 10.8.0.2\n".getBytes(StandardCharsets.UTF_8));
            byte[] packet = new byte[65535];
            while (true) {
                int length = in.readUnsignedShort();
                in.readFully(packet, 0, length);
                out.writeShort(length);
                out.write(packet, 0, length);
            }
        } catch (IOException e) {
            // the link ended
        }
    }

    private static String readLine(DataInputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int b = in.readUnsignedByte(); b != '\n'; b = in.readUnsignedByte()) {
            line.write(b);
        }
        return line.toString(StandardCharsets.UTF_8);
    }

    @Override
    public void close() throws IOException {
        mServer.close();
        for (Socket client : mClients) {
            client.close();
        }
    }
}
