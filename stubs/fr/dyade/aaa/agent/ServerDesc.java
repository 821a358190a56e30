/*
 * Plain stand-in for the AgentServer host API, written from the project's calls.
 */
package fr.dyade.aaa.agent;

/**
 * A server of the configuration: its id, its name and where its network listens.
 */
public class ServerDesc {
  private short serverId;
  private String serverName;
  private String hostname;
  private int port;

  public ServerDesc(short serverId, String serverName, String hostname, int port) {
    this.serverId = serverId;
    this.serverName = serverName;
    this.hostname = hostname;
    this.port = port;
  }

  public short getServerId() {
    return serverId;
  }

  public String getServerName() {
    return serverName;
  }

  public String getHostname() {
    return hostname;
  }

  public int getPort() {
    return port;
  }
}
