package disserver;

import com.turn.ttorrent.client.Client;
import com.turn.ttorrent.client.SharedTorrent;
import com.turn.ttorrent.common.Torrent;
import com.turn.ttorrent.tracker.TrackedTorrent;
import com.turn.ttorrent.tracker.Tracker;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Stand-in of the repository host that offers product setups by torrent (AddVersion with
 * useTorrent). It runs a ttorrent tracker on a free localhost port, writes
 * {@code <setup name without .exe>.torrent} into the repository folder, where the agent looks
 * for it, and shares the setup with a seeding client until closed.
 */
public class RepositoryTorrentHost implements AutoCloseable {
    private final Tracker tracker;
    private final Client seeder;

    /** Returns once the client seeds (ttorrent drops the first connection to a client not yet seeding). */
    public RepositoryTorrentHost(Path setup, Path repository) throws Exception {
        InetAddress loopback = InetAddress.getLoopbackAddress();
        int port;
        try (ServerSocket s = new ServerSocket(0, 0, loopback)) {
            port = s.getLocalPort();
        }
        tracker = new Tracker(new InetSocketAddress(loopback, port));
        File torrentFile = repository.resolve(setup.getFileName().toString().replaceFirst("(?i)\\.exe$", "") + ".torrent").toFile();
        try (OutputStream out = Files.newOutputStream(torrentFile.toPath())) {
            Torrent.create(setup.toFile(), tracker.getAnnounceUrl().toURI(), "dis-server-stand-in").save(out);
        }
        tracker.announce(TrackedTorrent.load(torrentFile));
        tracker.start();
        seeder = new Client(loopback, SharedTorrent.fromFile(torrentFile, setup.toAbsolutePath().getParent().toFile()));
        seeder.share();
        while (seeder.getState() != Client.ClientState.SEEDING) {
            Thread.sleep(50);
        }
        System.out.println("Repository torrent host: " + torrentFile + " tracked on " + tracker.getAnnounceUrl());
    }

    @Override
    public void close() {
        seeder.stop();
        tracker.stop();
    }
}
