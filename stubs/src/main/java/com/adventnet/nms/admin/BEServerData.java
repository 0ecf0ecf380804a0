// Stand-in for the host framework's BEServerData: one server's failover details (host, ports, web protocol, the conf
// files a standby takes from the primary).
package com.adventnet.nms.admin;

public class BEServerData
{
    private String hostAddress;
    private int bePort = -1;
    private int rmiRegPort = -1;
    private int webServerPort = -1;
    private String webProtocol = "http";
    private String[] backUpDirsFiles = new String[0];

    public String getHostAddress()
    {
        return hostAddress;
    }

    public void setHostAddress(String hostAddress)
    {
        this.hostAddress = hostAddress;
    }

    public int getBePort()
    {
        return bePort;
    }

    public void setBePort(int bePort)
    {
        this.bePort = bePort;
    }

    public int getRmiRegPort()
    {
        return rmiRegPort;
    }

    public void setRmiRegPort(int rmiRegPort)
    {
        this.rmiRegPort = rmiRegPort;
    }

    public int getWebServerPort()
    {
        return webServerPort;
    }

    public void setWebServerPort(int webServerPort)
    {
        this.webServerPort = webServerPort;
    }

    public String getWebProtocol()
    {
        return webProtocol;
    }

    public void setWebProtocol(String webProtocol)
    {
        this.webProtocol = webProtocol;
    }

    public String[] getBackUpDirsFiles()
    {
        return backUpDirsFiles;
    }

    public void setBackUpDirsFiles(String[] backUpDirsFiles)
    {
        this.backUpDirsFiles = backUpDirsFiles;
    }
}
