/*
 * Runs on its own thread to connect the service to a central in two stages. First it asks a server
 * over TLS, giving the MAC and code, for the central's address, following redirections and waiting
 * while the central is busy. Then it opens an encrypted socket to that address, authenticates, and
 * loops exchanging frames until the thread is interrupted. Incoming bus and cyclic frames are
 * forwarded to the service's clients, and commands polled from the service's shared queue are
 * written out. Commands awaiting a reply are remembered in two maps and requeued if no reply comes
 * in time, and keep-alive frames are sent while the queue stays empty.
 */
package pl.bralelix.versacontrol.service.runnable;

import android.os.Bundle;
import android.os.Message;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Queue;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;

import org.apache.commons.io.IOUtils;

import pl.bralelix.versacontrol.communication.Command;
import pl.bralelix.versacontrol.communication.EncodedFrameReaderDecorator;
import pl.bralelix.versacontrol.communication.EncodedFrameWriterDecorator;
import pl.bralelix.versacontrol.communication.Frame;
import pl.bralelix.versacontrol.communication.FrameReader;
import pl.bralelix.versacontrol.communication.FrameWriter;
import pl.bralelix.versacontrol.communication.central.CentralAliveCommand;
import pl.bralelix.versacontrol.communication.central.CentralBusCommand;
import pl.bralelix.versacontrol.communication.central.CentralConnectionFactory;
import pl.bralelix.versacontrol.communication.central.CentralCyclicCommand;
import pl.bralelix.versacontrol.communication.central.CentralFrameBuilder;
import pl.bralelix.versacontrol.communication.central.CentralFrameReader;
import pl.bralelix.versacontrol.communication.server.ServerCommand;
import pl.bralelix.versacontrol.communication.server.ServerConnectionFactory;
import pl.bralelix.versacontrol.communication.server.ServerFrameBuilder;
import pl.bralelix.versacontrol.communication.server.ServerFrameReader;
import pl.bralelix.versacontrol.cryptography.AesXorCryptographer;
import pl.bralelix.versacontrol.cryptography.Cryptographer;
import pl.bralelix.versacontrol.service.CommunicationService;
import pl.bralelix.versacontrol.util.HexUtils;

import ru.noties.debug.Debug;

public class CentralCommunicator implements Runnable {

	private final CommunicationService service;
	private final InetSocketAddress defaultServerAddress;
	private final String mac;
	private final String code;

	/**
	 * Timings are in milliseconds. The central loop sleeps this long on each pass, so counts of
	 * passes become time by multiplying by it.
	 */
	private final static int centralSocketSleepTime = 50;
	/**
	 * Pause between repeated requests to the server while it reports the central as busy.
	 */
	private final static int serverSocketSleepTime = 3000;
	/**
	 * Idle time after which a keep-alive frame is sent: 10000 / 50 = 200 passes with an empty
	 * queue.
	 */
	private final static int keepAliveInterval = 10000;
	/**
	 * 15000 ms. With 50 ms passes, 300 passes without a bus or cyclic reply cause every awaited
	 * command to be requeued.
	 */
	private final static int retryFrameInterval = keepAliveInterval + 5000;

	/**
	 * Cyclic commands sent and not yet answered, keyed by header. A later command with the same
	 * header replaces the earlier one, and an incoming cyclic frame with a matching header removes
	 * it.
	 */
	private Map<Integer, CentralCyclicCommand> awaitedCyclicCommands = new HashMap<Integer, CentralCyclicCommand>();
	/**
	 * Bus commands that expect a response, keyed by their code byte. Any incoming bus record with
	 * that code clears the entry.
	 */
	private Map<Byte, CentralBusCommand> awaitedBusCommands = new HashMap<Byte, CentralBusCommand>();
	/**
	 * Set when the first keep-alive arrives, so only that frame's data is handed to the service.
	 * It is never reset for the life of this object.
	 */
	private boolean receivedFirstKeepAlive = false;

	public CentralCommunicator(final CommunicationService service,
			final InetSocketAddress defaultServerAddress, final String mac,
			final String code) {
		this.service = service;
		this.defaultServerAddress = defaultServerAddress;
		this.mac = mac;
		this.code = code;
	}

	/**
	 * Exceptions from the central stage are caught by the inner handler and reported as a central
	 * failure, so the outer handler reports a server failure only for the address stage. A null
	 * address (busy wait interrupted, timeout, or a refusal already reported) ends the run without
	 * a further message.
	 */
	public void run() {
		try {
			final InetSocketAddress centralAddress = obtainCentralAddress(
					defaultServerAddress, mac, code);

			if (Thread.interrupted()) {
				Debug.d("Thread interrupted");
				return;
			}

			if (centralAddress != null) {
				try {
					openCentralSocket(centralAddress, mac, code);
				} catch (Exception e) {
					Debug.e(e, "Exception during communication with central");
					service.sendMessageToClients(Message.obtain(null, CommunicationService.MSG_CENTRAL_CONNECTION_FAILED));
					service.stopSelf();
				}
			}
		} catch (Exception e) {
			Debug.e(e, "Exception during central address obtaining");
			service.sendMessageToClients(Message.obtain(null, CommunicationService.MSG_SERVER_CONNECTION_FAILED));
			service.stopSelf();
		}
	}

	private InetSocketAddress obtainCentralAddress(
			InetSocketAddress serverAddress, String mac, String code)
			throws GeneralSecurityException, IOException {
		ServerCommand command = new ServerCommand();
		command.setMac(mac);
		command.setCode(code);

		Frame frame = new ServerFrameBuilder().setCommand(command).build();

		Socket serverSocket = null;
		ServerFrameReader reader = null;

		try {
			serverSocket = new ServerConnectionFactory(
					service.getApplicationContext())
					.openConnection(serverAddress);

			// The socket from the factory is cast to SSLSocket, so it must be TLS. The default
			// hostname verifier must accept the peer for vendor.example, otherwise a handshake
			// exception aborts the address stage.
			SSLSession session = ((SSLSocket) serverSocket).getSession();
			if (!HttpsURLConnection.getDefaultHostnameVerifier().verify(
					"vendor.example", session)) {
				throw new SSLHandshakeException("Expected *.vendor.example, found "
						+ session.getPeerPrincipal());
			}

			reader = new ServerFrameReader(serverSocket.getInputStream());
			FrameWriter writer = new FrameWriter(serverSocket.getOutputStream());

			// Repeat sending frame until central is available.
			boolean retry = false;
			// Each pass rewrites the same request. A reply with code 1287 and status byte data[5]
			// equal to 1 is treated as busy: clients are told, and the request is resent after
			// 3000 ms. Any other reply ends the loop with the reader still holding it.
			do {
				retry = false;
				Debug.d("Sending command to server: " + frame);
				writer.write(frame);

				try {
					reader.read();
					if (1287 == reader.getCode()
							&& 1 == reader.getData()[5]) {
						retry = true;
						Debug.d("Central is busy, waiting in a queue.");
						service.sendMessageToClients(Message.obtain(null, CommunicationService.MSG_CENTRAL_BUSY));
						try {
							Thread.sleep(serverSocketSleepTime);
						} catch (InterruptedException e) {
							Debug.d("Thread interrupted");
							return null;
						}
					}
				} catch (SocketTimeoutException e) {
					// Server didn't respond in time.
					Debug.e("Socket Timeout in communication with server.");
					service.sendMessageToClients(Message.obtain(null, CommunicationService.MSG_CENTRAL_CONNECTION_FAILED));
					return null;
				}

				if (Thread.interrupted()) {
					Debug.d("Thread interrupted");
					return null;
				}
			} while (retry);
		} finally {
			// The socket is closed before the reply is parsed. The parsing below uses only what
			// the reader has already stored.
			IOUtils.closeQuietly(serverSocket);

		}

		Debug.d("Received frame from server: " + reader.getFrame());

		if (1282 == reader.getCode()) {
			InetSocketAddress centralAddress;

			// The data string is sliced by character offset: characters 2 to 9 go to HexUtils.toIp
			// as the address, and characters 10 to 13 go to HexUtils.toInt as the port. The result
			// is left unresolved.
			int port = HexUtils.toInt(reader.getDataAsString()
					.substring(10, 14));
			centralAddress = InetSocketAddress.createUnresolved(
					HexUtils.toIp(reader.getDataAsString().substring(2, 10)),
					port);

			Debug.d("Obtained central address: " + centralAddress);
			return centralAddress;

		} else if (1284 == reader.getCode()) {
			InetSocketAddress serverRedirection;

			// The layout differs here: the port comes first in characters 0 to 3, and the address
			// follows in characters 4 to 11.
			int port = HexUtils.toInt(reader.getDataAsString()
					.substring(0, 4));
			serverRedirection = InetSocketAddress.createUnresolved(
					HexUtils.toIp(reader.getDataAsString().substring(4, 12)),
					port);

			Debug.d("Redirection to server: " + serverRedirection);
			// Each redirection repeats the whole request against the new server on a fresh
			// connection through a recursive call, and returns whatever that call yields.
			return obtainCentralAddress(serverRedirection, mac, code);

		} else if (1287 == reader.getCode()) {
			// The status in data[5] picks the client message. Status 1 cannot reach here, because
			// the loop above keeps retrying on it.
			switch (reader.getData()[5]) {
			case 3:
			case 5:
				// Central for given MAC & code not found.
				Debug.d("Central for given MAC and code not found on server.");
				service.sendMessageToClients(Message.obtain(null, CommunicationService.MSG_AUTHORIZATION_FAILED));
				break;
			case 4:
				// Central is not connected to server.
				Debug.d("Central is not connected to server.");
				service.sendMessageToClients(Message.obtain(null, CommunicationService.MSG_CENTRAL_OFFLINE));
				break;
			default:
				Debug.d("Connection cannot be established, status: "
						+ reader.getData()[5]);
				service.sendMessageToClients(Message.obtain(null, CommunicationService.MSG_CENTRAL_CONNECTION_FAILED));
			}
		}
		// Reached for refusals and for any reply code not handled above. Unhandled codes stop the
		// service without sending a message.
		service.stopSelf();

		return null;
	}

	private void openCentralSocket(InetSocketAddress address, final String mac,
			final String code) throws GeneralSecurityException, IOException {

		Socket connection = null;

		try {
			Debug.d("Opening connection with central by server.");

			// Key material is the concatenation of the hex strings code, mac, a fixed filler and
			// code again, converted to bytes. It is shared by the authorization exchange and all
			// framed traffic after it.
			String key = code + mac + "0000" + code;
			final Cryptographer cryptographer = new AesXorCryptographer(
					HexUtils.toByteArray(key));

			connection = new CentralConnectionFactory().openConnection(address);

			// The challenge is the code followed by 8 random bytes in hex. The central must answer
			// with 16 encrypted bytes whose decrypted hex starts with our MAC, or a
			// GeneralSecurityException ends the connection.
			String authorizationString = code + HexUtils.randomBytes(8);
			Debug.d("Sending authorization message to central: "
					+ authorizationString);

			byte[] encrypted = cryptographer.encrypt(HexUtils
					.toByteArray(authorizationString));
			connection.getOutputStream().write(encrypted);

			byte[] receivedCentralMac = new byte[16];
			connection.getInputStream().read(receivedCentralMac);

			byte[] decryptedMac = cryptographer.decrypt(receivedCentralMac);

			Debug.d("Central authorization response: "
					+ HexUtils.fromByteArray(decryptedMac));

			if (Thread.interrupted()) {
				Debug.d("Thread interrupted");
				return;
			}

			if (!HexUtils.fromByteArray(decryptedMac).startsWith(mac)) {
				Debug.e("Central didn't returned expected MAC on authorization.");
				throw new GeneralSecurityException();
			}

			// The plain reader and writer are wrapped so that every frame after authorization
			// passes through the same cryptographer. The reader decorator reuses the plain
			// reader's length-byte count.
			FrameReader reader = new CentralFrameReader(
					connection.getInputStream());
			FrameWriter writer = new FrameWriter(connection.getOutputStream());

			reader = new EncodedFrameReaderDecorator(reader, cryptographer,
					reader.getLengthBytesCount());
			writer = new EncodedFrameWriterDecorator(writer, cryptographer, 4);

			// Control byte echoed in every outgoing frame. It starts at zero and is replaced by
			// byte 4 of each received frame.
			byte frameControl = 0x00;

			// Setup done, send service announcement.
			service.sendConnectedSuccessfulMessage();

			Queue<Command> commandQueue = service.getCommandQueue();
			Command nextCommand = null;
			Frame nextFrame = null;
			int loopCounter = 0;
			int idleCounter = 0;

			// Each pass drains incoming frames, requeues stale awaited commands, sends queued
			// commands, sends a keep-alive if idle, then sleeps 50 ms. loopCounter counts passes
			// since the last bus or cyclic reply or sent batch; idleCounter counts passes with an
			// empty queue.
			while (true) {
				loopCounter++;
				while (reader.available() > 0) {
					reader.read();
					frameControl = reader.getFrame().getBytes()[4];

					// The continue in the keep-alive and default cases restarts the inner loop and
					// skips the loopCounter reset below, so only bus and cyclic frames count as
					// replies.
					switch (reader.getCode()) {
					case 0:
						Debug.v("Received \"keep alive\" frame from central: "
								+ reader.getFrame());
						if (!receivedFirstKeepAlive) {
							receivedFirstKeepAlive = true;

							CentralAliveCommand aliveCommand = new CentralAliveCommand();
							aliveCommand.setData(reader.getData());
							service.setFirstKeepAlive(aliveCommand);
						}
						// Keep alive frames don't count as responses.
						continue;
					case 1:
						Debug.v("Received frame from central's bus: "
								+ reader.getFrame());
						// Bus data is a run of records, each a length byte L followed by L bytes:
						// a code byte and L-1 data bytes, so the next record starts L+1 bytes
						// later. Example: data {3, 0x10, a, b, 0} gives code 0x10 with data {a,
						// b}; i then becomes 4, which fails i < 4 and ends the loop. A zero length
						// byte also ends it.
						for (int i = 0; i < reader.getData().length - 1; i += (reader
								.getData()[i] & 0xFF) + 1) {

							if (reader.getData()[i] == 0) {
								// Previous frame was last.
								break;
							}

							CentralBusCommand command = new CentralBusCommand();
							command.setCode(reader.getData()[i + 1]);
							command.setData(Arrays.copyOfRange(
									reader.getData(), i + 2, i + 2
											+ (reader.getData()[i] & 0xFF) - 1));

							awaitedBusCommands.remove(command.getCode());

							Bundle commandBundle = new Bundle();
							commandBundle.putSerializable(CommunicationService.ARG_COMMAND, command);
							Message commandMessage = Message.obtain(null, CommunicationService.MSG_RECEIVED_COMMAND);
							commandMessage.setData(commandBundle);
							service.sendMessageToClients(commandMessage);
						}
						break;
					case 2:
						Debug.v("Received cyclic data frame from central: "
								+ reader.getFrame());
						CentralCyclicCommand cyclicCommand = new CentralCyclicCommand();
						// Cyclic data has the address in bytes 0 and 1, the length in byte 2, and
						// the payload after that. The rebuilt header clears the matching awaited
						// entry.
						cyclicCommand.setAddress(reader.getData()[0],
								reader.getData()[1]);
						cyclicCommand.setLength(reader.getData()[2]);
						cyclicCommand.setData(Arrays.copyOfRange(
								reader.getData(), 3, reader.getData().length));

						awaitedCyclicCommands.remove(cyclicCommand.getHeader());

						Bundle commandBundle = new Bundle();
						commandBundle.putSerializable(CommunicationService.ARG_COMMAND, cyclicCommand);
						Message commandMessage = Message.obtain(null, CommunicationService.MSG_RECEIVED_COMMAND);
						commandMessage.setData(commandBundle);
						service.sendMessageToClients(commandMessage);

						break;
					default:
						continue;
					}
					loopCounter = 0;
				}

				// If we have no data after some time we should send frame
				// again.
				if ((loopCounter) * centralSocketSleepTime >= retryFrameInterval
						&& (awaitedBusCommands.size() > 0 || awaitedCyclicCommands
								.size() > 0)) {
					// Frames likely lost, send them again.
					Debug.w("Adding " + awaitedBusCommands.size()
							+ " bus and " + awaitedCyclicCommands.size()
							+ " cyclic commands again to queue "
							+ "due to not receiving response.");
					// Stale commands go back on the shared queue and are forgotten here. Sending
					// them again below registers them as awaited once more.
					commandQueue.addAll(awaitedBusCommands.values());
					commandQueue.addAll(awaitedCyclicCommands.values());

					awaitedBusCommands.clear();
					awaitedCyclicCommands.clear();
				}

				if (!commandQueue.isEmpty()) {
					// Send all queued commands.
					while (!commandQueue.isEmpty()) {
						// The service's queue is drained fully on each pass. Every cyclic command
						// is awaited, but a bus command only when it expects a response.
						nextCommand = commandQueue.poll();

						// Remember commands that wait for a response.
						if (nextCommand instanceof CentralCyclicCommand) {
							CentralCyclicCommand command = (CentralCyclicCommand) nextCommand;
							awaitedCyclicCommands.put(command.getHeader(),
									command);
						} else if (nextCommand instanceof CentralBusCommand) {
							CentralBusCommand command = (CentralBusCommand) nextCommand;
							if (command.expectResponse()) {
								awaitedBusCommands.put(command.getCode(),
										command);
							}
						}

						nextFrame = new CentralFrameBuilder().setControl(
								frameControl).setCommand(nextCommand).build();

						Debug.v("Sending frame to central: " + nextFrame);
						writer.write(nextFrame);
					}

					// Sending resets both counters, so the retry and keep-alive timers restart
					// from this pass.
					loopCounter = 0;
					idleCounter = 0;
				} else {
					idleCounter++;
				}

				// Send keep alive message if needed.
				if (idleCounter * centralSocketSleepTime >= keepAliveInterval) {
					// Runs after 200 consecutive passes with an empty queue. Incoming frames do
					// not reset idleCounter, so replies alone do not delay the keep-alive.
					CentralAliveCommand command = new CentralAliveCommand();

					Frame frame = new CentralFrameBuilder().setControl(
							frameControl).setCommand(command).build();

					Debug.v("Sending \"keep alive\" frame to central: "
							+ frame);
					writer.write(frame);

					idleCounter = 0;
				}

				// Before go to sleep, check if our thread is not interrupted.
				if (Thread.interrupted()) {
					Debug.d("Thread interrupted");
					return;
				}
				// No need to check often for data.
				try {
					Thread.sleep(centralSocketSleepTime);
				} catch (InterruptedException e) {
					Debug.d("Thread interrupted");
					return;
				}
			}
		} finally {
			// Runs on every exit from the try block, including interruption and a failed
			// authorization, so the central socket is closed.
			IOUtils.closeQuietly(connection);
		}
	}
}
