package com.hi.huluwa.model;

/** GetMqttParameterRsp: the app's push uuid and the MQTT broker address. */
public class MqttRspDto extends CommandRspDto {
	private String UUID;
	private String ip;
	private int port;

	public String getUUID() {
		return UUID;
	}

	public String getIp() {
		return ip;
	}

	public int getPort() {
		return port;
	}
}
