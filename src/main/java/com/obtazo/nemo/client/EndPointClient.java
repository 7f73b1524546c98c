/*
 * Runs one connection to an endpoint server on its own thread. It picks a server, opens a socket
 * from the frame layer's socket factory, starts one writer thread that drains the send queue, and
 * reads frames on the client thread until reading stops. Every ConnectionListener callback is
 * posted to the handler, so listeners run on that handler's thread (the main looper when none is
 * given) and never on the socket threads. The frame layer, chosen once in the constructor, handles
 * socket setup and the framing of both directions. However run ends, the socket is closed, the
 * writer is shut down and onDisconnected is posted.
 */
package com.obtazo.nemo.client;

import android.os.Handler;
import android.os.Looper;
import android.support.v4.net.TrafficStatsCompat;

import com.obtazo.nemo.android.service.EndPointFrameQueue;
import com.obtazo.nemo.client.home.EndPointServerPicker;
import com.obtazo.nemo.client.layer.EpFrameLayer;
import com.obtazo.nemo.client.layer.EpFrameLayerSelector;
import com.obtazo.nemo.endpoint.frame.IEpFrame;
import com.obtazo.nemo.endpoint.frame.JacksonEpFrameMapper;
import com.obtazo.nemo.endpoint.frame.SendText;
import com.obtazo.nemo.util.Logger;
import com.obtazo.nemo.util.Pref;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicReference;

import javax.net.SocketFactory;

public class EndPointClient extends Thread {
    /**
     * Set on the client thread and read by getServerInfo from other threads; it stays null until a
     * server is picked.
     */
    private final AtomicReference<ServerInfo> connectedServerInfo = new AtomicReference<>();
    private final Logger logger = Logger.getInstanceForNetwork();
    private final ConnectionListener connectionListener;
    private final EndPointFrameQueue sendQueue;
    private final EpFrameLayer epFrameLayer;
    /**
     * A single writer thread, so frames are written in queue order; disconnect calls shutdownNow,
     * which interrupts the writer.
     */
    private final ExecutorService wrtieWorker = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            return new Thread(r, "Endpoint writer thread");
        }
    });
    private final EndPointServerPicker endPointServerPicker;
    private final Handler handler;
    /**
     * First assigned under this object's lock, so interrupt sees either no socket or the one just
     * created.
     */
    private Socket socket;

    public EndPointClient(final EndPointServerPicker endPointServerPicker,
                          final ConnectionListener connectionListener,
                          final EndPointFrameQueue sendQueue,
                          final Handler handler,
                          final Pref pref,
                          final String uniqueDeviceId) {
        super("EndPointClientThread");
        this.endPointServerPicker = endPointServerPicker;
        this.connectionListener = connectionListener;
        this.sendQueue = sendQueue;
        if (handler != null) {
            this.handler = handler;
        } else {
            this.handler = new Handler(Looper.getMainLooper());
        }
        // The mapper comes from LazyHolder and is shared by every instance.
        this.epFrameLayer = EpFrameLayerSelector.INSTANCE.select(pref, uniqueDeviceId, LazyHolder.MAPPER);
        logger.info("EndPoint use " + epFrameLayer);
    }

    private void disconnect() {
        logger.debug("disconnect");
        // Closing the socket ends a read blocked on it, and shutdownNow then interrupts the writer
        // waiting in sendQueue.take.
        if (socket != null) {
            try {
                socket.close();
                TrafficStatsCompat.untagSocket(socket);
            } catch (IOException e) {
                logger.debug("disconnect error:" + e.getMessage());
            }
        }
        wrtieWorker.shutdownNow();
    }

    public String getLayer() {
        return epFrameLayer == null ? "none" : epFrameLayer.toShortDescription();
    }

    public ServerInfo getServerInfo() {
        return connectedServerInfo.get();
    }

    @Override
    public synchronized void interrupt() {
        logger.debug("interrupt");
        // Closing the socket is what breaks a blocking socket read, which Thread.interrupt alone
        // does not; the lock pairs with the block in run that creates the socket.
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException e) {
                logger.debug("interrupt error:" + e.getMessage());
            }
        }
        super.interrupt();
    }

    @Override
    public void run() {
        try {
            final SocketFactory ssf = epFrameLayer.createSocketFactory();
            final ServerInfo serverInfo = endPointServerPicker.pickServer();
            // Stored before onServerSelected is posted, so a listener calling getServerInfo from
            // that callback sees this server.
            connectedServerInfo.set(serverInfo);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    connectionListener.onServerSelected();
                }
            });

            // If interrupt ran earlier, there was no socket for it to close, so the flag check
            // here stops run; if it runs later, it finds the socket and closes it.
            synchronized (this) {
                if (isInterrupted()) {
                    return;
                }
                socket = ssf.createSocket(serverInfo.getAddress(), serverInfo.getPort());
            }
            // Tags this thread and socket with a fixed traffic-stats tag; disconnect untags the
            // socket after closing it.
            TrafficStatsCompat.setThreadStatsTag(61453);
            TrafficStatsCompat.tagSocket(socket);
            final InputStream readChannel = socket.getInputStream();
            // The layer's begin step runs on the new socket before onConnected is posted and
            // before any frame is written or read.
            epFrameLayer.begin(socket);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    connectionListener.onConnected();
                }
            });
            // The writer gets the output stream while this thread keeps the input stream, so
            // sending and receiving run in parallel.
            wrtieWorker.execute(new SendNormalFrameTask(sendQueue, socket.getOutputStream(), connectionListener, handler, epFrameLayer));
            // Reads on this thread; each frame the layer decodes is logged and handed to
            // onFrameReceived through the handler.
            epFrameLayer.startReadingFrames(readChannel, new EpFrameLayer.ReadEpFrameListener() {
                @Override
                public void onRead(final IEpFrame epFrame) {
                    logger.debug("recvFrame:" + epFrame);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            connectionListener.onFrameReceived(epFrame);
                        }
                    });
                }
            });
        } catch (final Exception e) {
            logger.debug("EndpointClient disconnect error:" + e.getMessage());
            e.printStackTrace();
        } finally {
            // Runs on a normal return, on any exception and on the early return after an
            // interrupt, so each run posts onDisconnected once.
            disconnect();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    connectionListener.onDisconnected();
                }
            });
        }
    }

    private static class LazyHolder {
        /**
         * Built on first access to LazyHolder, which happens when the first EndPointClient is
         * constructed.
         */
        private static final JacksonEpFrameMapper MAPPER = new JacksonEpFrameMapper();
    }

    /**
     * Writer loop: takes frames from the shared queue, reports each one to onFrameSend through the
     * handler and writes it with the frame layer. It stops when interrupted, when given a null
     * frame, or when a write fails.
     */
    private static final class SendNormalFrameTask implements Runnable {
        private final Logger logger = Logger.getInstanceForNetwork();
        private final EndPointFrameQueue sendQueue;
        private final OutputStream writeChannel;
        private final ConnectionListener connectionListener;
        private final Handler handler;
        private final EpFrameLayer epFrameLayer;

        public SendNormalFrameTask(EndPointFrameQueue sendQueue, OutputStream writeChannel, ConnectionListener
                connectionListener, Handler handler, EpFrameLayer epFrameLayer) {
            super();
            this.sendQueue = sendQueue;
            this.writeChannel = writeChannel;
            this.connectionListener = connectionListener;
            this.handler = handler;
            this.epFrameLayer = epFrameLayer;
        }

        @Override
        public void run() {
            IEpFrame frame = null;
            try {
                while (!Thread.currentThread().isInterrupted()) {
                    frame = sendQueue.take();
                    if (frame == null) {
                        return;
                    }
                    logger.debug("sendFrame@" + this + ":" + frame.toString());
                    final IEpFrame blockFrame = frame;
                    // The send callback is posted before writeFrame runs, so it does not confirm
                    // that the bytes went out.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            connectionListener.onFrameSend(blockFrame);
                        }
                    });
                    epFrameLayer.writeFrame(frame, writeChannel);
                    // Clearing the frame after a successful write leaves it non-null only for a
                    // frame whose write failed.
                    frame = null;
                }
            } catch (InterruptedException e) {
                // Restores the interrupt flag that the InterruptedException cleared.
                Thread.currentThread().interrupt();
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                // An unwritten SendText frame goes back in at index 0, so the next take returns it
                // first; other frame types are dropped.
                if (frame instanceof SendText) {
                    sendQueue.add(0, frame);
                }
            }
        }
    }
}
