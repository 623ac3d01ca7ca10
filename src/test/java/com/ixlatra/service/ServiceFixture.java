package com.ixlatra.service;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixlatra.service.ui.message.CommandMessage;
import com.ixlatra.service.ui.message.LoginRequestMessage;
import com.ixlatra.service.ui.message.LoginResponseMessage;
import com.ixlatra.service.ui.message.PingRequestMessage;
import com.ixlatra.service.ui.message.PingResponseMessage;
import com.ixlatra.service.ui.message.StopServiceMessage;
import com.ixlatra.stub.authority.AuthorityStandIn;
import com.renrilin.messaging.IMessage;
import com.renrilin.messaging.ISessionListener;
import com.renrilin.messaging.Location;
import com.renrilin.messaging.Session;
import com.renrilin.messaging.message.IRequestMessage;
import com.renrilin.messaging.message.Message;
import com.renrilin.messaging.nio.MessageProvider;
import com.renrilin.messaging.nio.MessageProviderOptions;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

/**
 * The service as its users run it, for the tests: CPService in its own JVM (its stop ends the
 * process, and it reads conf/, lang/, log/, cache/ and the archives relative to its working
 * folder), in a working folder holding copies of the shipped conf/, with free 127.0.0.1
 * ports and the authority stand-in's address, and lang/; the stand-in runs in the test JVM.
 * A UI client talks to it on its UI port as the desktop does.
 */
public final class ServiceFixture implements AutoCloseable {

    public static final long TIMEOUT_SECONDS = 30;

    public final AuthorityStandIn authority;
    public final int authorityPort;
    /** the service's working folder */
    public final File dir;
    public final int uiPort;
    public final int peerPort;
    public Process process;
    /** entries put ahead of the class path of the service JVMs launched from now on (null: none) */
    public String classPathFirst;
    public Session session;

    private final MessageProvider provider;
    /** every message from the service not yet taken by await, in order */
    private final List<IMessage> received = new ArrayList<IMessage>();
    private final boolean ownAuthority;
    private final BlockingQueue<Session> ready = new LinkedBlockingQueue<Session>();
    private int starts;

    private ServiceFixture(File tempDir, AuthorityStandIn authority, int authorityPort, boolean ownAuthority) throws Exception {
        this.authority = authority;
        this.ownAuthority = ownAuthority;
        this.authorityPort = authorityPort;
        this.dir = new File(tempDir, "app");
        this.uiPort = freePort();
        this.peerPort = freePort();
        final File conf = new File(dir, "conf");
        conf.mkdirs();
        Files.copy(new File("conf/service.log.properties").toPath(), new File(conf, "service.log.properties").toPath());
        new File(dir, "lang").mkdirs();
        Files.copy(new File("lang/txt.properties").toPath(), new File(dir, "lang/txt.properties").toPath());
        final String xml = read(new File("conf/default.service.xml")).replace(">127.0.0.1:4242<", ">127.0.0.1:" + peerPort + "<")
            .replace("\"127.0.0.1:4282\"", "\"127.0.0.1:" + authorityPort + "\"")
            .replace("<servicePort>4243</servicePort>", "<servicePort>" + uiPort + "</servicePort>");
        Files.write(new File(conf, "default.service.xml").toPath(), xml.getBytes(StandardCharsets.UTF_8));
        final MessageProviderOptions options = new MessageProviderOptions();
        options.name = "test-ui-client";
        provider = new MessageProvider(options);
        provider.start();
    }

    /** Starts the authority stand-in and writes the service's working folder; no service yet. */
    public static ServiceFixture create(File tempDir) throws Exception {
        return create(tempDir, AuthorityStandIn::new);
    }

    /** The authority stand-in that this makes on its port */
    public interface StandIn {
        AuthorityStandIn on(int port) throws Exception;
    }

    /** As create(tempDir), with an authority stand-in of the test's own. */
    public static ServiceFixture create(File tempDir, StandIn standIn) throws Exception {
        final int authorityPort = freePort();
        final AuthorityStandIn authority = standIn.on(authorityPort);
        authority.start();
        try {
            return new ServiceFixture(tempDir, authority, authorityPort, true);
        } catch (Exception e) {
            authority.stop();
            throw e;
        }
    }

    /** A second computer's working folder (in its own temp folder), signing in to the same authority stand-in. */
    public static ServiceFixture create(File tempDir, ServiceFixture sameAuthority) throws Exception {
        return new ServiceFixture(tempDir, sameAuthority.authority, sameAuthority.authorityPort, false);
    }

    /** A second computer's service, on the same authority stand-in, with a UI client connected. */
    public static ServiceFixture start(File tempDir, ServiceFixture sameAuthority, String... args) throws Exception {
        return started(create(tempDir, sameAuthority), args);
    }

    /** The authority stand-in and a service signed in to nobody, with a UI client connected. */
    public static ServiceFixture start(File tempDir, String... args) throws Exception {
        return started(create(tempDir), args);
    }

    /** The service signed in to nobody yet, with its own authority stand-in and a UI client connected. */
    public static ServiceFixture start(File tempDir, StandIn standIn, String... args) throws Exception {
        return started(create(tempDir, standIn), args);
    }

    private static ServiceFixture started(ServiceFixture f, String... args) throws Exception {
        try {
            f.process = f.launch(args);
            f.connect();
        } catch (Throwable e) {
            f.close();
            throw e;
        }
        return f;
    }

    /** Starts one more service JVM in the same working folder (out.N.txt gets its output). */
    public Process launch(String... args) throws IOException {
        final List<String> cmd = new ArrayList<String>(List.of(new File(System.getProperty("java.home"), "bin/java").getPath(), "-Xmx256m",
            "-cp",
            (classPathFirst != null ? classPathFirst + File.pathSeparator : "") + System.getProperty("java.class.path"), "com.ixlatra.service.CPService", "config=conf/default.service.xml"));
        cmd.addAll(Arrays.asList(args));
        return new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true).redirectOutput(out(++starts)).start();
    }

    public File out(int start) {
        return new File(dir, "out." + start + ".txt");
    }

    /** Waits for the UI port, connects the UI client and pings through it. */
    public void connect() throws Exception {
        waitFor(() -> {
            assertTrue(process == null || process.isAlive(), () -> "the service ended:\n" + read(out(starts)));
            try (Socket s = new Socket("127.0.0.1", uiPort)) {
                return true;
            } catch (IOException e) {
                return false;
            }
        }, "the UI port " + uiPort);
        synchronized (received) {
            received.clear();
        }
        provider.openRemoteSession(new ISessionListener() {
            public void sessionCreated(Session s) {
                s.setMessageReceiver(m -> {
                    synchronized (received) {
                        received.add(m);
                        received.notifyAll();
                    }
                }, Message.class);
            }

            public void sessionReady(Session s) {
                ready.add(s);
            }

            public void sessionEnded(Session s) {
            }
        }, new Location("127.0.0.1", uiPort));
        session = take(ready);
        assertNotNull(request(new PingRequestMessage("hello"), PingResponseMessage.class));
    }

    /** Sends a request and waits for its answer (the message of that class replying to it). */
    public <T> T request(IRequestMessage request, Class<T> answer) throws Exception {
        session.sendRequest(request);
        return await(answer, m -> ((Message) m).getRequestId() == request.getRequestId());
    }

    /** The first message of this class the service sent and no await took yet (waits for one). */
    public <T> T await(Class<T> type) throws InterruptedException {
        return await(type, m -> true);
    }

    /** The first message of this class that passes the test and no await took yet (waits for one). */
    public <T> T await(Class<T> type, Predicate<T> which) throws InterruptedException {
        final long end = System.currentTimeMillis() + TIMEOUT_SECONDS * 1000;
        synchronized (received) {
            while (true) {
                for (IMessage m : received) {
                    if (type.isInstance(m) && which.test(type.cast(m))) {
                        received.remove(m);
                        return type.cast(m);
                    }
                }
                final long left = end - System.currentTimeMillis();
                if (left <= 0) {
                    throw new AssertionError("no " + type.getSimpleName() + " from the service; its log:\n" + log());
                }
                received.wait(left);
            }
        }
    }

    /** Whether a message of this class that passes the test came and no await took it yet (no wait). */
    public <T> boolean received(Class<T> type, Predicate<T> which) {
        synchronized (received) {
            return received.stream().anyMatch(m -> type.isInstance(m) && which.test(type.cast(m)));
        }
    }

    /** Forgets the messages received so far that no await took. */
    public void forget() {
        synchronized (received) {
            received.clear();
        }
    }

    /** A LoginRequest (register or sign in) through the UI; the answer, successful or not. */
    public LoginResponseMessage login(boolean register, String username, String password) throws Exception {
        return request(new LoginRequestMessage(register, username, password, "Ann", "Lee", null, null), LoginResponseMessage.class);
    }

    /** A typed command through the UI's CommandMessage, as the desktop's command line sends it. */
    public void command(String command) throws Exception {
        session.sendMessage(new CommandMessage(command));
    }

    public File file(String path) {
        return new File(dir, path);
    }

    /** This computer's guid, as the service logs it at start. */
    public String guid() {
        final int at = waitForLog("CPGUID = ") + "CPGUID = ".length();
        return log().substring(at, log().indexOf(' ', at));
    }

    /** The service log (log/service.log.0). */
    public String log() {
        return read(file("log/service.log.0"));
    }

    /** Waits until the service log holds this text (from index on); returns where it is. */
    public int waitForLog(String text, int from) {
        final int[] at = new int[1];
        waitFor(() -> (at[0] = log().indexOf(text, from)) >= 0, "'" + text + "' in the service log");
        return at[0];
    }

    public int waitForLog(String text) {
        return waitForLog(text, 0);
    }

    /** Stops the service through the UI and waits for its process to end; its exit value. */
    public int stop() throws Exception {
        session.sendMessage(new StopServiceMessage());
        assertTrue(process.waitFor(TIMEOUT_SECONDS, TimeUnit.SECONDS), "the service did not stop");
        return process.exitValue();
    }

    @Override
    public void close() {
        try {
            if (process != null && process.isAlive()) {
                if (session != null) {
                    session.sendMessage(new StopServiceMessage());
                }
                if (!process.waitFor(TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
                    process.destroyForcibly().waitFor();
                }
            }
        } catch (Exception e) {
            if (process != null) {
                process.destroyForcibly();
            }
        } finally {
            provider.stop();
            if (ownAuthority) {
                authority.stop();
            }
        }
    }

    public interface Check {
        boolean ok() throws Exception;
    }

    public static void waitFor(Check check, String what) {
        final long end = System.currentTimeMillis() + TIMEOUT_SECONDS * 1000;
        try {
            while (!check.ok()) {
                if (System.currentTimeMillis() > end) {
                    throw new AssertionError("timed out waiting for " + what);
                }
                Thread.sleep(100);
            }
        } catch (AssertionError e) {
            throw e;
        } catch (Exception e) {
            throw new AssertionError("waiting for " + what, e);
        }
    }

    static <T> T take(BlockingQueue<T> queue) throws InterruptedException {
        final T item = queue.poll(TIMEOUT_SECONDS, TimeUnit.SECONDS);
        assertNotNull(item, "timed out");
        return item;
    }

    public static int freePort() throws IOException {
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return s.getLocalPort();
        }
    }

    public static String read(File f) {
        try {
            return f.exists() ? new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8) : "";
        } catch (IOException e) {
            return e.toString();
        }
    }
}
