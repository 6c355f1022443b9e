// Replacement (stubs/) for the outside terminal library ipnet.terminal, which can't be had here.
package ipnet.terminal.plugin;

/**
 * Replacement for the outside terminal library, which can't be had here: a listener that is handed
 * each chunk of bytes that a terminal connection receives.
 */
public interface IDataReceive {

	public void onDataReceived(byte[] byteArray);
}
