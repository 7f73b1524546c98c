/*
 * Runs one voice call, either outgoing or incoming, as a state machine driven by a single event
 * loop. Public methods such as dial, receive, accept, reject, hangup and destroySync only submit
 * tasks to the inner EventLoop. Client, audio, push and telephony events come back through
 * processEvent, which updates the shared stateRef, clientRef and the Dialing or Receiving record.
 * Listener callbacks are always posted to the Android main looper. Recorded packets flow from the
 * recorder to the client unless muted, and received packets flow from the client to the player.
 */
package com.obtazo.nemo.voip.session;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;

import com.obtazo.nemo.NemoManagers;
import com.obtazo.nemo.R;
import com.obtazo.nemo.analytics.AnalyticsServices;
import com.obtazo.nemo.analytics.CrittercismService;
import com.obtazo.nemo.client.AsyncException;
import com.obtazo.nemo.message.model.CallLogMessage;
import com.obtazo.nemo.model.DomainException;
import com.obtazo.nemo.opus.OpusException;
import com.obtazo.nemo.opus.OpusJniLoader;
import com.obtazo.nemo.opus.VoiceDecoder;
import com.obtazo.nemo.opus.VoiceEncoder;
import com.obtazo.nemo.util.DeviceUtil;
import com.obtazo.nemo.util.Logger;
import com.obtazo.nemo.util.Randoms;
import com.obtazo.nemo.util.RpcAsyncTask;
import com.obtazo.nemo.util.SendTextAsyncTask;
import com.obtazo.nemo.util.ServerRegions;
import com.obtazo.nemo.voip.audio.IVoipSoundEffect;
import com.obtazo.nemo.voip.audio.VoicePlayer;
import com.obtazo.nemo.voip.audio.VoiceRecorder;
import com.obtazo.nemo.voip.audio.VoipSounds;
import com.obtazo.nemo.voip.client.IVoipClient;
import com.obtazo.nemo.voip.client.VoipClient;
import com.obtazo.nemo.voip.client.VoipClientMultiConnector;
import com.obtazo.nemo.voip.event.AbstractVoipEventLoop;
import com.obtazo.nemo.voip.event.VoipConnectedEvent;
import com.obtazo.nemo.voip.event.VoipDialingPushEvent;
import com.obtazo.nemo.voip.event.VoipEvent;
import com.obtazo.nemo.voip.event.VoipExceptionEvent;
import com.obtazo.nemo.voip.event.VoipPingPongEvent;

import java.nio.ByteBuffer;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

/**
 * voip session between you and peer.
 */
public class VoipSession {

    /**
     * One shared logger for all sessions, used for wake lock, ping timeout and telephony warnings.
     */
    private static final Logger logger = Logger.getInstance(VoipSession.class);
    
    /**
     * Call lifecycle held in stateRef and changed only through EventLoop.switchStateTo.
     * CAN_NOT_TALK is the terminal state for every ending path.
     */
    private enum State {
        
        /** initial state */
        INITIAL,
        
        /** call dial before, not accept nor busy */
        DIALING,
        
        /** receive call before, not accept/reject nor cancel */
        RECEIVING,
        
        /** user is making accept or reject decision */
        RECEIVING_PENDING_DECISION,
        
        /** call receive, wait for accept or reject */
        RECEIVED,
        
        /** voip talking channel established */
        CAN_TALK,
        
        /** peer broken, cancel, rejected, hungup, network not available ... */
        CAN_NOT_TALK
    }

    /**
     * Tracks one outstanding ping at a time and gathers pong round-trip times for the call log
     * average. Only the event loop's ping and pong handlers use it.
     */
    private static final class PingPongProgress {
        
        /**
         * Milliseconds a ping may stay unanswered before preparePing reports WAIT_TIME_OUT.
         */
        private static final long PING_TIMEOUT = 20_000;

        /**
         * Milliseconds between ping attempts. The same value is reported as the pong duration
         * while a ping is still pending.
         */
        public static final long INTERVAL = 5_000;
        
        /**
         * Cap in milliseconds for each recorded pong duration. It is also the average returned
         * when no pong has arrived.
         */
        private static final long OUTLIER_THRESHOLD = 2_000;
        
        /**
         * Sentinel stored in lastPingTime meaning no ping is outstanding. It equals the initial
         * value, so the first preparePing is READY.
         */
        private static final long LAST_PING_SUCCESS = Long.MAX_VALUE;
        
        /**
         * Sum of pong durations after each one is capped at OUTLIER_THRESHOLD.
         */
        private long totalPongDuration;
        
        private int totalPongCount;
        
        /**
         * Send time of the outstanding ping, or LAST_PING_SUCCESS when none is pending.
         */
        private long lastPingTime = Long.MAX_VALUE;
        
        /** calculate count avg duration, the pong duration outlier is reduce to 2 second before calculate. */
        public long calcAvgDuration() {
            // For example, pongs of 500 and 5000 ms are stored as 500 and 2000, so the average is
            // 2500 / 2 = 1250. With zero pongs the result is 2000 rather than a division by zero.
            return totalPongCount == 0 ? OUTLIER_THRESHOLD : Math.round((double) totalPongDuration / totalPongCount);
        }

        /**
         * Marks the outstanding ping as answered so the next preparePing can send again.
         */
        public void pongReceived(long duration) {
            // Resetting to the sentinel is what lets the next call return READY.
            lastPingTime = LAST_PING_SUCCESS;
            totalPongDuration += Math.min(OUTLIER_THRESHOLD, duration);
            ++totalPongCount;
        }
        
        /**
         * Decides whether a new ping may be sent. When it returns READY, it also records now as
         * the send time.
         */
        public Prepare preparePing() {
            Prepare prepare;
            
            long now = System.currentTimeMillis();
            // The send time is stamped only here, so a pending ping keeps its original time. For
            // example, sent at t and checked at t+5000, it is still waiting. Once more than 20000
            // ms have passed, it has timed out.
            if (lastPingTime == LAST_PING_SUCCESS) {
                lastPingTime = now;
                prepare = Prepare.READY;
            } else {
                if (now - lastPingTime > PING_TIMEOUT) {
                    prepare = Prepare.WAIT_TIME_OUT;
                } else {
                    prepare = Prepare.WAITING_LAST_PING;
                }
            }
            return prepare;
        }
        
        /**
         * Result of preparePing, dispatched by EventLoop.onBeginPing.
         */
        private static enum Prepare {
            
            /** can start ping now */
            READY,

            /** pong just not receive, back off */
            WAITING_LAST_PING,
            
            /** pong receive time outed */
            WAIT_TIME_OUT
        }
    }
    
    /**
     * Immutable record of an outgoing call. Each with* method returns a copy with one field
     * changed.
     */
    private static final class Dialing {
        
        /**
         * Random id from Randoms.shortUuid that ties client messages and push results to this
         * dial.
         */
        private final String dialId;
        private final String dialerUid;
        private final String receiverUid;
        /**
         * True once the dialing push to the receiver reported success.
         */
        private final boolean pushedSuccess;
        /**
         * Set when the peer rejected, which suppresses the missed-call message.
         */
        private final boolean rejected;
        /**
         * Server the client connected to. It is null until onConnected fills it from the connect
         * event.
         */
        private final ServerRegions.Server server;
        
        /**
         * Starts a dial with a fresh id, no server yet, and neither pushed nor rejected.
         */
        public static Dialing start(String dialerUid, String receiverUid) {
            String shortUUid = Randoms.shortUuid();
            return new Dialing(shortUUid, dialerUid, receiverUid, null, false, false);
        }

        private Dialing(String dialId, String dialerUid, String receiverUid, ServerRegions.Server server, boolean dialingPushedSuccess, boolean rejected) {
            this.dialId = dialId;
            this.dialerUid = dialerUid;
            this.receiverUid = receiverUid;
            this.server = server;
            this.pushedSuccess = dialingPushedSuccess;
            this.rejected = rejected;
        }

        /** when peer voip session receive call, it will be busy / missed call */
        public boolean requireMissedCall() {
            // A missed call is sent only if the receiver was actually notified by push and did not
            // explicitly reject.
            return pushedSuccess && !rejected;
        }

        public Dialing withPeerServer(ServerRegions.Server newServer) {
            return new Dialing(dialId, dialerUid, receiverUid, newServer, pushedSuccess, rejected);
        }

        public Dialing withPushedSuccess() {
            return new Dialing(dialId, dialerUid, receiverUid, server, true, rejected);
        }

        public Dialing withRejected() {
            return new Dialing(dialId, dialerUid, receiverUid, server, pushedSuccess, true);
        }
        
    }
    
    /**
     * Immutable record of an incoming call, built from the AnswerCall that announced it.
     */
    private static final class Receiving {
        
        private final String dialId;
        private final String dialerUid;
        private final String receiverUid;
        /**
         * Server address parsed from the AnswerCall. onBeginReceive connects only to this server.
         */
        private final ServerRegions.Server server;
        /**
         * Three-valued decision: null means the user has not decided, true means accept is
         * pending, and false means reject is pending.
         */
        private final Boolean pendingAcceptOrReject;
        
        /**
         * Starts with no pending decision.
         */
        public static Receiving start(AnswerCall answerCall) {
            return new Receiving(answerCall.getDialId(),                //
                     answerCall.getDialerUid(),                         //
                     answerCall.getReceiverUid(),                       //
                     ServerRegions.Server.parse(answerCall.getIpAddressWithPort()),   //
                     null);                                             //
        }
        
        private Receiving(String dialId, String dialerUid, String receiverUid, ServerRegions.Server server, Boolean acceptOrReject) {
            this.dialId = dialId;
            this.dialerUid = dialerUid;
            this.receiverUid = receiverUid;
            this.server = server;
            this.pendingAcceptOrReject = acceptOrReject;
        }
        
        /**
         * False while undecided, because the null check comes first.
         */
        public boolean isPendingAccept() {
            return pendingAcceptOrReject != null && pendingAcceptOrReject;
        }
        
        public boolean isPendingReject() {
            return pendingAcceptOrReject != null && !pendingAcceptOrReject;
        }
        
        public Receiving withPendingAccept() {
            return new Receiving(dialId, dialerUid, receiverUid, server, true);
        }
        
        public Receiving withPendingReject() {
            return new Receiving(dialId, dialerUid, receiverUid, server, false);
        }
    }
    
    /**
     * Owns the per-call state and handles every event and user task. All listener notifications go
     * through mainLoopHandler, so they run on the main thread.
     */
    private class EventLoop extends AbstractVoipEventLoop {
        
        /**
         * The listener is held in an AtomicReference so onBeginDestroy can swap in the dummy.
         * Posted runnables read it when they run, so callbacks queued before destroy reach the
         * dummy instead.
         */
        private final AtomicReference<VoipSessionListener> listenerRef = new AtomicReference<VoipSessionListener>();

        private final Handler mainLoopHandler = new Handler(Looper.getMainLooper());
        
        /**
         * Mutable report updated by ping and report handlers. The same instance is posted to the
         * listener each time.
         */
        private final VoipSessionReport report = new VoipSessionReport();

        private final PingPongProgress pingPongProgress = new PingPongProgress();

        /**
         * Set only by onBeginDial. When non-null it marks this session as the dialer side.
         */
        private Dialing dialing;
        
        /**
         * Set only by onBeginReceive. When non-null it marks this session as the receiver side.
         */
        private Receiving receiving;
        
        /**
         * Set whenever the state enters CAN_TALK. saveCallLog subtracts it from the current time
         * to get the call duration.
         */
        private long talkingStartTime;

        private PowerManager.WakeLock wakeLock;

        /**
         * Guards onSessionClosed so the listener sees it at most once, whichever path closes the
         * session.
         */
        private boolean sessionClosedFired;

        /**
         * Set by onPeerLost. onDisconnected reads it to choose between the busy sound with
         * onSessionPeerLost and a normal close.
         */
        private boolean peerLost;
        
        public EventLoop(VoipSessionListener listener) {
            this.listenerRef.set(listener);
        }
        
        /**
         * Any lock already held is released first, so repeated accept or accepted events still
         * hold exactly one partial wake lock.
         */
        private void acquirePartialLock() {
            if (this.wakeLock != null) {
                this.wakeLock.release();
            }
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            // The tag is the EventLoop class name.
            this.wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, this.getClass().getName());
            this.wakeLock.acquire();
            logger.debug("voip session wake lock acquired");
        }
        
        /**
         * Accept path once the incoming call is received. Audio is prepared before the accept is
         * written, and ping and report scheduling start before the state becomes CAN_TALK.
         */
        private void doAccepting() {
            this.acquirePartialLock();
            this.initializeAudioSync();
            
            clientRef.get().writeAccept(receiving.dialId);
            this.startRepeatChecking();
            this.switchStateTo(State.CAN_TALK, getI18n(R.string.voip_talk_start));
        }

        /**
         * The ringtone is stopped before the reject is written.
         */
        private void doRejecting() {
            soundEffect.stopNow();
            clientRef.get().writeReject(receiving.dialId);
            this.switchStateTo(State.CAN_NOT_TALK, getI18n(R.string.voip_rejecting));
        }
        
        /**
         * Prefers the dialing id when both records exist. Returns null before either dial or
         * receive has run.
         */
        private String findDialId() {
            return (receiving == null &&  dialing == null) ? null : (dialing != null ? dialing.dialId : receiving.dialId);
        }

        private void fireSessionClosedOnlyOnce() {
            if (!sessionClosedFired) {
                sessionClosedFired = true;
                // Posted to the main looper, so the listener runs on the UI thread rather than the
                // loop thread.
                mainLoopHandler.post(new Runnable() {
                    public void run() {
                        listenerRef.get().onSessionClosed();    
                    }
                });
            }
        }

        /**
         * Stops any ringtone or calling sound and switches the audio manager to in-call mode. It
         * then starts the recorder and, after a 100 ms pause, the player.
         */
        private void initializeAudioSync() {
            soundEffect.stopNow();
            
            VoipSounds.switchToAudioManagerInCallMode(context);
            recorder.initializeSync();
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                // The interrupt flag is restored and the player is left uninitialized.
                Thread.currentThread().interrupt();
                return;
            }
            player.initializeSync();
        }
        
        /**
         * Only exception events carry a cause to send to Crittercism. Other event types are
         * ignored here.
         */
        private void logVoipExceptionEvent(VoipEvent event) {
            if (event instanceof VoipExceptionEvent) {
                VoipExceptionEvent voipExceptionEvent = (VoipExceptionEvent) event;
                CrittercismService.getInstance().logException(voipExceptionEvent.getCause());
            }
        }
        
        /**
         * Dialer side: the peer accepted. Setup mirrors doAccepting except that nothing is written
         * to the client.
         */
        private void onAccepted() {
            this.acquirePartialLock();
            this.initializeAudioSync();
            this.startRepeatChecking();
            this.switchStateTo(State.CAN_TALK, getI18n(R.string.voip_talk_start));
        }
        
        /**
         * While still RECEIVING, the server has not confirmed the call, so the accept is stored in
         * receiving and onReceived applies it later. In any other state it is applied at once.
         */
        private void onBeginAccept() {
            if (stateRef.get() == State.RECEIVING) {
                soundEffect.stopNow();
                receiving = receiving.withPendingAccept();
                this.switchStateTo(State.RECEIVING_PENDING_DECISION, getI18n(R.string.voip_answering));                
            } else {
                doAccepting();
            }
        }
        
        /**
         * Swaps in the dummy listener before the state change so the final state callback, and any
         * later ones, do not reach the caller. Then it drops the wake lock.
         */
        private void onBeginDestroy() {
            listenerRef.set(VoipSessionListener.Dummy.INSTANCE);
            this.switchStateTo(State.CAN_NOT_TALK, "");
            this.releasePartialLock();
        }
        
        /**
         * The dialing null check makes repeated dial calls no-ops. It starts telephony detection,
         * registers with the daemon and asks the connector for the best server. onConnected then
         * writes the dial.
         */
        private void onBeginDial(String dialerUid, String receiverUid) {
            if (dialing == null) {
                telephonyDetector.initialize();
                dialing = Dialing.start(dialerUid, receiverUid);
                NemoManagers.voipDaemon.activate(VoipSession.this);
                
                voipClientMultiConnectorRef.get().connectBest();
                this.switchStateTo(State.DIALING, getI18n(R.string.voip_dialing));
            }
        }
        
        /**
         * Audio is torn down before the hangup is written. findDialId covers both the dialer and
         * receiver sides.
         */
        private void onBeginHangUp() {
            destroyAudioSync();
            clientRef.get().writeHangup(findDialId());
            this.switchStateTo(State.CAN_NOT_TALK, getI18n(R.string.voip_ending_the_call));
        }
        
        /**
         * Runs every PingPongProgress.INTERVAL once talking. It does nothing outside CAN_TALK or
         * without a dial id.
         */
        private void onBeginPing() {
            if (stateRef.get() != State.CAN_TALK) { return; }
            if (findDialId() == null) { return; }
            
            PingPongProgress.Prepare prepare = pingPongProgress.preparePing();
            switch (prepare) {
            case READY:
                clientRef.get().writePing(findDialId());
                break;
                
            // A ping is still unanswered, so the report shows the interval as duration and quality
            // level LV_1 until the pong arrives or times out.
            case WAITING_LAST_PING:
                report.setPingPongDuration(PingPongProgress.INTERVAL);
                report.setVoipQualityLevel(VoipQualityLevel.LV_1);
                break;
                
            // After more than 20 s without a pong the peer is treated as lost. The disconnect then
            // triggers onDisconnected, which plays the busy sound because peerLost is set.
            case WAIT_TIME_OUT:
                logger.error("Could not receive pong within 20 seconds, force abort");
                onPeerLost("");
                clientRef.get().disconnectSync();
                break;
            default: break;
            }
        }
        
        /**
         * The receiving null check makes repeated receive calls no-ops. The ringtone starts
         * immediately, and the connector targets only the server named in the AnswerCall.
         */
        private void onBeginReceive(AnswerCall answerCall) {
            if (receiving == null) {
                telephonyDetector.initialize();
                soundEffect.playRingtone();
                
                receiving = Receiving.start(answerCall);
                NemoManagers.voipDaemon.activate(VoipSession.this);
                
                voipClientMultiConnectorRef.get().connectSingle(receiving.server);
                this.switchStateTo(State.RECEIVING, getI18n(R.string.voip_calling));
            }
        }

        /** while still receiving, the reject is kept pending until the call is received */
        private void onBeginReject() {
            // Mirrors onBeginAccept: a reject made before RECEIVED is stored in receiving and
            // applied by onReceived.
            if (stateRef.get() == State.RECEIVING) {
                soundEffect.stopNow();
                receiving = receiving.withPendingReject();
                this.switchStateTo(State.RECEIVING_PENDING_DECISION, getI18n(R.string.voip_rejecting));
            } else {
                doRejecting();
            }
        }
        
        /**
         * Runs every second. It refreshes drop and packet counts only while CAN_TALK, then posts
         * the shared report object to the listener.
         */
        private void onBeginReport() {
            if (stateRef.get() == State.CAN_TALK) {
                report.setPacketDropPercent(player.calcPacketDropPercent());
                report.setVoicePacketCount(clientRef.get().getReadVoicePacketCount(), clientRef.get().getWriteVoicePacketCount());
                
                mainLoopHandler.post(new Runnable() {
                    public void run() {
                        listenerRef.get().onSessinoReport(report);    
                    }
                });
            }
        }

        /**
         * Adopts the newly connected client for all later writes. It then sends the dial or
         * receive request, depending on which record this session holds.
         */
        private void onConnected(VoipConnectedEvent event) {
            clientRef.set(event.getVoipClient());
            
            report.setHostName(event.getVoipClient().getRemoteHostName());
            
            if (dialing != null) {
                // Stores the connected server in the dialing record, because onDialed sends it in
                // the push.
                dialing = dialing.withPeerServer(event.getServer());
                clientRef.get().writeDial(dialing.dialId, dialing.dialerUid, dialing.receiverUid);
            }
            if (receiving != null) {
                clientRef.get().writeReceive(receiving.dialId, receiving.receiverUid);
            }
        }

        /**
         * After the server accepts the dial, pushes a dialing notification to the receiver in the
         * background. The result returns as a VoipDialingPushEvent carrying the dial id.
         */
        private void onDialed() {
            if (dialing != null) {
                // The current record is captured so the background task and its result events
                // refer to this dial even if the field changes later.
                final Dialing constDialing = this.dialing;
                new RpcAsyncTask<Void, Void, Void>(context) {

                    @Override
                    protected Void doInBackground(Void... params) throws AsyncException, DomainException {
                        NemoManagers.pushService.pushVoipDialing(constDialing.dialId, constDialing.receiverUid, constDialing.server.toString());
                        return null;
                    }
                    
                    @Override
                    protected void postExecute() { /* do nothing */ }
                    
                    @Override
                    protected void postExecuteSuccess(Void result) {
                        eventLoop.offer(new VoipDialingPushEvent(true, constDialing.dialId));
                    }
                    
                    @Override
                    protected void postExecuteFail(AsyncException exception) {
                        eventLoop.offer(new VoipDialingPushEvent(false, constDialing.dialId));
                    }
                }.execute();
            }
        }
        
        /**
         * Results for another dial id are ignored. A failure while DIALING ends the call as lost,
         * a failure while talking is ignored, and in any other state it is treated as fatal.
         */
        private void onDialingPushFail(VoipDialingPushEvent dialingPushEvent) {
            if (dialing == null || !dialing.dialId.equals(dialingPushEvent.getDialId())) { return; }
            
            if (stateRef.get() == State.DIALING) {
                this.onPeerLost(getI18n(R.string.voip_dial_fail));
                clientRef.get().disconnectSync();
            } else if (stateRef.get() == State.CAN_TALK) {
                /* already talking, ignore */
            } else {
                onFatalError(dialingPushEvent);
            }
        }

        /**
         * Marks the push as delivered, which later enables the missed-call message. The calling
         * tone plays only if the session is still DIALING.
         */
        private void onDialingPushSuccess(VoipDialingPushEvent dialingPushEvent) {
            if (dialing == null) { return; }
            if (!dialingPushEvent.getDialId().equals(dialing.dialId)) { return; }
            
            dialing = dialing.withPushedSuccess();
            if (stateRef.get() == State.DIALING) {
                soundEffect.playCalling();
            }
        }
        
        /**
         * Final cleanup when the connection drops: it deregisters from the daemon, releases the
         * wake lock and tears down audio.
         */
        private void onDisconnected() {
            NemoManagers.voipDaemon.deactivate(VoipSession.this);
            this.releasePartialLock();
            destroyAudioSync();
            
            // Peer-lost paths have already switched to CAN_NOT_TALK in onPeerLost, so only the
            // busy sound and the peer-lost callback happen here.
            if (peerLost) {
                soundEffect.playBusy();
                mainLoopHandler.post(new Runnable() {
                    public void run() {
                        listenerRef.get().onSessionPeerLost();
                    }
                });
            } else {
                this.switchStateTo(State.CAN_NOT_TALK, getI18n(R.string.voip_end_of_the_call));
                
                this.fireSessionClosedOnlyOnce();
            }
        }
        
        /**
         * The error callback is posted before the synchronous teardown. The state change comes
         * last, so a call log or missed call is still recorded from the prior state.
         */
        private void onFatalError(final VoipEvent event) {
            mainLoopHandler.post(new Runnable() {
                public void run() {
                    listenerRef.get().onSessionError(getI18n(R.string.voip_fatal_error, event.getType().name()));
                }
            });
            destoryAllExceptEventLoopSync();
            this.switchStateTo(State.CAN_NOT_TALK, 
                    getI18n(R.string.voip_fatal_error, event.getType().name()));
        }
        
        /**
         * Audio is destroyed before the hang-up sound plays through soundEffect. The 700 ms sleep
         * then holds the current thread while that sound starts.
         */
        private void onHungUp(VoipEvent event) {
            destroyAudioSync();
            this.switchStateTo(State.CAN_NOT_TALK, getI18n(R.string.voip_end_of_the_call));
            soundEffect.playHungup();
            try {
                Thread.sleep(700);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
        
        /**
         * Only flags the loss and changes state. The busy sound and listener callback wait for the
         * disconnect event.
         */
        private void onPeerLost(String desc) {
            peerLost = true;
            this.switchStateTo(State.CAN_NOT_TALK, desc);
        }
        
        /**
         * Feeds both the call log average, which uses the capped value, and the live report, which
         * uses the raw duration.
         */
        private void onPingPong(VoipPingPongEvent event) {
            pingPongProgress.pongReceived(event.getDuration());
            report.setPingPongDuration(event.getDuration());
            report.setVoipQualityLevel(VoipQualityLevel.calcQualityLevel(event.getDuration()));
        }

        /**
         * The server confirmed the incoming call, so any decision made during RECEIVING is applied
         * now. Otherwise it waits in RECEIVED for accept or reject.
         */
        private void onReceived() {
            if (receiving.isPendingAccept()) {
                doAccepting();
            } else if (receiving.isPendingReject()) {
                doRejecting();
            } else {
                this.switchStateTo(State.RECEIVED, getI18n(R.string.voip_calling));
            }
        }

        /**
         * Marking the dial rejected stops switchStateTo from sending a missed-call message on the
         * DIALING to CAN_NOT_TALK transition that follows.
         */
        private void onRejected(VoipEvent event) {
            dialing = dialing.withRejected();
            this.onPeerLost(getI18n(R.string.voip_no_answer));
        }
        
        /**
         * A phone call arrived. In an established or received call with a dial id, the peer is
         * told the line is busy.
         */
        private void onTelephoneCall() {
            switch (stateRef.get()) {
            case RECEIVED:
            case CAN_TALK:
                if (findDialId() != null) {
                    logger.warn("telephone call while talking, reply busy to peer.");
                    clientRef.get().writeBusy(findDialId());
                    this.switchStateTo(State.CAN_NOT_TALK, "");
                    // When there is no dial id, the break is skipped and control falls through to
                    // the default branch.
                    break;
                }
                
            // Any other state tears everything down except the loop. The close callback is
            // submitted as a separate loop task so it runs after this one.
            default:
                logger.warn("telephone call while voip session opened, force close session.");
                destoryAllExceptEventLoopSync();
                this.switchStateTo(State.CAN_NOT_TALK, "");
                eventLoop.trySubmitTask(new Runnable() {
                    public void run() {
                        fireSessionClosedOnlyOnce();
                    }
                });
                break;
            }
        }
        
        /**
         * Dispatches each event type to its handler. Types not listed reach the default branch and
         * are ignored.
         */
        @Override
        protected void processEvent(VoipEvent event) {
            switch (event.getType()) {
            /** client connect success */
            case CONNECTED:
                onConnected((VoipConnectedEvent) event);
                break;
            /** begin dial call to receiver */
            case DIALED:
                onDialed();
                break;

            /** push dialing message to receiver success */
            case DIALING_PUSH_SUCCESS:
                onDialingPushSuccess((VoipDialingPushEvent) event);
                break;
                
            case RECEIVED:
                onReceived();
                break;
                
            case ACCEPTED:
                onAccepted();
                break;
                
            case HUNG_UP:
                onHungUp(event);
                break;
                
            case PING_PONG:
                onPingPong((VoipPingPongEvent) event);
                break;
                
            case DIALING_PUSH_FAIL:
                onDialingPushFail((VoipDialingPushEvent) event);
                break;
                
            case DISCONNECTED:
                onDisconnected();
                break;
            
            case TELEPHONE_CALL:
                onTelephoneCall();
                break;
            case DIALER_LOST:
                onPeerLost(getI18n(R.string.voip_receive_fail));
                break;
                
            case REJECTED:
                onRejected(event);
                break;
                
            case PEER_BROKEN:
                onPeerLost(getI18n(R.string.voip_peer_broken));
                    break;
                
            case DIAL_TIMEOUT:
                onPeerLost(getI18n(R.string.voip_dial_fail));
                break;
                
            case PEER_BUSY:
                onPeerLost(getI18n(R.string.voip_peer_busy));
                break;
                
            /** fatal error */
            case INVALID_HMAC:
            case AUTHENTICATION_FAIL:
            case PLATFORM_ERROR:
                onFatalError(event);
                break;
            
            /** fatal error with captured exception */
            case OPUS_CODEC_EXCEPTION:
            case AUDIO_PLAYER_FAIL:
            case AUDIO_RECORDER_FAIL:
                logVoipExceptionEvent(event);
                onFatalError(event);
                break;

            default:
                break;
            }
        }
        
        /**
         * Safe to call repeatedly: the field is cleared after release, so a second call does
         * nothing.
         */
        private void releasePartialLock() {
            if (this.wakeLock != null) {
                this.wakeLock.release();
                this.wakeLock = null;
                logger.debug("voip session wake lock released");
            }
        }

        /**
         * Called when leaving CAN_TALK. Values are captured before the background task runs. For
         * example, talking from t to t+90000 stores a 90000 ms duration.
         */
        private void saveCallLog() {
            if (dialing == null && receiving == null) { return; }
            
            final String dialerUid = (dialing != null) ? dialing.dialerUid : receiving.dialerUid;
            final String receiverUid = (dialing != null) ? dialing.receiverUid : receiving.receiverUid;
            final String myUid = uid;
            final long duration = System.currentTimeMillis() - talkingStartTime;
            final long avgPingPongDuration = pingPongProgress.calcAvgDuration();
            new SendTextAsyncTask<Void, Void, Void>(){

                @Override
                protected Void doInBackground(Void... params) {
                    final CallLogMessage callLog = NemoManagers.chattingManager.saveCallLogMessage(dialerUid, receiverUid, duration);
                    // Analytics are recorded only on the dialer's device, so each call is counted
                    // once.
                    if (dialerUid.equals(myUid)) {
                        AnalyticsServices.getInstance().voipDialerCallLog(callLog.getDurationInMinutes(), avgPingPongDuration);
                    }
                    return null;
                }

            }.execute();
        }

        /**
         * Called only from switchStateTo when a pushed, unrejected dial ends while still DIALING.
         */
        private void sendMissedCall() {
            if (dialing == null) { return; }
            
            final Dialing constDialing = this.dialing;
            new SendTextAsyncTask<Void, Void, Void>() {
                
                @Override
                protected Void doInBackground(Void... params) {
                    NemoManagers.chattingManager.sendMissedCallMessage(constDialing.receiverUid, System.currentTimeMillis());
                    return null;
                }

            }.execute();
        }
        
        /**
         * Schedules the ping check every 5000 ms and the report every 1000 ms. Both check the
         * state themselves, so they stop having effect once the call leaves CAN_TALK.
         */
        private void startRepeatChecking() {
            
            this.tryRepeatTask(new Runnable() {
                public void run() {
                    onBeginPing();
                }
            }, PingPongProgress.INTERVAL);
            
            tryRepeatTask(new Runnable() {
                public void run() {
                    onBeginReport();
                }
            }, 1_000);
        }

        /**
         * Single point for state changes. getAndSet returns the previous state, which drives the
         * side effects: entering CAN_TALK starts the timer, and leaving it saves the call log.
         */
        public void switchStateTo(State newState, final String desc) {
            State oldState = stateRef.getAndSet(newState);
            if (oldState != newState && newState == State.CAN_TALK) {
                talkingStartTime = System.currentTimeMillis();
            }
            if (oldState != newState && oldState == State.CAN_TALK) {
                saveCallLog();
            }
            // An unanswered dial that ends while still DIALING sends a missed call, but only if
            // the push succeeded and the peer did not reject.
            if (oldState == State.DIALING && newState == State.CAN_NOT_TALK && dialing != null && dialing.requireMissedCall()) {
                sendMissedCall();
            }
            
            // The listener is always notified, even when the state does not change, such as a
            // repeated CAN_NOT_TALK.
            mainLoopHandler.post(new Runnable(){

                public void run() {
                    listenerRef.get().onSessionStateChanged(desc);
                }});
        }
    }
    
    /**
     * Starts as IVoipClient.Dummy.INSTANCE until onConnected stores the real client. Every write
     * goes through this reference.
     */
    private final AtomicReference<IVoipClient> clientRef = new AtomicReference<IVoipClient>(IVoipClient.Dummy.INSTANCE);
    
    /**
     * Read by public query methods from any thread and written only through switchStateTo.
     */
    private final AtomicReference<State> stateRef = new AtomicReference<State>(State.INITIAL);
    
    private final IVoipSoundEffect soundEffect;

    private final VoicePlayer player;
    
    private final VoiceRecorder recorder;
    
    private final EventLoop eventLoop;

    private final Context context;

    private final String uid;

    private final TelephonyDetector telephonyDetector;
    
    /**
     * Holds the connector that finds servers and raises the connect event.
     * destoryAllExceptEventLoopSync destroys it.
     */
    private final AtomicReference<VoipClientMultiConnector> voipClientMultiConnectorRef = new AtomicReference<VoipClientMultiConnector>();
    
    /**
     * Volatile so a setMute from the caller's thread is seen by the thread that delivers recorded
     * packets.
     */
    private volatile boolean mute;
    
    private final VoiceRecorder.RecordedVoicePacketListener forwardRecordedPacketToClient = new VoiceRecorder.RecordedVoicePacketListener() {
        
        public void onVoicePacket(ByteBuffer voicePacket) {
            // While muted, recorded packets are dropped rather than sent. The recorder keeps
            // running.
            if (!mute) {
                clientRef.get().writeVoicePacket(voicePacket);
            }
        }
    };
    
    private final VoipClient.ReceivedVoicePacketListener forwardReceivedPacketToPlayer = new VoipClient.ReceivedVoicePacketListener() {
        
        public void onVoicePacket(byte[] voicePacket) {
            player.playVoicePacket(voicePacket);
        }
    };
    
    /**
     * The native library is loaded before the encoder and decoder are constructed. OpusException
     * propagates to the caller.
     */
    public static VoipSession create(String uid, VoipSessionListener listener, Context context) throws OpusException {
        OpusJniLoader.loadShareLibrary();
        
        VoiceDecoder voiceDecoder = new VoiceDecoder();
        VoiceEncoder voiceEncoder = new VoiceEncoder();
        return new VoipSession(voiceEncoder, voiceDecoder, uid, listener, context);
    }
    
    private VoipSession(VoiceEncoder voiceEncoder, VoiceDecoder voiceDecoder, String uid, VoipSessionListener listener, Context context) {
        this.uid = uid;
        // The event loop must exist first: player, recorder, connector and telephony detector all
        // receive it to report their events.
        this.eventLoop = new EventLoop(listener);
        
        this.soundEffect = VoipSounds.createSoundEffect(context);
        this.player = new VoicePlayer(voiceDecoder, eventLoop);
        this.recorder = new VoiceRecorder(voiceEncoder, forwardRecordedPacketToClient, eventLoop);
        
        this.context = context;
        this.voipClientMultiConnectorRef.set(new VoipClientMultiConnector(forwardReceivedPacketToPlayer, eventLoop, DeviceUtil.id(context), NemoManagers.nodeService));
        this.telephonyDetector = new TelephonyDetector(context, eventLoop);
    }
    
    /** accept call after Receiving state. */
    public void accept() {
        eventLoop.trySubmitTask(new Runnable() {
            public void run() {
                eventLoop.onBeginAccept();
            }
        });
    }
    
    /**
     * True while RECEIVING or RECEIVED, the two states where accept and reject can take effect or
     * be stored as pending.
     */
    public boolean canAcceptOrReject() {
        State state = stateRef.get();
        return state == State.RECEIVED || state == State.RECEIVING;
    }

    public boolean canTalk() {
        return stateRef.get() == State.CAN_TALK;
    }
    
    /**
     * Tears down in order: daemon registration, telephony detector, audio, client connection, then
     * connector.
     */
    private void destoryAllExceptEventLoopSync() {
        NemoManagers.voipDaemon.deactivate(VoipSession.this);
        telephonyDetector.destroy();
        
        destroyAudioSync();
        clientRef.get().disconnectSync();
        
        voipClientMultiConnectorRef.get().destroySync();
    }
    
    private void destroyAudioSync() {
        soundEffect.stopNow();
        VoipSounds.restoreToAudioManagerNormalMode(context);
        player.destroySync();
        recorder.destroySync();
    }

    /**
     * Runs onBeginDestroy on the loop and waits at most 3 seconds for it. It then stops the loop
     * and releases all resources from the caller's thread.
     */
    public void destroySync() {
        final CountDownLatch lastTaskLatch = new CountDownLatch(1);
        boolean submitted = eventLoop.trySubmitTask(new Runnable() {
            public void run() {
                eventLoop.onBeginDestroy();
                lastTaskLatch.countDown();
            }
        });
        
        // If the task was not accepted, the wait is skipped and teardown proceeds directly.
        if (submitted) {
            try {
                lastTaskLatch.await(3, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                // The interrupt flag is restored and teardown still proceeds.
                Thread.currentThread().interrupt();
            }
        }
        
        eventLoop.destroy();
        this.destoryAllExceptEventLoopSync();
        logger.debug("voip session destroyed");
    }

    /**
     * Only queues the dial. The return value of trySubmitTask is ignored, so a refused task has no
     * effect.
     */
    public void dial(final String dialerUid, final String receiverUid) {
        eventLoop.trySubmitTask(new Runnable() {
            public void run() {
                eventLoop.onBeginDial(dialerUid, receiverUid);
            }
        });
    }
    
    /**
     * Formats a string resource with optional arguments, as used for the fatal error message with
     * the event type name.
     */
    private String getI18n(int resId, Object... formatArgs) {
        return context.getResources().getString(resId, formatArgs);
    }
    
    /**
     * Queued like the other user actions. onBeginHangUp uses whichever dial id is known.
     */
    public void hangup() {
        eventLoop.trySubmitTask(new Runnable() {
            public void run() {
                eventLoop.onBeginHangUp();
            }
        });
    }
    
    public boolean isMute() {
        return mute;
    }
    
    /**
     * Queued to the loop. Only the first AnswerCall starts a receive.
     */
    public void receive(final AnswerCall answerCall) {
        eventLoop.trySubmitTask(new Runnable() {
            public void run() {
                eventLoop.onBeginReceive(answerCall);
            }
        });
    }

    /** reject call after Received / Receiving state. */
    public void reject() {
        eventLoop.trySubmitTask(new Runnable(){
            public void run() {
                eventLoop.onBeginReject();
            }
        });
    }
    
    /**
     * True while dialing or talking, the states in which the phone is held to the ear.
     */
    public boolean requireProximity() {
        State state = stateRef.get();
        return state == State.CAN_TALK || state == State.DIALING;
    }

    /**
     * Takes effect on the next recorded packet. The value persists across state changes.
     */
    public void setMute(boolean mute) {
        this.mute = mute;
    }
    
}
