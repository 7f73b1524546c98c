/*
 * Builds and labels the protobuf Voip frames used by the call protocol. Every command frame that
 * needs protection goes through buildCommandFrame, which serializes the command and attaches an
 * HMAC of those bytes from a VoipHmac keyed by the constructor's secret. validateHmac repeats that
 * digest on the receiving side and compares it with the one carried in the frame. Failed dial and
 * receive responses are sent with an empty HMAC, and packet frames carry none at all. dumpString
 * is a static helper that turns any frame into a short label for logs.
 */
package com.obtazo.nemo.voip.frame;

import com.google.protobuf.ByteString;

import java.security.MessageDigest;

public final class FrameFactory {

	/**
	 * Tests the command kinds in a fixed order and returns the label of the first one present. A
	 * command with none of these kinds falls through to the packet check and then to
	 * "Frame:unknown". For example, a Pong whose inner ping has id "p1" yields
	 * "Frame/Command/Pong:p1", and a 160-byte packet yields "Frame/Packet:160".
	 */
	public static String dumpString(Voip.Frame frame) {

		if (frame == null)
			return "Frame:null";

		if (frame.hasCommand()) {
			Voip.Command cmd = frame.getCommand();

			if (cmd.hasDial())
				return "Frame/Command/Dial:" + cmd.getDial().getDialId();

			if (cmd.hasDialResponse()) {
				Voip.DialResponse response = cmd.getDialResponse();
				// The status is printed when it is set; otherwise the placeholder "UnknownStatus"
				// is used.
				return "Frame/Command/DialResponse:"
						+ (response.hasStatus() ? response.getStatus()
								: "UnknownStatus");
			}

			if (cmd.hasPing())
				return "Frame/Command/Ping:" + cmd.getPing().getPingId();

			if (cmd.hasPong())
				return "Frame/Command/Pong:" + cmd.getPong().getPing().getPingId();

			if (cmd.hasReceive())
				return "Frame/Command/Receive:" + cmd.getReceive().getReceiverUid();


			if (cmd.hasReceiveResponse()) {
				Voip.ReceiveResponse response = cmd.getReceiveResponse();
				return "Frame/Command/ReceiveResponse:"
						+ (response.hasStatus() ? response.getStatus()
								: "UnknownStatus");
			}
			
			if (cmd.hasStateChange()) {
				Voip.StateChange stateChange = cmd.getStateChange();
				return "Frame/Command/StateChange:"
									+ (stateChange.hasType() ? stateChange.getType()
											: "UnknownType");
			}

			if (cmd.hasExchangeKey()) {
				Voip.ExchangeKey exchangeKey = cmd.getExchangeKey();
				return "Frame/Command/ExchangeKey:"
									+ (exchangeKey.hasType() ? exchangeKey.getType()
											: "UnknownType");
			}

		}

		if (frame.hasPacket())
			return "Frame/Packet:" + frame.getPacket().size();
		return "Frame:unknown";
	}

	/**
	 * One keyed digester serves both building and validating frames, so only peers that share the
	 * same secret accept each other's commands.
	 */
	private final VoipHmac voipHmac;

	public FrameFactory(byte[] hmacSecretKey) {
		this.voipHmac = new VoipHmac(hmacSecretKey);
	}

	/**
	 * The HMAC covers only the serialized command, not the whole frame. validateHmac recomputes it
	 * from frame.getCommand().toByteArray(), so the check depends on the command serializing back
	 * to the same bytes.
	 */
	private Voip.Frame buildCommandFrame(Voip.Command.Builder commandBuilder) {
		Voip.Command command = commandBuilder.build();
		ByteString hmac = ByteString.copyFrom(voipHmac.digest(command.toByteArray()));
		return Voip.Frame.newBuilder().setCommand(command).setHmacSha1(hmac)
				.build();
	}

	public Voip.Frame dial(String dialId, String dialerUid, String receiverUid) {
		Voip.Dial.Builder diailerBuilder = Voip.Dial.newBuilder()
				.setDialerUid(dialerUid).setDialId(dialId)
				.setReceiverUid(receiverUid);

		return buildCommandFrame(Voip.Command.newBuilder().setDial(
				diailerBuilder));
	}

	public Voip.Frame dialResponse(String dialId, Voip.DialResponse.Status status) {
		return buildCommandFrame(Voip.Command
						.newBuilder()
						.setDialResponse(
								Voip.DialResponse.newBuilder()
										.setDialId(dialId).setStatus(status)));
	}

	// not to check hmac
	public Voip.Frame dialResponseFailed(String dialId, Voip.DialResponse.Status status) {

		// An OK status is rejected because validateHmac skips the digest check only for non-OK
		// responses. An OK response with this empty HMAC would therefore fail validation.
		if (status == Voip.DialResponse.Status.OK)
			throw new IllegalArgumentException();

		// The HMAC field is set to empty bytes rather than computed, so this frame can be built
		// without using the key.
		return Voip.Frame
				.newBuilder()
				.setCommand(
						Voip.Command.newBuilder().setDialResponse(
								Voip.DialResponse.newBuilder()
										.setDialId(dialId).setStatus(status)))
				.setHmacSha1(ByteString.EMPTY).build();
	}

	// not to check hmac
	public Voip.Frame packet(ByteString data) {
		// A packet frame has no command and no HMAC, and validateHmac throws if it is given one.
		return Voip.Frame.newBuilder().setPacket(data).build();
	}

	public Voip.Frame ping(String dialId, String pingId) {
		return buildCommandFrame(Voip.Command.newBuilder().setPing(
				Voip.Ping.newBuilder().setDialId(dialId).setPingId(pingId)));
	}

	/**
	 * The whole received Ping is embedded so the peer can read its ping id back, as dumpString
	 * does through getPong().getPing().
	 */
	public Voip.Frame pong(Voip.Ping ping) {
		return buildCommandFrame(Voip.Command.newBuilder().setPong(
				Voip.Pong.newBuilder().setPing(ping)));
	}

	public Voip.Frame receive(String dialId, String receiveId,
			String receiverUid) {
		return buildCommandFrame(Voip.Command.newBuilder().setReceive(
				Voip.Receive.newBuilder().setDialId(dialId)
						.setReceiveId(receiveId).setReceiverUid(receiverUid)));
	}

	public Voip.Frame receiveResponse(String receiveId,
			Voip.ReceiveResponse.Status status) {
		Voip.ReceiveResponse.Builder responseBuilder = Voip.ReceiveResponse
				.newBuilder().setStatus(status).setReceiveId(receiveId);

		return buildCommandFrame(Voip.Command.newBuilder().setReceiveResponse(
				responseBuilder));
	}

	//not to check hmac
	public Voip.Frame receiveResponseFailed(String receiveId,
			Voip.ReceiveResponse.Status status) {

		// As in dialResponseFailed, OK is refused because only non-OK receive responses bypass the
		// HMAC check.
		if (status == Voip.ReceiveResponse.Status.OK)
			throw new IllegalArgumentException();

		Voip.ReceiveResponse.Builder responseBuilder = Voip.ReceiveResponse
				.newBuilder().setStatus(status).setReceiveId(receiveId);

		return Voip.Frame
				.newBuilder()
				.setCommand(
						Voip.Command.newBuilder().setReceiveResponse(
								responseBuilder)).setHmacSha1(ByteString.EMPTY)
				.build();

	}

	public Voip.Frame stateChange(String dialId, Voip.StateChange.Type type) {
		return buildCommandFrame(Voip.Command.newBuilder().setStateChange(Voip.StateChange.newBuilder().setDialId(dialId).setType(type)));
	}

	/**
	 * Throws for frames without a command, such as packets. Returns true without checking for
	 * failed dial or receive responses. Otherwise it compares a fresh digest with the sender's.
	 */
	public boolean validateHmac(Voip.Frame frame) {
		if (!frame.hasCommand())
			throw new RuntimeException("could not check not command frame");
		
		// HMAC never be set when response is failed response
		if (frame.getCommand().hasDialResponse()
				&& frame.getCommand().getDialResponse().getStatus() != Voip.DialResponse.Status.OK)
			return true;
		if (frame.getCommand().hasReceiveResponse()
				&& frame.getCommand().getReceiveResponse().getStatus() != Voip.ReceiveResponse.Status.OK)
			return true;

		// The digest is recomputed from the received command's bytes with this factory's key.
		byte[] myHmacSha1 = voipHmac.digest(frame.getCommand().toByteArray());
		byte[] senderHmacSha1 = frame.getHmacSha1().toByteArray();
		return MessageDigest.isEqual(myHmacSha1, senderHmacSha1);
	}

}
