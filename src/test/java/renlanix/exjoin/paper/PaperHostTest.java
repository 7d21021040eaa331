package renlanix.exjoin.paper;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.io.TempDir;

import renlanix.exjoin.Network;
import standin.PaperHost;

/**
 * Starts ExJoin in the stand-in Paper server, as plugin.yml names it, and feeds it console lines.
 */
abstract class PaperHostTest {
    static {
        Network.install();
    }

    @TempDir Path dir;
    final List<String> out = new CopyOnWriteArrayList<>();
    PaperHost host;

    Path data(String file) {
        return dir.resolve("plugins/ExJoin").resolve(file);
    }

    String read(String file) throws IOException {
        return Files.readString(data(file), StandardCharsets.UTF_8);
    }

    void write(String file, String text) throws IOException {
        Files.createDirectories(data(file).getParent());
        Files.writeString(data(file), text, StandardCharsets.UTF_8);
    }

    /** Starts the server, with this config.yml unless null, and runs the lines; returns all it printed. */
    List<String> start(String config, String... lines) throws Exception {
        if (config != null) write("config.yml", config);
        out.clear();
        host = new PaperHost(dir.toFile(), out::add);
        for (String line : lines) host.handle(line);
        return List.copyOf(out);
    }

    List<String> transfers() {
        return out.stream().filter(line -> line.startsWith("[transfer]")).toList();
    }

    /** What the lines print. */
    List<String> run(String... lines) {
        out.clear();
        for (String line : lines) host.handle(line);
        return List.copyOf(out);
    }

    String await(String text) throws InterruptedException {
        return Network.await(out, text, () -> host.ticks(1));
    }
}
