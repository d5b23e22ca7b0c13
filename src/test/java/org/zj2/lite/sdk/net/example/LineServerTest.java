/*
 * Starts a LineServer on a free loopback port and drives it with plain sockets. Logged-in clients
 * get uppercase replies prefixed with their id, and an empty login gets an error before the
 * connection closes. A second login with the same id and namespace ends the first connection,
 * while other clients keep working.
 */
package org.zj2.lite.sdk.net.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class LineServerTest {

    private static final class Client implements AutoCloseable {
        private final Socket socket;
        private final PrintWriter out;
        private final BufferedReader in;

        Client(int port, String login) throws IOException {
            socket = new Socket("127.0.0.1", port);
            // A missing reply fails the read after 5 s instead of hanging the test.
            socket.setSoTimeout(5000);
            out = new PrintWriter(socket.getOutputStream(), true, StandardCharsets.UTF_8);
            in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            // The login line goes out as soon as the client connects.
            out.println(login);
        }

        String ask(String line) throws IOException {
            out.println(line);
            return in.readLine();
        }

        @Override
        public void close() throws IOException {
            socket.close();
        }
    }

    @Test
    void serverAnswersLoggedInClients() throws IOException {
        int port;
        // Binding to port 0 picks a free port, which is released before the server binds it.
        try (ServerSocket probe = new ServerSocket(0)) {
            port = probe.getLocalPort();
        }
        LineServer server = new LineServer(port);
        server.start();
        try (Client alice = new Client(port, "alice");
             Client bob = new Client(port, "bob chat");
             Client nobody = new Client(port, "")) {
            assertEquals("alice: HELLO", alice.ask("hello"));
            assertEquals("bob: HI", bob.ask("hi"));
            assertEquals("ERROR login refused", nobody.in.readLine());
            // After the error line, a null read means the server closed the connection.
            assertNull(nobody.in.readLine());

            try (Client bobAgain = new Client(port, "bob chat")) {
                assertEquals("bob: AGAIN", bobAgain.ask("again"));
                // The earlier "bob chat" connection reads end of stream once the same login
                // connects again.
                assertNull(bob.in.readLine());
            }
            assertEquals("alice: STILL HERE", alice.ask("still here"));
        } finally {
            // Stops the server even when an assertion fails.
            server.destroy();
        }
    }
}
