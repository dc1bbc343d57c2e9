/*
 * Sends a short text command over TCP and collects the reply line by line; it also reads a metrics
 * port from a properties file. getCmdResponse first checks the host, port and command length, then
 * connects and reads with a 60-second limit on each. It writes the command as UTF-8, half-closes
 * the output so the peer sees end of input, and gathers lines until the peer closes the
 * connection. Failures give an empty list or an empty string instead of an exception.
 */
package com.huawei.bigdata.om.controller.api.extern.monitor;

import com.huawei.bigdata.om.common.utils.ValidateUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.apache.hadoop.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 发送socket指令通信工具类<br>
 * 
 */
public class SocketUtil {
	private static final Logger LOG = LoggerFactory.getLogger(SocketUtil.class);

	/**
	 * cmd字符串最大长度
	 */
	public static final int STR_MAX = 1024;

	/**
	 * socket连接及读取超时时间(毫秒)
	 */
	private static final int SOCKET_TIMEOUT = 60000;
	
	/**
	 * 发送socket指令
	 * <br>
	 * @param host
	 * @param port
	 * @param cmd
	 * @return
	 */
	public static List<String> getCmdResponse(String host, int port, String cmd) {
		List<String> strList = new ArrayList<String>();
		
		//合法性校验
		if (!ValidateUtil.checkIp(host))
		{
			LOG.error("the socket host is invalid.");
			return strList;
		}
		if (!ValidateUtil.checkInetPort(port))
		{
			LOG.error("the socket port is invalid.");
			return strList;
		}
		// The 1024 limit counts chars, not UTF-8 bytes, so a non-ASCII command can send more than
		// 1024 bytes.
		if (ValidateUtil.isEmpty(new String[] {cmd}) || cmd.length() > STR_MAX)
		{
			LOG.error("the socket cmd is invalid.");
			return strList;
		}

		Socket sock = null;
		OutputStream outstream = null;
		BufferedReader reader = null;
		
		try {
			sock = new Socket();
			sock.connect(new InetSocketAddress(host, port), SOCKET_TIMEOUT);
			sock.setSoTimeout(SOCKET_TIMEOUT);
			outstream = sock.getOutputStream();
			outstream.write(cmd.getBytes("UTF-8"));//明确转换成的字节编码
			outstream.flush();
			// Shutting down output marks the end of the command; the loop below then stops only
			// when the server closes its side or the read timeout fires.
			sock.shutdownOutput();
			reader = new BufferedReader(new InputStreamReader(sock.getInputStream(), "UTF-8"));//明确读取的编码
			String line = null;
			while ((line = reader.readLine()) != null) {
				strList.add(line);
			}
		} catch (Exception e) {
			// Lines read before an exception stay in the list, so a partial reply can be returned
			// as if complete.
			LOG.error("Connect server({}) error", host, e);
		} finally {
			IOUtils.closeStream(outstream);
			IOUtils.closeSocket(sock);
			IOUtils.closeStream(reader);
		}
		return strList;
	}
	
	/**
	 * 从dir目录下的properties.properties中获取服务器socket端口
	 * <br>
	 * @param dir
	 * @return
	 */
	public static String getZkSocketPort(String dir) {
		Properties prop = null;
		try {
			prop = CommonUtil.loadPropertiesFromFile(dir,
					"properties.properties");
		} catch (IOException e) {
			LOG.error(e.getMessage(), e);
		}
		if (prop == null) {
			LOG.error("Load properties form file failed, prop is null.");
			return "";
		}

		String serverPort = prop.getProperty("om.pm.metrics.port");
		if ((null == serverPort) || ("".equals(serverPort))) {
			LOG.error("Get om.pm.metrics.ip from {} error", dir);
			return "";
		}

		return serverPort;
	}
}
