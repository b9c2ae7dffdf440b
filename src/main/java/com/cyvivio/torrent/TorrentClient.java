/*
 * Wraps ttorrent. start builds a Client over the torrent's SharedTorrent, adds it to a list and
 * begins sharing; waitForCompletion and close then act on every client in that list. start must
 * come before waitForCompletion, since an empty list returns at once, and close stops whatever was
 * started.
 */
package com.cyvivio.torrent;

import com.turn.ttorrent.client.Client;
import com.turn.ttorrent.client.SharedTorrent;
import com.turn.ttorrent.client.peer.SharingPeer;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.channels.SocketChannel;
import java.nio.file.Path;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Downloads the content of a .torrent file into a folder with one ttorrent client bound to this
 * host's address.
 */
public class TorrentClient implements AutoCloseable {

    private static final Logger logger = LoggerFactory.getLogger(TorrentClient.class);

    private final File torrentFile;
    private final Path downloadDir;
    /**
     * Grows by one on each start call, and each call adds another client over the same torrent and
     * folder.
     */
    private final List<Client> clients = new ArrayList<>();

    public TorrentClient(File torrentFile, Path downloadDir) {
        this.torrentFile = torrentFile;
        this.downloadDir = downloadDir;
    }

    /**
     * Starts sharing; seedSeconds is how long the client keeps seeding once the download is
     * complete (0 stops right away, negative seeds until close). Data already in the folder is
     * checked and reused.
     */
    public List<Client> start(int seedSeconds) throws IOException, NoSuchAlgorithmException {
        logger.info("torrent {} into {}", torrentFile, downloadDir);
        // Binds to the address that getLocalHost resolves; SharedTorrent.fromFile parses the
        // .torrent and ties it to the download folder.
        Client client = new Client(InetAddress.getLocalHost(), SharedTorrent.fromFile(torrentFile, downloadDir.toFile())) {
            /**
             * ttorrent 1.5 reads a new peer's messages before its torrent listens to them, so a
             * bitfield that comes at once can be missed and its pieces never asked for: it is
             * handed on again for each peer that has pieces this client lacks yet does not want.
             */
            @Override
            public void handleNewPeerConnection(SocketChannel channel, byte[] peerId) {
                super.handleNewPeerConnection(channel, peerId);
                for (SharingPeer peer : getPeers()) {
                    // lacking is the set of pieces the peer has, minus those completed here. For
                    // example, if the peer has 0-3 and 0-1 are done, lacking is {2,3}, so a peer
                    // not yet marked interesting has its bitfield handled again.
                    BitSet lacking = peer.getAvailablePieces();
                    lacking.andNot(getTorrent().getCompletedPieces());
                    if (peer.isConnected() && !peer.isInteresting() && !lacking.isEmpty()) {
                        getTorrent().handleBitfieldAvailability(peer, peer.getAvailablePieces());
                    }
                }
            }
        };
        clients.add(client);
        client.share(seedSeconds);
        // Returns the live list, so callers see clients added by later start calls.
        return clients;
    }

    /**
     * Returns when every client has stopped: the download and its seed time are over, or it
     * failed.
     */
    public void waitForCompletion() {
        for (Client client : clients) {
            // Waits on each client in turn, so the total wait equals that of the slowest client.
            client.waitForCompletion();
        }
    }

    /**
     * Stops the clients; stopping a stopped client does nothing, so a second close is harmless.
     */
    @Override
    public void close() {
        for (Client client : clients) {
            client.stop();
        }
    }
}
