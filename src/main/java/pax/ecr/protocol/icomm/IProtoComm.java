/*
 * Byte transport contract whose send and recv operations report failures as EcrProtocolException.
 */
package pax.ecr.protocol.icomm;

import pax.ecr.protocol.exception.EcrProtocolException;

public interface IProtoComm {
	boolean isConnected();
	
    void send(byte[] bytes) throws EcrProtocolException;

    byte[] recv(int length) throws EcrProtocolException;

    void reset();
}
