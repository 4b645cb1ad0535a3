/*
 * Runs one exchange against an in-memory Terminal that serves directly as the host's transport.
 * The request goes out first. A report and then the reply are queued at the terminal, and the host
 * answers the report with the lambda given here before it returns the reply. A cancel ends the
 * run, and any EcrProtocolException stops the sequence and prints its code.
 */
package pax.ecr.example;

import java.nio.charset.StandardCharsets;

import pax.ecr.protocol.api.EcrProtocolHost;
import pax.ecr.protocol.exception.EcrProtocolException;
import pax.ecr.terminal.Terminal;

/**
 * Sends a request to the terminal stand-in, receives its reply while answering its report, and
 * cancels. Arguments: request, the terminal's reply, the terminal's report.
 */
public class EcrExample {
	public static void main(String[] args) {
		String request = args.length > 0 ? args[0] : "SALE 12.50";
		String reply = args.length > 1 ? args[1] : "APPROVED";
		String report = args.length > 2 ? args[2] : "CARD READ";
		Terminal terminal = new Terminal(64, 16);
		EcrProtocolHost host = new EcrProtocolHost(terminal,
				reportData -> bytes("OK " + text(reportData)));
		try {
			host.send(bytes(request));
			System.out.println("pack size " + host.getPackSize() + ", frame size " + host.getFrameSize());
			System.out.println("terminal received: " + text(terminal.received().get(0)));
			// The report is queued first, so recv meets it before the reply, and its answer lands
			// at index 1 after the request at index 0.
			terminal.report(bytes(report));
			terminal.reply(bytes(reply));
			System.out.println("host received: " + text(host.recv()));
			System.out.println("report answer at the terminal: " + text(terminal.received().get(1)));
			host.cancel();
			System.out.println("cancel acknowledged");
		} catch (EcrProtocolException e) {
			System.out.println("error " + e.getExceptionCode());
		}
	}

	private static byte[] bytes(String text) {
		return text.getBytes(StandardCharsets.UTF_8);
	}

	private static String text(byte[] bytes) {
		return new String(bytes, StandardCharsets.UTF_8);
	}
}
