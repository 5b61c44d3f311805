// Stand-in for the taurus client's SocketCode, which cannot be had: how a connect ended.
package taurus.client;

public enum SocketCode {
    Connect,
    ConnectFailed
}
