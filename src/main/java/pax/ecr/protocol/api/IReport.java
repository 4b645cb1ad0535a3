/*
 * Callback that turns a received report body into the reply body.
 */
package pax.ecr.protocol.api;

public interface IReport {
    byte[] handleReport(byte[] reportData);
}
