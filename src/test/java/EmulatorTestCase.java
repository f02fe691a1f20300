import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.microedition.lcdui.TextBox;

import org.junit.After;
import org.junit.Before;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;
import org.microemu.app.Headless;

/**
 * Runs the real MainApplication in MicroEmulator's Headless, with the portal
 * stand-in in this JVM on a copy of stubs/portal. Each test class gets a JVM
 * of its own (pom.xml), so no two tests share a MIDlet.
 */
public abstract class EmulatorTestCase {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    /** The portal stand-in; billing says paid only where a test sets it. */
    static class Portal extends PortalServer {
        final List<String> asked = new CopyOnWriteArrayList<String>();
        volatile boolean paid;

        Portal(File data) throws IOException {
            super(data);
        }

        protected byte[] answer(String path) throws IOException {
            asked.add(path);
            return paid && path.endsWith("pay.php") ? "1".getBytes() : super.answer(path);
        }

        int count(String path) {
            int n = 0;
            for (String p : asked)
                if (p.endsWith(path))
                    n++;
            return n;
        }
    }

    File data;
    Portal portal;
    MainApplication app;
    CardCanvas canvas;
    final List<String> platformRequests = new CopyOnWriteArrayList<String>();
    volatile boolean destroyed;

    @Before
    public void startPortal() throws Exception {
        for (File message : outbox()) {
            for (File file : message.listFiles())
                file.delete();
            message.delete();
        }
        data = Files.createTempDirectory("portal").toFile();
        final Path from = new File(System.getProperty("basedir", "."), "stubs/portal").toPath();
        for (Path p : (Iterable<Path>) Files.walk(from)::iterator) {
            File to = new File(data, from.relativize(p).toString());
            if (Files.isDirectory(p))
                to.mkdirs();
            else
                Files.copy(p, to.toPath());
        }
        portal = new Portal(data);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(portal.getPort()));
    }

    @After
    public void stopPortal() {
        portal.stop();
    }

    /** Changes a file of the portal's data, as a new catalogue would. */
    void edit(String file, String from, String to) throws IOException {
        Path path = new File(data, file).toPath();
        String text = new String(Files.readAllBytes(path), StandardCharsets.UTF_8);
        assertTrue(file + " holds " + from, text.contains(from));
        Files.write(path, text.replace(from, to).getBytes(StandardCharsets.UTF_8));
    }

    void start(String... options) throws Exception {
        start(null, options);
    }

    /** Starts the MIDlet; beforeLoading runs before the start-up loading does. */
    void start(Runnable beforeLoading, String... options) throws Exception {
        String[] args = new String[options.length + 3];
        System.arraycopy(options, 0, args, 0, options.length);
        args[options.length] = "--appclassloader";
        args[options.length + 1] = "system";
        args[options.length + 2] = "MainApplication";
        final Object previous = MIDletBridge.getCurrentMIDlet();
        Headless.main(args);
        waitFor("the MIDlet starts", () -> MIDletBridge.getCurrentMIDlet() != previous
                && MIDletBridge.getCurrentMIDlet() instanceof MainApplication
                && ((MainApplication) MIDletBridge.getCurrentMIDlet()).cardCanvas != null);
        app = (MainApplication) MIDletBridge.getCurrentMIDlet();
        canvas = app.cardCanvas;
        synchronized (canvas) {
            assertEquals("start-up loading waits", 0, canvas.screenState);
            if (beforeLoading != null)
                beforeLoading.run();
        }
        final MicroEmulator emulator = MIDletBridge.getMicroEmulator();
        MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[] {MicroEmulator.class}, (proxy, method, arguments) -> {
                    if (method.getName().equals("platformRequest"))
                        platformRequests.add((String) arguments[0]);
                    Object result = method.invoke(emulator, arguments);
                    if (method.getName().equals("notifyDestroyed"))
                        destroyed = true;
                    return result;
                }));
    }

    static MainApplication running;

    /** Starts the MIDlet once for all the tests of a class. */
    void startOnce() throws Exception {
        if (running == null) {
            start();
            waitForScreen(1);
            running = app;
        }
        app = running;
        canvas = app.cardCanvas;
    }

    /** The portal serves a newer catalogue; a card opened checks for it; back to the menu. */
    void openACardAfterANewCatalogue() throws Exception {
        edit("catalogue.xml", "<version>3</version>", "<version>4</version>");
        pressOn(FIRE, 7);
        pressOn(SOFT_RIGHT, 1);
    }

    /** Fire on the compose screen opens a text box; the user types and chooses OK. */
    void type(String text) throws Exception {
        press(FIRE, "a text box", () -> app.display.getCurrent() instanceof TextBox);
        TextBox box = (TextBox) app.display.getCurrent();
        box.setString(text);
        app.commandAction(app.okCommand, box);
        waitForScreen(8);
    }

    /** The messages in the outbox of the messaging stand-in, oldest first. */
    static File[] outbox() {
        File[] messages = new File("outbox").listFiles();
        if (messages == null)
            return new File[0];
        java.util.Arrays.sort(messages, (a, b) -> Integer.parseInt(a.getName()) - Integer.parseInt(b.getName()));
        return messages;
    }

    static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    void waitFor(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            assertTrue("timed out: " + what + (canvas == null ? "" : " (at screen " + canvas.screenState
                    + ", showing " + app.display.getCurrent() + ")"), System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    /** Waits until the card canvas shows the screen, loading done: no tick under way. */
    void waitForScreen(int screen) throws Exception {
        waitFor("screen " + screen, () -> {
            synchronized (canvas) {
                return canvas.screenState == screen && app.display.getCurrent() == canvas && canvas.isShown();
            }
        });
    }

    /** Holds the key down until the condition holds. */
    void press(int key, String what, Callable<Boolean> until) throws Exception {
        canvas.keyPressed(key);
        try {
            waitFor(what, until);
        } finally {
            canvas.keyReleased(key);
        }
    }

    void pressOn(int key, int screen) throws Exception {
        press(key, "screen " + screen, () -> canvas.screenState == screen);
        waitForScreen(screen);
    }

    /** Moves the menu or list selection to index. */
    void select(int index) throws Exception {
        while (selectedIndex() != index) {
            int from = selectedIndex();
            press(DOWN, "selection moves", () -> selectedIndex() != from);
        }
    }

    int selectedIndex() throws Exception {
        return (Integer) get(canvas, "selectedIndex");
    }

    static Object get(Object target, String name) throws Exception {
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(target);
    }
}
